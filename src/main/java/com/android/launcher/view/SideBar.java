package com.android.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
 * The letter index beside the all-apps list: "#" and A-Z from top to bottom, in the order the
 * list's groups are sorted (PinyinComparator puts "#" first). Touching or sliding over a letter
 * reports it; the letters of the groups on screen are highlighted.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	/**
	 * Indexes in this list set the highlight range, so the order must match the list's groups.
	 */
	private static final List<String> LETTERS = Arrays.asList("#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// the touched letter, and the range of letters on screen
	private int mChoose = -1;
	private int mFirst = -1;
	private int mLast = -1;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/** Highlights the letters from the group of the first visible row to that of the last. */
	public void setSelection(String first, String last) {
		mFirst = LETTERS.indexOf(first);
		// An unknown letter gives -1. An unknown first highlights from the top; an unknown last
		// highlights nothing.
		mLast = LETTERS.indexOf(last);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// E.g. a height of 540 gives 27 slots of 20 px.
		float slot = (float) getHeight() / LETTERS.size();
		for (int i = 0; i < LETTERS.size(); i++) {
			boolean selected = i == mChoose || (i >= mFirst && i <= mLast);
			mPaint.setColor(selected ? Color.WHITE : 0x99ffffff);
			mPaint.setFakeBoldText(selected);
			canvas.drawText(LETTERS.get(i), getWidth() / 2f, slot * i + (slot - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// E.g. y 105 of 540 gives 105 / 540 * 27 = 5.25, which is letter "E". The index is
			// clamped because a slide can leave the view.
			int index = (int) (event.getY() / getHeight() * LETTERS.size());
			index = Math.max(0, Math.min(LETTERS.size() - 1, index));
			// The listener is told only when the letter changes.
			if (index != mChoose) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS.get(index));
				}
				invalidate();
			}
			break;
		default:
			mChoose = -1;
			invalidate();
			break;
		}
		// Always true, so the moves after the down keep coming.
		return true;
	}
}
