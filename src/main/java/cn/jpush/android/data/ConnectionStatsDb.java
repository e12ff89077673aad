/*
 * Wraps one SQLite table of login statistics keyed by a string, with four text fields and six
 * counts per row. Callers open it once, test a key with exists, and then insert or update;
 * fromCursor turns a query's first row into a ConnectionStat. Both reading and writing find the
 * text and count columns by their position in COLUMNS.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** SQLite table of the login stats, one row per key (prefix, code, network, suffix). */
public class ConnectionStatsDb {
  private static final String TABLE = "login_stats";
  /**
   * Order matters: positions 0 to 3 hold the texts and 4 to 9 the counts that fromCursor reads and
   * values writes; key is not among them, so queries never return it.
   */
  private static final String[] COLUMNS = {"prefix", "net", "suffix", "code", "fail", "total", "fast", "medium", "slow", "extra"};
  private final SQLiteOpenHelper helper;
  private SQLiteDatabase db;

  public ConnectionStatsDb(Context context) {
    helper = new SQLiteOpenHelper(context, "push_stats.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, prefix TEXT, net TEXT, suffix TEXT, code TEXT,"
            + " fail INTEGER, total INTEGER, fast INTEGER, medium INTEGER, slow INTEGER, extra INTEGER)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
  }

  /**
   * Must run before any query, insert or update, all of which use db.
   */
  public void open() {
    db = helper.getWritableDatabase();
  }

  public void close() {
    helper.close();
  }

  public boolean exists(String key) {
    Cursor cursor = query(key);
    try {
      return cursor.getCount() > 0;
    } finally {
      cursor.close();
    }
  }

  /**
   * The caller owns the returned cursor and must close it.
   */
  public Cursor query(String key) {
    return db.query(TABLE, COLUMNS, "key = ?", new String[] {key}, null, null, null);
  }

  /** The stat of the cursor's first row, or null if there is none. */
  public static ConnectionStat fromCursor(Cursor cursor) {
    if (cursor == null || !cursor.moveToFirst()) {
      return null;
    }
    return new ConnectionStat(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9));
  }

  /**
   * key is the primary key, so inserting an existing key fails and SQLiteDatabase.insert returns
   * -1 instead of replacing the row; callers use exists to choose update instead.
   */
  public void insert(String key, String prefix, String net, String suffix, String code, int fail, int total, int fast, int medium,
      int slow, int extra) {
    ContentValues values = values(prefix, net, suffix, code, fail, total, fast, medium, slow, extra);
    values.put("key", key);
    db.insert(TABLE, null, values);
  }

  public void update(String key, String prefix, String net, String suffix, String code, int fail, int total, int fast, int medium,
      int slow, int extra) {
    // A key without a row changes nothing.
    db.update(TABLE, values(prefix, net, suffix, code, fail, total, fast, medium, slow, extra), "key = ?", new String[] {key});
  }

  private static ContentValues values(String prefix, String net, String suffix, String code, int... counts) {
    ContentValues values = new ContentValues();
    values.put("prefix", prefix);
    values.put("net", net);
    values.put("suffix", suffix);
    values.put("code", code);
    // counts[i] goes to COLUMNS[4 + i], so counts[0] goes to fail and counts[5] to extra.
    for (int i = 0; i < counts.length; i++) {
      values.put(COLUMNS[4 + i], counts[i]);
    }
    return values;
  }
}
