/*
 * Shows the share of device memory in use on a launcher icon and runs a one-tap memory clean.
 * While attached, it re-reads memory every five minutes through a handler loop and registers
 * itself with CleanWidgetViewUtil. A tap starts CleanerActivity with the icon's screen bounds;
 * when no clean is in progress, it also kills processes through OneKeyForceStop, keeping the freed
 * size and speed it reports. An "action.showCleanFinish" broadcast makes the handler build a popup
 * with that result. The popup slides in, stays two seconds, slides out and dismisses, and
 * dismissing clears the in-progress state for the next tap.
 */
package com.android.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher.Launcher;
import com.android.launcher.LauncherAppState;
import com.android.launcher.cleanwidget.CleanIconView;
import com.android.launcher.cleanwidget.CleanerActivity;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.service.MyNotificationListenerService;
import com.android.launcher.util.CleanWidgetViewUtil;
import com.android.launcher.util.MemoryUtils;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.shell.IOneKeyKillProcessListener;
import com.android.launcher.util.shell.OneKeyForceStop;
import com.obvivio.launcher.R;

public class FastCleanWidgetView extends RelativeLayout implements View.OnClickListener {
    private String TAG = "FastCleanWidgetView";
    private CleanIconView cleanView;
    private TextView tvTitle;
    private String speed;
    private String currentSpeed;
    private String cleanSize;
    private PopupWindow pw;
    private LinearLayout topContent;
    private Context mContext;
    /**
     * Set when a tap starts a kill, so repeated taps only reopen the activity; cleared when the
     * result popup is dismissed or on handler message -1.
     */
    private boolean isCleaning = false;
    private TextView memoryText;
    /**
     * True only while attached. timeToInitProgress checks it, so after detach a refresh already
     * queued still runs once but schedules no further one.
     */
    private boolean flag = true;
    Message msg;
    private View convertView = null;

    public FastCleanWidgetView(Context context) {
        this(context, null);
    }

    public FastCleanWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setTextVisible(boolean isVisible) {
        if (isVisible) {
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
        }
    }

    public void setPercent(int per) {
        cleanView.setCenterText(per, CleanerActivity.getColorValue(per));
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.widget_fast_clean, this);
        View mainView = findViewById(R.id.layout_main);
        // Forces the inflated main layout to wrap its content and sit centered in this view.
        RelativeLayout.LayoutParams rl = (LayoutParams) mainView.getLayoutParams();
        rl.width = LayoutParams.WRAP_CONTENT;
        rl.height = LayoutParams.WRAP_CONTENT;
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        cleanView = (CleanIconView) findViewById(R.id.clean_view);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // Sizes the clean icon to the launcher's icon size in pixels, so it matches the app icons
        // around it.
        int size =
                LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().iconSizePx;
        LinearLayout.LayoutParams ll = (android.widget.LinearLayout.LayoutParams) cleanView.getLayoutParams();
        ll.width = size;
        ll.height = size;
        setOnClickListener(this);
        initProgress();
    }

    /**
     * Runs on the looper of the thread that built the view. Message codes: 0 re-measures and
     * reschedules; 1 and 2 pass obj as a percent to CleanWidgetViewUtil; -1 clears isCleaning; 3
     * shows the finish popup; 4 slides the popup content out; 5 dismisses the popup.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                initProgress();
            } else if (msg.what == 1) {
                int value = ((Integer) (msg.obj)).intValue();
                CleanWidgetViewUtil.refreshCleanView(value);
            } else if (msg.what == 2) {
                int value = ((Integer) (msg.obj)).intValue();
                CleanWidgetViewUtil.refreshCleanView(value);
            } else if (msg.what == -1) {
                isCleaning = false;
            } else if (msg.what == 3) {
                int percent = ((Integer) (msg.obj)).intValue();
                // A result of 0 or less falls back to a fresh memory reading, so the icon never
                // shows an empty value.
                if (percent > 0) {
                    CleanWidgetViewUtil.refreshCleanView(percent);
                } else {
                    initProgress();
                }
                initPopup();
            } else if (msg.what == 4) {
                boolean dismiss = ((Boolean) (msg.obj)).booleanValue();
                // Without content to animate, the popup is dismissed directly.
                if (topContent != null) {
                    topContent.clearAnimation();
                    topContent.setAnimation(getTopOutAnimation(dismiss));
                } else if (pw != null) {
                    pw.dismiss();
                }
            } else if (msg.what == 5) {
                if (pw != null) {
                    pw.dismiss();
                }
            }
        };
    };

    private void timeToInitProgress() {
        if (flag) {
            // 5 * 60 * 1000 = 300000 ms, so the icon refreshes every five minutes.
            mHandler.sendEmptyMessageDelayed(0, 5 * 60 * 1000L);
        }
    }

    private Animation getTopInAnimation() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
        animation.setDuration(600);
        // After the 600 ms slide-in ends, the popup is held 2000 ms. Then message 4 with true
        // slides the content out and dismisses the popup.
        animation.setAnimationListener(new MyAnimationListener(MyAnimationListener.END) {
            @Override
            public void doSomething() {
                Message msg = Message.obtain();
                msg.what = 4;
                msg.obj = true;
                mHandler.sendMessageDelayed(msg, 2000);
            }
        });
        return animation;
    }

    private Animation getTopOutAnimation(final boolean dismiss) {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);
        animation.setDuration(600);
        animation.setAnimationListener(new MyAnimationListener(MyAnimationListener.END) {
            @Override
            public void doSomething() {
                // With dismiss false only the content is hidden, and the popup window stays open.
                if (dismiss) {
                    if (pw != null) {
                        pw.dismiss();
                    }
                } else {
                    if (topContent != null) {
                        topContent.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        return animation;
    }

    private void initProgress() {
        long value = MemoryUtils.getAvailableMemory(mContext);
        long total = MemoryUtils.getTotalMemorySize(mContext);
        // Percent of memory in use. The long product is taken before division, and integer
        // division truncates. Example: 1000 available of 4000 total gives 100 - 100000 / 4000 =
        // 75.
        int per = (int) (100 - value * 100 / total);
        cleanView.setCenterText(per, CleanerActivity.getColorValue(per));
        CleanWidgetViewUtil.refreshCleanView(per);
        // Each reading schedules the next, which makes the periodic refresh loop.
        timeToInitProgress();
    }

    public void onClick(View v) {
        // The close id dismisses the popup; any other view, including this widget, runs the clean.
        switch (v.getId()) {
        case R.id.close:
            if ((pw != null) && pw.isShowing()) {
                pw.dismiss();
            }
            break;
        default:
            // Keeps a persisted count of fast-clean taps.
            int fastCleanClickCount = SettingInfo.getInstance(mContext).getClickFastCleanTime();
            SettingInfo.getInstance(mContext).setClickFastCleanTime(fastCleanClickCount + 1);
            // Builds left, top, right, bottom screen bounds of the icon. Example: an icon at (100,
            // 200) that is 96 px square gives {100, 200, 196, 296}.
            int[] ints = new int[2];
            cleanView.getLocationOnScreen(ints);
            int[] newInts = { ints[0], ints[1], ints[0] + cleanView.getWidth(),
                    ints[1] + cleanView.getHeight() };
            long value = MemoryUtils.getAvailableMemory(mContext);
            long total = MemoryUtils.getTotalMemorySize(mContext);
            int per = (int) (100 - value * 100 / total);
            CleanerActivity.startCleanActivity(mContext, newInts, per);

            // The activity opens on every tap, but processes are killed only once per clean cycle.
            if (!isCleaning) {
                isCleaning = true;
                StatisticsUtil.getInstance(getContext()).addClickFastCleanLog();
                // NotificationListenerService needs API 18 (JELLY_BEAN_MR2). Notifications are
                // cleared only when the service instance is running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (MyNotificationListenerService.getInstance() != null) {
                        MyNotificationListenerService.getInstance()
                                .cancelAllNotificationsWithSelfMethod();
                    }
                }
                OneKeyForceStop killfinish = new OneKeyForceStop(mContext,
                        new IOneKeyKillProcessListener() {
                            @Override
                            public void onKillResult(String toast, String cleanSize, String speed) {
                                // Size and speed are kept for initPopup to build its message; the
                                // other callbacks do nothing.
                                FastCleanWidgetView.this.cleanSize = cleanSize;
                                FastCleanWidgetView.this.speed = speed;
                            }

                            @Override
                            public void onKillProcess(String pkgname) {

                            }

                            @Override
                            public void onKillFinish(int speed, String toast) {

                            }

                        }, false);
                killfinish.oneKeyKillProcesses();
            }
            break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the refresh loop from rescheduling once the view leaves the window.
        flag = false;
        if (mUpdateBroadcastReceiver != null) {
            mContext.unregisterReceiver(mUpdateBroadcastReceiver);
        }
        // Undoes the registration made in onAttachedToWindow.
        CleanWidgetViewUtil.removeCleanView(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        flag = true;
        IntentFilter ifff = new IntentFilter();
        ifff.addAction("action.updateCleanWidget");
        ifff.addAction("action.showCleanFinish");
        ifff.addAction(ThemeUtil.ACTION_UPDATE_THEME);
        // Registration is paired with the unregister in onDetachedFromWindow on each attach/detach
        // cycle.
        mContext.registerReceiver(mUpdateBroadcastReceiver, ifff);
        CleanWidgetViewUtil.setCleanView(this);
    }

    private BroadcastReceiver mUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.updateCleanWidget")) {
                Log.i(TAG, "刷新一键清理UI");
                // A request to refresh re-measures memory at once, which also restarts the
                // five-minute timer.
                initProgress();
            } else if (action.equals("action.showCleanFinish")) {
                // A missing extra gives 0, which makes the handler take a fresh reading. The popup
                // work is posted as message 3 rather than done inside the receiver.
                final int cleanPercent = intent.getIntExtra("cleanPercent", 0);
                msg = Message.obtain();
                msg.what = 3;
                msg.obj = cleanPercent;
                mHandler.sendMessage(msg);
            }
        }
    };

    private void initPopup() {
        // A popup that is still showing is dismissed first. Its dismiss listener then clears
        // topContent and isCleaning before the new popup replaces it.
        if (pw != null) {
            if (pw.isShowing()) {
                pw.dismiss();
                pw = null;
            }
        }
        convertView = View.inflate(mContext, R.layout.layout_clean_simple_popup, null);
        topContent = (LinearLayout) convertView.findViewById(R.id.layout_content);
        // The last argument makes the popup focusable. The transparent background lets the popup
        // dismiss on outside touches.
        pw = new PopupWindow(convertView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        memoryText = (TextView) convertView.findViewById(R.id.clean_tip);
        // Starting the slide-in animation also starts the timed chain that later slides the
        // content out and dismisses the popup.
        topContent.setAnimation(getTopInAnimation());
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (topContent != null) {
                    topContent.clearAnimation();
                    topContent = null;
                }
                // Resetting these lets the next tap run a new kill. With cleanSize "0", the next
                // popup shows the plain message unless a new result arrives.
                isCleaning = false;
                cleanSize = "0";
                convertView = null;
            }
        });
        // With no speed, or a size starting with "0", the plain clean message is shown. Otherwise
        // the freed size is set in a red font tag and rendered through Html.fromHtml.
        if (TextUtils.isEmpty(speed) || cleanSize.startsWith("0")) {
            memoryText.setText(R.string.clean_good);
        } else {
            String tips = getResources().getString(R.string.clean_simple_speed,
                    "<font color=#ff7373>", cleanSize,
                    "</font>");
            memoryText.setText(Html.fromHtml(tips));
        }
        int rowNum = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numRows;
        int workspaceHeight = ((Launcher) mContext).getWorkspace().getHeight();
        // The popup sits one workspace row below the top. Example: a 1500 px workspace with 5 rows
        // places it 300 px down.
        int row = workspaceHeight / rowNum;
        pw.showAtLocation(convertView, Gravity.TOP | Gravity.CENTER, 0, row);
    }

    /**
     * Runs doSomething only in the animation phase given to the constructor; this view uses only
     * END.
     */
    abstract class MyAnimationListener implements Animation.AnimationListener {
        public static final int START = 1;
        public static final int REPEAT = 2;
        public static final int END = 3;
        private int state;

        public MyAnimationListener(int state) {
            this.state = state;
        }

        public void onAnimationStart(Animation animation) {
            if (state == START) {
                doSomething();
            }
        }

        public void onAnimationRepeat(Animation animation) {
            if (state == REPEAT) {
                doSomething();
            }
        }

        public void onAnimationEnd(Animation animation) {
            if (state == END) {
                doSomething();
            }
        }

        public abstract void doSomething();
    }
}
