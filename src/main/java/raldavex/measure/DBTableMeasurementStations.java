/*
 * Defines the MeasStations table of station IDs, names and last connection time, created together
 * with the measurement database; onUpgrade only logs.
 */
package raldavex.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBTableMeasurementStations {

    private static final String TAG = "DBTableMeasStations";

    public static final String TABLE_NAME = "MeasStations";
    public static final String COL_ID = "ProfileID";
    public static final String COL_NAME = "name";
    public static final String COL_LAST_CONNECTED = "last_connected";

    public static final String[] ALL_COLUMNS = { COL_ID,COL_NAME,COL_LAST_CONNECTED };

    /**
     * ProfileID is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it.
     * last_connected gets the current UTC time on insert when no value is given.
     */
    private static final String TABLE_STATIONS_CREATE = new String(
        "create table " + TABLE_NAME + "("
            + COL_ID + " INTEGER PRIMARY KEY,"
            + COL_NAME + " TEXT NULL,"
            + COL_LAST_CONNECTED + " DATETIME DEFAULT CURRENT_TIMESTAMP"
        + ");"
    );

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_STATIONS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TAG, "Upgrading database " + TABLE_NAME
                + " from version " + oldVersion + " to "
                + newVersion );

    }
}
