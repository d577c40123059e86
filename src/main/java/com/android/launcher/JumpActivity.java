/*
 * A short-lived trampoline that reads an integer type extra and performs one launcher action. The
 * actions are opening an app market, viewing a URL, showing search, toggling the flashlight,
 * confirming automatic classification, and showing the thumbnail view or the app wall. It reaches
 * the running Launcher through LauncherAppState and keeps the flashlight state in the "SP" shared
 * preferences. Actions without a dialog finish the activity right away; otherwise it finishes from
 * the dialog's click or cancel callbacks.
 */
package com.android.launcher;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.util.PopFastSwitchViewUtil;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.obvivio.launcher.R;

public class JumpActivity extends BaseActivity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    private static final String TAG = "JumpActivity";

    private Camera camera;
    private Camera.Parameters parameters;
    private String flashMode;
    private Launcher mLauncher;
    private SharedPreferences mPreference = null;
    private SharedPreferences.Editor mEditor = null;
    private Dialog autoClassifySureDialog;
    private Dialog noFlaghLightDialog;

    @Override
    protected void onCreate(Bundle arg0) {
        // The launcher and preferences are fetched before super.onCreate, so LauncherAppState must
        // already hold a Launcher instance.
        mLauncher = LauncherAppState.getInstance().getLaunche();
        mPreference = mLauncher.getSharedPreferences("SP", 0);
        mEditor = mPreference.edit();
        super.onCreate(arg0);
        // The value is -1 when the extra is absent, which falls to the default branch and just
        // finishes.
        int type = getIntent().getIntExtra("type", -1);
        switch (type) {
            case 1:
                openMarket();
                break;
            case 2:
                String url = getIntent().getStringExtra("url");
                openUrl(url);
                break;
            case 3:
                startSearch();
                break;
            case 4:
                changeFlashLight();
                break;
            case 5:
                autoClassify();
                break;
            case 6:
                showThumbView();
                break;
            case 7:
                // 应用墙
                mLauncher.showAppWall();
                finish();
                break;

            default:
                finish();
                break;
        }
    }

    public void showAppWall() {
    }

    private void autoClassify() {
        autoClassifySureDialog = new CustomAlertDialogBuilder(this)
                .setTitle(R.string.dialog_message_start_autoClassify)
                .setIcon(R.drawable.ic_dialog_prompt)
                .setPositiveButton(R.string.btn_ok, this)
                .setNegativeButton(R.string.btn_cancel, this)
                .setOnCancelListener(this)
                .create();
        autoClassifySureDialog.show();
    }

    private void showThumbView() {
        mLauncher.showThumbView();
        finish();
    }

    private void openMarket() {
        try {
            Intent sIntent = new Intent();
            sIntent.setAction(Intent.ACTION_MAIN);
            sIntent.addCategory(Intent.CATEGORY_APP_MARKET);
            // NEW_TASK with CLEAR_TASK starts the target in a fresh task; if no activity handles
            // the intent, startActivity throws and the not-found toast is shown.
            sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(sIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void openUrl(String url) {
        try {

            if (TextUtils.isEmpty(url)) {
                finish();
                return;
            }

            Intent sIntent = new Intent();
            sIntent.setAction(Intent.ACTION_VIEW);

            sIntent.setData(Uri.parse(url));

            sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(sIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void startSearch() {
        mLauncher.showSearchView();
        finish();
    }

    private void changeFlashLight() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            showNoFlaghLightDialog();
        } else {
            long currentTime = System.currentTimeMillis();
            // Throttles toggles to one per 2000 ms, tracked on the launcher menu view; a tap 1500
            // ms after the last toggle shows a toast and finishes without changing the light.
            if (currentTime - mLauncher.getLauncherMenuView().touchlightTime >= 2000) {
                changeFlashLightStatus();
                mLauncher.getLauncherMenuView().touchlightTime = currentTime;
            } else {
                Toast.makeText(this, R.string.lockView_flashlight, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    protected void showNoFlaghLightDialog() {

        noFlaghLightDialog = new CustomAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.flashlight_dialog_message)
                .setIcon(R.drawable.ic_dialog_prompt)
                .setPositiveButton(R.string.btn_ok, this)
                .setOnCancelListener(this)
                .create();
        noFlaghLightDialog.show();

    }

    private void changeFlashLightStatus() {
        try {
            try {
                camera = PopFastSwitchViewUtil.getCamera();
            } catch (Exception e) {
                e.printStackTrace();
                if (camera == null) {
                    long currentTime = System.currentTimeMillis();
                    // If the camera cannot be obtained, the permission toast is throttled to once
                    // per 3000 ms; the return still runs the outer finally, which finishes the
                    // activity.
                    if (currentTime - mLauncher.getLauncherMenuView().touchTime >= 3000) {
                        Toast.makeText(this, R.string.open_permission, Toast.LENGTH_SHORT).show();
                        mLauncher.getLauncherMenuView().touchTime = currentTime;
                    }
                    return;
                }
            }
            parameters = camera.getParameters();
            // FLASHLIGHT_TAG records whether the torch is on; it is flipped and committed before
            // the mode is applied, so the reads below see the new state.
            if (!mPreference.getBoolean("FLASHLIGHT_TAG", false)) {
                flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                mEditor.putBoolean("FLASHLIGHT_TAG", true);
            } else {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                mEditor.putBoolean("FLASHLIGHT_TAG", false);
            }
            mEditor.commit();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
            // The camera is released only after the torch is turned off; while the torch is on it
            // is not released here.
            if (!mPreference.getBoolean("FLASHLIGHT_TAG", false)) {
                PopFastSwitchViewUtil.releaseCamera();
            }
            // Brings the quick-switch background and the menu view in line with the new torch
            // state.
            PopFastSwitchViewUtil.setLightBackground(mPreference.getBoolean(
                    "FLASHLIGHT_TAG", false));

            LauncherMenuView sLauncherMenuView = mLauncher.getLauncherMenuView();
            if (sLauncherMenuView != null) {
                sLauncherMenuView.refreshFlashLightState();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Finishes whether the toggle succeeded, failed or returned early.
            finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == autoClassifySureDialog) {
            // Positive on the classify dialog logs settings item 1 and starts auto classification;
            // either button then finishes.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                StatisticsUtil.getInstance(this).addSettingsItemClickLog(1);
                LauncherAppState.getInstance().getLaunche().autoClassify();
            }
            finish();
        } else if (dialog == noFlaghLightDialog) {
            noFlaghLightDialog.dismiss();
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling either dialog finishes without performing its action.
        if (dialog == autoClassifySureDialog) {
            finish();
        } else if (dialog == noFlaghLightDialog) {
            noFlaghLightDialog.dismiss();
            finish();
        }
    }

}
