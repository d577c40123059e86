/*
 * Plays a transparent, full-screen memory-clean animation over a launcher icon, then closes
 * itself. The launching intent gives the icon bounds and a starting percent. onCreate sizes a
 * circle view around those bounds and posts message 1 to MyHandler, which drives the sequence. The
 * first animation scales the circle in and spins until its animator repeats. The second eases the
 * spin onto a whole number of turns while moving the shown percent to freshly measured memory
 * usage. Messages 3 and 5 then broadcast the result and finish. The steps share mValueAnimator,
 * isRepeat and one-shot flags that keep each step from running twice.
 */
package com.android.launcher.cleanwidget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.android.launcher.util.CleanWidgetViewUtil;
import com.obvivio.launcher.R;

import java.util.HashMap;
import java.util.Map;

public class CleanerActivity extends Activity {


    /**
     * Static, so it is shared by every instance of the activity. It is set from the intent in
     * canShowCircleView and read by initLayout to choose the circle size.
     */
    static public boolean isSmallIconSize = false;

    private CleanIconView mCleanIconView;

    /**
     * Only the current animator is kept here; each phase replaces it, and later phases read its
     * play time or cancel it.
     */
    private ValueAnimator mValueAnimator;
    private MyHandler mHandler;

    private CleanAnimTextView mCleanAnimTextView;

    private boolean resultViewShowed = false;

    /**
     * Set by the first phase's repeating animator on its first repeat. showSecondAnimation only
     * runs the final phase once this is true.
     */
    private boolean isRepeat = false;

    private boolean firstAnimationShowed = false;

    private boolean onetapFlag = false;

    /**
     * Message 5 can arrive from both onPause and the message 3 path; this flag makes finish() run
     * once.
     */
    private boolean finishRequested = false;

    private int[] margins;
    /**
     * Makes sendCleanResult one-shot, because it is reached from both the closing animation and
     * onPause.
     */
    private boolean sendedCleanResult = false;
    /**
     * True when initWindowFlag made the status bar translucent. initLayout then keeps the icon's
     * top coordinate as given instead of shifting it up by the status bar height.
     */
    private boolean isTargetSdkInt = false;

    private int cleanCurrPercent = 0;

    private long cleanSize = 0;


    private View contentView = null;

    private boolean sendRecommend = false;

    /**
     * Icon bounds from the intent as left, top, right, bottom; initLayout may shift top and bottom
     * in place.
     */
    private Rect posRect = null;

    private int prePersent = 0;

    /**
     * The field starts true, but canShowCircleView overwrites it with the intent value, which
     * defaults to false. When false, message 1 also schedules the second phase.
     */
    private boolean isTimeout = true;

    private static final String EXTRA_ICON_POSITION = "icon_pos";
    private static final String EXTRA_PRE_PERSENT = "pre_percent";
    private static final String EXTRA_IS_TIMEOUT = "is_timeout";
    private static final String EXTRA_IS_SEND_RECOMMEND = "send_recommend";
    private static final String EXTRA_IS_SMALL_APP_ICON = "is_small_app_icon";
    /**
     * pos must hold four ints (left, top, right, bottom) or the activity finishes at once;
     * prePersent is the percent shown when the animation starts.
     */
    public static void startCleanActivity(Context context,
									      int[] pos,
									      int prePersent) {
        Intent intent = new Intent(context, CleanerActivity.class);
        intent.putExtra(EXTRA_ICON_POSITION, pos);
        intent.putExtra(EXTRA_PRE_PERSENT, prePersent);
        context.startActivity(intent);
    }

    /**
     * Maps each color to a percent range as (min inclusive, max exclusive). The ranges do not
     * overlap, so HashMap iteration order does not change the lookup.
     */
    private static final Map COLOR_MAP = new HashMap() {
        {
            put(0xFF5DBDF7, Pair.create(-1, 80));
            put(0xFFFF9000, Pair.create(80, 90));
            put(0xFFFF1919, Pair.create(90, 101));
        }
    };

    /**
     * Returns the color whose range holds value, or -1 if none does. For example, 85 fails the max
     * test of (-1, 80) and passes (80, 90), so that entry's key is returned. Any value of 101 or
     * more matches nothing.
     */
    public static int getColorValue(float value) {
        int key = -1;
        for (Object o : COLOR_MAP.entrySet()) {
            Object k = ((Map.Entry) o).getValue();
            float min = Float.parseFloat(((Pair) k).first.toString());
            if (value < min) {
                continue;
            }
            min = Float.parseFloat(((Pair) k).second.toString());
            if (value < min) {
                key = (Integer) (((Map.Entry) o).getKey());
                break;
            }
        }
        return key;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWindowFlag() {

        // The translucent status and navigation flags are only applied from KitKat on; the result
        // is stored for initLayout.
        isTargetSdkInt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isTargetSdkInt) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }
    }

    @SuppressLint("NewApi")
    private void showSecondAnimation() {
        // Without a repeat yet, this only re-posts message 2 so the check comes back about 1500 ms
        // after the current animator began. It keeps doing so until isRepeat turns true.
        long hasplayedTime = 0;
        if (!isRepeat) {
            if (mValueAnimator != null) {
                hasplayedTime = mValueAnimator.getCurrentPlayTime();
            }

            Message msg = mHandler.obtainMessage();
            msg.what = 2;  //动画播放第二步

            mHandler.sendMessageDelayed(msg, 1500 - hasplayedTime);
        } else {
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }

            float angle = mCleanAnimTextView.getAngle();
            float p = mCleanAnimTextView.getAngleSpeed();

            // Finds where the spin would stop if its speed fell linearly to zero over 2000 ms,
            // then rounds that up to a multiple of 360. Example: angle 100 and speed 0.1 give 200,
            // which rounds up to 360.
            float endPoint = angle + 0.5f * p * 2000;

            if ((int) endPoint % 360 > 0) {
                endPoint = ((int) endPoint / 360 + 1) * 360;
            }

            // Picks the constant acceleration that lands exactly on endPoint after 2000 ms: angle
            // + p*t + acc2*t²/2. With the numbers above, acc2 = 2*(360-100-200)/4,000,000 =
            // 0.00003, and 100 + 200 + 60 = 360.
            float acc2 = 2 * (endPoint - angle - p * 2000) / (2000 * 2000);
            mCleanAnimTextView.setAccelerated(acc2);

            mValueAnimator = initValueAnimator(new float[]{1, 0});
            mValueAnimator.setDuration(2000);

            final int oldPercent = mCleanAnimTextView.getPercent();

            // Memory usage is measured here, after the spin phase. The widget is refreshed with it
            // before the count animation shows it.
            cleanCurrPercent = Utils.getUsagePercent(this);

            CleanWidgetViewUtil.refreshCleanView(cleanCurrPercent);

            // Start and end colors come from the percent on screen now and the new measured
            // percent.
            final int[] stopColor = {getColorValue(oldPercent), getColorValue(cleanCurrPercent)};

            mCleanAnimTextView.setStopColor(stopColor);

            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    // The animated value runs from 1 to 0, so the percent moves linearly from old
                    // to new. For example, old 80, new 60 and value 0.5 give 70.
                    int percent = (int) ((oldPercent) + (cleanCurrPercent - oldPercent) * (1.0f - value));
                    mCleanAnimTextView.setOnetapAnimTextView(
                            percent, value, CleanEnum.STOP, false, mValueAnimator);
                }
            });
            mValueAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                // After the count ends, the circle shows the final percent. A 200 ms scale from 1
                // to 0 then shrinks it away.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mCleanIconView != null) {
                        mCleanIconView.setCenterText(cleanCurrPercent, getColorValue(cleanCurrPercent));
                    }
                    mCleanAnimTextView.setVisibility(View.INVISIBLE);

                    mValueAnimator = initValueAnimator(new float[]{1, 0});
                    mValueAnimator.setDuration(200);
                    mValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float) animation.getAnimatedValue();
                            mCleanAnimTextView.setOnetapIconViewScale(value);
                        }
                    });
                    mValueAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mCleanIconView.setVisibility(View.INVISIBLE);
                            // Hides the circle and, after 100 ms, posts message 3 to broadcast
                            // completion and finish.
                            mHandler.sendEmptyMessageDelayed(3, 100);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The result broadcast goes out as the shrink begins, not after the
                            // activity closes.
                            sendCleanResult();
                        }

                    });
                    mValueAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

            });
            mValueAnimator.start();
        }
    }

    /**
     * Returns true only when the intent carries an icon-position array of exactly four values. It
     * also loads every other launch option from the intent; onCreate finishes the activity when
     * this returns false.
     */
    private boolean canShowCircleView() {
        boolean ret = false;
        Intent intent = getIntent();
		if (intent == null) {
			return false;
		}

		if (intent != null && intent.hasExtra(EXTRA_ICON_POSITION)){
        	 int[] iconPos = intent.getIntArrayExtra(EXTRA_ICON_POSITION);
        	 if(iconPos != null && iconPos.length == 4){
        		 posRect =  new Rect(iconPos[0], iconPos[1], iconPos[2], iconPos[3]);
        		 // Defaults to 80 when the caller gave no starting percent.
        		 prePersent = intent.getIntExtra(EXTRA_PRE_PERSENT, 80);
        		 isTimeout  = intent.getBooleanExtra(EXTRA_IS_TIMEOUT,  false);
        		 sendRecommend = intent.getBooleanExtra(EXTRA_IS_SEND_RECOMMEND, false);
        		 isSmallIconSize = intent.getBooleanExtra(EXTRA_IS_SMALL_APP_ICON, false);
        		 ret = true;
        	 }
        	
         }
        
        return ret;
    }
    
    /**
     * Runs the animation steps in order on the main thread: 1 starts, 2 continues, 3 announces
     * completion, 5 finishes. Every message is dropped once the activity is finishing.
     */
    class MyHandler extends Handler {
        public MyHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // If isTimeout is false, the second phase is scheduled at once; it then waits
                    // inside showSecondAnimation for the first repeat.
                    showFirstAnimation(); //动画播放第一步
                    if (!isTimeout)
                        showSecondAnimation();
                    break;
                case 2:
                    showSecondAnimation();
                    break;
                case 3:
                    Intent intent = new Intent("action.showCleanFinish");
                    intent.putExtra("cleanPercent", cleanCurrPercent);
                    sendBroadcast(intent);
                    // Message 5 is posted rather than handled inline, so finishing runs after the
                    // broadcast has been sent.
                    mHandler.sendEmptyMessage(5);
                    break;
                case 5:
                    if (!finishRequested) {
                        finishRequested = true;
                        // Called again just before finish() so the closing transition is
                        // overridden as well.
                        Utils.enableOverridePendingTransition(CleanerActivity.this);
                        finish();
                    }
                // Case 5 falls through to here, which only breaks.
                default:
                    break;

            }

        }
    }

    /**
     * Both views come from the inflated contentView, so this must run after inflation in onCreate.
     */
    private void initView() {

        mCleanIconView = (CleanIconView) contentView.findViewById(R.id.cleanicon_view);
        mCleanAnimTextView = (CleanAnimTextView) contentView.findViewById(R.id.animtext_view);

    }

    /**
     * Makes the circle 1.6 times the icon width, or the small-icon dimension when isSmallIconSize
     * is set, and centres it on the icon with margins. Example: a 100 px icon gives a 160 px view
     * and an offset of (160-100)/2 = 30, so margins are left-30 and top-30.
     */
    private void initLayout() {

        ViewGroup.LayoutParams cleanview = mCleanIconView.getLayoutParams();
        Resources res = Utils.getAppContext().getResources();
        float size = posRect.right - posRect.left;
        if (isSmallIconSize) {
            size = res.getDimensionPixelSize(R.dimen.cleanwidget_icon_small_size);
        }
        size = size * 1.6f;

        int offset = 0;
        if (posRect != null) {

            ((LayoutParams) cleanview).width = (int) (size + 0.5f);
            ((LayoutParams) cleanview).height = (int) (size + 0.5f);

            offset = (int) ((((LayoutParams) cleanview).width - (posRect.right - posRect.left)) / 2.0f);

            // Without a translucent status bar the window content starts below it, so the icon
            // bounds are moved up by its height.
            if (!isTargetSdkInt) {

                posRect.top -= Utils.getStatusBarHeight(this);
                posRect.bottom -= Utils.getStatusBarHeight(this);
            }

            // The margins are also handed to the animated text view in showFirstAnimation so it
            // can line up with the circle.
            margins = new int[2];
            margins[0] = posRect.left - offset;
            margins[1] = posRect.top - offset;

            ((LayoutParams) cleanview).leftMargin = margins[0];
            ((LayoutParams) cleanview).topMargin = margins[1];

        } else {

            ((LayoutParams) cleanview).addRule(RelativeLayout.CENTER_IN_PARENT);
            mCleanIconView.setLayoutParams(cleanview);
        }
    }

    @SuppressLint("NewApi")
    private void showFirstAnimation() {
        // Guarded so a repeated message 1 cannot restart the intro.
        if (!firstAnimationShowed) {
            firstAnimationShowed = true;
            final int startPercent = prePersent;
            mCleanIconView.setCenterText(startPercent, getColorValue(startPercent));
            mCleanAnimTextView.setIconView(mCleanIconView, margins);
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }

            isRepeat = false;

            mCleanAnimTextView.setOnetapAnimTextView(
                    startPercent, 0f, CleanEnum.SHOW, onetapFlag, mValueAnimator);

            // The first 200 ms scales the circle from 0 to 1. When it ends, a repeating spin
            // animator replaces it.
            mValueAnimator = initValueAnimator(new float[]{0, 1});
            mValueAnimator.setDuration(200);
            mValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    mCleanAnimTextView.setOnetapIconViewScale(value);
                }
            });
            mValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    mValueAnimator = initValueAnimator(new float[]{0, 1});
                    // Repeats give the spin room to run while the second phase waits. The first
                    // repeat sets isRepeat, which lets the final phase begin.
                    mValueAnimator.setRepeatCount(50);

                    mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float temp = mCleanAnimTextView.getCurrentAnimatorValue();
                            // Once the view's own value has reached 1 it is kept there; before
                            // that the animator's value drives the text view.
                            if (Math.abs(temp - 1.0f) > 0.001) {
                                temp = (Float) animation.getAnimatedValue();

                            }
                            mCleanAnimTextView.setOnetapAnimTextView(
                                    startPercent, temp, CleanEnum.START, onetapFlag, mValueAnimator);
                        }
                    });

                    mValueAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            isRepeat = true;

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });

                    mValueAnimator.start();

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });
            mValueAnimator.start();
        }
    }

    /**
     * Sends the used-memory percent and cleaned size in whole MB once, limited to this app's
     * package. The size is converted from bytes by two divisions by 1024.
     */
    private void sendCleanResult() {
        if (!sendedCleanResult) {
            sendedCleanResult = true;
            Intent intent = new Intent("action_cm_one_tap_clean_result");
            intent.setPackage(Utils.getAppContext().getPackageName());
            intent.putExtra("clean_size_mb", (int) (cleanSize / 1024 / 1024));
            intent.putExtra("clean_curr_percent", cleanCurrPercent);
            sendBroadcast(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are applied before super.onCreate and setContentView,
        // because the window feature must be requested before content is set.
        setTheme(R.style.cleanwidget_transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        if (!canShowCircleView()) {
            finish();
            return;

        }
        Utils.enableOverridePendingTransition(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        contentView = inflater.inflate(R.layout.cleanwidget_activity_show, null);

        initWindowFlag();

        mHandler = new MyHandler();
        // The content is sized to the display in pixels when both sizes are known; otherwise the
        // layout's own sizes are used.
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        if (screenWidth > 0 && screenHeight > 0) {
            android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, screenHeight);
            setContentView(contentView, params);
        } else {
            setContentView(contentView);
        }

        Utils.enableOverridePendingTransition(this);

        initView();

        initLayout();

        // The short delay starts the animation through the handler, after onCreate has returned.
        mHandler.sendEmptyMessageDelayed(1, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recommendation broadcast is sent only when the intent asked for it, and only on this
        // app's package.
        if (sendRecommend) {
            Intent i = new Intent("action_cm_one_tap_show_recommend");
            i.setPackage(Utils.getAppContext().getPackageName());
            i.putExtra("recommend_type", 0);
            i.putExtra("clean_size_mb", (int) (cleanSize / 1024 / 1024));
            sendBroadcast(i);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back-key presses are not passed to the default handling, so Back does not close the
        // activity here; other keys behave normally.
        return ((KeyEvent.KEYCODE_BACK == keyCode) ? false : super.onKeyDown(keyCode, event));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both are null when onCreate finished early, so nothing runs in that case. Otherwise
        // leaving the screen sends the result, hides the content and finishes.
        if (mHandler != null && contentView != null) {
            sendCleanResult();
            contentView.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(5);
        }
    }

    @SuppressLint("NewApi")
    private ValueAnimator initValueAnimator(float[] value) {

        ValueAnimator valueAnm = new ValueAnimator();
        valueAnm.setFloatValues(value);
        return valueAnm;
    }
}
