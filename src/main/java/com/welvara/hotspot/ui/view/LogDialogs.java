/*
 * Static helpers that show log dialogs. showPreview sets out one AppLog record as labelled text
 * lines. reportError shows a form for a given error time and, on submit, stores the typed
 * description as a new ERROR_REPORT entry through LogDao. Neither helper keeps a reference to the
 * dialog it shows.
 */
package com.welvara.hotspot.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.welvara.hotspot.R;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.repo.LogDao;

import org.joda.time.DateTime;

public class LogDialogs {

    /**
     * Each line is built with String.format in the default locale; %b prints true or false, while
     * the on/off fields are mapped by hand from their booleans.
     */
    public static void showPreview(Context context, AppLog log) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_log_preview, null);
        ((FontTextView) v.findViewById(R.id.timestamp)).setText(log.getTimestamp());
        ((FontTextView) v.findViewById(R.id.type)).setText(log.getType().toString());
        ((FontTextView) v.findViewById(R.id.message)).setText(String.format("Message: %s", log.getMessage()));
        ((FontTextView) v.findViewById(R.id.hu_configured)).setText(String.format("HU configured: %b", log.isHuConfigured()));
        ((FontTextView) v.findViewById(R.id.bt_state)).setText(String.format("Bluetooth: %s", log.isBtEnabled() ? "on" : "off"));
        ((FontTextView) v.findViewById(R.id.ap_state)).setText(String.format("Access Point: %s", log.isApEnabled() ? "on" : "off"));
        ((FontTextView) v.findViewById(R.id.hu_bt_mac)).setText(String.format("Bluetooth MAC: %s", log.getBtMac()));
        ((FontTextView) v.findViewById(R.id.hu_ap_mac)).setText(String.format("Access Point: %s", log.getApMac()));
        ((FontTextView) v.findViewById(R.id.alarm_state)).setText(String.format("Timer running: %b", log.isAlarmSet()));
        ((FontTextView) v.findViewById(R.id.auto_mode_state)).setText(String.format("Auto mode: %s", log.isAutoModeEnabled() ? "on" : "off"));
        ((FontTextView) v.findViewById(R.id.bt_connection_state)).setText(String.format("BT connected: %b", log.getIsBtConnected()));
        ((FontTextView) v.findViewById(R.id.ap_connection_state)).setText(String.format("AP connected: %b", log.getIsApConnected()));
        ((FontTextView) v.findViewById(R.id.cs_checker_count)).setText(String.format("Connection checker count: %d", log.getCsCheckerCount()));
        ((FontTextView) v.findViewById(R.id.roaming)).setText(String.format("Roaming: %b", log.isInRoaming()));
        ((FontTextView) v.findViewById(R.id.data_roaming)).setText(String.format("Roaming data enabled: %b", log.isRoamingDataEnabled()));
        ((FontTextView) v.findViewById(R.id.connected_bt_device_mac)).setText(String.format("Connected BT device MAC: %s", log.getConnectedBtDeviceMac()));

        // Unlike the report dialog, this one keeps the default cancelable behaviour, so a back
        // press closes it.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * errorTime is read as epoch milliseconds by DateTime and printed in ISO form in the default
     * zone; for example, 0 in a UTC zone prints 1970-01-01T00:00:00.000Z.
     */
    public static void reportError(Context context, long errorTime) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_report_error, null);
        ((FontTextView) v.findViewById(R.id.error_time)).setText(String.format("Error time: %s", new DateTime(errorTime).toString()));
        // The text is read only when submit is pressed, so whatever is typed then is stored; an
        // empty field still stores an entry.
        final EditText errorMessage = v.findViewById(R.id.description);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses do not close it; only the submit listener dismisses it.
        dialog.setCancelable(false);

        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the type and description reach LogDao; errorTime is shown to the user but
                // not passed on.
                LogDao.add(context, AppLog.LOGTYPE.ERROR_REPORT, errorMessage.getText().toString());
                Toast.makeText(context, "Report save successfully", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        dialog.show();
    }

}
