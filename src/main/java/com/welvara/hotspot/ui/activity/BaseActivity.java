/*
 * Base screen that, on every start, marks the app as in the foreground and then either warns that
 * the SDK version is unsupported or opens the permissions screen when required permissions or
 * settings-write access are missing. Leaving through a user action marks the app as in the
 * background.
 */
package com.welvara.hotspot.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.welvara.hotspot.R;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.PermissionsUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        PreferencesHelper.setAppIsInBackground(this, false);
        // Choosing to close finishes this activity, while dismissing only closes the dialog and
        // leaves the screen running.
        if(!PermissionsUtil.isBelowMaxSdkVersion()){
            BrandDialog.showConfirmationDialog(this, R.string.max_sdk_version_title, R.string.max_sdk_version_content, R.string.max_sdk_version_close_app, new MyDialogCallbackButtons() {
                @Override
                public void onPositive(Dialog dialog) {
                    dialog.cancel();
                    finish();
                }

                @Override
                public void onNegative(Dialog dialog) {
                    dialog.cancel();
                }
            });
        } else if (PermissionsUtil.getMissingRequiredPermissions(this).length > 0 || !PermissionsUtil.canWriteSettings(this)) {
            startActivity(new Intent(this, PermissionsActivity.class));
        }
        super.onStart();
    }

    @Override
    protected void onUserLeaveHint() {
        // Android calls onUserLeaveHint when the user chooses to leave, for example by pressing
        // home.
        PreferencesHelper.setAppIsInBackground(this, true);
        super.onUserLeaveHint();
    }
}
