/*
 * Defines MeasValues, with one row per channel reading that links the reading to its metadata row
 * and to the channel it was taken on. onCreate builds the table with both foreign keys and an
 * index on meta_ID. onUpgrade replaces or extends the table depending on the old version.
 */
package raldavex.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBTableMeasurementValues {

    private static final String TAG = "DBTableMeasurmentValues";

    public static final String TABLE_NAME = "MeasValues";
    public static final String COL_ID = "ProfileID";
    public static final String COL_META_ID = "meta_ID";
    public static final String COL_STATION = "station";
    public static final String COL_DEVICE = "device";
    public static final String COL_CHANNEL = "channel";
    public static final String COL_VALUE = "value";
    public static final String COL_VALSTATUS = "valstatus";
    public static final String COL_IDX_META_ID = "idx_meta_ID";

    public static final String[] ALL_COLUMNS = { COL_ID,COL_META_ID, COL_STATION, COL_DEVICE,COL_CHANNEL,COL_VALUE,COL_VALSTATUS };

    /**
     * Same columns without any foreign keys; onCreate uses the variant below instead.
     */
    private static final String TABLE_MEASVALUES_CREATE = new String(
            "create table " + TABLE_NAME + "("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_META_ID + " INTEGER,"
            + COL_STATION + " INTEGER,"
            + COL_DEVICE + " INTEGER NOT NULL,"
            + COL_CHANNEL + " INTEGER NOT NULL,"
            + COL_VALUE + " REAL,"
            + COL_VALSTATUS + " INT"
            +");"
    );

    /**
     * meta_ID cascades deletes and updates from MeasValueMeta and is checked only at commit, so
     * within one transaction a value may be inserted before its metadata row. The channel triple
     * must exist in MeasChannels, and deleting a referenced channel is refused. These rules act
     * only while foreign keys are enabled, which the measurement helper does on open.
     */
    private static final String TABLE_MEASVALUES_CREATE_FOREIGN_KEY = new String(
            "create table " + TABLE_NAME + "("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_META_ID + " INTEGER,"
            + COL_STATION + " INTEGER,"
            + COL_DEVICE + " INTEGER NOT NULL,"
            + COL_CHANNEL + " INTEGER NOT NULL,"
            + COL_VALUE + " REAL,"
            + COL_VALSTATUS + " INT,"

            + "FOREIGN KEY(" + COL_META_ID + ") REFERENCES " + DBTableMeasurementValueMeta.TABLE_NAME + " ( " + DBTableMeasurementValueMeta.COL_ID + " )"
            + " ON DELETE CASCADE"
            + " ON UPDATE CASCADE"
            + " DEFERRABLE INITIALLY DEFERRED,"

            + "FOREIGN KEY(" + COL_STATION + "," + COL_DEVICE + "," + COL_CHANNEL + ") REFERENCES " + DBTableMeasurementChannels.TABLE_NAME + "(" + DBTableMeasurementChannels.COL_STATION +"," + DBTableMeasurementChannels.COL_DEVICE + "," +  DBTableMeasurementChannels.COL_CHANNEL + ")"
            + " ON DELETE RESTRICT"
            + " ON UPDATE CASCADE"
            +");"
    );

    /**
     * Speeds up fetching, or cascading to, all values of one metadata row.
     */
    private static final String TABLE_MEASVALUES_CREATE_INDEX =
            "CREATE INDEX [" + COL_IDX_META_ID + "] ON [" + TABLE_NAME + "] ( " + COL_META_ID + " ASC" + ");";

    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(TABLE_MEASVALUES_CREATE_FOREIGN_KEY);
        database.execSQL(TABLE_MEASVALUES_CREATE_INDEX);

    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TAG, "Upgrading database " + TABLE_NAME
                + " from version " + oldVersion + " to "
                + newVersion );

        // case 1 has no break and falls through into case 2. From version 1 the table is dropped
        // and recreated with its index, and then the index statement of case 2 runs as well; any
        // error it raises is printed. From version 2 only the index is added.
        switch (oldVersion){
            case 1:
               //Replace Table!!!
                try {
                    database.execSQL("DROP TABLE IF EXISTS " + DBTableMeasurementValues.TABLE_NAME + ";");
                    onCreate(database);
                }catch (Exception ex){
                    ex.printStackTrace();
                    // A failed replacement stops the upgrade here and skips the index step.
                    return;
                }

            case 2:
                //Add Index
                try{
                    database.execSQL(TABLE_MEASVALUES_CREATE_INDEX);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
        }
    }
}
