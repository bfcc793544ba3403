/*
 * Writes and reads application log entries through the ORMLite DAO from DataHelper. add stores an
 * entry only when the showdebugoptions boolean resource is true, and getAll returns entries newest
 * first, optionally capped.
 */
package com.welvara.hotspot.data.repo;

import android.content.Context;

import com.welvara.hotspot.R;
import com.welvara.hotspot.data.helper.DataHelper;
import com.welvara.hotspot.data.model.AppLog;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class LogDao {

    public static void add(Context context, AppLog.LOGTYPE logtype, String message) {
        if (context.getResources().getBoolean(R.bool.showdebugoptions)) {
            RuntimeExceptionDao<AppLog, Integer> logDao = DataHelper.getHelper(context).getLogDao();
            AppLog logEntry = new AppLog(context, logtype, message);
            logDao.create(logEntry);
        }
    }

    public static List<AppLog> getAll(Context context, Long max) {
        RuntimeExceptionDao<AppLog, Integer> logDao = DataHelper.getHelper(context).getLogDao();
        List<AppLog> all;

        try {
            QueryBuilder<AppLog, Integer> qb = logDao.queryBuilder().orderBy("timestamp", false);
            // A null max means no limit, which is what the one-argument getAll passes. For
            // example, a max of 50 returns the 50 newest entries by timestamp.
            if (max != null) {
                qb.limit(max);
            }
            all = logDao.query(qb.prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return all;
    }

    public static List<AppLog> getAll(Context context) {
        return getAll(context, null);
    }
}
