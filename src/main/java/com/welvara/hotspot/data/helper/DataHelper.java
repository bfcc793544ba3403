/*
 * Manages the SQLite database "HotspotDB" through ORMLite. On first open it creates tables for the
 * four entity classes, and on a version change it adds missing columns to the AppLog table. It
 * hands out DAOs that are created on first request, cached, and wrap SQLException in a runtime
 * exception. Callers get the shared instance through getHelper, and close clears the cached DAOs
 * so that later getters build new ones.
 */
package com.welvara.hotspot.data.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvara.hotspot.data.model.ARPLog;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.ConnectedBtDevice;
import com.welvara.hotspot.data.model.HeadUnit;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DataHelper extends OrmLiteSqliteOpenHelper {

    private RuntimeExceptionDao<HeadUnit, Integer> headUnitDao;
    private RuntimeExceptionDao<AppLog, Integer> logDao;
    private RuntimeExceptionDao<ConnectedBtDevice, Integer> btLogDao;
    private RuntimeExceptionDao<ARPLog, Integer> arpLogDao;

    private static final String DATABASE_NAME = "HotspotDB";
    /**
     * Stored databases older than this trigger onUpgrade; raising it needs a matching branch
     * there, or older databases keep their old columns.
     */
    private static final int DATABASE_VERSION = 9;

    @Override
    public void onCreate(SQLiteDatabase database,
                         ConnectionSource connectionSource) {
        // Runs only when no database file exists yet; rethrowing makes the open fail instead of
        // leaving later DAO calls to hit missing tables.
        try {
            Log.i(DataHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, HeadUnit.class);
            TableUtils.createTable(connectionSource, AppLog.class);
            TableUtils.createTable(connectionSource, ConnectedBtDevice.class);
            TableUtils.createTable(connectionSource, ARPLog.class);
        } catch (SQLException e) {
            Log.e(DataHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(DataHelper.class.getName(), "onUpgrade");
        // The branches add up rather than exclude each other: from version 7 both ALTERs run,
        // while from version 8 only the isWifiEnabled column is added.
        if (oldVersion < 8){
            // The backquoted name is the lowercased class name, which is the table name ORMLite
            // gives AppLog when its @DatabaseTable sets no tableName.
            sqLiteDatabase.execSQL("ALTER TABLE `applog` ADD COLUMN buildVersion INTEGER;");
        }
        if (oldVersion < 9){
            sqLiteDatabase.execSQL("ALTER TABLE `applog` ADD COLUMN isWifiEnabled BOOL;");
        }
    }

    public DataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * OpenHelperManager keeps one shared helper and counts each getHelper call; callers are
     * expected to pair this with OpenHelperManager.releaseHelper.
     */
    public static DataHelper getHelper (Context context){
        return OpenHelperManager.getHelper(context, DataHelper.class);
    }

    public RuntimeExceptionDao<HeadUnit, Integer> getHeadUnitDao() {
        // Built on the first call and reused until close resets the field to null; the other three
        // getters follow the same pattern.
        if (headUnitDao == null) {
            headUnitDao = getRuntimeExceptionDao(HeadUnit.class);
        }
        return headUnitDao;
    }

    public RuntimeExceptionDao<AppLog, Integer> getLogDao() {
        if (logDao == null) {
            logDao = getRuntimeExceptionDao(AppLog.class);
        }
        return logDao;
    }

    public RuntimeExceptionDao<ConnectedBtDevice, Integer> getBtLogDao() {
        if (btLogDao == null) {
            btLogDao = getRuntimeExceptionDao(ConnectedBtDevice.class);
        }
        return btLogDao;
    }

    public RuntimeExceptionDao<ARPLog, Integer> getARPLogDao() {
        if (arpLogDao == null) {
            arpLogDao = getRuntimeExceptionDao(ARPLog.class);
        }
        return arpLogDao;
    }

    @Override
    public void close() {
        // Clearing the fields after the connection closes makes the next getter create a DAO bound
        // to the reopened connection instead of returning a stale one.
        super.close();
        headUnitDao = null;
        logDao = null;
        btLogDao = null;
        arpLogDao = null;
    }
}
