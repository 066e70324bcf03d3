/*
 * Defines MeasValueMeta, with one row per measurement holding its time, position, motion, accuracy
 * and an upload flag, plus an index on that flag. MeasValues rows refer to a row here by ID, so
 * deleting or renumbering a row here cascades to them. The upgrade replaces the table only when
 * coming from version 1.
 */
package raldavex.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class
DBTableMeasurementValueMeta {

    private static final String TAG = "MeasurmentValueMeta";

    public static final String TABLE_NAME = "MeasValueMeta";
    public static final String COL_ID = "ID";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_ALTITUDE = "altitude";
    public static final String COL_COURSE = "course";
    public static final String COL_SPEED = "speed";
    public static final String COL_ACCURACY = "accuracy";
    public static final String COL_LOCATION_VALID = "location_valid";
    public static final String COL_UPLOADED = "uploaded";
    public static final String COL_IDX_UPLOADED = "idx_uploaded";

    /**
     * COL_IDX_UPLOADED names the index, not a column, and is therefore left out.
     */
    public static final String[] ALL_COLUMNS = {COL_ID, COL_TIMESTAMP, COL_LATITUDE, COL_LONGITUDE, COL_ALTITUDE, COL_COURSE, COL_SPEED, COL_ACCURACY, COL_LOCATION_VALID, COL_UPLOADED };

    private static final String TABLE_MEASVALUEMETA_CREATE = new String(
            "create table " + TABLE_NAME + "("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP," //"YYYY-MM-DD HH:MM:SS"
            + COL_LATITUDE + " REAL NULL,"
            + COL_LONGITUDE + " REAL NULL,"
            + COL_ALTITUDE + " REAL NULL,"
            + COL_COURSE + " REAL NULL,"
            + COL_SPEED + " REAL NULL,"
            + COL_ACCURACY + " REAL NULL,"
            + COL_LOCATION_VALID + " INTEGER NULL,"
            + COL_UPLOADED + " INTEGER DEFAULT " + (int)0 +" "
            + ");"
    );

    /**
     * Indexing uploaded lets rows be selected by upload state without a full table scan.
     */
    private static final String TABLE_MEASVALUEMETA_CREATE_INDEX =
            "CREATE INDEX [" + COL_IDX_UPLOADED + "] ON [" + TABLE_NAME + "] ( " + COL_UPLOADED + " ASC" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_MEASVALUEMETA_CREATE);
        database.execSQL(TABLE_MEASVALUEMETA_CREATE_INDEX);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TAG, "Upgrading database " + TABLE_NAME
                + " from version " + oldVersion + " to "
                + newVersion );

        // Dropping the table deletes all stored metadata. Any SQL error is printed and swallowed,
        // so the helper still goes on to upgrade the other tables.
        if (oldVersion == 1){
            try {
                //Replace Table!!!
                database.execSQL("DROP TABLE IF EXISTS " + DBTableMeasurementValueMeta.TABLE_NAME + ";");
                onCreate(database);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
