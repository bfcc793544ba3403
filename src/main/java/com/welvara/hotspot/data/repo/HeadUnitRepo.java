/*
 * Keeps a head unit record and logs connection changes when it is saved. getActiveHeadUnit reads
 * the first row of the head unit table. save stores the new record and compares its Bluetooth and
 * Wi-Fi flags with the record read just before, and clear removes that first row.
 */
package com.welvara.hotspot.data.repo;

import android.content.Context;

import com.welvara.hotspot.data.helper.DataHelper;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;

public class HeadUnitRepo {

    DataHelper helper;

    public HeadUnitRepo(Context context) {
        this.helper = DataHelper.getHelper(context);
    }


    public synchronized HeadUnit getActiveHeadUnit() {
        try {
            RuntimeExceptionDao<HeadUnit, Integer> headUnitDao = helper.getHeadUnitDao();
            // No filter or ordering is applied, so this is whichever row the database returns
            // first; an empty table gives null.
            return headUnitDao.queryForFirst(headUnitDao.queryBuilder().prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    public void save(HeadUnit unit, Context context) {
        synchronized (helper) {
            // Read before createOrUpdate so the comparison below sees the stored state rather than
            // the new one; with no stored unit nothing is logged.
            HeadUnit currentUnit = getActiveHeadUnit();

            RuntimeExceptionDao<HeadUnit, Integer> headUnitDao = helper.getHeadUnitDao();
            headUnitDao.createOrUpdate(unit);

            if (currentUnit != null) {
                // At most one change is logged, checked in this order: Bluetooth off, Bluetooth
                // on, Wi-Fi off, Wi-Fi on. If both Bluetooth and Wi-Fi flip in one save, only the
                // Bluetooth change is logged.
                if (currentUnit.isBtConnected() && !unit.isBtConnected()) {
                    LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_BT_DISCONNECTED);
                } else if (!currentUnit.isBtConnected() && unit.isBtConnected()) {
                    LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_BT_CONNECTED);
                } else if (currentUnit.isWifiConnected() && !unit.isWifiConnected()) {
                    LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_DISCONNECTED);
                } else if (!currentUnit.isWifiConnected() && unit.isWifiConnected()) {
                    LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_CONNECTED);
                }
            }
        }
    }


    public void clear() {
        synchronized (helper) {
            HeadUnit willDelete = getActiveHeadUnit();
            if (willDelete != null) {
                helper.getHeadUnitDao().delete(willDelete);
            }
        }
    }
}
