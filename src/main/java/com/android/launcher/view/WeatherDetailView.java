/*
 * Draws a seven-column forecast chart with one polyline for each day's higher temperature and one
 * for its lower. Each point is marked with a bitmap and a degree label. setTemperature stores the
 * list and requests a redraw. onDraw sorts each day's pair, finds the overall range over at most
 * seven days, and calls drawGL once per series to scale and plot it.
 */
package com.android.launcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.android.launcher.BitmapUtil;
import com.android.launcher.bean.WeatherInfo;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;

public class WeatherDetailView extends View {

	private Paint linepaint, txtpaint, pointpaint;

	private Bitmap weatherPoint;

	/**
	 * Column count; the display width is always split into this many columns, even when fewer days
	 * are given.
	 */
	private int nextDays = 7;// 下面要初始化的天数

	private List<WeatherInfo> weatherInfoList;

	private Context c;

	public WeatherDetailView(Context context) {
		super(context);
		c = context;
		init();
	}

	public WeatherDetailView(Context context, AttributeSet attr) {
		super(context, attr);
		c = context;
		init();
	}

	private void init() {

		// 1.画线集数定义
		linepaint = new Paint();
		linepaint.setAntiAlias(true);
		linepaint.setColor(Color.parseColor("#ffffff"));
		linepaint.setStyle(Paint.Style.STROKE);
		linepaint.setTextSize(Util.sp2px(c, 8));
		linepaint.setStrokeWidth(2);
		linepaint.setPathEffect(new CornerPathEffect(3));

		// 2.写入的参数定义
		txtpaint = new Paint();
		txtpaint.setAntiAlias(true);
		txtpaint.setColor(Color.parseColor("#818586"));
		txtpaint.setStyle(Paint.Style.STROKE);
		txtpaint.setTextSize(Util.sp2px(c, 12));
		txtpaint.setPathEffect(new CornerPathEffect(3));

		// 3.捏点点的笔茶展示定义
		pointpaint = new Paint();
		pointpaint.setAntiAlias(true);
		pointpaint.setColor(Color.parseColor("#ffffff"));
		pointpaint.setStyle(Paint.Style.STROKE);
		pointpaint.setTextSize(Util.sp2px(c, 8));
		pointpaint.setStrokeWidth(10);
		pointpaint.setPathEffect(new CornerPathEffect(3));
		weatherInfoList = new ArrayList<WeatherInfo>();

		weatherPoint = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.weather_detail_point));

		setBackgroundColor(getResources().getColor(R.color.weather_detail_bg));
	}

	public void setTemperature(List<WeatherInfo> weatherInfoList) {
		this.weatherInfoList = weatherInfoList;
		postInvalidate();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Column spacing comes from the full display width, not from this view's measured width.
		final Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point outSize = new Point();

		display.getSize(outSize);

		// On a 1080-pixel-wide display this gives 154 pixels per column.
		int offestX = (int) (outSize.x / nextDays);
		int pH = getResources().getDimensionPixelSize(R.dimen.paintD) - 48;

		int count = Math.min(weatherInfoList.size(), nextDays);
		if (count == 0) {
			return;
		}

		int[] aMinTemp = new int[count], aMaxTemp = new int[count];

		// Start values outside the usual temperature range, so that the first day sets both
		// bounds.
		int min = 100, max = -100;

		// At most nextDays forecast items are drawn, one array entry per item.
		for (int i = 0; i < count; i++) {

			int mintemp = weatherInfoList.get(i).dayTemp;
			int maxtemp = weatherInfoList.get(i).nightTemp;

			// Orders each pair so aMinTemp gets the lower of the day and night values whichever is
			// larger.
			if (mintemp > maxtemp) {
				mintemp = weatherInfoList.get(i).nightTemp;
				maxtemp = weatherInfoList.get(i).dayTemp;
			}

			if (maxtemp > max) {
				max = maxtemp;
			}

			if (mintemp < min) {
				min = mintemp;
			}

			aMinTemp[i] = mintemp;
			aMaxTemp[i] = maxtemp;
		}

		// 最大值的点
		drawGL(offestX, -21, canvas, max, min, pH, aMaxTemp);

		// 最小值的点
		drawGL(offestX, 35, canvas, max, min, pH, aMinTemp);
	}

	private void drawGL(int offestX, int offestY, Canvas canvas, int max, int min, int paintHei, int[] aTemp) {
		// Half a column centers each point in its column; with 154 and 7 days, 154 % 7 is 0, so
		// the x values are 77, 231, 385 and so on.
		int borderX = (offestX % aTemp.length) / 2 + offestX / 2;
		// Vertical pixels per degree, with one degree of padding above and below the range. For a
		// height of 200 with max 30 and min 20: 200 / 12 = 16, and borderY = 8 / 2 + 24 = 28.
		int singleHei = paintHei / (max - min + 2);
		int borderY = paintHei % (max - min + 2) / 2 + 24;
		Path path = new Path();
		int[] x = new int[aTemp.length];
		int y[] = new int[aTemp.length];
		for (int i = 0; i != aTemp.length; i++) {
			int temp = aTemp[i];
			x[i] = i * offestX + borderX;
			// Higher temperatures get smaller y; in that example, 30° lands at (0 + 1) * 16 + 28 -
			// 2 = 42.
			y[i] = (max - temp + 1) * singleHei + borderY - 2;
			if (i == 0) {
				// The first point starts the path and later ones extend it; CornerPathEffect
				// rounds the joins when it is stroked.
				path.moveTo(i * offestX + borderX, (max - temp + 1) * singleHei + borderY - 2);
			} else {
				path.lineTo(i * offestX + borderX, (max - temp + 1) * singleHei + borderY - 2);
			}
			String sTemp = temp + "°";
			canvas.drawText(sTemp, 0, sTemp.length(),
					i * offestX + borderX - txtpaint.measureText(sTemp) / 2,
					(max - temp + 1) * singleHei + borderY + offestY, txtpaint);

			// The marker bitmap is centered on the data point.
			canvas.drawBitmap(weatherPoint, i * offestX + borderX - weatherPoint.getWidth() / 2,
					(max - temp + 1) * singleHei + borderY - 2 - weatherPoint.getHeight() / 2, pointpaint);
		}

		// Stroked after the loop, so the line is drawn over the markers and labels.
		canvas.drawPath(path, linepaint);

	}
}
