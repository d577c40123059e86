/*
 * Settings screen for the launcher, built from the pref_setting XML. Several entries are taken off
 * the screen in onCreate, so only some show. Preference clicks go through onPreferenceClick, which
 * either starts another screen or opens a dialog built with CustomAlertDialogBuilder and this
 * activity as its listener. onClick(DialogInterface, int) works out which dialog fired by
 * comparing it with the dialog fields, then stores the choice in the shared SettingInfo or starts
 * a job. Default-launcher setup, page-mode switching, backup and recovery run off the UI thread
 * behind UIController progress dialogs, and the page-mode switch and recovery end by restarting
 * the application.
 */
package com.android.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.db.DbProvider;
import com.android.launcher.db.LauncherProvider;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.selecthome.HomeManager;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.TaskManager;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.shell.ShellUtils;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.android.launcher.view.MCheckBoxPreference;
import com.android.launcher.view.MPreference;
import com.android.launcher.view.MPreferenceCategory;
import com.android.launcher.util.shell.LauncherHepler;
import com.obvivio.launcher.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, View.OnClickListener, DialogInterface.OnClickListener {
    private MPreference prefAbout;
    private MCheckBoxPreference prefScreenRound;
    private ThemeUtil themeUtil;
    private MPreference prefFeedback;
    private MPreference prefUpdate;
    private SettingInfo mSettingInfo;
    private UIController mUiController;
    /**
     * Each dialog field holds the most recent dialog of its kind, and is overwritten whenever a
     * new one is built. onClick(DialogInterface, int) tells dialogs apart only by identity against
     * these fields, so a dialog must be stored here before it is shown, or its clicks fall through
     * every branch.
     */
    private Dialog transtionSetDialog;
    private Dialog backupListDialog;
    private Dialog backupSetDialog;
    private Dialog surfaceSetDialog;
    private Dialog workspaceTypeDialog;
    private Dialog iconSizeDialog;
    private Dialog textSizeDialog;
    private Dialog textColorDialog;
    private MPreference prefSetDefaultLauncher;
    private MPreference prefAutoClassify;
    private Dialog autoClassifySureDialog;
    private Dialog initializationSureDialog;
    private Dialog recoverySureDialog;
    private boolean resume;
    private MPreference prefScreenAnim;
    private MPreference prefSurface;
    private MPreference prefBackup;
    private MPreference prefAppRecommend;
    /**
     * Name of the backup picked in the backup list. It is set on the UI thread in onClick and read
     * later by recovery() on a worker thread, after the user confirms.
     */
    private String recoveryFileName;

    /**
     * Opens this screen with an explicit intent from the given context.
     */
    public static void actionSetting(Context ctx) {
        Intent sIntent = new Intent(ctx, SettingActivity.class);
        ctx.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before super.onCreate and
        // addPreferencesFromResource add content; a later request throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        themeUtil = ThemeUtil.getInstant(this);
        mSettingInfo = SettingInfo.getInstance(this);
        mUiController = new UIController(this);

        // Installs the custom title layout. tv_title and iv_back can only be found after this
        // call.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_activity_title);
       TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        tvTitle.setText(R.string.menu_settings);
        View backView = findViewById(R.id.iv_back);
        // Both the back arrow and the title text end the screen through onClick(View).
        backView.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        getListView().setBackgroundColor(getResources()
                .getColor(R.color.white));
        getListView().setDivider(null);

        getListView().setHorizontalFadingEdgeEnabled(false);
        // A fully transparent ColorDrawable as selector, so pressed rows show no highlight.
        getListView().setSelector(new ColorDrawable(0));
        getListView().setCacheColorHint(getResources().getColor(R.color.none));
        // Every key looked up below must exist in pref_setting. Otherwise findPreference returns
        // null and the cast or listener call that follows fails.
        addPreferencesFromResource(R.xml.pref_setting);

        prefScreenAnim = (MPreference) findPreference("pref_anim");
        prefScreenAnim.setOnPreferenceClickListener(this);
        prefScreenRound = (MCheckBoxPreference) findPreference("pref_screen_round");
        // The checkbox starts from the value stored in SettingInfo, not from the preference's own
        // persisted value.
        prefScreenRound.setChecked(mSettingInfo.getScreenRount());
        prefScreenRound.setOnPreferenceChangeListener(this);

        prefSetDefaultLauncher = (MPreference) findPreference("pref_set_default_launcher");
        prefSetDefaultLauncher.setOnPreferenceClickListener(this);

        // Hides the set-default entry when this launcher is already the default home.
        if (Util.isDefaultLauncher(this)) {
            getPreferenceScreen().removePreference(prefSetDefaultLauncher);
        }


        MPreferenceCategory prefHighSet = (MPreferenceCategory) findPreference("pref_high_set");
        // Removed from the root screen, so the whole category stays hidden.
        getPreferenceScreen().removePreference(prefHighSet);

        prefAutoClassify = (MPreference) findPreference("pref_auto_classify");
        prefAutoClassify.setOnPreferenceClickListener(this);
        // The listener is attached before removal. If the preference is added back later, its
        // click handling works without more wiring; the same holds for the removals below.
        getPreferenceScreen().removePreference(prefAutoClassify);

        prefAppRecommend = (MPreference) findPreference("pref_folder_app_recommend");
        prefAppRecommend.setOnPreferenceClickListener(this);
        getPreferenceScreen().removePreference(prefAppRecommend);

        prefSurface = (MPreference) findPreference("pref_surface");
        prefSurface.setOnPreferenceClickListener(this);
        getPreferenceScreen().removePreference(prefSurface);

        prefBackup = (MPreference) findPreference("pref_backup");
        prefBackup.setOnPreferenceClickListener(this);
        getPreferenceScreen().removePreference(prefBackup);

        MPreferenceCategory category = (MPreferenceCategory) findPreference("pref_help");

        prefUpdate = (MPreference) findPreference("pref_check_update");
        // The summary fills the app_version format string with the installed version name.
        prefUpdate.setSummary(getResources().getString(R.string.app_version, Util.getAppVersion(this)));
        prefUpdate.setOnPreferenceClickListener(this);

        prefFeedback = (MPreference) findPreference("pref_feedback");
        prefFeedback.setOnPreferenceClickListener(this);
        getPreferenceScreen().removePreference(prefFeedback);

        prefAbout = (MPreference) findPreference("pref_about");
        prefAbout.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume = true;
    }

    @Override
    public void onClick(View v) {
        // Title text and back arrow share one action.
        switch (v.getId()) {
            case R.id.tv_title:
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Matching is done by object identity against the fields set in onCreate. Returning true
        // marks every click as handled, including clicks on preferences not listed here.
        if (preference == prefSetDefaultLauncher) {
            setDefaultLauncher();
        } else if (preference == prefAutoClassify) {
            // Confirmation first. The positive button comes back to onClick(DialogInterface, int)
            // and runs auto-classify there. A null negative listener just dismisses the dialog.
            autoClassifySureDialog = new CustomAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_message_start_autoClassify)
                    .setPositiveButton(R.string.btn_ok, this)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setIcon(R.drawable.ic_dialog_prompt)
                    .create();
            autoClassifySureDialog.show();
        } else if (preference == prefAbout) {
            AboutActivity.actionAbout(this);
        } else if (preference == prefFeedback) {
            FeedbackActivity.actionFeedbackActivity(this);
        } else if (preference == prefUpdate) {
            checkAppUpdate();
        } else if (preference == prefScreenAnim) {
            showSetTranstionDialog();
        } else if (preference == prefBackup) {
            // The same confirmation is built for item 2 of the backup dialog. Confirming runs
            // initializeLauncher in onClick.
            initializationSureDialog = new CustomAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_message_start_initialization)
                    .setPositiveButton(R.string.btn_ok, this)
                    .setIcon(R.drawable.ic_dialog_prompt)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create();
            initializationSureDialog.show();
        }
        // 主屏
        else if (preference == prefSurface) {
            showSetSurface();
        } else if (preference == prefAppRecommend) {
            PrefAppRecommendActivity.actionPrefAppRecommend(this);
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only prefScreenRound registers this listener, so newValue is always a Boolean here.
        boolean checked = ((Boolean) newValue).booleanValue();
        MCheckBoxPreference sCheckBoxPreference = (MCheckBoxPreference) preference;
        sCheckBoxPreference.setChecked(checked);
        if (preference == prefScreenRound) {
            mSettingInfo.setScreenRound(checked);
        }
        // The checkbox is set again from what SettingInfo reports after saving, so the stored
        // setting decides what shows. Example: the user unticks, so setScreenRound(false) runs,
        // the value is read back as false, and the box is left unticked.
        checked = mSettingInfo.getScreenRount();
        prefScreenRound.setChecked(checked);
        // Returning false stops the framework from applying and persisting the change itself; the
        // checkbox state was already set by hand above.
        return false;
    }

    /**
     * Work is handed to TaskManager. The preference removal is posted with runOnUiThread, so code
     * in this runnable should not touch views directly.
     */
    private void setDefaultLauncher() {
        TaskManager.getInstance().execRunnable(new Runnable() {
            @Override
            public void run() {
                mUiController.showProgressDialog(R.string.progress_change_default_launcher, false);
                boolean isDefault = false;
                // First tries the root route. On a rooted device LauncherHepler.setLauncher is
                // called, and success is judged only by re-checking isDefaultLauncher afterwards.
                if (ShellUtils.hasRooted()) {
                    LauncherHepler.setLauncher(SettingActivity.this);
                    isDefault = Util.isDefaultLauncher(SettingActivity.this);
                    if (isDefault) {
                        mUiController.showToast(getResources().getString(R.string.set_success));
                        // the preference list is changed on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getPreferenceScreen().removePreference(prefSetDefaultLauncher);
                            }
                        });
                    }
                }
                // Fallback when the device isn't rooted or the root attempt did not make this
                // launcher the default. Any existing default home is cleared before switchHome is
                // called.
                if (isDefault == false) {
                    HomeManager sHomeManager = new HomeManager(SettingActivity.this);
                    if (sHomeManager.queryDefaultHome() != null) {
                        sHomeManager.removeDefaultHome(SettingActivity.this, Launcher.class);
                    }
                    sHomeManager.switchHome(SettingActivity.this);
                }
                // Dismissed only when the steps above return normally.
                mUiController.dismissProgressDialog();
            }
        });

    }

    private void checkAppUpdate() {
        // The listener must be registered before forceUpdate so that the result of this check
        // reaches it.
        mUiController.showToast(R.string.checking_update);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                // Status values other than 0–3 fall through with no feedback to the user.
                switch (updateStatus) {
                    case 0: // has update
                        // On the "google" channel the update is sent to the market page instead of
                        // the Umeng update dialog.
                        if ("google".equals(Util.getChannel(SettingActivity.this))) {
                            Util.openMarketPage(SettingActivity.this);
                        } else {
                            UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
                        }
                        break;
                    case 1: // has no update
                        mUiController.showToast(R.string.check_on_update);
                        break;
                    case 2: // none wifi
                        mUiController.showToast("没有wifi连接， 只在wifi下更新");
                        break;
                    case 3: // time out
                        mUiController.showToast("超时");
                        break;
                }
            }
        });
        // The wifi-only restriction is turned off before the forced check runs.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.forceUpdate(this);
    }

    private void showSetTranstionDialog() {

        // The list entries are the stored effect names themselves. setTransitionEffect saves
        // transtionArray[which], so the saved value can be matched back here.
        String[] transtionArray = getResources().getStringArray(R.array.transition_list);
        int selectIndex = 0;
        String selectTransition = SettingInfo.getInstance(this).getTransitionEffect();
        // The loop does not break, so if names repeat the last match wins. If nothing matches,
        // item 0 is preselected.
        for (int i = 0; i < transtionArray.length; i++) {
            if (selectTransition.equals(transtionArray[i])) {
                selectIndex = i;
            }
        }

        // Preview images pair with transition_list by position: 14 entries in the same order as
        // the names. Adding or reordering an effect means changing both together.
        Integer[] tranImageId = {R.drawable.effect_none, R.drawable.effect_zoom_in, R.drawable.effect_zoom_out,
                R.drawable.effect_rotate_up, R.drawable.effect_rotate_down, R.drawable.effect_cube_in,
                R.drawable.effect_cube_out, R.drawable.effect_stack, R.drawable.effect_accordion, R.drawable.effect_flip,
                R.drawable.effect_cylinder_in, R.drawable.effect_cylinder_out, R.drawable.effect_carousel,
                R.drawable.effect_overview,
        };
        transtionSetDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.dialog_title_transition_select)
                .setTransitionImage(tranImageId).setSingleChoiceItems(transtionArray, selectIndex, this).create();
        transtionSetDialog.show();
    }

    private void showBackupDialog() {
        String[] backupArray = getResources().getStringArray(R.array.backup_list);
        // Item positions are handled in onClick: 0 backs up, 1 lists existing backups, 2 asks to
        // initialize the launcher.
        backupSetDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_high_backup)
                .setNormalItems(backupArray, this).create();
        backupSetDialog.show();
    }

    private void showSetSurface() {
        String[] surfaceArray = getResources().getStringArray(R.array.surface_list);
        String[] workspaceTypeArray = getResources().getStringArray(R.array.workspace_type_list);
        String[] iconSizeArray = getResources().getStringArray(R.array.icon_row_list);
        String[] textSizeArray = getResources().getStringArray(R.array.text_size_list);
        String[] textColorArray = getResources().getStringArray(R.array.text_color_list);
        // One current-value label per row of surface_list. The row order must match the 0–3 switch
        // in onClick: workspace type, icon size, text size, text color.
        String[] childSelect = new String[4];
        // A disabled all-apps drawer maps to label 0, the same mapping showWorkspaceType and
        // onClick use.
        childSelect[0] = workspaceTypeArray[mSettingInfo.getDisableAllApps() ? 0 : 1];
        // Stored indices index the arrays directly, so SettingInfo values must stay inside each
        // array's range. Example: an icon size of 2 shows icon_row_list[2].
        childSelect[1] = iconSizeArray[mSettingInfo.getIconSize()];
        childSelect[2] = textSizeArray[mSettingInfo.getTextSize()];
        childSelect[3] = textColorArray[mSettingInfo.getTextColor()];
        surfaceSetDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_high_surface)
                .setChildChoiceItems(surfaceArray, childSelect, this).create();
        surfaceSetDialog.show();
    }

    private void showWorkspaceType() {
        String[] workspaceTypeArray = getResources().getStringArray(R.array.workspace_type_list);
        int i = 0;
        // Preselects 0 when all-apps is disabled, else 1. onClick maps which == 0 back to true.
        i = mSettingInfo.getDisableAllApps() ? 0 : 1;
        workspaceTypeDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_high_surface)
                .setSingleChoiceItems(workspaceTypeArray, i, this).create();
        workspaceTypeDialog.show();
    }

    private void showIconSize() {
        String[] iconSizeArray = getResources().getStringArray(R.array.icon_row_list);
        // The stored index is preselected, and the chosen row index is written back unchanged in
        // onClick. The same scheme is used for text size and color below.
        int checkedItem = mSettingInfo.getIconSize();
        iconSizeDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_high_surface)
                .setSingleChoiceItems(iconSizeArray, checkedItem, this).create();
        iconSizeDialog.show();
    }

    private void showTextSize() {
        String[] textSizeArray = getResources().getStringArray(R.array.text_size_list);
        int checkedItem = mSettingInfo.getTextSize();
        textSizeDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_high_surface)
                .setSingleChoiceItems(textSizeArray, checkedItem, this).create();
        textSizeDialog.show();
    }

    private void showTextColor() {
        String[] textColorArray = getResources().getStringArray(R.array.text_color_list);
        int checkedItem = mSettingInfo.getTextColor();
        textColorDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_high_surface)
                .setSingleChoiceItems(textColorArray, checkedItem, this).create();
        textColorDialog.show();
    }

    private void showBackupList() {
        String[] backupFileList = getBackupFileList();
        // A missing, unreadable or empty backup directory gives a toast and no dialog.
        if (backupFileList == null || backupFileList.length == 0) {
            Toast.makeText(this, R.string.prompt_no_backup_list, Toast.LENGTH_SHORT).show();
            return;
        } else {
            backupListDialog = new CustomAlertDialogBuilder(this).setTitle(R.string.pref_title_select_backup)
                    .setNormalItems(backupFileList, this).create();
            backupListDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == transtionSetDialog) {
            // which is the chosen row of transition_list. Each call below saves, applies and logs
            // that effect.
            setTransitionEffect(false, which);
            setTransitionEffect(true, which);
            mUiController.showToast(R.string.set_success);
        }
        else if (dialog == backupSetDialog) {
            // Row indices follow backup_list as described at showBackupDialog.
            switch (which) {
                case 0:
                    backup();
                    break;
                case 1:
                    showBackupList();
                    break;
                case 2:
                    initializationSureDialog = new CustomAlertDialogBuilder(this)
                            .setTitle(R.string.dialog_message_start_initialization)
                            .setPositiveButton(R.string.btn_ok, this)
                            .setIcon(R.drawable.ic_dialog_prompt)
                            .setNegativeButton(R.string.btn_cancel, null)
                            .create();
                    initializationSureDialog.show();
                    break;
            }
        }
        else if (dialog == surfaceSetDialog) {
            switch (which) {
                case 0:
                    showWorkspaceType();
                    break;
                case 1:
                    showIconSize();
                    break;
                case 2:
                    showTextSize();
                    break;
                case 3:
                    showTextColor();
                    break;
            }
        }
        else if (dialog == workspaceTypeDialog) {
            // Row 0 disables the all-apps drawer. The mode switch then restarts the app on a
            // worker thread, while the log call runs right away on this thread with the value just
            // stored.
            mSettingInfo.setDisableAllApps(which == 0 ? true : false);
            changeSingleDoublePageMode();
            StatisticsUtil.getInstance(this).addSettingsItemClickLog(5, mSettingInfo.getDisableAllApps() ? 0 : 1);
        }
        else if (dialog == iconSizeDialog) {
            // Icon size, text size and color store the row index as is, with no restart or refresh
            // here.
            mSettingInfo.setIconSize(which);
        }
        else if (dialog == textSizeDialog) {
            mSettingInfo.setTextSize(which);
        }
        else if (dialog == textColorDialog) {
            mSettingInfo.setTextColor(which);
        }
        else if (dialog == backupListDialog) {
            // Re-reads the directory and picks by position. This relies on listFiles returning the
            // same entries in the same order as when the dialog was built.
            recoveryFileName = getBackupFileList()[which];
            // The path is plain string concatenation, so it names the file only if getSaveDbPath
            // ends with a separator.
            File sFile = new File(Util.getSaveDbPath() + recoveryFileName);
            if (sFile.exists()) {
                recoverySureDialog = new CustomAlertDialogBuilder(this)
                        .setTitle(R.string.dialog_message_start_recovery)
                        .setPositiveButton(R.string.btn_ok, this)
                        .setIcon(R.drawable.ic_dialog_prompt)
                        .setNegativeButton(R.string.btn_cancel, null)
                        .create();
                recoverySureDialog.show();
            } else {
                mUiController.showToast(R.string.goto_backup_db);
            }
        }
        else if (dialog == autoClassifySureDialog) {
            StatisticsUtil.getInstance(this).addSettingsItemClickLog(1);
            // Runs auto-classify on the live Launcher instance, then closes this screen.
            LauncherAppState.getInstance().getLaunche().autoClassify();
            finish();
        }
        else if (dialog == recoverySureDialog) {
            // Restores from recoveryFileName, which was set when the backup was picked.
            recovery();
        }
        else if (dialog == initializationSureDialog) {
            StatisticsUtil.getInstance(this).addSettingsItemClickLog(2);
            // Resets the launcher through the live Launcher instance, then closes this screen.
            LauncherAppState.getInstance().getLaunche().initializeLauncher();
            finish();
        }
    }

    private String[] getBackupFileList() {
        // Returns the bare names of every entry in the save directory, subdirectories included, in
        // whatever order listFiles gives. It returns null when the directory is missing or empty,
        // when listFiles returns null, or when an exception is caught.
        try {
            File file = new File(Util.getSaveDbPath());
            File[] list = file.listFiles();
            if (list != null && list.length > 0) {
                String[] ss = new String[list.length];
                for (int i = 0; i < list.length; i++) {
                    String path = list[i].getName();
                    ss[i] = path;
                }
                return ss;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * pageOrDrawer is not read. Every call saves transtionArray[which], applies it to the
     * workspace of the current Launcher, and logs item 10 with the index. Example: which = 3 saves
     * and applies the fourth name in transition_list.
     */
    public void setTransitionEffect(boolean pageOrDrawer, int which) {
        String[] transtionArray = getResources().getStringArray(R.array.transition_list);
        String newTransitionEffect = transtionArray[which];
        PagedView pagedView = LauncherAppState.getInstance().getLaunche().getWorkspace();

        SettingInfo.getInstance(this).setTransitionEffect(newTransitionEffect);
        PagedView.TransitionEffect.setFromString(pagedView, newTransitionEffect);
        StatisticsUtil.getInstance(this).addSettingsItemClickLog(10, which);
    }

    /**
     * Runs on a new thread. It makes sure the database exists, shows progress, seeds the default
     * workspace if the favorites table is empty, then restarts the app so the new mode takes
     * effect. Exceptions are only printed, and the progress dialog is dismissed in finally.
     */
    private void changeSingleDoublePageMode() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    LauncherProvider.checkDbExist(SettingActivity.this);

                    mUiController
                            .showProgressDialog(R.string.progress_change_single_double_page, false);

                    int count = DbProvider.count(SettingActivity.this,
                            LauncherSettings.Favorites.CONTENT_URI,
                            null,
                            null);

                    // An empty favorites table is filled from default_workspace, so the restarted
                    // launcher does not come up with no items.
                    if (count == 0) {
                        LauncherProvider.DatabaseHelper sDatabaseHelper = LauncherAppState.getLauncherProvider()
                                .getDatabaseHelper();
                        SQLiteDatabase db = sDatabaseHelper.getWritableDatabase();
                        sDatabaseHelper.loadFavorites(db, R.xml.default_workspace);
                    }
                    Util.restartApplication();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mUiController.dismissProgressDialog();
                }
            }
        }).start();
    }

    private void backup() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The log is written synchronously on this worker thread before progress is
                    // shown.
                    StatisticsUtil.getInstance(SettingActivity.this).addSettingsItemClickLogSync(8);
                    mUiController.showProgressDialog(R.string.pref_backup_db_progress, false);
                    // The database is copied to external storage. The finish toast goes through
                    // the application instance, not UIController.
                    Util.saveDbToSdcard(SettingActivity.this);
                    LauncherApplication.getInstance().showToast(R.string.pref_backup_db_finish);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mUiController.dismissProgressDialog();
                }
            }
        }).start();
    }

    /**
     * Same steps as the page-mode switch, with the chosen backup restored first. If the restored
     * database has no favorites, the default workspace is loaded before the app restarts.
     */
    private void recovery() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    LauncherProvider.checkDbExist(SettingActivity.this);
                    StatisticsUtil.getInstance(SettingActivity.this).addSettingsItemClickLogSync(9);
                    mUiController.showProgressDialog(R.string.pref_recover_db_progress, false);
                    // recoveryFileName is read on this worker thread, so it must not change
                    // between confirming and this call.
                    Util.recoverDb(SettingActivity.this, recoveryFileName);
                    int count = DbProvider.count(SettingActivity.this,
                            LauncherSettings.Favorites.CONTENT_URI,
                            null,
                            null);
                    if (count == 0) {
                        LauncherProvider.DatabaseHelper sDatabaseHelper = LauncherAppState.getLauncherProvider()
                                .getDatabaseHelper();
                        SQLiteDatabase db = sDatabaseHelper.getWritableDatabase();
                        sDatabaseHelper.loadFavorites(db, R.xml.default_workspace);
                    }
                    mUiController.showToast(R.string.pref_recover_db_finish);
                    Util.restartApplication();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mUiController.dismissProgressDialog();
                }
            }
        }).start();
    }

}
