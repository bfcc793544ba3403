/*
 * Relaunches the splash screen when any broadcast reaches this receiver, but only if an active
 * head unit is stored, hotspot autostart is enabled, and the app is not yet marked as started.
 */
package com.welvara.hotspot.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.activity.SplashActivity;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Reboot Sevice", "Received Reboot");

        Intent splashIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is required because a receiver's context has no task of its own to start an
        // activity in.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        splashIntent.setAction(MainService.INTENT_FILTER);
        // The action and the Reboot extra mark this launch as coming from this receiver.
        splashIntent.putExtra("Reboot", true);

        try {
            HeadUnitRepo headUnitRepo = new HeadUnitRepo(context);

            // All three checks must pass; a null head unit or any autostart state other than
            // ENABLED skips the launch.
            if (headUnitRepo.getActiveHeadUnit() != null && PreferencesHelper.isAutostartHotspotEnabled(context) == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED && !PreferencesHelper.isApplicationStarted(context)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startActivity(splashIntent);
                } else {
                    context.startActivity(splashIntent);
                }
            }
        } catch (Exception e) {
            // Failures are only printed, so the broadcast ends without a launch.
            e.printStackTrace();
        }

    }
}
