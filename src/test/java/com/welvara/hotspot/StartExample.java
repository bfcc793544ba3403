/*
 * Walks through a fresh install's start and prints what each screen shows; it asserts nothing. The
 * launcher intent builds SplashActivity. Each screen the splash opens is built from the intent it
 * started, and its permission requests are granted. The dialog that follows is confirmed, and the
 * settings result is fed back with write-settings allowed. The splash is then restarted after
 * Host.holdTasks, and Host.waitForScreen gets the latch. Each following screen is built and
 * printed until Host.next returns null. All output goes to standard out through print and
 * printDialog.
 */
package com.welvara.hotspot;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import com.welvara.hotspot.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the launcher and a user do it on a fresh install (`mvn -B test -Pstart`): it opens
 * SplashActivity from the launcher, answers the permission screens, lets the splash's hotspot check
 * run on the stand-in and prints each screen it reaches with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh install may not modify system settings yet.
        allowWriteSettings(app, AppOpsManager.MODE_DEFAULT);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        // setup() takes the activity through create, start and resume, as a real launch does.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        print(splash.get());

        // The permission screen asks for the runtime permissions, then for modifying system settings.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash leaves the foreground while the permission screen is in front, and returns to
        // it later through restart.
        splash.pause().stop();
        // The screen is built from the class named in the intent the splash started, so the walk
        // follows whatever screen the app picks.
        Activity permissions = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        print(permissions);
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        System.out.println("   asks for " + String.join(", ", asked));
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        // 128 is the request code StartTest also passes here. A new int array is all zeros, which
        // equals PackageManager.PERMISSION_GRANTED, so every permission reads as granted.
        permissions.onRequestPermissionsResult(128, asked, granted);
        printDialog();
        click(ShadowDialog.getLatestDialog(), "OK");
        // The mode is set before the result arrives, so the screen finds the permission given when
        // it checks on the settings result.
        allowWriteSettings(app, AppOpsManager.MODE_ALLOWED);
        Intent settings = shadowOf(permissions).getNextStartedActivityForResult().intent;
        shadowOf(permissions).receiveResult(settings, Activity.RESULT_OK, null);
        System.out.println("Permission screen finished: " + permissions.isFinishing());

        // Back on the splash, the hotspot check runs; then the app opens its next screen.
        CountDownLatch gate = Host.holdTasks();
        splash.restart().resume();
        Activity current = splash.get();
        next = Host.waitForScreen(gate, current);
        // Each screen is built from the intent its predecessor started; the walk stops when
        // Host.next finds none.
        while (next != null) {
            current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            print(current);
            next = Host.next(current);
        }
    }

    private static void allowWriteSettings(Application app, int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package on the shadow
        // AppOpsManager. MODE_DEFAULT leaves the permission ungiven; MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void print(Activity activity) {
        // Runs posted main-thread work first, so the texts printed are the ones on screen after
        // layout and setup.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (passes on at once)" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printDialog() {
        // Throws a NullPointerException if no dialog has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== Dialog");
        printTexts(dialog.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // Only the first of them that is shown is clicked; with none, nothing happens.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
                return;
            }
        }
    }
}
