package com.android.launcher.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shortcuts for child views found by id.
 */
public class UiUtilities {

	public static View getView(View parent, int id) {
		// Null when no child has this id.
		return parent.findViewById(id);
	}

	/** Does nothing when the view is null. */
	public static void setVisibilitySafe(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setVisibilitySafe(View parent, int id, int visibility) {
		// Only a missing child is tolerated; parent must not be null.
		setVisibilitySafe(parent.findViewById(id), visibility);
	}

	/**
	 * The child must exist and be a TextView, or this throws; the same holds for getText.
	 */
	public static void setText(View parent, int id, CharSequence text) {
		((TextView) parent.findViewById(id)).setText(text);
	}

	public static void setText(Activity activity, int id, CharSequence text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String getText(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Sets the background of the child view. */
	@SuppressWarnings("deprecation")
	public static void setDrawable(View parent, int id, Drawable drawable) {
		// A null drawable clears the background.
		parent.findViewById(id).setBackgroundDrawable(drawable);
	}

	/** Shows the drawable on the child ImageView, taken from the current theme when it has one. */
	public static void setThemeImage(View parent, int id, int drawableId) {
		((ImageView) parent.findViewById(id)).setImageDrawable(ThemeUtil.getInstant(parent.getContext()).getDrawable(drawableId));
	}
}
