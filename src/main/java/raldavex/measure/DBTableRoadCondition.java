/*
 * Defines the RoadConditions table, keyed by the numeric code RC, with a color and a required
 * resource name; onUpgrade only logs.
 */
package raldavex.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBTableRoadCondition {

    private static final String TAG = "DBTableRoadCondition";

    public static final String TABLE_NAME = "RoadConditions";
    public static final String COL_RC = "RC";
    public static final String COL_COLOR = "color";
    public static final String COL_NAME = "name";

    /**
     * RC as INTEGER PRIMARY KEY makes each code unique, so inserting an existing code fails, and
     * the name may never be NULL.
     */
    private static final String TABLE_RC_CREATE = new String("create table " + TABLE_NAME + "(" + COL_RC + " INTEGER PRIMARY KEY, "
            + COL_COLOR + " INT, "
            + COL_NAME + " TEXT not NULL);"
    );

    public static final String[] ALL_COLUMNS = { COL_RC, COL_COLOR, COL_NAME };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_RC_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(TAG, "Upgrading database " + TABLE_NAME
                + " from version " + oldVersion + " to "
                + newVersion );
    }
}
