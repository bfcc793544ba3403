/*
 * Walks the user through the permission steps and closes once the required runtime permissions are
 * held and the app may write system settings. getPermissionsAndFinish is the single decision
 * point: it requests missing permissions first, then asks for settings write access through the
 * system screen, and finishes when both hold. The permission callback and the settings screen
 * result each call it again on success, so the steps chain until it finishes. A refusal at either
 * step shows a dialog that offers to close the app. No layout is set, so only system prompts and
 * dialogs appear.
 */
package com.welvara.hotspot.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.welvara.hotspot.BuildConfig;
import com.welvara.hotspot.Constants;
import com.welvara.hotspot.R;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.PermissionsUtil;

public class PermissionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPermissionsAndFinish();
    }

    private void getPermissionsAndFinish() {
        // Only the required set decides whether to ask, but the request covers every permission
        // getAllMissingPermissions reports, not just the required ones.
        String[] missing = PermissionsUtil.getMissingRequiredPermissions(PermissionsActivity.this);
        if (missing.length > 0) {
            String[] allMissing = PermissionsUtil.getAllMissingPermissions(PermissionsActivity.this);
            // The request code must match the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(PermissionsActivity.this, allMissing, Constants.REQUEST_PERMISSIONS);
        } else if (!PermissionsUtil.canWriteSettings(PermissionsActivity.this)) {
            // Reached only when no required permission is missing. The dialog has a null title and
            // a message explaining why access to system settings is needed.
            BrandDialog.showConfirmationDialog(PermissionsActivity.this, null,
                    R.string.message_modify_system_settings, android.R.string.ok, new MyDialogCallbackButtons() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name is the application id, so the settings screen
                            // opens for this app only while its package keeps that id.
                            intent.setData(Uri.parse(String.format("package:%s", BuildConfig.APPLICATION_ID)));
                            // The request code must match the check in onActivityResult.
                            startActivityForResult(intent, Constants.REQUEST_WRITE_SETTINGS);
                            dialog.cancel();
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            // Declining leaves the activity open with no further step; it neither
                            // finishes nor shows the exit dialog.
                            dialog.cancel();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.REQUEST_PERMISSIONS:
                String[] missing = PermissionsUtil.getMissingRequiredPermissions(PermissionsActivity.this);
                // Only the required permissions are checked again, so denied extras from the wider
                // request do not block progress. getPermissionsAndFinish then moves on to the
                // settings check.
                if (missing.length == 0) {
                    getPermissionsAndFinish();
                } else {
                    showExitDialog();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_WRITE_SETTINGS) {
            // The settings screen's result code is ignored; the actual write-settings state is
            // read again instead.
            if (PermissionsUtil.canWriteSettings(PermissionsActivity.this)) {
                getPermissionsAndFinish();
            } else {
                showExitDialog();
            }
        }
    }

    private void showExitDialog() {
        BrandDialog.showConfirmationDialog(PermissionsActivity.this,
                R.string.permission_required_title, R.string.permission_required_message,
                R.string.close_app, new MyDialogCallbackButtons() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        // Closing the app means sending the user to the home screen and finishing
                        // this activity.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);

                        dialog.cancel();
                        PermissionsActivity.this.startActivity(intent);
                        PermissionsActivity.this.finish();
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        // Dismissing keeps the activity on screen without asking again; the flow
                        // resumes only when the activity is started again.
                        dialog.cancel();
                    }
                });
    }
}
