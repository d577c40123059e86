/*
 * Wraps an Activity to answer orientation and visible-window-size questions, forward toasts to the
 * application object, and show one shared progress dialog. Show and dismiss requests are posted as
 * messages to the inner handler, so the dialog is created and torn down on the thread whose looper
 * that handler was built with, the thread that constructed this controller. The handler keeps a
 * count of outstanding shows: only the first creates the dialog, and it is dismissed once
 * dismissals bring the count back to zero. Cancelling the dialog posts one dismissal through the
 * same path.
 */
package com.android.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvivio.launcher.R;

public class UIController {
	private static final int MSG_SHOW_PROGRESS_DIALOG = 10001;
	private static final int MSG_DISMISS_PROGRESS_DIALOG = 10002;

	public MyHandler mHandler;
	private Activity mActivity;

	public UIController(Activity activity) {
		this.mActivity = activity;
		mHandler = new MyHandler(this.mActivity);
	}


	public boolean isPort() {
		Configuration sConfiguration = mActivity.getResources().getConfiguration();
		// Orientation 2 is landscape, so any other value, including undefined or square, is
		// treated as portrait.
		return 2 != sConfiguration.orientation;
	}

	/** 返回窗口宽度 */
	protected int getWindowWidth() {
		Rect outRect = new Rect();
		// The visible display frame leaves out areas covered by system decorations such as the
		// status bar.
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		return outRect.width();
	}

	/** 返回窗口高度 */
	protected int getWindowHeight() {
		Rect outRect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		return outRect.height();
	}

	public void showToast(int msg) {
		LauncherApplication.getInstance().showToast(msg);
	}

	public void showToast(String msg) {
		LauncherApplication.getInstance().showToast(msg);
	}

	public void showProgressDialog(boolean cancelable) {
		showProgressDialog(null, cancelable);
	}

	public void showProgressDialog(int message, boolean cancelable) {
		showProgressDialog(mActivity.getString(message), cancelable);
	}

	public void showProgressDialog(String message, boolean cancelable) {
		// Drops a show request still waiting in the queue, so only the latest message and
		// cancelable flag are applied and the dropped one never raises the count.
		mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
		Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
		msg.getData().putString("message", message);
		msg.getData().putBoolean("cancelable", cancelable);
		mHandler.sendMessage(msg);
	}

	public void dismissProgressDialog() {
		Message msg = mHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
		mHandler.sendMessage(msg);
	}

	public class MyHandler extends Handler implements android.content.DialogInterface.OnCancelListener {

		private Activity mActivity;
		private Dialog mProgressDialog;
		private int mProgressDialogFlag = 0;

		public MyHandler(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS_DIALOG:
				// Nested shows only count: two shows then one dismiss go 1, 2, then back to 1, and
				// the dialog stays up until a second dismiss reaches 0.
				++mProgressDialogFlag;
				if (mProgressDialogFlag < 2) {
					String message = msg.getData().getString("message");
					boolean cancelable = msg.getData().getBoolean("cancelable");
					mProgressDialog = createProgressDialog(message, cancelable);
					mProgressDialog.show();
					// The dialog's window attribute object gets the visible frame size after show
					// has created the window.
					WindowManager.LayoutParams sLayoutParams = mProgressDialog.getWindow().getAttributes();
					sLayoutParams.width = getWindowWidth();
					sLayoutParams.height = getWindowHeight();
				}
				break;
			case MSG_DISMISS_PROGRESS_DIALOG:
				// Dismisses with no outstanding show are ignored, so the count never goes
				// negative.
				if (mProgressDialogFlag > 0) {
					mProgressDialogFlag--;
					if (mProgressDialogFlag < 1 && mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				break;
			}
		}

		public Dialog createProgressDialog(String message, boolean cancelable) {
			View contentView = LayoutInflater.from(mActivity).inflate(R.layout.layout_dialog_progress, null);
			TextView tvMessage = (TextView) contentView.findViewById(R.id.tv_message);
			// The progress area is at least a sixth of the screen height, e.g. 320 px on a 1920 px
			// tall screen.
			contentView.findViewById(R.id.layout_progress).setMinimumHeight(mActivity.getResources().getDisplayMetrics().heightPixels / 6);

			Dialog sDialog = new Dialog(mActivity, R.style.MProgressDiaolg);
			sDialog.setContentView(contentView);
			sDialog.setCancelable(cancelable);
			if (cancelable) {
				sDialog.setOnCancelListener(this);
			}
			// With a null message the text view keeps the visibility set in the layout.
			if (null != message) {
				tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(message);
			}
			return sDialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel replaces any queued dismissal with exactly one, lowering the count once.
			this.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
			Message msg = this.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
			this.sendMessage(msg);
		}

	}

}
