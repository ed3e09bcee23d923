/*
 * Opens a SQLite file holding one logs table with deviceId, logType, battery and logTime columns.
 * Android calls onCreate on first open and onUpgrade or onDowngrade when the stored version
 * differs from DATABASE_VERSION.
 */
package app.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "Logs.db";
  /**
   * Changing this number makes the next open run onUpgrade or onDowngrade, and both delete every
   * stored log.
   */
  private static final int DATABASE_VERSION = 1;

  public LogDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
    String sqlCreation =
        "CREATE TABLE logs (_id INTEGER PRIMARY KEY,deviceId INTEGER,logType TEXT,battery INTEGER,logTime INTEGER)";
    sqLiteDatabase.execSQL(sqlCreation);
  }

  @Override public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // Existing logs are dropped and the table is recreated
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS logs");
    onCreate(sqLiteDatabase);
  }

  @Override public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // SQLiteOpenHelper throws on a downgrade unless this is overridden; here a downgrade drops and
    // recreates the table instead.
    onUpgrade(sqLiteDatabase, oldVersion, newVersion);
  }
}
