/*
 * Stores the upload records described by DataUpModel in one SQLite table so they can be kept on
 * the device and read back later. insert, queryAll, delete and deleteAll each open the database,
 * do one operation and close it again, so no connection is held between calls. All four are
 * synchronized on the helper instance, which stops their open-use-close sequences from overlapping
 * when one instance is shared across threads. The column names written in onCreate, insert and
 * queryAll must match across all three.
 */
package com.valrelia.android.dc.domain.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrelia.android.dc.domain.model.DataUpModel;
import com.valrelia.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "calravik_dc.db";
    private static final String DB_TABLE = "data_up_sdk";

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. onCreate runs
     * only when the file has no schema yet, and onUpgrade is called once this number is raised
     * above the stored one.
     */
    private static final int version = 1;

    public DBHelper(Context context) {
        this(context, DB_NAME, null, version);
    }

    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid. insert never supplies _id, so
        // SQLite assigns a new id to each row, and queryAll and delete use that id.
        String CREATE_SQL = "CREATE TABLE " + DB_TABLE + " (" +
                "_id INTEGER PRIMARY KEY , " +
                "server_id VARCHAR , " +
                "app_id VARCHAR , " +
                "uid VARCHAR, " +
                "sdk_log_type INTEGER, " +
                "ver VARCHAR, " +
                "sdk_ver VARCHAR, " +
                "channel_id VARCHAR, " +
                "platform INTEGER, " +
                "net INTEGER, " +
                "operators INTEGER, " +
                "model VARCHAR, " +
                "pf_ver VARCHAR, " +
                "udid VARCHAR, " +
                "dp VARCHAR, " +
                "idfa VARCHAR, " +
                "report_time VARCHAR, " +
                "login_uuid VARCHAR, " +
                "client_request_uuid VARCHAR, " +
                "merchant_id VARCHAR, " +
                "real_time BOOLEAN, " +
                "client_count INT4, " +
                "interval_time INT4, " +
                "action_name VARCHAR" +
                ")";

        db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes the row whose _id equals id. The row count from db.delete decides the result: 1
     * gives true, and 0 (no such row) gives false. Any exception also gives false and is not
     * logged.
     */
    public synchronized  boolean delete(int id) {
        int status = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // If setTransactionSuccessful is not reached, endTransaction rolls back, so an
            // exception before that call leaves the table unchanged.
            db.beginTransaction();
            status = db.delete(DB_TABLE, "_id=" + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            status = 0;
        } finally {
            if (db != null) {
                // endTransaction has to run before close. It runs only when the database was
                // obtained, because a failure in getWritableDatabase leaves db null.
                db.endTransaction();
                db.close();
            }
        }

        return status != 0;
    }

    /**
     * Empties the table. It returns true only when at least one row was removed, so an already
     * empty table returns false, as does any logged exception.
     */
    public synchronized boolean deleteAll() {
        int status = 0;
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();
            status = db.delete(DB_TABLE, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            status = 0;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return status != 0;
    }

    /**
     * Reads every row into a new DataUpModel and never returns null. With no rows, or a failure
     * before the loop, the list is empty; a failure inside the loop returns the models built up to
     * that point.
     */
    public synchronized List<DataUpModel> queryAll() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<DataUpModel> upModelList = new ArrayList<>();
        try {
            db = getReadableDatabase();
            cursor = db.query(DB_TABLE, null, null, null, null, null, null);
            int count = cursor.getCount();
            if (count <= 0) {
                // Returning here still runs the finally block, so the cursor and the database are
                // closed.
                return upModelList;
            }

            while (cursor.moveToNext()) {
                DataUpModel dataUpModel = new DataUpModel();
                dataUpModel.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                dataUpModel.setServer_id(cursor.getString(cursor.getColumnIndex("server_id")));
                dataUpModel.setApp_id(cursor.getString(cursor.getColumnIndex("app_id")));
                dataUpModel.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                dataUpModel.setSdk_log_type(cursor.getInt(cursor.getColumnIndex("sdk_log_type")));
                dataUpModel.setVer(cursor.getString(cursor.getColumnIndex("ver")));
                dataUpModel.setSdk_ver(cursor.getString(cursor.getColumnIndex("sdk_ver")));
                dataUpModel.setChannel_id(cursor.getString(cursor.getColumnIndex("channel_id")));
                dataUpModel.setPlatform(cursor.getInt(cursor.getColumnIndex("platform")));
                dataUpModel.setNet(cursor.getInt(cursor.getColumnIndex("net")));
                dataUpModel.setOperators(cursor.getInt(cursor.getColumnIndex("operators")));
                dataUpModel.setModel(cursor.getString(cursor.getColumnIndex("model")));
                dataUpModel.setPf_ver(cursor.getString(cursor.getColumnIndex("pf_ver")));
                dataUpModel.setUdid(cursor.getString(cursor.getColumnIndex("udid")));
                dataUpModel.setDp(cursor.getString(cursor.getColumnIndex("dp")));
                dataUpModel.setIdfa(cursor.getString(cursor.getColumnIndex("idfa")));
                dataUpModel.setMerchant_id(cursor.getString(cursor.getColumnIndex("merchant_id")));
                dataUpModel.setReport_time(cursor.getString(cursor.getColumnIndex("report_time")));
                dataUpModel.setLogin_uuid(cursor.getString(cursor.getColumnIndex("login_uuid")));
                dataUpModel.setClient_request_uuid(cursor.getString(cursor.getColumnIndex("client_request_uuid")));
                // real_time is stored as an integer; only the value 1 maps to true, and 0 or any
                // other value maps to false.
                dataUpModel.setReal_time(cursor.getInt(cursor.getColumnIndex("real_time")) == 1);
                dataUpModel.setClient_count(cursor.getInt(cursor.getColumnIndex("client_count")));
                dataUpModel.setInterval_time(cursor.getLong(cursor.getColumnIndex("interval_time")));
                upModelList.add(dataUpModel);
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return upModelList;
    }

    /**
     * Adds one row built from the model's fields, leaving out _id so SQLite assigns it.
     * insertOrThrow throws on failure instead of returning -1, which sends every failure to the
     * catch block, so true means the row was written and the transaction committed.
     */
    public synchronized boolean insert(DataUpModel dataUpModel) {

        SQLiteDatabase db = null;
        boolean status = false;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("server_id", dataUpModel.getServer_id());
            contentValues.put("app_id", dataUpModel.getApp_id());
            contentValues.put("uid", dataUpModel.getUid());
            contentValues.put("sdk_log_type", dataUpModel.getSdk_log_type());
            contentValues.put("ver", dataUpModel.getVer());
            contentValues.put("sdk_ver", dataUpModel.getSdk_ver());
            contentValues.put("channel_id", dataUpModel.getChannel_id());
            contentValues.put("platform", dataUpModel.getPlatform());
            contentValues.put("net", dataUpModel.getNet());
            contentValues.put("operators", dataUpModel.getOperators());
            contentValues.put("model", dataUpModel.getModel());
            contentValues.put("pf_ver", dataUpModel.getPf_ver());
            contentValues.put("udid", dataUpModel.getUdid());
            contentValues.put("dp", dataUpModel.getDp());
            contentValues.put("idfa", dataUpModel.getIdfa());
            contentValues.put("report_time", dataUpModel.getReport_time());
            contentValues.put("login_uuid", dataUpModel.getLogin_uuid());
            contentValues.put("client_request_uuid", dataUpModel.getClient_request_uuid());
            contentValues.put("merchant_id", dataUpModel.getMerchant_id());
            contentValues.put("real_time", dataUpModel.getReal_time());
            contentValues.put("client_count", dataUpModel.getClient_count());
            contentValues.put("interval_time", dataUpModel.getInterval_time());
            db.insertOrThrow(DB_TABLE, null, contentValues);
            db.setTransactionSuccessful();
            status = true;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return status;
    }

}
