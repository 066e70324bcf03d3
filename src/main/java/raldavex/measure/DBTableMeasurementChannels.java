/*
 * Defines the MeasChannels table and the SQL that creates it, with one row per station, device and
 * channel holding name, unit, types, value range and display settings. onCreate is called when the
 * measurement database is first created. onUpgrade only logs, so the schema stays as first created
 * across version changes.
 */
package raldavex.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBTableMeasurementChannels {

    private static final String TAG = "DBTableMeasChannels";

    public static final String TABLE_NAME = "MeasChannels";
    public static final String COL_STATION = "station";
    public static final String COL_DEVICE = "device";
    public static final String COL_CHANNEL = "channel";
    public static final String COL_NAME = "name";
    public static final String COL_UNIT = "unit";
    public static final String COL_DATA_TYPE = "data_type";
    public static final String COL_CHANNEL_TYPE = "channel_type";
    public static final String COL_MIN_VAL = "min_val";
    public static final String COL_MAX_VAL = "max_val";
    public static final String COL_ENABLED = "enabled";
    public static final String COL_DISPLAYED = "displayed";
    public static final String COL_ICON_RESOURCE = "icon_resource";
    public static final String COL_DISPLAY_ORDER = "display_order";
    public static final String COL_USER_EDIT = "user_edit";

    /**
     * Column names in creation order, for queries that select every field.
     */
    public static final String[] ALL_COLUMNS = { COL_STATION,COL_DEVICE,COL_CHANNEL,COL_NAME,COL_UNIT,
            COL_DATA_TYPE,COL_CHANNEL_TYPE,COL_MIN_VAL,COL_MAX_VAL,COL_ENABLED,COL_DISPLAYED,COL_ICON_RESOURCE,COL_DISPLAY_ORDER,COL_USER_EDIT };

    /**
     * The triple station, device, channel is the primary key, so a second row for the same channel
     * is rejected. MeasValues rows point at this key with ON DELETE RESTRICT, so a channel with
     * stored values cannot be deleted while foreign keys are on. New rows start disabled, hidden
     * and unedited, with display order 255.
     */
    private static final String TABLE_MEASCHANNELS_CREATE = new String(
        "create table " + TABLE_NAME + "("
            + COL_STATION + " INTEGER NOT NULL,"
            + COL_DEVICE + " INTEGER NOT NULL,"
            + COL_CHANNEL + " INTEGER NOT NULL,"
            + COL_NAME + " TEXT NULL,"
            + COL_UNIT + " TEXT NULL,"
            + COL_DATA_TYPE + " INTEGER NULL,"
            + COL_CHANNEL_TYPE + " INTEGER NULL,"
            + COL_MIN_VAL + " REAL NULL,"
            + COL_MAX_VAL + " REAL NULL,"
            + COL_ENABLED + " INTEGER DEFAULT " + (int)0 + ","
            + COL_DISPLAYED + " INTEGER DEFAULT " + (int)0 + ","
            + COL_ICON_RESOURCE + " TEXT DEFAULT ic_ch_unknown,"
            + COL_DISPLAY_ORDER + " INTEGER DEFAULT " + (int)255 + ","
            + COL_USER_EDIT + " INTEGER DEFAULT " + (int)0 + ","
            + "PRIMARY KEY(" + COL_STATION + "," +  COL_DEVICE + "," +  COL_CHANNEL + ")"
        + ");"
    );

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_MEASCHANNELS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TAG, "Upgrading database " + TABLE_NAME
                + " from version " + oldVersion + " to "
                + newVersion );

    }
}
