/*
 * Keeps each batch string as one row of table msg and returns rows oldest first by id, so a caller
 * can read a chunk and later delete exactly those rows by id.
 */
package com.lorvirex.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * SQLite store of batches not sent yet. Every call opens and closes the database under one lock,
 * so the worker, main and crashing threads can all use it.
 */
public class MessageUtils {

    /**
     * A fresh helper per call, closed by the caller; schema version 1 with an empty onUpgrade, so
     * the table is only made when the database file does not exist yet.
     */
    private static SQLiteOpenHelper open(Context context) {
        return new SQLiteOpenHelper(context, "mw_msg.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT ids grow with each insert, which is what makes ordering by id
                // oldest first.
                db.execSQL("CREATE TABLE msg (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * An empty batch is not stored.
     */
    public static synchronized void insertMsg(Context context, String msg) {
        // null or "" returns before the database is opened.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        SQLiteOpenHelper helper = open(context);
        try {
            ContentValues values = new ContentValues();
            values.put("data", msg);
            helper.getWritableDatabase().insert("msg", null, values);
        } finally {
            helper.close();
        }
    }

    /**
     * Oldest first; a limit below 1 means all rows.
     */
    public static synchronized MsgModel getEventMsgLimit(Context context, long limit) {
        SQLiteOpenHelper helper = open(context);
        // The cursor closes with the try block, before finally closes the helper; limit 5 becomes
        // LIMIT "5", while limit 0 passes null, so there is no LIMIT clause.
        try (Cursor c = helper.getReadableDatabase().query("msg", new String[]{"id", "data"}, null, null,
                null, null, "id", limit < 1 ? null : String.valueOf(limit))) {
            MsgModel model = new MsgModel();
            while (c.moveToNext()) {
                // Ids are read as strings so they can go straight back into deleteMsgByID.
                model.getIdList().add(c.getString(0));
                model.getDataList().add(c.getString(1));
            }
            return model;
        } finally {
            helper.close();
        }
    }

    public static synchronized void deleteMsgByID(Context context, String id) {
        SQLiteOpenHelper helper = open(context);
        try {
            // The id is bound as an argument; an id with no row deletes nothing.
            helper.getWritableDatabase().delete("msg", "id = ?", new String[]{id});
        } finally {
            helper.close();
        }
    }
}
