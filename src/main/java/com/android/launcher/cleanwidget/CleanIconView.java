/*
 * Draws a round icon holding a centred "NN%" label and a ring arc whose sweep follows a
 * percentage. Every setter that changes geometry (percent, scale, angle) calls refreshView, which
 * rescales sizes and recomputes the ring rectangle and text positions before invalidating. onDraw
 * centres the scaled icon in the view, paints the disc or drawable, the text, then a faint full
 * ring and a coloured arc rotated by the current angle. CleanAnimTextView drives it from outside
 * through setCenterText, setAngle, setScale and setTextColor.
 */
package com.android.launcher.cleanwidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obvivio.launcher.R;

public class CleanIconView extends View {
    /**
     * Rotation in degrees applied to the coloured arc about the icon centre.
     */
    private float angle;
    private Paint mPaint;
    private RectF mRect;
    /**
     * The m-prefixed sizes are the base sizes below multiplied by scale, recomputed in
     * refreshView.
     */
    private float mIconSize;
    private float mStrokeSize;
    private float mTextSize;
    private float mSymbolSize;
    private float scale = 1f;
    private int textColor = Color.WHITE;
    /**
     * Fraction from 0 to 1 derived from the 0–100 percent.
     */
    private float cleanPercent;
    private Drawable drawable;
    private boolean useDrawable;
    private float iconSize;
    private float strokeSize;
    private float textSize;
    private float symbolSize;

    private PointF ringDraw = new PointF();
    private PointF numberDraw = new PointF();
    private PointF percentDraw = new PointF();
    private String textPercent = "%";
    private String textContent;

    public CleanIconView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mPaint = new Paint();
        mRect = new RectF();
        Resources res = context.getResources();
        // Same size flag as CleanAnimTextView, so both views agree on the icon size.
        if (CleanerActivity.isSmallIconSize) {
            iconSize = res.getDimensionPixelSize(R.dimen.cleanwidget_icon_small_size);
        } else {
            iconSize = res.getDimensionPixelSize(R.dimen.cleanwidget_icon_size);
        }

        strokeSize = res.getDimensionPixelSize(R.dimen.cleanwidget_stroke_size);
        textSize = res.getDimensionPixelSize(R.dimen.cleanwidget_text_size);
        symbolSize = res.getDimensionPixelSize(R.dimen.cleanwidget_symbol_size);
        refreshView();
    }

    /**
     * 参数百分比为0～100
     * 
     * @param percent
     */
    public void setCenterText(int percent, int color) {
        // Converts to a fraction, e.g. 45 becomes 0.45, which later sweeps the arc 162 degrees.
        cleanPercent = (float) percent / 100;
        setTextColor(color);
        refreshView();
    }

    private void refreshView() {
        mIconSize = iconSize * scale;
        mTextSize = textSize * scale;
        mSymbolSize = symbolSize * scale;
        mStrokeSize = strokeSize * scale;

        // Inset by one stroke width so the stroked ring stays inside the icon square.
        mRect.left = mStrokeSize;
        mRect.top = mStrokeSize;
        mRect.right = mIconSize - mStrokeSize;
        mRect.bottom = mIconSize - mStrokeSize;

        ringDraw.x = mIconSize / 2;
        ringDraw.y = mIconSize / 2;
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        textContent = String.valueOf((int) (cleanPercent * 100));

        mPaint.setTextSize(mTextSize);
        float numberTextWidth = mPaint.measureText(textContent); // 图标中数字的宽度
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Places the baseline so the text's top-to-bottom box is centred vertically on the icon.
        numberDraw.y = mIconSize / 2 - (fm.bottom - fm.top) / 2 - fm.top;

        mPaint.setTextSize(mSymbolSize);
        float symbolTextWidth = mPaint.measureText(textPercent); // 图标中百分比的宽度
        fm = mPaint.getFontMetrics();
        percentDraw.y = mIconSize / 2 - (fm.bottom - fm.top) / 2 - fm.top;

        // 数字+百分比居中显示
        numberDraw.x = (mIconSize - (numberTextWidth + symbolTextWidth)) / 2;
        // The percent sign starts right after the number, so both are centred as one run of text.
        percentDraw.x = numberDraw.x + numberTextWidth;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The icon is drawn in its own square; this translation centres it in whatever size the
        // view has.
        canvas.translate((getWidth() - mIconSize) / 2, (getHeight() - mIconSize) / 2); // 居中显示
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        if (!useDrawable) {
            canvas.drawCircle(ringDraw.x, ringDraw.y, mIconSize / 2, mPaint);
        } else {
            drawable.setBounds(0, 0, (int) mIconSize, (int) mIconSize);
            drawable.draw(canvas);
        }

        if (textContent != null) {
            mPaint.setStrokeWidth(1);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(mTextSize);
            mPaint.setColor(textColor);
            canvas.drawText(textContent, numberDraw.x, numberDraw.y, mPaint);
            mPaint.setTextSize(mSymbolSize);
            canvas.drawText(textPercent, percentDraw.x, percentDraw.y, mPaint);
        }
        // A translucent dark full ring is drawn first as the track behind the coloured arc.
        mPaint.setColor(0x1C000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeSize);
        if (!useDrawable) {
            canvas.drawArc(mRect, 90, 360, false, mPaint);
            mPaint.setColor(textColor);
            // The rotation is applied only now, so the disc and text stay upright while only the
            // arc spins.
            canvas.rotate(angle, ringDraw.x, ringDraw.y);
            // Android measures arc angles clockwise from 3 o'clock, so the sweep starts at the
            // bottom of the ring.
            canvas.drawArc(mRect, 90, 360 * cleanPercent, false, mPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width;
        int heightSize;
        int heightMode;
        int height;
        // Non-exact specs are passed on as UNSPECIFIED, so the default View measuring falls back
        // to the suggested minimum size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthMeasureSpec;
        } else {
            width = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
        }
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightMeasureSpec;
        } else {
            height = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(width, height);
        // Layout is recomputed after every measure pass.
        refreshView();
    }

    /***
     * 设置旋转角度
     * 
     * @param degrees
     */
    public void setAngle(float degrees) {
        this.angle = degrees;
        refreshView();
    }

    /**
     * 设置放大比例
     * 
     * @param scale
     */
    public void setScale(float scale) {
        this.scale = scale;
        refreshView();
    }

    /**
     * 设置中间数字的颜色
     * 
     * @param textColor
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Only the colour changes, so a redraw is enough and no layout is recomputed.
        invalidate();
    }
}
