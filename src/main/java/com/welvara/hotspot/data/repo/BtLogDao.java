/*
 * Keeps a table of Bluetooth devices keyed by MAC address, read and written through the ORMLite
 * DAO from DataHelper. Every lookup goes through getDeviceByMac, which allows at most one row per
 * MAC. add uses it to skip a duplicate insert, delete uses it to skip a missing row, and clear
 * empties the whole table.
 */
package com.welvara.hotspot.data.repo;

import android.content.Context;

import com.welvara.hotspot.data.helper.DataHelper;
import com.welvara.hotspot.data.model.ConnectedBtDevice;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class BtLogDao {

    public static ConnectedBtDevice getDeviceByMac(Context context, String mac) {
        DataHelper helper = DataHelper.getHelper(context);
        List<ConnectedBtDevice> query = helper.getBtLogDao().queryForEq("mac", mac);
        // Two or more rows with the same MAC count as a broken table and throw instead of picking
        // one; zero rows yield null.
        if (query.size() > 1) {
            throw new RuntimeException(String.format("Incorrect devices count with the same MAC address. Allowed 1, found %d", query.size()));
        }
        if (query.size() == 1) {
            return query.get(0);
        }
        return null;
    }

    public static boolean isBtDeviceConnected(Context context, String mac) {
        return getDeviceByMac(context, mac) != null;
    }

    public static void add(Context context, String mac) {
        RuntimeExceptionDao<ConnectedBtDevice, Integer> connectedBtDeviceDao =
                DataHelper.getHelper(context).getBtLogDao();

        // Inserts only when no row for this MAC exists yet, so repeated calls with the same
        // address leave one row.
        if (getDeviceByMac(context, mac) == null) {
            connectedBtDeviceDao.create(new ConnectedBtDevice(mac));
        }
    }

    public static void delete(Context context, String mac) {
        RuntimeExceptionDao<ConnectedBtDevice, Integer> connectedBtDeviceDao =
                DataHelper.getHelper(context).getBtLogDao();

        final ConnectedBtDevice device = getDeviceByMac(context, mac);

        if (device != null) {
            // Deletes by the found row's id, so a MAC with no row does nothing.
            connectedBtDeviceDao.deleteById(device.getId());
        }
    }

    public static void clear(Context context) {
        DataHelper helper = DataHelper.getHelper(context);
        try {
            helper.getBtLogDao().deleteBuilder().delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<ConnectedBtDevice> getAll(Context context) {
        DataHelper helper = DataHelper.getHelper(context);
        return helper.getBtLogDao().queryForAll();
    }
}
