package com.android.launcher.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.obvivio.launcher.R;

/**
 * The floating guide windows shown over the system settings screens (notification access,
 * accessibility): one at a time, until closed.
 */
public class FloatWidgetManager {
	private static FloatWidgetManager mInstance = null;

	private Context mContext;
	private WindowManager mWindowManager;
	private View mFloatView;

	private FloatWidgetManager(Context context) {
		// Holds the application context, so no activity is kept alive by the singleton.
		mContext = context.getApplicationContext();
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Not synchronized: calls must come from one thread, or two instances may be created.
	 */
	public static FloatWidgetManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FloatWidgetManager(context);
		}
		return mInstance;
	}

	public void showOpenNotificationListenerServiceGuideFloat() {
		showFloat(R.layout.layout_guide_float_open_system_service);
	}

	public void showOpenAccessibilityGuideFloat() {
		showFloat(R.layout.layout_float_accessibility_install);
	}

	public void closeFloatWidget() {
		if (mFloatView != null) {
			mWindowManager.removeView(mFloatView);
			// Cleared so that a second close, or the next show, does not remove the view twice.
			mFloatView = null;
		}
	}

	// a guide at the bottom of the screen that takes no touches, over the other app's screen
	@SuppressWarnings("deprecation")
	private void showFloat(int layoutId) {
		// Removes any shown guide first, so only one window is ever attached.
		closeFloatWidget();
		// There is no parent, so the root's layout attributes are ignored. Width and height come
		// from params.
		mFloatView = LayoutInflater.from(mContext).inflate(layoutId, null);
		// TYPE_SYSTEM_ALERT needs the overlay permission, or addView throws. Being not touchable
		// lets touches reach the settings screen below.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM;
		mWindowManager.addView(mFloatView, params);
	}
}
