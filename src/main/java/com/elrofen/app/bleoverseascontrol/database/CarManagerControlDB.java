/*
 * Keeps in SQLite, per account name, the name, sn and type of the car last controlled.
 * saveCarInformation upserts the row keyed by user_name, and getCarInformation reads it back into
 * a new BlueCarBean. hasCarInfo is only a null check on that read. Callers reach it through
 * getInstance, which keeps one helper per Application object.
 */
package com.elrofen.app.bleoverseascontrol.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;

/**
 * The car each account last controlled, one row per userName, read at launch to reopen its control
 * screen.
 */
public class CarManagerControlDB extends SQLiteOpenHelper {

    private static final String TABLE = "control_car";
    private static CarManagerControlDB instance;
    private final Context appContext;

    private CarManagerControlDB(Context appContext) {
        super(appContext, "car_control.db", null, 1);
        this.appContext = appContext;
    }

    /**
     * One helper per Application (a test run builds a new Application for each test).
     */
    public static synchronized CarManagerControlDB getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The identity check replaces the cached helper only when a different Application object
        // asks; the same Application always gets the same helper.
        if (instance == null || instance.appContext != app) {
            instance = new CarManagerControlDB(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_name is the primary key, so each account has at most one row, which is what lets
        // saveCarInformation replace rather than add.
        db.execSQL("CREATE TABLE " + TABLE + " (user_name TEXT PRIMARY KEY, name TEXT, sn TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the car remembered for userName.
     */
    public void saveCarInformation(String userName, BlueCarBean bean) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("name", bean.getName());
        values.put("sn", bean.getSn());
        values.put("type", bean.getType());
        // On a clash of user_name, CONFLICT_REPLACE deletes the old row and inserts this one, so
        // saving two cars in turn for one account leaves only the second.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean hasCarInfo(String userName) {
        return getCarInformation(userName) != null;
    }

    /**
     * Null when no car is remembered for userName.
     */
    public BlueCarBean getCarInformation(String userName) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name", "sn", "type"},
                "user_name = ?", new String[]{userName}, null, null, null);
        try {
            // moveToFirst is false on an empty result; at most one row can match, because
            // user_name is unique.
            if (!cursor.moveToFirst()) {
                return null;
            }
            BlueCarBean bean = new BlueCarBean();
            bean.setName(cursor.getString(0));
            bean.setSn(cursor.getString(1));
            bean.setType(cursor.getString(2));
            return bean;
        } finally {
            // Closed in finally, so the cursor is released on the null return too.
            cursor.close();
        }
    }
}
