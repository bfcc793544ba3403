package com.welvara.hotspot.helper;

import android.content.Intent;
import android.util.Log;

import com.welvara.hotspot.Constants;

import java.util.Set;

public class LogHelper {
    public static void LogMessage(String mes) {
        Log.i(Constants.LOG_TAG, mes);
    }

    /**
     * Entries with null values are skipped, and an intent with no extras logs nothing. getExtras()
     * is read again for each key.
     */
    public static void LogExtras(Intent intent) {
        if (intent.getExtras() == null)
            return;
        Set<String> keys = intent.getExtras().keySet();
        for (String key : keys) {
            Object o = intent.getExtras().get(key);
            if (o != null)
                LogMessage(String.format("%s %s (%s)", key, o.toString(), o.getClass().getName()));
        }
    }

    /**
     * Each element gets a leading space, so ["a","b"] logs " a b" and an empty array logs "".
     */
    public static void LogStringArray(String[] list) {
        String s = "";
        for (String i : list) {
            s = s + " " + i;
        }
        LogMessage(s);
    }

    public static void LogException(Exception ex) {
        // Log.i rejects a null message, and many exceptions carry none
        LogHelper.LogMessage(String.valueOf(ex.getMessage()));
    }
}
