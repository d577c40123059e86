/*
 * Routes download requests for apps and raw URLs to one of several actions: start, pause, install
 * or launch. It asks the user to confirm through dialogs where needed. One shared instance
 * registers an inner listener with DownloadTaskManager when it is built, and that listener keeps
 * downloadTasks keyed by download URL. The entry points store the caller's context, source type
 * and current app in fields. A dialog's OK button then returns through onClick, which reads those
 * fields to add or pause a task through DownloadService, so it acts on whichever request set them
 * last.
 */
package com.android.launcher.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.BaseActivity;
import com.android.launcher.SettingActivity;
import com.android.launcher.bean.NetApp;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.Util;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.obvivio.launcher.R;

import java.io.File;
import java.util.HashMap;

public class DownloadUtil implements DialogInterface.OnClickListener{
    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static DownloadUtil mInstance = null;
    private DownloadListenerImpl mDownlaodListener;
    /**
     * Registers the listener here and never removes it, so the one instance keeps downloadTasks
     * updated from this point on.
     */
    private DownloadUtil() {
        super();
        mDownlaodListener = new DownloadListenerImpl();
        DownloadTaskManager.getInstance().addListener(mDownlaodListener);
    }

    /**
     * The first call also builds the listener that fills downloadTasks.
     */
    public static DownloadUtil getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadUtil();
        }
        return mInstance;
    }

    /**
     * Keeps a hashMap of the DownloadTasks which will contains only the running
     * one.<DownloadUrl, DownloadTask>
     */
    private HashMap<String, DownloadTask> downloadTasks = new HashMap<String , DownloadTask>();

    /**
     * Returns the field itself, so callers see, and can change, the same entries the listener
     * maintains.
     */
    public HashMap<String, DownloadTask> getDownloadTasks() {
        return downloadTasks;
    }

    /**
     * Source type from the latest request, forwarded to DownloadService when a task is added or
     * paused.
     */
    private int mFromType;
    // 下载提示框
    private Dialog mDownloadPromptDialog;
    // 取消下载提示框
    private Dialog mCancelDownloadPromptDialog;

    /**
     * Context of the latest successful request. Dialogs and service calls use it, including those
     * triggered later by a button click.
     */
    private Context mContext;
    /**
     * App the dialogs act on. downloaApp or the default branch of downloadUrlApk sets it;
     * showDownloadPromptDialog and onClick read it and update its updateState.
     */
    private NetApp mCurrDownloadApp;

    /**
     * 是否有提示框出现
     */
    public boolean isShowingDialog() {
        // Only the two dialogs kept in fields count here. The confirmation built by
        // downloadUrlApkPrompt is not stored, so it never makes this true.
        return (mDownloadPromptDialog != null && mDownloadPromptDialog.isShowing())
                || (mCancelDownloadPromptDialog != null && mCancelDownloadPromptDialog.isShowing());
    }

    public void dismissDialog() {
        try {
            // Each field is nulled only if its dialog was showing. A dialog already closed by
            // other means stays referenced.
            if (mDownloadPromptDialog != null && mDownloadPromptDialog.isShowing()) {
                mDownloadPromptDialog.dismiss();
                mDownloadPromptDialog = null;
            }
            if (mCancelDownloadPromptDialog != null && mCancelDownloadPromptDialog.isShowing()) {
                mCancelDownloadPromptDialog.dismiss();
                mCancelDownloadPromptDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Downloads a URL identified by id, with no package or name, so any cancel prompt falls back
     * to the file name from the URL.
     */
    public void downloadUrlWithId(final Context context, final int type, final String url, final String id, boolean showPrompt) {
        downloadUrlApk(context, type, url, null, id, null, showPrompt);
    }
    
    /**
     * Identifies the download by package and display name. The name is also passed to the
     * installer when the file is already downloaded.
     */
    public void downloadUrlWithPkg(final Context context, final int type, final String url,
            final String pkg, final String name, boolean showPrompt) {
        downloadUrlApk(context, type, url, pkg, null, name, showPrompt);
    }
    

    /**
     * Decides per URL. A tracked task in state 5 leads to the download prompt; state 6 installs
     * the finished file if present; any other tracked state offers to pause; an untracked URL
     * leads to the prompt.
     */
    private void downloadUrlApk(final Context context, final int type, final String url,
            final String pkg, final String id, final String name, boolean showPrompt) {
        // Returns before the fields are set, so an offline request leaves the previous context and
        // type in place.
        if (!NetworkStatus.getInstance().isConnected()) {
            Toast.makeText(context, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Must come before downloadUrlApkPrompt, which reads mContext rather than its own context
        // argument.
        this.mContext = context;
        this.mFromType = type;
        if (downloadTasks.containsKey(url)) {
            DownloadTask currDownloadTask = downloadTasks.get(url);
            switch (currDownloadTask.state) {
            case 5:
                downloadUrlApkPrompt(context, type, url, pkg, id, name, showPrompt);
                break;
            case 6:
                String filePath = Util.getDownloadedFilePath(url);
                File sFile = new File(filePath);
                // An existing but empty file counts as missing. For example, a 0-byte file leads
                // to the prompt, while a 1024-byte file is installed.
                if (sFile != null && sFile.exists() && sFile.length() > 0) {
                    PackageUtil.installApkNormal(name, filePath);
                } else {
                    downloadUrlApkPrompt(context, type, url, pkg, id, name, showPrompt);
                }
                break;
            // The URL is tracked in a state other than 5 or 6. The NetApp built from the arguments
            // becomes mCurrDownloadApp, so onClick can convert it into the task to pause.
            default:
                NetApp sApplicationInfo = new NetApp();
                sApplicationInfo.appType = type;
                sApplicationInfo.url = url;
                sApplicationInfo.packName = pkg;
                sApplicationInfo.title = name;
                mCurrDownloadApp = sApplicationInfo;
                // Falls back to the file name from the URL when no name was given, as is always
                // the case via downloadUrlWithId.
                showDownloadingPromptDialog(sApplicationInfo.title != null ? sApplicationInfo.title
                        .toString() : Util.getFileNameFromUrl(url));
                break;
            }
        } else {
            downloadUrlApkPrompt(context, type, url, pkg, id, name, showPrompt); 
        }
    }
    
    /**
     * With showPrompt false the download starts at once. Otherwise the user confirms first, with a
     * message that depends on the network type.
     */
    private void downloadUrlApkPrompt(final Context context, final int type, final String url,
            final String pkg, final String id, final String name, boolean showPrompt) {
        if (showPrompt) {
            // The Wi-Fi text is the default; a mobile connection swaps in the mobile-data message.
            String dialogMsg = mContext.getString(R.string.dialog_message_download_wifi);
            if (NetworkStatus.getInstance().isMobileConnected()) {
                dialogMsg = mContext.getString(R.string.dialog_message_download_phonenet_prompt3);
            }
            // This dialog is not stored in a field and has its own button listener, so neither
            // isShowingDialog, dismissDialog nor onClick sees it.
            new CustomAlertDialogBuilder(mContext)
                    .setTitle(R.string.dialog_title)
                    .setMessage(dialogMsg)
                    .setIcon(R.drawable.ic_dialog_prompt)
                    .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the final arguments captured when the prompt was built, not the
                            // shared fields, so a later request cannot change what this button
                            // downloads.
                            DownloadService.downloadUrl(mContext, type, url, id, pkg, name);
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).create().show();
        } else {
            DownloadService.downloadUrl(mContext, type, url, id, pkg, name);
        }
    }
    
    /**
     * Download the application
     */
    public void downloaApp(BaseActivity context, final int type, NetApp applicationInfo) {
        // Unlike downloadUrlApk, the fields are set before the network check, so they change even
        // when the call returns offline.
        this.mContext = context;
        this.mFromType = type;
        this.mCurrDownloadApp = applicationInfo;

        if (!NetworkStatus.getInstance().isConnected()) {
            Toast.makeText(mContext, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        // A tracked URL has been reported as connecting, started or progressing, and not yet ended
        // or failed.
        if (downloadTasks.containsKey(applicationInfo.url)) {
            // A positive app state goes straight to the download prompt, and the task state is not
            // consulted.
            if (mCurrDownloadApp.state > 0) {
                showDownloadPromptDialog();
            } else {
                DownloadTask currDownloadTask = downloadTasks.get(applicationInfo.url);
                switch (currDownloadTask.state) {
                case 5:
                    showDownloadPromptDialog();
                    break;
                case 6:
                    String filePath = Util.getDownloadedFilePath(applicationInfo.url);
                    File sFile = new File(filePath);
                    if (sFile != null && sFile.exists() && sFile.length() > 0) {
                        PackageUtil
                                .installApkNormal(applicationInfo.title.toString(), filePath);
                    } else {
                        showDownloadPromptDialog();
                    }
                    break;
                default:
                    // 暂停下载
                    DownloadTask downloadTask = DownloadTask.convert(mCurrDownloadApp);
                    // miaozhuang is set to 0 on every task this class adds or pauses.
                    downloadTask.miaozhuang = 0;
                    DownloadService.pauseDownloadTask(mContext, mFromType, downloadTask);
                    // updateState 2 is what the untracked switch below reads to show the download
                    // prompt again.
                    mCurrDownloadApp.updateState = 2;
                    break;
                }
            }
        } else {
            // With no tracked task, updateState decides. 2 prompts, 3 installs the finished file
            // or prompts, 4 launches the package, and anything else prompts or starts.
            switch (applicationInfo.updateState) {
            case 2:
                showDownloadPromptDialog();
                break;
            case 3:
                String filePath = Util.getDownloadedFilePath(applicationInfo.url);
                File sFile = new File(filePath);
                if (sFile != null && sFile.exists() && sFile.length() > 0) {
                    PackageUtil
                            .installApkNormal(applicationInfo.title.toString(), filePath);
                } else {
                    showDownloadPromptDialog();
                }
                break;
            case 4:
                // 启动应用
                PackageUtil.startApp(applicationInfo.packName);
                break;
            default:
                // Type 16 skips the dialog entirely: the task is added at once and marked with
                // updateState 1.
                if (type != 16) {
                    // 下载提示框
                    showDownloadPromptDialog();
                } else {
                    DownloadTask downloadTask = DownloadTask.convert(mCurrDownloadApp);
                    downloadTask.miaozhuang = 0;
                    DownloadService.addDownloadTask(mContext, mFromType, downloadTask);
                    mCurrDownloadApp.updateState = 1;
                }
                break;
            }
        }
    }
    
    /**
     * Show the download prompt dialog
     */
    private void showDownloadPromptDialog() {
        // On Wi-Fi no dialog appears. The task is added immediately, with the same effect as
        // pressing OK in the dialog.
        if (NetworkStatus.getInstance().isWiFiConnected()) {
            DownloadTask sdDownloadTask = DownloadTask
                    .convert(mCurrDownloadApp);
            DownloadService.addDownloadTask(mContext, mFromType,
                    sdDownloadTask);
            mCurrDownloadApp.updateState = 1;
            
        } else {
            String strMessagePrompt = mContext.getResources().getString(
                    R.string.dialog_message_download_phonenet_prompt1,
                    mCurrDownloadApp.title);
            // Size is shown only when positive. For example, size 0 keeps the title-only message,
            // while a positive size is formatted by Util.formatFileSize into the second message.
            if (mCurrDownloadApp.size > 0) {
                String strSize = Util.formatFileSize(mCurrDownloadApp.size);
                strMessagePrompt = mContext
                        .getResources()
                        .getString(
                                R.string.dialog_message_download_phonenet_prompt2,
                                mCurrDownloadApp.title, strSize);
            }
            
            // Tapping the custom title opens the settings screen. Its state label is always set to
            // the switch_opened text.
            View customTitle = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_title_download_prompt, null);
            ((TextView) customTitle.findViewById(R.id.tv_miaozhuang_state)).setText(R.string.switch_opened);
            customTitle.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SettingActivity.actionSetting(mContext);
                }
            });
            // OK goes to onClick, which recognises this dialog by identity through
            // mDownloadPromptDialog. Cancel has no listener and just closes.
            CustomAlertDialogBuilder sAlertDialogBuilder = new CustomAlertDialogBuilder(
                    mContext).setTitle(mCurrDownloadApp.title).setCustomTitle(customTitle)
                    .setMessagePrompt(strMessagePrompt).setPositiveButton(
                            R.string.btn_ok, this).setNegativeButton(
                            R.string.btn_cancel, null);
            if (!TextUtils.isEmpty(mCurrDownloadApp.labelDescript)) {
                sAlertDialogBuilder.setMessage(mCurrDownloadApp.labelDescript);
            }
            // Stored before it is shown, so the identity check in onClick can match it when OK is
            // pressed.
            mDownloadPromptDialog = sAlertDialogBuilder.create();
            mDownloadPromptDialog.show();
        }
    }

    private void showDownloadingPromptDialog(String title) {
        // An earlier cancel prompt is dismissed before the field is replaced.
        if (mCancelDownloadPromptDialog != null) {
            mCancelDownloadPromptDialog.dismiss();
        }
        // OK here routes to onClick, which matches mCancelDownloadPromptDialog and pauses the
        // task.
        mCancelDownloadPromptDialog = new CustomAlertDialogBuilder(mContext)
                .setTitle(R.string.dialog_title)
                .setMessage(
                        mContext.getString(R.string.dialog_message_download_cancel,
                                title)).setIcon(R.drawable.ic_dialog_prompt).setPositiveButton(
                        R.string.btn_ok, this).setNegativeButton(
                        R.string.btn_cancel, null).create();
        mCancelDownloadPromptDialog.show();
    }

    // DialogInterface.OnClickListener
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is not checked. Only the OK buttons register this listener, so any call means OK.
        // The branch chosen depends on which stored dialog was clicked.
        if (dialog == mDownloadPromptDialog) {
            DownloadTask downloadTask = DownloadTask.convert(mCurrDownloadApp);
            downloadTask.miaozhuang = 0;
            DownloadService.addDownloadTask(mContext, mFromType, downloadTask);
            mCurrDownloadApp.updateState = 1;
        } else if (dialog == mCancelDownloadPromptDialog) {
            // Pausing sets updateState 2, which downloaApp's untracked switch later treats as a
            // reason to show the download prompt.
            DownloadTask downloadTask = DownloadTask.convert(mCurrDownloadApp);
            downloadTask.miaozhuang = 0;
            DownloadService.pauseDownloadTask(mContext, mFromType, downloadTask);
            mCurrDownloadApp.updateState = 2;
        }
    }

    /**
     * A listener that is associated with the DownloadManager.
     **/
    class DownloadListenerImpl implements DownloadTaskListener {
        /**
         * 开始创建连接
         * 
         * @param downloadTask
         */
        public void startConnecting(DownloadTask downloadTask, int fromType, int type) {
            // Entries are added or replaced by URL here, at start and at every progress event.
            downloadTasks.put(downloadTask.downloadUrl, downloadTask);
        }

        /**
         * 创建连接失败
         * 
         * @param downloadTask
         * @param exception
         */
        public void endConnecting(DownloadTask downloadTask, int fromType, int type, DownloadException exception) {
            // A failed connection drops the entry, so the next request for this URL takes the
            // untracked path.
            downloadTasks.remove(downloadTask.downloadUrl);
        }

        /**
         * Called when the download has started
         */
        public void downloadStarted(DownloadTask downloadTask, int fromType, int type, long downloadedSize) {
            downloadTasks.put(downloadTask.downloadUrl, downloadTask);
        }

        /**
         * Called when download is progressing
         * 
         * @param progress the current downloaded bytes
         * @param max the total bytes
         */
        public void downloadProgress(DownloadTask downloadTask, int fromType, int type, long progress,
                long max) {
            downloadTasks.put(downloadTask.downloadUrl, downloadTask);
        }

        /**
         * Called when the download has ended
         */
        public void downloadEnded(DownloadTask downloadTask, int fromType, int type) {
            // After removal, the URL is handled by the untracked branches of downloadUrlApk and
            // downloaApp.
            downloadTasks.remove(downloadTask.downloadUrl);
        }

        /**
         * Called when all the downloads is done
         */
        @Override
        public void downloadTaskDone(int downloadFromType, int downloadType, boolean hasDownloadTask) {
        }

        /**
         * The map reacts only to per-task events, so this callback and downloadTaskDone do
         * nothing.
         */
        @Override
        public void refreshUI() {
        }
    }
}
