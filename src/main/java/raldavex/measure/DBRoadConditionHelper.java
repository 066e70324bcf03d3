/*
 * Opens the RoadCondition.db database at version 1, letting DBTableRoadCondition build its table
 * when the file is first created.
 */
package raldavex.measure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBRoadConditionHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBRoadConditionHelper";

    private static final String DATABASE_NAME = "RoadCondition.db";
    private static final int DATABASE_VERSION = 1;


    public DBRoadConditionHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        DBTableRoadCondition.onCreate(database);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database " + DATABASE_NAME
                + " from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        // The table hook only logs a message, after which onCreate runs the create statement again
        // on the same database.
        DBTableRoadCondition.onUpgrade(db, oldVersion, newVersion);
        onCreate(db);
    }
}
