/*
 * Draws an effect layer over a CleanIconView and drives that icon's rotation, percent text and
 * colour. The caller feeds setOnetapAnimTextView repeatedly with the current animator value and a
 * phase. SHOW resets the spin state, START integrates a slowing spin from the time between calls,
 * and STOP extends the spin from the animator's play time while a circle fades in and shrinks.
 * onDraw paints rising "x.xM" labels from FloatingTextLayer plus that circle, translated by the
 * icon offset. setIconView must be called first; until then nothing is drawn and the icon is not
 * updated.
 */
package com.android.launcher.cleanwidget;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CleanAnimTextView extends View {

    /**
     * Last percent passed in, forwarded to the icon as its centre number.
     */
    private int percent;
    private Paint paint;
    private FloatingTextLayer textLayer;
    private CleanIconView iconView;
    /**
     * Elapsed time here is in milliseconds, so angle is in degrees (as CleanIconView.setAngle
     * takes), angleSpeed in degrees per ms and accelerated in degrees per ms².
     */
    private float angle = 0f;
    private float angleSpeed = 0f;
    private float accelerated = 0.007f;
    private float currentAnimatorValue;
    /**
     * Uptime of the previous SHOW/START update; START measures its time step from it.
     */
    private long startTime = 0;
    /**
     * STOP-phase progress from 0 to 1 that sets the circle's alpha and radius in onDraw.
     */
    private float stopProgress = 0f;
    /**
     * Angle when STOP began; 0 means it has not been captured yet.
     */
    private float angleStart;
    private float iconRadius;
    private int[] stopColors;
    /**
     * Translation applied before drawing; stays {0,0} unless setIconView gets a two-entry array.
     */
    private int[] iconOffsetArr = new int[2];

    public CleanAnimTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CleanAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        paint = new Paint();
        // The alpha of this paint is reset every frame in onDraw from stopProgress.
        paint.setColor(0xFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        textLayer = new FloatingTextLayer(context.getResources().getDisplayMetrics().density);
        // Uses the same size flag as CleanIconView, so the circle is sized against the icon
        // actually shown.
        if (CleanerActivity.isSmallIconSize) {
            iconRadius = context.getResources().getDimensionPixelSize(R.dimen.cleanwidget_icon_small_size);
        } else {
            iconRadius = context.getResources().getDimensionPixelSize(R.dimen.cleanwidget_icon_size);
        }

    }

    /**
     * 设置onetap图标的放缩比
     */
    public void setOnetapIconViewScale(float value) {
        if (iconView != null) {
            // value 0 gives scale 1.0 and value 1 gives 1.6.
            iconView.setScale(1 + 0.6f * value);
            invalidate();
        }
    }

    /**
     * 设置onetap动画,CleanEnum包括三种onetap状态(show,start,stop)
     * 
     * @param percent
     *            需要显示的百分比
     * @param animatorValue
     *            当前动画的差值
     * @param enumStatus
     *            onetap的状态 对应不同的动画分别是放大(show)，旋转(start)，消失(stop)
     * @param isCircleAnimEnd
     *            首次进入onetap的动画是否结束，默认效果动画结束后才开始onetap里的图标动画
     * @param animator
     *            当前动画动作
     */
    public void setOnetapAnimTextView(int percent, float animatorValue, CleanEnum enumStatus, boolean isCircleAnimEnd, ValueAnimator animator) {
        // Until the entry animation ends the layer is held in STOP, so no new floating labels
        // start.
        textLayer.setState(isCircleAnimEnd ? enumStatus : CleanEnum.STOP);
        this.percent = percent;
        currentAnimatorValue = animatorValue;
        if (iconView != null) {
            iconView.setCenterText(this.percent, CleanerActivity.getColorValue(this.percent));
        }
        // Time since the previous update; on the first START after SHOW this is the time since
        // SHOW.
        long time = SystemClock.uptimeMillis() - startTime;

        // SHOW clears all spin state, including stop colours, so each run starts from rest at
        // angle 0.
        if (enumStatus == CleanEnum.SHOW) {
            angle = 0f;
            angleSpeed = 0;
            accelerated = 0.007f;
            startTime = 0;
            stopProgress = 0f;
            angleStart = 0f;
            stopColors = null;
            startTime = SystemClock.uptimeMillis();

            angle = 0f;

            if (iconView != null) {
                iconView.setAngle(angle);
            }
            invalidate();
        }

        if (enumStatus == CleanEnum.START) {
            float lastAccelerated = accelerated;
            // Acceleration falls by 0.007 per 1000 ms of elapsed time, e.g. a 16 ms step takes it
            // from 0.007 to 0.006888.
            accelerated -= (float) (0.007f * time) / 1000;
            // Clamped so the spin never reverses; once accumulated steps reach 1000 ms the speed
            // stays constant.
            if (accelerated <= 0.0) {
                accelerated = 0;
            }
            // Trapezoid rule: with the step above, speed = (0.007 + 0.006888) * 16 / 2 = 0.1111
            // deg/ms, and the angle grows by 16 * (0 + 0.1111) / 2 ≈ 0.89 degrees.
            float nextAngleSpeed = (lastAccelerated + accelerated) * time / 2 + angleSpeed;

            angle += (float) time * (angleSpeed + nextAngleSpeed) / 2;
            angleSpeed = nextAngleSpeed;
            startTime = SystemClock.uptimeMillis();

            if (iconView != null) {
                iconView.setAngle(angle);
            }
            invalidate();
        }

        if (enumStatus == CleanEnum.STOP) {
            // Only the last 5% of the animator shows the circle: value 0.97 gives (0.97 - 0.95) /
            // 0.05 = 0.4, values below 0.95 clamp to 0.
            stopProgress = (animatorValue - 0.95f) / 0.05f;
            if (stopProgress < 0.0f) {
                stopProgress = 0.0f;
            }

            // Captured on the first STOP call so later deltas are measured from the same base.
            if (angleStart == 0f) {
                angleStart = angle;
            }
            float animationTime = animator.getCurrentPlayTime();
            // Constant-acceleration displacement s = v·t + ½·a·t², with t the animator's play time
            // in ms and v, a left over from START.
            float deltaAngle = animationTime * angleSpeed + 0.5f * (animationTime * accelerated) * animationTime;

            float ang0 = angleStart + deltaAngle;

            if (stopColors == null) {
                startTime = SystemClock.uptimeMillis();
                angle = ang0;
                if (iconView != null) {
                    iconView.setAngle(ang0);
                }

                invalidate();
            } else if (stopColors.length == 2) {
                // ratio runs from 1 to 0 as the animator advances, so the text colour moves from
                // stopColors[1] at value 0 to stopColors[0] at value 1.
                float ratio = 1.0f - animatorValue;
                int red = (int) ((Color.red(stopColors[1]) - Color.red(stopColors[0])) * ratio + Color.red(stopColors[0]));
                int green = (int) ((Color.green(stopColors[1]) - Color.green(stopColors[0])) * ratio + Color.green(stopColors[0]));
                int blue = (int) ((Color.blue(stopColors[1]) - Color.blue(stopColors[0])) * ratio + Color.blue(stopColors[0]));
                int color = Color.rgb(red, green, blue);

                if (iconView != null) {
                    iconView.setTextColor(color);
                } else {
                    startTime = SystemClock.uptimeMillis();
                    angle = ang0;
                    if (iconView != null) {
                        iconView.setAngle(ang0);
                    }
                    invalidate();
                }
            }else {
                startTime = SystemClock.uptimeMillis();
                angle = ang0;
                if (iconView != null) {
                    iconView.setAngle(ang0);
                }
                invalidate();
            }

            if (iconView != null) {
                iconView.setAngle(ang0);
            }
            invalidate();
        }

    }

    /**
     * The offset array is kept by reference, and only if it has exactly two entries.
     */
    public void setIconView(CleanIconView iconView, int[] offset) {
        this.iconView = iconView;
        if (offset != null && offset.length == 2) {
            this.iconOffsetArr = offset;
        }
    }

    public float getAngle() {
        return angle;
    }

    public float getAngleSpeed() {
        return angleSpeed;
    }

    public float getCurrentAnimatorValue() {
        return currentAnimatorValue;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without an icon view nothing is drawn at all.
        if (iconView != null) {
            canvas.save();
            canvas.translate(iconOffsetArr[0], iconOffsetArr[1]); // 居中显示

            if (textLayer != null) {
                textLayer.draw(canvas);
            }

            // Draw circle indicator.
            if (stopProgress >= 0.0f) {
                // The centre uses half the icon width for both axes; at stopProgress 0.4 the
                // radius is iconRadius * 2.1 / 2 and the alpha is 102.
                int width = iconView.getWidth();
                paint.setAlpha((int) (255 * stopProgress));
                canvas.drawCircle(width / 2, width / 2, iconRadius * (2.5f - stopProgress * 1.0f) / 2.0f, paint);
            }

            canvas.restore();
        }

    }

    /**
     * 设置onetap中图标旋转的加速度
     */
    public void setAccelerated(float value) {
        // SHOW resets this back to 0.007.
        this.accelerated = value;
    }

    /**
     * Colours are only interpolated when the array has exactly two entries; SHOW clears it.
     */
    public void setStopColor(int[] colors) {
        this.stopColors = colors;
    }

    /**
     * Keeps the live floating labels, draws them each frame, drops finished ones and lets the
     * newest one start the next.
     */
    class FloatingTextLayer {

        /**
         * Ordered oldest first; new labels are always appended.
         */
        LinkedList items = new LinkedList();
        private Paint paint;
        private float density;
        private float offsetY;
        private float textHeight = 0;
        /**
         * Finished labels are gathered here and removed after the loop, so the list is not changed
         * while it is being walked.
         */
        List expired = new ArrayList();
        private CleanEnum state;

        public FloatingTextLayer(float density) {
            this.density = density;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setTextSize(18f * density);
            // Negative because labels rise: each one travels 120 dp up over its lifetime.
            offsetY = -120.0f * density;
            // Line height of the label font, used as the base distance before the next label
            // spawns.
            textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
        }

        public void setState(CleanEnum cleanEnum) {
            this.state = cleanEnum;
        }

        void draw(Canvas canvas) {
            // Seeds the chain with one label whenever the layer is empty and not stopped.
            if (items.size() == 0 && state != CleanEnum.STOP) {
                items.addLast(FloatingText.create(textHeight, density));
            }

            for (int i = 0; i < items.size(); i++) {
                FloatingText text = (FloatingText) items.get(i);
                if (text.draw(canvas, paint, offsetY) == false) {
                    expired.add(text);
                }
            }

            if (expired.size() > 0) {
                items.removeAll(expired);
            }

            expired.clear();

            if (items.size() > 0) {
                // Despite its name this is the newest label; only it may spawn a successor.
                FloatingText first = (FloatingText) items.getLast();
                if (first != null && state != CleanEnum.STOP) {
                    FloatingText next = first.spawnNext();
                    if (next != null) {
                        items.addLast(next);
                    }
                }
            }
        }
    }

    /**
     * One rising, fading label with its own clock that can spawn exactly one successor.
     */
    static class FloatingText {
        /**
         * Lifetime in milliseconds.
         */
        private final long DURATION = 600;

        public FloatingText(float baseY, float density) {
            this.scale = density;
            // Horizontal offset picked at random between 0 and 50 dp.
            this.x = (float) (50f * density * Math.random());
            this.range = 20f * density;
            // Rise distance before spawning a successor: line height plus a random 0 to 20 dp.
            this.spawnThreshold = (float) (Math.random() * range) + baseY;
            this.baseY = baseY;
            interpolator = new LinearInterpolator();
        }

        static FloatingText create(float baseY, float density) {
            FloatingText text = new FloatingText(baseY, density);
            // The integer part is 1 to 5 and the decimal 0 to 9, giving labels such as "3.7M".
            text.text = "" + (int) (1 + Math.random() * 5) + "." + (int) (Math.random() * 10) + "M";
            text.baseY = baseY;
            return text;
        }

        private float range;
        // 上移超过该距离后生成下一个文字
        private float spawnThreshold;
        private TimeInterpolator interpolator;
        float x;
        float y;

        private long startTime = -1;
        private float baseY;
        private String text;
        private float scale;
        private boolean spawned = false;

        public boolean draw(Canvas canvas, Paint paint, float offsetY) {
            // The clock starts at the first draw, not at creation.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            float progress = getProgress();
            float fullScalePoint = 1.0f;
            // A finished label returns false so the layer removes it.
            if (progress >= 1.0f) {
                return false;
            }

            progress = interpolator.getInterpolation(progress);
            y = progress * offsetY;

            float fadeInPoint = 0.5f;
            float fadeOutPoint = 0.8f;
            float maxAlpha = 255;
            int alpha = 255;

            // Fades in over the first half and out over the last 20%: progress 0.25 gives alpha
            // 127, progress 0.9 gives (1 - 0.1 / 0.2) * 255 = 127.
            if (progress < fadeInPoint) {
                float a = progress / fadeInPoint;
                alpha = (int) (a * maxAlpha);
            } else if (progress > fadeOutPoint) {
                float a = (1 - (progress - fadeOutPoint) / (1 - fadeOutPoint));
                alpha = (int) (a * maxAlpha);
            }
            canvas.save();

            float scale = 1.0f;
            if (progress > fullScalePoint) {
                scale -= progress - fullScalePoint;
            }

            canvas.scale(scale, scale);
            paint.setAlpha(alpha);
            paint.setTextAlign(Paint.Align.CENTER);
            // Position is divided by the scale so that, after canvas.scale, the text lands at (x,
            // y).
            canvas.drawText(text, x / scale, y / scale, paint);
            paint.setAlpha(255);
            canvas.restore();
            return true;
        }

        public FloatingText spawnNext() {
            FloatingText text = null;
            if (!spawned) {
                // y is negative while rising; the spawned flag makes each label start at most one
                // successor.
                if (y < -spawnThreshold) {
                    spawned = true;
                    text = FloatingText.create(baseY, scale);
                }
            }

            return text;
        }

        private long elapsedMillis() {
            return System.currentTimeMillis() - startTime;
        }

        private float getProgress() {
            float value = elapsedMillis() * 1.0f / DURATION;
            return value;
        }
    }
}
