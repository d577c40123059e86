/*
 * Draws a radar-style scanning dial whose shadow sweep and pointer rotate about the center while a
 * timer runs. run() starts a daemon Timer task that fires every framerate milliseconds. Each tick
 * posts a message to mHandler, which advances time and invalidates, so onDraw rotates by velocity
 * * time degrees. stop() only sets a request flag; the task cancels itself once a full revolution
 * has just completed. The dial size comes from layout attributes in the constructor or from the
 * measure specs in onMeasure.
 */
package com.android.launcher.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.obvivio.launcher.R;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Scanning extends View {
	private boolean isRunning = false;

	/**
	 * Degrees the dial turns per tick, recomputed whenever duration changes.
	 */
	private float velocity = 0.0f;
	/**
	 * Counts ticks, not milliseconds, and is reset to zero at the end of each revolution.
	 */
	private int time = 0; // 运行时间
	private int duration = 3000;
	private int framerate = 20;
	/**
	 * Set by the handler only on the tick that completes a revolution, so a stop request can take
	 * effect only at that point.
	 */
	private boolean enableStop = false;
	private boolean canStop = false;
	private BitmapDrawable shadowMask;
	private BitmapDrawable pointer;
	private BitmapDrawable centerCircle;
	/**
	 * Set by onSizeChanged; onDraw positions the drawables only while it is true.
	 */
	private boolean changed;
	private float dialSize;
	private TimerTask clockTask;

	/**
	 * Daemon thread, so a running scan does not keep the process alive.
	 */
	private Timer timer = new Timer(true);

	/**
	 * Created on the constructing thread, so the tick's state changes and invalidate() run there
	 * rather than on the timer thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// With velocity 2, time 180 reaches 360 degrees: the stop window opens, time
				// resets and the increment below makes it 1.
				if (velocity * time >= 360) {
					enableStop = true;
					time = 0;
				} else {
					enableStop = false;
				}
				time++;
				invalidate();
				break;

			}
			super.handleMessage(msg);
		}
	};

	public Scanning(Context context) {

		this(context, null);
	}

	public Scanning(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Scanning(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Integer division: with 3000 ms and 20 ms, 3000 / 20 = 150 ticks and 360 / 150 = 2, so a
		// turn takes 180 ticks, or 3600 ms.
		velocity = 360 / (duration / framerate);
		String width = attrs == null ? null : attrs
				.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
		String height = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
				"layout_height");
		float i = 0;
		float j = 0;
		if (!TextUtils.isEmpty(width)) {
			i = Util.getIntPxValue(context, width);
		}
		if (!TextUtils.isEmpty(height)) {
			j = Util.getIntPxValue(context, height);
		}
		// The larger of the declared width and height, each converted from dip to px; it stays 0
		// when neither attribute is present.
		this.dialSize = Math.max(i, j);
	}

	/**
	 * The isRunning guard keeps a second task from being scheduled; fromProcess sets the starting
	 * tick, so a value from getProcess() resumes at that angle.
	 */
	public void run(int fromProcess) {
		if (!this.isRunning) {
			this.time = fromProcess;
			this.isRunning = true;
			clockTask = new TimerTask() {
				@Override
				public void run() {
					// Both flags must hold: a stop request waits for the revolution-end tick,
					// after which the flags are cleared so run() can start again.
					if (canStop && enableStop) {
						cancel();
						canStop = false;
						enableStop = false;
						isRunning = false;
					} else {
						mHandler.sendEmptyMessage(1);
					}
				}
			};
			this.timer
					.schedule(clockTask, this.framerate, this.framerate);
		}

	}

	public void stop() {
		canStop = true;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// If either dimension is not exact, the dial fits the smaller available size.
		if ((widthSpecMode != MeasureSpec.EXACTLY)
				|| (heightSpecMode != MeasureSpec.EXACTLY)) {
			dialSize = Math.min(widthSpecSize, heightSpecSize);
		}
		Resources r = getContext().getResources();
		InputStream is = r.openRawResource(R.drawable.scanningshadow);
		shadowMask = new BitmapDrawable(is);
		is = r.openRawResource(R.drawable.pointer);
		pointer = new BitmapDrawable(is);
		is = r.openRawResource(R.drawable.centercircle);
		centerCircle = new BitmapDrawable(is);
		// resolveSize bounds dialSize by the spec, for example to at most the given size under
		// AT_MOST.
		setMeasuredDimension(resolveSize((int) dialSize, widthMeasureSpec),
				resolveSize((int) dialSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = dialSize / 2;
		float y = dialSize / 2;
		// The shadow mask is taken as the left half of the dial, so twice its width and its height
		// must both fit in dialSize; the smaller ratio keeps the aspect.
		float w = shadowMask.getIntrinsicWidth() * 2;
		float h = shadowMask.getIntrinsicHeight();
		float sx = dialSize / w;
		float sy = dialSize / h;
		float scale = Math.min(sx, sy);
		canvas.save();

		// Scaling about the center keeps every drawing below centered at (x, y).
		canvas.scale(scale, scale, x, y);
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);// 设置画笔的锯齿效果
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setARGB(0xff, 0x53, 0xca, 0xa0);
		mPaint.setStrokeWidth(2.5f);
		canvas.drawRGB(0x1f, 0xad, 0x75);
		// The radius is reduced by half of the 2.5 stroke width so that the ring stays inside the
		// mask height.
		canvas.drawCircle(x, y, h / 2 - 1.25f, mPaint);

		Paint mPaint1 = new Paint();
		mPaint1.setAntiAlias(true);// 设置画笔的锯齿效果
		mPaint1.setARGB(0xff, 0x53, 0xca, 0xa0);
		// A filled disk at 70 percent of the mask's half-height.
		canvas.drawCircle(x, y, (h / 2 * 0.7f), mPaint1);

		canvas.save();
		canvas.rotate(velocity * time, x, y);
		if (changed) {
			w = shadowMask.getIntrinsicWidth();
			h = shadowMask.getIntrinsicHeight();
			// The mask spans from the center leftwards by its width and is centered vertically, so
			// it turns with the pointer.
			shadowMask.setBounds((int) (x - w), (int) (y - h / 2),
					(int) (x), (int) (y + h / 2));
		}
		shadowMask.draw(canvas);

		canvas.restore();
		canvas.save();
		canvas.rotate(velocity * time, x, y);
		if (changed) {
			w = pointer.getIntrinsicWidth();
			h = pointer.getIntrinsicHeight();
			// The pointer runs upward from the center, so at angle 0 it points straight up.
			pointer.setBounds((int) (x - w / 2),
					(int) (y - h), (int) (x + w / 2), (int) (y));
		}
		pointer.draw(canvas);

		canvas.restore();

		canvas.save();
		if (changed) {
			w = centerCircle.getIntrinsicWidth();
			h = centerCircle.getIntrinsicHeight();
			centerCircle.setBounds((int) (x - w / 2),
					(int) (y - h / 2), (int) (x + w / 2),
					(int) (y + h / 2));
		}
		centerCircle.draw(canvas);

		canvas.restore();
		// Matches the outer save before scaling; each inner save was already restored above.
		canvas.restore();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		changed = true;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * The current tick within the revolution, suitable to pass back to run().
	 */
	public int getProcess() {
		return this.time;
	}

	/**
	 * duration must be at least framerate, otherwise duration / framerate is 0 and the division
	 * throws ArithmeticException.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
		this.velocity = 360 / (this.duration / this.framerate);
	}

	public static class Util {
		/**
		 * @Title: getIntPxValue
		 * @Description: 根据带dip的值获取int型px值
		 * @param strDipValue
		 * @return float
		 */
		public static float getIntPxValue(Context context, String strDipValue) {
			// Only a plain number, optionally followed by dip, parses; any other text makes
			// Float.valueOf throw NumberFormatException.
			return dip2px(context,
					Float.valueOf(strDipValue.replace("dip", "")));
		}
		
		public static int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to the nearest pixel: 100 dip at density 2 gives
			// 200.5, which becomes 200.
			return (int) (dpValue * scale + 0.5f);
		}
	}
}
