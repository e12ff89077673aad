/*
 * Stores local notifications in a SQLite table keyed by id, with queries for one notification, for
 * those already due and for those due within a coming window. open must be called before any query
 * or write. fillRecord reads rows into LocalNotificationRecord by their column position in
 * COLUMNS.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local notification table. pendingCount 1 = still to be sent; cancelState 1 = cancelled;
 * times are epoch milliseconds.
 */
public class LocalNotificationDBHelper extends SQLiteOpenHelper {
  private static final String TABLE = "local_notification";
  /**
   * fillRecord relies on these positions: content at 4, broadcast_time at 5, add_time at 6; type
   * at 3 is not copied into a record.
   */
  private static final String[] COLUMNS = { "id", "pending_count", "cancel_state", "type", "content", "broadcast_time", "add_time" };
  private SQLiteDatabase db;

  public LocalNotificationDBHelper(Context context) {
    super(context, "push_local_notification.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, pending_count INTEGER, cancel_state INTEGER,"
        + " type INTEGER, content TEXT, broadcast_time INTEGER, add_time INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void open() {
    db = getWritableDatabase();
  }

  public long insert(long id, int pendingCount, int cancelState, int type, String content, long broadcastTime, long addTime) {
    return db.insert(TABLE, null, values(id, pendingCount, cancelState, type, content, broadcastTime, addTime));
  }

  /**
   * Matches on id only, unlike queryById, and rewrites every column including type.
   */
  public int update(long id, int pendingCount, int cancelState, int type, String content, long broadcastTime, long addTime) {
    return db.update(TABLE, values(id, pendingCount, cancelState, type, content, broadcastTime, addTime), "id=?",
        new String[] { String.valueOf(id) });
  }

  public Cursor queryById(long id, int type) {
    return db.query(TABLE, COLUMNS, "id=? AND type=?", new String[] { String.valueOf(id), String.valueOf(type) }, null, null, null);
  }

  /** Rows with this pendingCount whose time has come. */
  public Cursor queryDue(int pendingCount, long now) {
    // Example: pendingCount 1 and now 10000 return the pending rows timed at 10000 or earlier.
    return db.query(TABLE, COLUMNS, "pending_count=? AND broadcast_time<=?",
        new String[] { String.valueOf(pendingCount), String.valueOf(now) }, null, null, null);
  }

  /** Rows due after now and within the window. */
  public Cursor queryUpcoming(long now, long window) {
    // The lower bound is exclusive and the upper inclusive: now 1000 and window 500 cover 1001 to
    // 1500, so a row at exactly now is left to queryDue.
    return db.query(TABLE, COLUMNS, "broadcast_time>? AND broadcast_time<=?",
        new String[] { String.valueOf(now), String.valueOf(now + window) }, null, null, null);
  }

  public boolean deleteAll() {
    // The where clause 1 matches every row and makes delete report how many rows it removed; the
    // result is true only if at least one row went.
    return db.delete(TABLE, "1", null) > 0;
  }

  /**
   * Copies the cursor's row into the record, moving to the first row if the cursor has not been moved yet.
   * Without a row the record gets id -1 and zero counts.
   */
  public static void fillRecord(Cursor cursor, LocalNotificationRecord record) {
    // A fresh cursor sits before the first row, while one the caller has already moved is read at
    // its current row, so callers can step through results.
    if (cursor.isBeforeFirst()) {
      cursor.moveToFirst();
    }
    // On an empty cursor moveToFirst fails and isAfterLast is true, so the record gets the
    // defaults.
    boolean row = !cursor.isAfterLast();
    record.id = row ? cursor.getLong(0) : -1;
    record.pendingCount = row ? cursor.getInt(1) : 0;
    record.cancelState = row ? cursor.getInt(2) : 0;
    record.content = row ? cursor.getString(4) : null;
    record.broadcastTime = row ? cursor.getLong(5) : 0;
    record.addTime = row ? cursor.getLong(6) : 0;
  }

  private static ContentValues values(long id, int pendingCount, int cancelState, int type, String content, long broadcastTime,
      long addTime) {
    ContentValues v = new ContentValues();
    v.put("id", id);
    v.put("pending_count", pendingCount);
    v.put("cancel_state", cancelState);
    v.put("type", type);
    v.put("content", content);
    v.put("broadcast_time", broadcastTime);
    v.put("add_time", addTime);
    return v;
  }
}
