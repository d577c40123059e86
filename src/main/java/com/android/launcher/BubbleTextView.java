/*
 * Renders one launcher shortcut as an icon over a text label, in a RelativeLayout inflated from a
 * layout resource, and overlays status marks on it. A ShortcutInfo set as the view's tag drives
 * everything. applyFromShortcutInfo or fromShortcutInfo install the icon and title, then
 * refreshIconMark picks which corner marks, download button and progress bar to show, posting
 * through mHandler when called off the main thread. While attached with a NetApp tag, the view
 * listens to DownloadTaskManager and turns its callbacks into progress updates posted through the
 * same handler. Touch and focus build a glowing outline bitmap that is handed to the enclosing
 * CellLayout. Tapping the message mark opens a popup list of stored push messages.
 */
package com.android.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.DbContent;
import com.android.launcher.download.DownloadException;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.download.DownloadTaskListener;
import com.android.launcher.download.DownloadTaskManager;
import com.android.launcher.download.DownloadUtil;
import com.android.launcher.log.Log;
import com.android.launcher.service.MyNotificationListenerService;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.view.FastBitmapDrawable;
import com.obvivio.launcher.R;

import java.util.ArrayList;

/**
 * A launcher item with an icon and a line of text.
 */
public class BubbleTextView extends RelativeLayout implements DownloadTaskListener, View.OnClickListener {
    private static final String TAG = "BubbleTextView";

    static final float SHADOW_LARGE_RADIUS = 4.0f;
    static final float SHADOW_SMALL_RADIUS = 1.75f;
    static final float SHADOW_Y_OFFSET = 2.0f;
    static final int SHADOW_LARGE_COLOUR = 0xDD000000;
    static final int SHADOW_SMALL_COLOUR = 0xCC000000;

    static final float PADDING_H = 8.0f;
    /**
     * Subtracted from the label's first line top in drawWithPadding, so the outline clip stops a
     * few pixels above the text.
     */
    static final float PADDING_V = 3.0f;

    private Drawable mBackground;
    private ImageView mImageView;
    private TextView mTextView;
    /**
     * Set by setStayPressed; while true, losing the pressed state in drawableStateChanged keeps
     * the current outline bitmap instead of dropping it.
     */
    private boolean mStayPressed;
    /**
     * Records whether ACTION_DOWN already told the CellLayout about the press, so
     * drawableStateChanged does not repeat that call when the pressed state arrives.
     */
    private boolean mDidInvalidateForPressedState;
    /**
     * Outline bitmap for the pressed or focused look; null means no highlight, and
     * setCellLayoutPressedOrFocusedIcon registers this view with the CellLayout only while it is
     * non-null.
     */
    private Bitmap mPressedOrFocusedBackground;
    private Paint mPaint;
    /**
     * Bubble colour's alpha as a 0..1 fraction, e.g. an alpha byte of 128 gives 128/255 ≈ 0.502;
     * onSetAlpha scales incoming alpha by it.
     */
    private float mBubbleColorAlpha;
    private int mPressedGlowColor;
    private int mPressedOutlineColor;
    private int mFocusedGlowColor;
    private int mFocusedOutlineColor;
    private TextView mBadgeTextView;
    private View parentView;
    private ImageView ivSignMiaoZhuang;// 标记 秒装 或者 秒赞
    private ImageView ivSignMessage;//标记 加入了信息接收黑名单
    private ImageView ivBtnDownload;
    private ViewGroup mIconContainer;// 图标容器
    private View mProgressbarContainer;// 下载进度条容器 ,包括进度条、以及进度条背景
    private ProgressBar mDownloadProgress;// 下载进度条
    private ImageView ivYellowAppSign; // 标记新安装的软件，黄色背景 +new
    private ImageView ivTopNewAppSign; // 标记 渐变背景方法的 new
    private TextView mTvLabel;// 标记 标签（第一次、经济实惠...）
    /**
     * Guards startMiaoZhuangProgress so a second call while an install is running returns at once.
     */
    private boolean isInstalling;
    /**
     * Created in init, so it is bound to the looper of the thread that builds the view; every
     * posted UI update runs there.
     */
    private MyHandler mHandler;// 显示下载进度的handler;
    private Context mContext;// 上下文
    public boolean isInAllAppsView = false;// 是否有allapp调用，区别于桌面的iconview的调用
    private ThemeUtil themeUtil;
    /**
     * Starts at -1, which no alpha in 0..255 equals, so the first onSetAlpha call always applies.
     */
    private int mPrevAlpha = -1;
    /**
     * The canvas and rect below are reused for every outline render, so drawing allocates no new
     * ones.
     */
    private final HolographicOutlineHelper mOutlineHelper = HolographicOutlineHelper.obtain();
    private final Canvas mTempCanvas = new Canvas();
    private final Rect mTempRect = new Rect();
    private boolean mShadowsEnabled = true;
    private boolean mBackgroundSizeChanged;

    public BubbleTextView(Context context) {
        super(context);
        mContext = context;
        init(null, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The device profile supplies iconSizePx, used below to size the icon square.
        final LauncherAppState app = LauncherAppState.getInstance();
        final DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        // Captured before the layout is inflated, so it is whatever background the attributes gave
        // this view; verifyDrawable and the attach callbacks refer to it.
        mBackground = getBackground();
        mHandler = new MyHandler();
        themeUtil = ThemeUtil.getInstant(mContext);

        final Resources res = getContext().getResources();
        final int bubbleColor = res.getColor(R.color.bubble_dark_background);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(bubbleColor);
        mBubbleColorAlpha = (Color.alpha(bubbleColor) / 255.0f);
        final int color = res.getColor(android.R.color.holo_blue_light);
        mPressedGlowColor = color;
        mPressedOutlineColor = color;
        mFocusedGlowColor = color;
        mFocusedOutlineColor = color;
        // inflate with a non-null root attaches the layout's children to this view and returns the
        // root, so parentView is this view and all child lookups search this layout.
        parentView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_textview, this);
        mIconContainer = (ViewGroup) parentView.findViewById(R.id.layout_icon);
        mImageView = (ImageView) parentView.findViewById(R.id.imageview);
        // The cast requires the image's parent in the layout resource to be a FrameLayout; its
        // width and height are both forced to the grid icon size.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        lp.width = grid.iconSizePx;
        lp.height = grid.iconSizePx;
        mTextView = (TextView) parentView.findViewById(R.id.textview);
        ivYellowAppSign = (ImageView) parentView.findViewById(R.id.iv_sign_new_app);
        // The label colour comes from the theme, not from the layout.
        mTextView.setTextColor(themeUtil.getColor(R.color.icon_text));
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * 用iconCache得到一个旧图标，判断theme包中是否存在对应的图标：
     * 不存在时按主题风格处理旧图标，存在时（市场与推荐应用）使用theme包中的图标。
     *
     * @param iconCache
     */
    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        Log.d(TAG, "applyFromShortcutInfo" + info.title);
        setTag(info);
        // The raw cached icon; the branches below decide whether it is restyled, kept or replaced
        // by a theme bitmap.
        Bitmap b = info.getIcon(iconCache);
        String targetPkg = info.targetPkg;
        // Null package or title become empty strings so the resource name lookup always gets two
        // strings.
        if (targetPkg == null) {
            targetPkg = "";
        }
        String title = "";
        if (info.title != null) {
            title = info.title.toString();
        }
        String iconResName = IconCache.getDefaultIconResourceName(this.getContext(), title, targetPkg);
        // If the theme has no icon under this resource name, the cached icon is restyled. If it
        // has one, only the market title or item type 5 take the theme's bitmap by name, and every
        // other item keeps its cached icon unchanged.
        if (!themeUtil.isInTheme(iconResName)) {
            b = themeUtil.getThemeStyleIcon(b);
            info.themeBitmap = new FastBitmapDrawable(b);
        } else {
            //市场与推荐应用直接使用theme包中的图片
            if (!title.equals(getResources().getString(R.string.app_market)) && info.itemType != 5) {
                info.themeBitmap = new FastBitmapDrawable(b);
            } else {
                b = themeUtil.getBitmap(iconResName);
                info.themeBitmap = new FastBitmapDrawable(b);
            }
        }
        // The result is stored on info.themeBitmap, which lets fromShortcutInfo reuse it later
        // without theming again.
        setCompoundDrawablesWithIntrinsicBounds(info.themeBitmap);
        setText(info.title);
        // Neither the database nor the folder count is touched here; only the marks on this view
        // are rebuilt.
        refreshIconMark(false, false);
    }

    /**
     * fromShortcutInfo改变图标的源头在这里，这是all app改变图标的源头
     */
    public void fromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        // Marks this view as an all-apps icon and prefers the bitmap applyFromShortcutInfo already
        // themed, falling back to the raw cached icon when none exists.
        isInAllAppsView = true;
        setTag(info);
        if (info.themeBitmap != null) {
            setCompoundDrawablesWithIntrinsicBounds(info.themeBitmap);
        } else {
            Bitmap b = info.getIcon(iconCache);
            setCompoundDrawablesWithIntrinsicBounds(new FastBitmapDrawable(b));
        }
        setText(info.title);

        //AllApp 中不需要显示下载按钮与进度条
        if (ivBtnDownload != null) {
            // The download button is detached and dropped, while the progress bar, once inflated
            // from its stub, can only be hidden.
            mIconContainer.removeView(ivBtnDownload);
            ivBtnDownload = null;
        }
        if (mProgressbarContainer != null)
            mProgressbarContainer.setVisibility(View.GONE);
        refreshIconMark(false, false);
    }

    /**
     * 获取应用的信息数目
     */
    public int getMessageCount() {
        // Tags that are not ItemInfo, or no tag, count as zero messages.
        int num = 0;
        Object tag = getTag();
        if (tag != null && tag instanceof ItemInfo) {
            ItemInfo itemInfo = (ItemInfo) tag;
            num = itemInfo.messageCount;
        }
        return num;
    }

    public int getShowMessageCount() {
        // Any positive iconMark or a non-empty label counts as exactly one message, whatever
        // messageCount holds; otherwise the stored messageCount is returned.
        ShortcutInfo info = (ShortcutInfo) getTag();
        if (info.iconMark > 0 || !TextUtils.isEmpty(info.label)) {
            return 1;
        } else {
            return getMessageCount();
        }
    }

    void refreshIconMark(final boolean updateDb, final boolean updateFolderMessage) {
        // UI children may only be touched on the main thread, so off-thread callers have the work
        // queued on mHandler and return before it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshIconMarkSync(updateDb, updateFolderMessage);
        } else {
            // 非主线程时切换到主线程执行
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshIconMarkSync(updateDb, updateFolderMessage);
                }
            });
        }
    }

    // 刷新标记生效（同步）
    private void refreshIconMarkSync(boolean updateDb, boolean updateFolderMessage) {
        try {
            // A tag that is not a ShortcutInfo throws here, and the catch below logs it so no mark
            // changes.
            ShortcutInfo info = (ShortcutInfo) getTag();
            boolean isShowRes = false;
            // 推送消息标记状态显示
            refreshMessageMark(info);
            //ninebox Download state refresh.
            refreshDownloadMark(info);
            //优先显示的顺序：秒装、label、new、角标、黄色new
            //秒装、秒赞标记
            isShowRes = refreshMiaoZhuangSign(info);
            // Priority chain: the first refresh that returns true wins and the later ones never
            // run, so lower marks keep whatever state they last had. Each winner also removes the
            // marks that sit in the same corner.
            if (!isShowRes) {
                //标签标签
                isShowRes = refreshLabelMark(info);
                if (!isShowRes) {
                    isShowRes = refreshNewMark(info);
                    if (!isShowRes) {
                        //角标标记
                        isShowRes = refreshNumberMark(info);
                        if (!isShowRes) {
                            //黄色背景 new 标记
                            isShowRes = refreshYellowMark(info);
                        }
                    }
                }
            }
            // When requested, the enclosing folder's icon recounts messages after this item's
            // marks changed.
            if (updateFolderMessage) {
                refreshFolderMessage(info);
            }
            // Writes the mark fields back through the model only when the application and model
            // exist, so early calls during startup just update the view.
            if (updateDb && LauncherApplication.getInstance() != null && LauncherAppState.getInstance().getModel() != null) {
                LauncherAppState.getInstance().getModel().refreshShortCutMarkInfo(getContext(), info.id, info);
            }
        } catch (Exception e) {
            // Any failure inside the refresh is logged and swallowed, leaving the marks half
            // updated rather than crashing the caller.
            Log.w(TAG, "isShowNewSignApp", e);
        }
    }

    // 标记标签标记
    private boolean refreshLabelMark(ShortcutInfo info) {
        boolean isShowRes = false;
        // A non-empty label wins over the new, badge and yellow marks. The badge and top new mark
        // share the label's top-right slot, so they are removed outright, not hidden.
        if (!TextUtils.isEmpty(info.label)) {
            isShowRes = true;
            if (mTvLabel == null) {
                createTvLabel();// 初始化label
            }
            mTvLabel.setText(info.label);

            ivYellowAppSign.setVisibility(View.GONE);
            if (mBadgeTextView != null) {
                // 移出在这个标记之前的标记
                removeView(mBadgeTextView);
                mBadgeTextView = null;
            }
            if (ivTopNewAppSign != null) {
                removeView(ivTopNewAppSign);
                ivTopNewAppSign = null;
            }

        } else {
            // With no label text the label view is removed and recreated next time one is needed.
            if (mTvLabel != null) {
                removeView(mTvLabel);
                mTvLabel = null;
            }
        }
        return isShowRes;
    }

    // 标记页面最上方新应用标记
    private boolean refreshNewMark(ShortcutInfo info) {
        boolean isShowRes = false;
        // Bit 2 of iconMark requests the top new mark; it hides the yellow sign and removes the
        // badge it would overlap.
        if ((info.iconMark & 2L) > 0) {
            isShowRes = true;
            if (ivTopNewAppSign == null) {
                createTopNewAppSign();//初始化new
            }
            ivYellowAppSign.setVisibility(View.GONE);
            if (mBadgeTextView != null) {
                // 移出在这个标记之前的标记
                removeView(mBadgeTextView);
                mBadgeTextView = null;
            }
        } else {
            if (ivTopNewAppSign != null) {
                removeView(ivTopNewAppSign);
                ivTopNewAppSign = null;
            }
        }
        return isShowRes;
    }

    // 标记角标标记
    private boolean refreshNumberMark(ShortcutInfo info) {
        boolean isShowRes = false;
        // The badge shows the numeric messageCount, e.g. 3 becomes the text "3"; zero or negative
        // counts remove it.
        if (info.messageCount > 0) {
            isShowRes = true;
            if (mBadgeTextView == null) {
                createBadgeTextView();//初始化角标
            }
            mBadgeTextView.setText(String.valueOf(info.messageCount));

            ivYellowAppSign.setVisibility(View.GONE);
        } else {
            if (mBadgeTextView != null) {
                removeView(mBadgeTextView);
                mBadgeTextView = null;
            }
        }
        return isShowRes;
    }

    // 标记黄色新标记
    private boolean refreshYellowMark(ShortcutInfo info) {
        boolean isShowRes = false;
        // Bit 1 of iconMark. Being last in the chain, this runs only when no other mark is shown.
        if ((info.iconMark & 1L) > 0) {
            isShowRes = true;
            ivYellowAppSign.setVisibility(View.VISIBLE);
        } else {
            ivYellowAppSign.setVisibility(View.GONE);
        }
        return isShowRes;
    }

    // 标记Message标记
    private void refreshMessageMark(ShortcutInfo info) {
        // 当做message标记显示
        if ((info.iconMark & 4L) > 0) {
            // Bit 4 controls the top-left message mark. It is outside the priority chain and is
            // created lazily as a clickable view whose taps reach onClick.
            if (ivSignMessage == null) {
                createSignMessage();//初始化message的标记
            }

        } else {
            if (ivSignMessage != null) {
                removeView(ivSignMessage);
                ivSignMessage = null;
            }
        }
    }

    // 标记下载标记
    private void refreshDownloadMark(ShortcutInfo info) {
        // Only NetApp items can show download state; every other item loses the download button
        // and has any progress bar hidden.
        if (info instanceof NetApp) {
            NetApp netapp = (NetApp) info;
            // appType 2 entries never get a download button or progress bar.
            if (netapp.appType == 2) {
                // 网址，都用默认的Icon，不显示ProgressBar
                if (ivBtnDownload != null) {
                    mIconContainer.removeView(ivBtnDownload);
                    ivBtnDownload = null;
                }
                if (mProgressbarContainer != null)
                    mProgressbarContainer.setVisibility(View.GONE);
            } else if (PackageUtil.isInstalledApk(mContext, info.packName)) {
                // 已经安装不显示
                if (ivBtnDownload != null) {
                    mIconContainer.removeView(ivBtnDownload);
                    ivBtnDownload = null;
                }
                if (mProgressbarContainer != null)
                    mProgressbarContainer.setVisibility(View.GONE);
            } else {
                // Not installed: ensure the download button exists, then mirror any running or
                // paused task for this app's url.
                if (ivBtnDownload == null) {
                    createDownloadSign();//初始化下载状态
                }

                // 判断是否有下载任务
                DownloadTask currDownloadTask = DownloadUtil.getInstance().getDownloadTasks().get(netapp.url);
                if (currDownloadTask != null) {
                    switch (currDownloadTask.state) {
                        case DownloadTask.STATE_ONGOING:// 开始下载
                            refreshDownloadState(1);
                            // Multiplying by 100L before dividing keeps the arithmetic in long and
                            // truncates, e.g. 3,500,000 of 10,000,000 bytes gives 35.
                            refreshDownloadProgress((int) (currDownloadTask.currDownloadSize * 100L / currDownloadTask.taskSize));
                            break;
                        case DownloadTask.STATE_PAUSE:
                            //如果暂停应该显示下载状态的图标
                            refreshDownloadState(2);

                            // 显示已下载的进度
                            refreshDownloadProgress((int) (currDownloadTask.currDownloadSize * 100L / currDownloadTask.taskSize));
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // 非NetApp,不用显示ProgressBar与下载按钮
            if (ivBtnDownload != null) {
                mIconContainer.removeView(ivBtnDownload);
                ivBtnDownload = null;
            }
            if (mProgressbarContainer != null)
                mProgressbarContainer.setVisibility(View.GONE);
        }
    }

    // 如果是秒装、秒赞应用，显示标记，并优先于其他标记显示。
    private boolean refreshMiaoZhuangSign(ShortcutInfo info) {
        boolean isMiaoZhuang = false;
        // Bit 0x10 is tested first, so if both 0x10 and 8 are set the 0x10 image is shown.
        if ((info.iconMark & 0x10L) > 0) {
            //秒玩标记
            isMiaoZhuang = true;
            if (ivSignMiaoZhuang == null) {
                createMiaoWanSign();//初始化秒装
            }
            ivSignMiaoZhuang.setImageResource(R.drawable.ic_sign_miao_wan);
        } else if ((info.iconMark & 8L) > 0) {
            //秒用标记
            isMiaoZhuang = true;
            if (ivSignMiaoZhuang == null) {
                createMiaoWanSign();//初始化秒装
            }
            ivSignMiaoZhuang.setImageResource(R.drawable.ic_sign_miao_yong);
        }

        // This mark outranks everything: it hides the yellow sign and progress bar and removes the
        // download button, top new mark, badge and label.
        if (isMiaoZhuang) {
            ivYellowAppSign.setVisibility(View.GONE);
            if (mProgressbarContainer != null)
                mProgressbarContainer.setVisibility(View.GONE);
            if (ivBtnDownload != null) {
                mIconContainer.removeView(ivBtnDownload);
                ivBtnDownload = null;
            }
            if (ivTopNewAppSign != null) {
                // 移出在这个标记之前的标记
                removeView(ivTopNewAppSign);
                ivTopNewAppSign = null;
            }
            if (mBadgeTextView != null) {
                // 移出在这个标记之前的标记
                removeView(mBadgeTextView);
                mBadgeTextView = null;
            }
            if (mTvLabel != null) {
                // 移出在这个标记之前的标记
                removeView(mTvLabel);
                mTvLabel = null;
            }
        } else {
            // This sign was added to mIconContainer, not to this layout, so it must be removed
            // from there.
            if (ivSignMiaoZhuang != null) {
                mIconContainer.removeView(ivSignMiaoZhuang);
                ivSignMiaoZhuang = null;
            }
        }
        return isMiaoZhuang;
    }

    /**
     * 刷新folder里面的消息条数
     */
    private void refreshFolderMessage(ShortcutInfo info) {
        // 在Folder里面时候，向上查找所在的Folder
        if (info.container >= 0) {
            // Walks up the parents until a Folder is found or the top ancestor is reached; the
            // loop stops on the last parent whose own parent is null.
            ViewParent p = getParent();
            while (p != null && !(p instanceof Folder) && p.getParent() != null) {
                p = p.getParent();
            }
            if (p instanceof Folder) {
                ((Folder) p).mFolderIcon.refreshMessageCount();
            }
        }
    }

    //Application 按钮处理
    private void refreshDownloadState(final int downloadState) {
        // Always posted, even from the main thread, so the change runs after the current message.
        // State 1 hides the button and shows the progress bar; state 2 shows the pause image,
        // creating the button if needed; other values leave the views unchanged.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (downloadState) {
                    case 1:
                        if (ivBtnDownload != null)
                            ivBtnDownload.setVisibility(View.INVISIBLE);
                        showDownloadProgress();
                        break;
                    case 2:
                        if (ivBtnDownload == null) {
                            createDownloadSign();//初始化下载状态
                        } else {
                            ivBtnDownload.setVisibility(View.VISIBLE);
                        }
                        ivBtnDownload.setImageResource(R.drawable.ic_btn_pause);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // 初始化秒装、秒赞的标记
    private void createMiaoWanSign() {
        // Placed at the bottom right of the icon container, the same slot as the download button,
        // which is why refreshMiaoZhuangSign removes that button.
        ivSignMiaoZhuang = new ImageView(mContext);
        ivSignMiaoZhuang.setImageResource(R.drawable.ic_sign_miao_wan);
        ivSignMiaoZhuang.setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        ivSignMiaoZhuang.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        mIconContainer.addView(ivSignMiaoZhuang, layoutParams);
    }

    // 初始化下载标志
    private void createDownloadSign() {
        // Created with the download image; refreshDownloadState later swaps it to the pause image
        // or hides it.
        ivBtnDownload = new ImageView(mContext);
        ivBtnDownload.setImageResource(R.drawable.ic_btn_download);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        mIconContainer.addView(ivBtnDownload, layoutParams);
    }

    // 初始化 角标的Text
    private void createBadgeTextView() {
        // The badge, label and top new mark are all aligned top right of this layout with the same
        // margin, so only one of them may exist at a time.
        mBadgeTextView = new TextView(mContext);
        mBadgeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_prompt));
        mBadgeTextView.setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        mBadgeTextView.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        mBadgeTextView.setGravity(Gravity.CENTER);
        mBadgeTextView.setSingleLine(true);
        mBadgeTextView.setTextColor(getResources().getColor(R.color.white));
        // setTextSize(float) reads its value in scaled pixels, so the pixel dimension is converted
        // by Util.px2dip first.
        mBadgeTextView.setTextSize(Util.px2dip(mContext, getResources().getDimensionPixelSize(R.dimen.text_size_20px)));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.app_icon_padding);
        addView(mBadgeTextView, layoutParams);
    }

    // 初始化标签
    private void createTvLabel() {
        mTvLabel = new TextView(mContext);
        mTvLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_sign_label));
        mTvLabel.setTextColor(getResources().getColor(R.color.white));
        mTvLabel.setTextSize(Util.px2dip(mContext, getResources().getDimensionPixelSize(R.dimen.text_size_16px)));
        mTvLabel.setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        mTvLabel.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        mTvLabel.setGravity(Gravity.CENTER);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.app_icon_padding);
        addView(mTvLabel, layoutParams);
    }

    // 初始化 页面上方的new标记
    private void createTopNewAppSign() {
        ivTopNewAppSign = new ImageView(mContext);
        ivTopNewAppSign.setImageResource(R.drawable.ic_sign_new);
        ivTopNewAppSign.setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        ivTopNewAppSign.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.app_icon_padding);
        addView(ivTopNewAppSign, layoutParams);
    }

    // 初始化黑名单通知
    private void createSignMessage() {
        // Top-left mark that reacts to clicks; this view is its listener.
        ivSignMessage = new ImageView(mContext);
        ivSignMessage.setImageResource(R.drawable.ic_sign_message);
        ivSignMessage.setOnClickListener(this);
        // Padding only on the right and bottom enlarges the tap area towards the icon without
        // moving the image.
        int padding = getResources().getDimensionPixelOffset(R.dimen.view_default_margin);
        ivSignMessage.setPadding(0, 0, padding, padding);
        ivSignMessage.setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        ivSignMessage.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.app_icon_badge_min_width));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.app_icon_padding);
        addView(ivSignMessage, layoutParams);
    }

    /**
     * 秒装的进度条
     */
    public void startMiaoZhuangProgress(final ShortcutInfo shortcutInfo) {

        // Re-entry guard. The flag is reset only at the end of the background thread path below.
        if (isInstalling) {
            return;
        }
        isInstalling = true;
        // The package is read from the shortcut's intent rather than from packName.
        String packageName = ItemInfo.getPackageName(shortcutInfo.intent);

        // Already installed: shows ten fake progress steps over 2.7 seconds and launches the app
        // after 3 seconds.
        if (PackageUtil.isInstalledApk(getContext(), packageName)) {
            // 安装该软件的情况下执行
            startVirtualProgress(300);
            startMiaoZhuangApp(shortcutInfo, 3000L);
        } else {
            // 未安装，进入下载完成后的处理
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (shortcutInfo instanceof NetApp) {
                        final NetApp sApplicationInfo = (NetApp) shortcutInfo;
                        String path = getApkPath(sApplicationInfo);
                        // An existing valid apk at the download path is installed directly;
                        // otherwise the launcher's NetApp click path starts a download.
                        if (PackageUtil.isApkFile(getContext(), path)) {
                            // path的apk文件有效，执行安装过程
                            startVirtualProgress(300);
                            // The fake progress starts before the blocking install and is
                            // cancelled right after, so the bar disappears whatever the result.
                            boolean success = PackageUtil.installApkSilent(mContext, path);
                            endVirtualProgress();
                            if (!success) {
                                //静默安装失败，使用普通安装
                                PackageUtil.installApkNormal(sApplicationInfo.title.toString(), path);
                            } else {
                                // A short 100 ms delay lets the package manager return a launch
                                // intent for the new package.
                                startMiaoZhuangApp(shortcutInfo, 100L);
                            }
                        } else {
                            // 不正确的apk文件，执行下载操作
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Posted to the handler so the launcher's click handling runs
                                    // on the handler's thread, not this worker thread.
                                    LauncherAppState app = LauncherAppState.getInstance();
                                    app.getLaunche().onClickNetApplication(BubbleTextView.this, sApplicationInfo);
                                }
                            });
                        }
                        // Cleared only for NetApp shortcuts, after the install attempt or once the
                        // download request is posted.
                        isInstalling = false;
                    }
                }
            }).start();
        }
    }

    /**
     * 根据NetApp的下载地址，获取路径
     */
    private String getApkPath(NetApp info) {
        return Util.getDownloadedFilePath(info.url);
    }

    private void startVirtualProgress(int virtualProgress) {
        // All ten ticks are queued at once, each delayed from now: progress i*10 at
        // virtualProgress*i ms, e.g. with 300 the bar shows 0 at 0 ms, 50 at 1500 ms and 90 at
        // 2700 ms.
        for (int i = 0; i < 10; i++) {
            final int progress = i * 10;
            mHandler.refreshVirtualProgress(progress, virtualProgress * i);
        }
    }

    private void endVirtualProgress() {
        // Removes the ticks not yet delivered and hides the bar, so a fast install never shows
        // stale progress afterwards.
        mHandler.endVirtualProgress();
    }

    private void startMiaoZhuangApp(final ShortcutInfo info, long delayMillis) {
        // Runs on the handler after the delay, by which time the package should be installed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent tempIntent = mContext.getPackageManager().getLaunchIntentForPackage(info.packName);
                // If the package still has no launch activity, nothing is changed and the shortcut
                // keeps its marks.
                if (tempIntent == null) {
                    return;
                }
                // Turns the entry into a plain installed shortcut pointing at the package's launch
                // component.
                info.state = 0;
                info.itemType = 0;
                info.intent.setComponent(tempIntent.getComponent());
                // XOR flips a bit, so each one is cleared only after checking that it is set.
                if ((info.iconMark & 0x10L) > 0) {
                    info.iconMark = info.iconMark ^ 0x10L;
                }
                if ((info.iconMark & 8L) > 0) {
                    info.iconMark = info.iconMark ^ 8L;
                }
                // Marks and the folder count are redrawn before the changed item is saved and the
                // app is started.
                refreshIconMark(false, true);
                LauncherModel.updateItemInDatabase(getContext(), info);
                PackageUtil.startApp(info.packName);
            }
        }, delayMillis);
    }

    /**
     * This drawable that will be used as the textview's icon.
     */
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable drawable) {
        // Despite the TextView-style name, only the icon image view is set; the drawable's
        // intrinsic bounds are left to ImageView.
        mImageView.setImageDrawable(drawable);
    }

    public void setCompoundDrawablesWithIntrinsicBoundsWithAllApp(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    /**
     * Returns the compound drawable (icon) for this textview.
     */
    public Drawable getCompoundDrawable() {
        return mImageView.getDrawable();
    }

    public int getExtendedPaddingTop() {
        return mTextView.getExtendedPaddingTop();
    }

    public void setText(int resid) {
        mTextView.setText(resid);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setTextVisibility(boolean visible) {
        // Hiding the text also hides the yellow new sign; showing it leaves that sign as it was
        // until refreshYellowMark runs.
        if (visible) {
            mTextView.setVisibility(VISIBLE);
        } else {
            mTextView.setVisibility(INVISIBLE);
            ivYellowAppSign.setVisibility(INVISIBLE);
        }
    }

    public boolean getTextVisible() {
        return mTextView.getVisibility() == VISIBLE;
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public Layout getLayout() {
        return mTextView.getLayout();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the captured background schedule redraws and animations on this view.
        return who == mBackground || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        // Pressing and focus both drive the outline bitmap; every change ends by telling the
        // CellLayout through setCellLayoutPressedOrFocusedIcon.
        if (isPressed()) {
            // In this case, we have already created the pressed outline on
            // ACTION_DOWN,
            // so we just need to transition to the pressed state (then
            // transition out ).
            if (!mDidInvalidateForPressedState) {
                setCellLayoutPressedOrFocusedIcon();
            }
        } else {
            // Remembered so that a change from having an outline to having none can be reported to
            // the CellLayout below.
            final boolean backgroundEmptyBefore = mPressedOrFocusedBackground == null;
            if (!mStayPressed) {
                mPressedOrFocusedBackground = null;
            }
            if (isFocused()) {
                // Without a text layout drawWithPadding cannot compute its clip, so no focus
                // outline is built.
                if (mTextView.getLayout() == null) {
                    // In some cases, because these are expensive operations,
                    // the textview's layout
                    // is not set here. So we check to make sure that the layout
                    // exists before
                    // using it.
                    mPressedOrFocusedBackground = null;
                } else {
                    mPressedOrFocusedBackground = createGlowingOutline(mTempCanvas, mFocusedGlowColor, mFocusedOutlineColor);
                }
                // Focus overrides a held press, so a later loss of focus may drop the outline.
                mStayPressed = false;
                setCellLayoutPressedOrFocusedIcon();
            }

            final boolean backgroundEmptyNow = mPressedOrFocusedBackground == null;
            if (!backgroundEmptyBefore && backgroundEmptyNow) {
                setCellLayoutPressedOrFocusedIcon();
            }
        }

        // The captured background follows the view's pressed and focused states when it is
        // stateful.
        Drawable d = mBackground;
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
        super.drawableStateChanged();
    }

    private void drawWithPadding(Canvas destCanvas, int padding) {
        final Rect clipRect = mTempRect;
        // Starts from the whole visible drawing rect, scroll offsets included.
        getDrawingRect(clipRect);

        // adjust the clip rect so that we don't include the text label
        clipRect.bottom = mTextView.getExtendedPaddingTop() - (int) PADDING_V + mTextView.getLayout().getLineTop(0);

        // Draw the View into the bitmap.
        // The translate of scrollX and scrollY is necessary when drawing
        // TextViews, because
        // they set scrollX and scrollY to large values to achieve centered text
        destCanvas.save();
        // The target bitmap is larger than the view by padding, so shifting by padding/2 centres
        // the view, e.g. padding 12 leaves a 6-pixel margin on every side for the blur.
        destCanvas.translate(-getScrollX() + padding / 2, -getScrollY() + padding / 2);
        // REPLACE discards any earlier clip on the canvas, so only the icon area above the label
        // is drawn.
        destCanvas.clipRect(clipRect, Region.Op.REPLACE);
        draw(destCanvas);
        destCanvas.restore();
    }

    private Bitmap createGlowingOutline(Canvas canvas, int outlineColor, int glowColor) {
        // Extra room equal to the helper's largest outer blur radius, so the glow is not cut at
        // the edges.
        final int padding = HolographicOutlineHelper.obtain().mMaxOuterBlurRadius;
        final Bitmap b = Bitmap.createBitmap(getWidth() + padding, getHeight() + padding, Bitmap.Config.ARGB_8888);

        canvas.setBitmap(b);
        drawWithPadding(canvas, padding);
        mOutlineHelper.applyExtraThickExpensiveOutlineWithBlur(b, canvas, glowColor, outlineColor);
        // Detaching the bitmap leaves the shared canvas free for the next outline.
        canvas.setBitmap(null);

        return b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so isPressed below reflects this event.
        final boolean result = super.onTouchEvent(event);

        // We do this here (rather than where we draw the shadow) as it's faster
        // to draw
        // the scaled bitmap then to scale the canvas and blur the text.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An outline made earlier for focus is reused rather than rebuilt.
                if (mPressedOrFocusedBackground == null) {
                    mPressedOrFocusedBackground = createGlowingOutline(mTempCanvas, mPressedGlowColor, mPressedOutlineColor);
                }
                // If the press is not yet set, mDidInvalidateForPressedState stays false and
                // drawableStateChanged reports it once the pressed state arrives.
                if (isPressed()) {
                    mDidInvalidateForPressedState = true;
                    setCellLayoutPressedOrFocusedIcon();
                } else {
                    mDidInvalidateForPressedState = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The outline is dropped only when the view no longer reports pressed after the
                // event.
                if (!isPressed()) {
                    mPressedOrFocusedBackground = null;
                }
                break;
        }
        return result;
    }

    /**
     * Whether this item has shadows enabled.
     *
     * @param enabled whether shadows are enabled
     */
    public void setShadowsEnabled(boolean enabled) {
        mShadowsEnabled = enabled;
        mTextView.getPaint().clearShadowLayer();
        invalidate();
    }

    void setStayPressed(boolean stayPressed) {
        // Releasing the held press also drops the outline; either way the CellLayout is updated.
        mStayPressed = stayPressed;
        if (!stayPressed) {
            mPressedOrFocusedBackground = null;
        }
        setCellLayoutPressedOrFocusedIcon();
    }

    // Set whether this view should have the pressed effect, and invalidate the
    // parent
    void setCellLayoutPressedOrFocusedIcon() {
        // Only icons inside a ShortcutAndWidgetContainer, whose parent is taken to be a
        // CellLayout, report their highlight. The CellLayout gets this view while an outline
        // exists and null otherwise.
        if (getParent() instanceof ShortcutAndWidgetContainer) {
            ShortcutAndWidgetContainer corner = (ShortcutAndWidgetContainer) getParent();
            if (corner != null) {
                CellLayout layoutParent = (CellLayout) corner.getParent();
                layoutParent.setPressedOrFocusedIcon(mPressedOrFocusedBackground == null ? null : this);
            }
        }
    }

    void clearPressedOrFocusedBackground() {
        mPressedOrFocusedBackground = null;
        setCellLayoutPressedOrFocusedIcon();
    }

    Bitmap getPressedOrFocusedBackground() {
        return mPressedOrFocusedBackground;
    }

    int getPressedOrFocusedBackgroundPadding() {
        // Half the outline padding, the same offset drawWithPadding used, so the CellLayout can
        // line the bitmap up with the icon, e.g. a blur radius of 12 gives 6.
        return HolographicOutlineHelper.obtain().mMaxOuterBlurRadius / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBackground != null) {
            mBackground.setCallback(this);
        }
        Object tag = getTag();
        // Only NetApp items listen for download progress; the tag must be set before attaching for
        // this to happen.
        if (tag != null && tag instanceof NetApp) {
            DownloadTaskManager.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBackground != null) {
            mBackground.setCallback(null);
        }
        // Removed unconditionally, which has no effect if the view never registered.
        DownloadTaskManager.getInstance().removeListener(this);
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // While the workspace is loading, etc., we use the textview's alpha to
        // fade in the
        // empty bubble representing the item. Since we also apply this alpha
        // value to this
        // view, it ends up affecting us twice (since the textview gets drawn
        // into our
        // bitmap). So, color the paint using mBubbleColorAlpha to allow the
        // textview's alpha
        // to take effect without letting the textview's alpha change be applied
        // at this layer
        if (mPrevAlpha != alpha) {
            // The paint alpha is scaled by the bubble's own alpha, e.g. view alpha 200 with a
            // fraction of 0.5 gives 100. Returning true tells the framework this view applies
            // alpha itself.
            mPrevAlpha = alpha;
            mPaint.setAlpha((int) (alpha * mBubbleColorAlpha));
            super.onSetAlpha(alpha);
        }
        return true;
    }
    //*********************下载过程显示、刷新的方法*********************

    /**
     * 刷新下载进度
     *
     * @param progress
     */
    private void refreshDownloadProgress(final int progress) {
        // Posted to the handler so download callbacks from any thread can call it.
        mHandler.post(new Runnable() {
            public void run() {
                //显示下载进度条（不存在时创建）
                showDownloadProgress();
                mDownloadProgress.setProgress(progress);
            }
        });
    }

    /**
     * 显示下载进度条
     */
    private void showDownloadProgress() {
        // The ViewStub is inflated once; after that the stub is replaced in the hierarchy, so the
        // container field is the only way back to the bar.
        if (mProgressbarContainer == null) {
            ViewStub viewStub = (ViewStub) parentView.findViewById(R.id.layout_progressbar_container);
            mProgressbarContainer = viewStub.inflate();
            ViewGroup.LayoutParams layoutParams = mProgressbarContainer.getLayoutParams();
            DeviceProfile deviceProfile = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
            // The bar container is as wide as the icon, so it lines up with the image.
            layoutParams.width = deviceProfile.iconSizePx;//这个宽度是图标大小
            mDownloadProgress = (ProgressBar) mProgressbarContainer.findViewById(R.id.pb_download);
        }
        if (mProgressbarContainer.getVisibility() != View.VISIBLE) {
            mProgressbarContainer.setVisibility(View.VISIBLE);
        }
        //没有背景时生成进度条背景

        if (mProgressbarContainer.getBackground() == null) {
            // Before the first layout the container height is 0, so one fifth of the icon height
            // is used, e.g. 120 px gives 24 px.
            int width = mImageView.getWidth();
            int height = mProgressbarContainer.getHeight();
            if (height == 0) {
                height = mImageView.getHeight() / 5;
            }
            int color = getResources().getColor(R.color.bg_icon_download_progressbar);
            Bitmap sBgDownloadProgress = getRoundedCornerBitmap(width, height, color);
            mProgressbarContainer.setBackgroundDrawable(new BitmapDrawable(getResources(), sBgDownloadProgress));
        }
    }

    /**
     * 画进度条显示背景的圆角
     *
     * @param width  Canvas宽度
     * @param height Canvas高度
     * @param color  rect的颜色
     * @return Bitmap
     */
    private Bitmap getRoundedCornerBitmap(int width, int height, int color) {
        Bitmap bitmap = null;
        try {
            // A solid rectangle in the progress background colour, later clipped to the icon's
            // shape.
            Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Paint paint = new Paint();
            paint.setColor(color);
            Rect sRect = new Rect(0, 0, circleBitmap.getWidth(), circleBitmap.getHeight());
            Canvas canvas = new Canvas(circleBitmap);
            canvas.drawRect(sRect, paint);

            bitmap = Bitmap.createBitmap(mImageView.getWidth(), mImageView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bitmap);
            // The rectangle is drawn against the bottom edge of an icon-sized bitmap.
            float top = (float) (bitmap.getHeight() - circleBitmap.getHeight());
            canvas2.drawBitmap(circleBitmap, 0f, top, paint);

            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            // DST_IN keeps the drawn pixels only where the mask is opaque, so the bar takes the
            // icon mask's rounded outline.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            //根据两个图片的大小返回一个放大或者缩小的图片
            Bitmap bg_mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_icon);
            // The mask is scaled to the icon size, e.g. a 192 px mask on a 144 px icon scales by
            // 0.75 on that axis.
            float wRatio = (float) bitmap.getWidth() / (float) bg_mask.getWidth();
            float hRatio = (float) bitmap.getHeight() / (float) bg_mask.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(wRatio, hRatio);
            bg_mask = Bitmap.createBitmap(bg_mask, 0, 0, bg_mask.getWidth(), bg_mask.getHeight(), matrix, true);
            Rect za = new Rect(0, 0, bg_mask.getWidth(), bg_mask.getHeight());
            canvas2.drawBitmap(bg_mask, za, za, paint);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void startConnecting(DownloadTask task, int totalTask, int progressTask) {
        // Each callback affects only the item whose package matches the task and whose state is
        // zero or less.
        ShortcutInfo sInfo = (ShortcutInfo) getTag();
        if (sInfo != null && sInfo.state <= 0 && task.pkg.equals(sInfo.packName)) {
            refreshDownloadState(1);
        }
    }

    @Override
    public void downloadStarted(DownloadTask task, int totalTask, int progressTask, long totalSize) {
        ShortcutInfo sInfo = (ShortcutInfo) getTag();
        if (sInfo != null && sInfo.state <= 0 && task.pkg.equals(sInfo.packName)) {
            refreshDownloadState(1);
        }
    }

    @Override
    public void downloadProgress(DownloadTask task, int totalTask, int progressTask, long progressSize, long totalSize) {
        ShortcutInfo sInfo = (ShortcutInfo) getTag();
        if (sInfo != null && sInfo.state <= 0 && task.pkg.equals(sInfo.packName)) {
            // The download button is hidden only when it exists; the progress bar is shown either
            // way.
            if (ivBtnDownload != null) {
                refreshDownloadState(1);
            }
            // Dividing by a float truncates toward zero on the cast, e.g. 512 of 2048 bytes gives
            // 25.
            refreshDownloadProgress((int) ((progressSize * 100) / (float) totalSize));
        }
    }

    @Override
    public void downloadEnded(DownloadTask task, int totalTask, int progressTask) {
        ShortcutInfo sInfo = (ShortcutInfo) getTag();
        if (sInfo != null && sInfo.state <= 0 && task.pkg.equals(sInfo.packName)) {
            // A finished download shows a full bar.
            refreshDownloadProgress(100);
        }
    }

    @Override
    public void endConnecting(DownloadTask task, int totalTask, int progressTask, DownloadException result) {
        ShortcutInfo sInfo = (ShortcutInfo) getTag();
        if (sInfo != null && sInfo.state <= 0 && task.pkg.equals(sInfo.packName)) {
            // A null result means success: this view stops listening for further progress. An
            // error switches the button back to the pause image.
            if (result == null) {
                DownloadTaskManager.getInstance().removeListener(this);
                // the next tap installs the downloaded apk (DownloadUtil)
                if (sInfo instanceof NetApp) {
                    ((NetApp) sInfo).updateState = NetApp.STATE_INSTALL;
                }
                refreshDownloadState(3);
            } else {
                refreshDownloadState(2);
            }
        }
    }

    @Override
    public void refreshUI() {

    }

    @Override
    public void downloadTaskDone(int totalTask, int progressTask, boolean success) {

    }

    private String getBeforeTime(long beforeTime) {
        long currentTime = System.currentTimeMillis();

        // Elapsed whole seconds, split into the largest nonzero unit only, e.g. 90,061 seconds
        // gives day 1, hour 1, minute 1 and second 1, and only the day count is written before the
        // trailing suffix.
        long between = (currentTime - beforeTime) / 1000;

        long day = between / (24 * 3600);

        long hour = between % (24 * 3600) / 3600;

        long minute = between % 3600 / 60;

        long second = between % 60;

        StringBuilder beforeBuilder = new StringBuilder();
        // A zero difference appends no number, so the result is only the suffix.
        if (day != 0) {
            beforeBuilder.append(String.valueOf(day) + "天");
        } else if (hour != 0) {
            beforeBuilder.append(String.valueOf(hour) + "小时");
        } else if (minute != 0) {
            beforeBuilder.append(String.valueOf(minute) + "分钟");
        } else if (second != 0) {
            beforeBuilder.append(String.valueOf(second) + "秒");
        }
        beforeBuilder.append("前");
        return beforeBuilder.toString();
    }

    /**
     * 下载时刷新进度条
     */
    class MyHandler extends Handler {
        private static final int MSG_REFRES_VIRTUAL_PROGRESS = 1;// 刷新下载虚拟进度
        private static final int MSG_END_VIRTUAL_PROGRESS = 2;// 结束进度显示


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRES_VIRTUAL_PROGRESS:
                    // 更新下载虚拟进度
                    int progress = msg.getData().getInt("progress");
                    // This posts a second time, so the bar updates one handler turn after the
                    // message arrives.
                    refreshDownloadProgress(progress);
                    break;
                case MSG_END_VIRTUAL_PROGRESS:
                    if (mProgressbarContainer != null)
                        mProgressbarContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        public void refreshVirtualProgress(int progress, int delay) {
            Message sMessage = obtainMessage(MSG_REFRES_VIRTUAL_PROGRESS);
            sMessage.getData().putInt("progress", progress);
            // The delay counts from the send time, so calls queued in one loop fire at their own
            // offsets.
            sendMessageDelayed(sMessage, delay);
        }

        /**
         * 结束虚拟进度
         */
        public void endVirtualProgress() {
            removeMessages(MSG_REFRES_VIRTUAL_PROGRESS);
            sendEmptyMessage(MSG_END_VIRTUAL_PROGRESS);
        }
    }

    @Override
    public void onClick(final View v) {
        // Only the message mark is handled. With unread messages a popup opens; with none, an
        // installed app is opened like a normal shortcut tap.
        if (v == ivSignMessage) {
            // 消息标记点击推送
            final ShortcutInfo info = (ShortcutInfo) getTag();
            ArrayList<DbContent.MessageInfo> pushList = DbContent.MessageInfo.getMessageList(mContext, info.packName);
            if (pushList != null && pushList.size() > 0) {
                showPushPopupWindow(info, pushList);
            } else if (PackageUtil.isInstalledApk(mContext, info.packName)) {
                LauncherAppState app = LauncherAppState.getInstance();
                app.getLaunche().onClickShortCut(this, info);
            }
        }
    }

    private StateListDrawable setEffectDrawable(Drawable normalDrawable) {
        Drawable effectDrawable = themeUtil.getDrawable(R.drawable.bg_app);
        StateListDrawable bg = new StateListDrawable();
        // The pressed state is added first because StateListDrawable picks the first matching
        // entry, and the empty set matches every state.
        bg.addState(View.PRESSED_STATE_SET, effectDrawable);
        bg.addState(View.EMPTY_STATE_SET, normalDrawable);
        return bg;
    }

    protected void showPushPopupWindow(ShortcutInfo info, ArrayList<DbContent.MessageInfo> pushList) {
        // Only one popup is open at a time; an existing one is closed before a new one is built.
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
            pw = null;
        }
        if (pushList != null) {
            Display display = Util.getScreenDisplay(mContext);
            ImageView imageView = new ImageView(mContext);
            View view = View.inflate(mContext, R.layout.push_layout, null);

            ListView listView = (ListView) view.findViewById(R.id.push_list);
            RelativeLayout imageTop = (RelativeLayout) view.findViewById(R.id.push_imgtop);
            RelativeLayout imageBottom = (RelativeLayout) view.findViewById(R.id.push_imgbottom);
            adapter = new PushAdapter(this, pushList, listView);
            listView.setAdapter(adapter);
            if (pushList.size() < 3) {
                // Width is twelve fourteenths of the screen using integer division, e.g. 1080 / 14
                // = 77, times 12 = 924 px. Fewer than three messages wrap their height, otherwise
                // the popup is fixed at 160 dp.
                pw = new PopupWindow(view, display.getWidth() / 14 * 12, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            } else {
                pw = new PopupWindow(view, display.getWidth() / 14 * 12, Util.dip2px(mContext, 160), true);
            }
            //让窗口渲染背景
            pw.setBackgroundDrawable(new ColorDrawable(0));
            location = new int[2];
            // The icon's screen position is kept in location so the adapter can resize the popup
            // later.
            getLocationOnScreen(location);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            //箭头横坐标：图标横坐标加上图标宽度的一半，减去屏幕宽度的1/14和16
            params.leftMargin = location[0] + getWidth() / 2 - display.getWidth() / 14 - 16;
            // An icon in the lower half gets the popup above it with a down arrow; in the upper
            // half, below it with an up arrow.
            if (location[1] >= display.getHeight() / 2) {
                imageBottom.setVisibility(VISIBLE);
                imageView.setBackgroundResource(R.drawable.push_arrow_down);
                imageBottom.addView(imageView, params);
            } else {
                imageTop.setVisibility(VISIBLE);
                imageView.setBackgroundResource(R.drawable.push_arrow_up);
                imageTop.addView(imageView, params);
            }

            //获取pw的高度，向上直接放置
            int pwHeight;
            if (pushList.size() < 3) {
                // Unspecified specs measure the list at its natural height without limits.
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                listView.measure(w, h);
                pwHeight = listView.getMeasuredHeight();
            } else {
                pwHeight = Util.dip2px(getContext(), 150);
            }
            if (location[1] >= display.getHeight() / 2) {
                if (pushList.size() < 3) {
                    // The top is the icon's y minus the item count times the measured list height
                    // minus 26, e.g. 1500 - 2*200 - 26 = 1074.
                    pw.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                            location[1] - pushList.size() * pwHeight - 26);
                } else {
                    // With three or more messages the list is shrunk to 160 dp minus 26 px so the
                    // fixed popup has room for the arrow.
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mContext, 160) - 26);
                    listView.setLayoutParams(params2);
                    pw.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - pwHeight);
                }
            } else {
                // Below the icon, starting five sixths of the way down it.
                pw.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + getHeight() / 6 * 5);
            }
        }
    }

    public class PushAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * A private copy, so removing read messages never alters the caller's list.
         */
        private ArrayList<DbContent.MessageInfo> pushList = new ArrayList<>();
        private BubbleTextView mBubbleTextView;
        private ListView listView;

        public PushAdapter(BubbleTextView bubbleTextView, ArrayList<DbContent.MessageInfo> pushList, ListView listView) {
            this.mBubbleTextView = bubbleTextView;
            if (pushList != null) {
                this.pushList.addAll(pushList);
            }
            this.listView = listView;
        }

        @Override
        public int getCount() {
            return pushList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row gets the item's current icon and carries its message as the tag, which
            // onClick reads back.
            View itemView = View.inflate(mContext, R.layout.pushitem, null);
            TextView title = (TextView) itemView.findViewById(R.id.push_title);
            TextView content = (TextView) itemView.findViewById(R.id.push_content);
            ImageView icon = (ImageView) itemView.findViewById(R.id.push_icon);
            icon.setImageDrawable(mImageView.getDrawable());
            DbContent.MessageInfo info = pushList.get(position);
            title.setText(info.title);
            content.setText(info.content);
            itemView.setTag(info);
            itemView.setOnClickListener(this);
            return itemView;
        }

        @Override
        public void onClick(View v) {
            // Opens the message's target if the app is installed, marks it read, updates counts
            // and marks, and closes the popup.
            DbContent.MessageInfo info = (DbContent.MessageInfo) v.getTag();
            LauncherAppState app = LauncherAppState.getInstance();
            Launcher launcher = app.getLaunche();
            ShortcutInfo item = (ShortcutInfo) mBubbleTextView.getTag();
            if (PackageUtil.isInstalledApk(mContext, item.packName)) {
                if (!TextUtils.isEmpty(info.intent)) {
                    Intent i = null;
                    try {
                        // The stored intent is restricted before use: any selector is cleared, URI
                        // grant flags are stripped, and it is pinned to the shortcut's package.
                        i = Intent.parseUri(info.intent, 0);
                        i.setSelector(null);
                        i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        i.setPackage(item.packName);
                        // A component naming a different package stops here, so nothing is
                        // started.
                        if (i.getComponent() == null
                                || item.packName.equals(i.getComponent().getPackageName())) {
                            // the intent goes to the one kind of component that takes it: an
                            // activity, else a service, else a broadcast
                            try {
                                getContext().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // startService returns null when no service matches, and only then
                                // is a broadcast sent.
                                if (getContext().startService(i) == null) {
                                    getContext().sendBroadcast(i);
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // With no stored intent, the shortcut's own intent is started through the
                    // launcher.
                    Intent intent = item.intent;
                    launcher.startActivitySafely(intent, item, launcher.isNeededClearTopApp(item));
                }
            }
            // The message is marked shown and removed whether or not the app could be opened.
            DbContent.MessageInfo.changeIsShown(info.mId, true);
            pushList.remove(info);
            // the count on the icon (and its folder's) follows the messages left unread
            item.messageCount = pushList.size();
            // Saves the new count and refreshes the folder before the list redraws.
            refreshIconMark(true, true);
            adapter.notifyDataSetChanged();

            // Notification listener services exist from API 18, so older systems skip cancelling
            // the notification.
            if (Build.VERSION.SDK_INT >= 18) {
                MyNotificationListenerService instance = MyNotificationListenerService.getInstance();
                if (instance != null) {
                    instance.cancleNotificationsWithPackageName(item.packName, info.title);
                }
            }
            // With the last message read, bit 4 is cleared and saved, the message mark is removed
            // and the whole package's messages are marked shown.
            if (pushList.size() == 0) {
                ShortcutInfo scinfo = (ShortcutInfo) getTag();
                if ((scinfo.iconMark & 4L) > 0) {
                    scinfo.iconMark ^= 4L;
                }
                if (LauncherAppState.getInstance() != null && LauncherAppState.getInstance().getModel() != null) {
                    LauncherAppState.getInstance().getModel().refreshShortCutMarkInfo(getContext(), scinfo.id, scinfo);
                }
                refreshMessageMark(scinfo);
                DbContent.MessageInfo.changeIsShown(scinfo.packName, true);
                refreshFolderMessage(scinfo);
                if (ivSignMessage != null) {
                    removeView(ivSignMessage);
                    ivSignMessage = null;
                }
            } else {
                // With messages left and the popup above the icon, fewer than three rows shrink
                // the list and move the popup so it still ends at the icon.
                if (location[1] >= Util.getScreenDisplay(mContext).getHeight() / 2) {
                    if (pushList.size() < 3) {
                        int height = v.getHeight();
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pushList.size() * height);
                        listView.setLayoutParams(params);
                        // update(x, y, width, height) with -1 keeps the current width; the extra
                        // 26 px leaves room for the arrow.
                        pw.update(0, location[1] - pushList.size() * height, -1, pushList.size() * height + 26);
                    } else {
                        Util.dip2px(getContext(), 160);
                    }
                }
            }
            // After the updates above, the popup is then closed and the adapter reference dropped.
            if (pw != null && pw.isShowing()) {
                pw.dismiss();
                pw = null;
                adapter = null;
            }
        }
    }

    /**
     * The one popup this view may show, with its adapter and the icon's screen position recorded
     * when it opened.
     */
    private PopupWindow pw;
    private PushAdapter adapter;
    private int[] location;
}
