/*
 * Entry screen that, on each start, jumps to the main screen with the disclaimer if a head unit is
 * configured. Otherwise it shows the get-started fragment, first clearing stored head units during
 * a first configuration.
 */
package com.welvara.hotspot.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.welvara.hotspot.R;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.fragment.GetStartedFragment;
import com.welvara.hotspot.utils.Utils;

public class GetStartedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(Utils.isHUConfigured(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            // Using NEW_TASK together with CLEAR_TASK removes this activity and the whole task, so
            // back cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(MainActivity.EXTRA_SHOW_DISCLAIMER, true);
            startActivity(intent);
        }else {
            if (PreferencesHelper.isFirstConfiguration(this)) {
                HeadUnitRepo headUnitRepo = new HeadUnitRepo(this);
                headUnitRepo.clear();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new GetStartedFragment()).commit();

        }
    }

    @Override
    public void onBackPressed() {
        if(PreferencesHelper.isInitialCheckPerformed(this) && PreferencesHelper.isInitialCheckPassed(this)) {
            super.onBackPressed();
        } else {
            // Pressing back before the initial check has been performed and passed ends the whole
            // process instead of only closing this screen.
            Process.killProcess(Process.myPid());
        }
    }
}
