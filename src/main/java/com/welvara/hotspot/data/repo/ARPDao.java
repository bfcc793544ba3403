/*
 * Stores and reads ARP scan log entries through the ORMLite DAO from DataHelper. add writes one
 * ARPLog built from the scanned clients, and only when the showdebugoptions boolean resource is
 * true.
 */
package com.welvara.hotspot.data.repo;

import android.content.Context;

import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.welvara.hotspot.data.helper.DataHelper;
import com.welvara.hotspot.data.model.ARPLog;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ARPDao {

    public static void add(Context context, ArrayList<ClientScanResult> clients) {
        if (context.getResources().getBoolean(R.bool.showdebugoptions)) {
            RuntimeExceptionDao<ARPLog, Integer> arpLogDao = DataHelper.getHelper(context).getARPLogDao();
            ARPLog logEntry = new ARPLog(clients);
            arpLogDao.create(logEntry);
        }
    }

    public static List<ARPLog> getAll(Context context) {
        RuntimeExceptionDao<ARPLog, Integer> arpLogDao = DataHelper.getHelper(context).getARPLogDao();
        List<ARPLog> all;

        try {
            // Sorted by timestamp descending and capped at 2000 rows, so the newest entries come
            // first and older ones past that count are not returned. A SQLException from the
            // prepared query is rethrown unchecked.
            all = arpLogDao.query(arpLogDao.queryBuilder().orderBy("timestamp", false).limit(2000L).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return all;
    }
}
