package raldavex.measure;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * Opens Measurement.db. If the file is corrupt, the handler deletes it, so the data is lost rather
 * than repaired.
 */
public class DBMeasurementHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBMeasurementHelper";

    private static final String DATABASE_NAME = "Measurement.db";
    private static final int DATABASE_VERSION = 3;



    public DBMeasurementHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION,new DBMeasuremenetErrorHandler());
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Values reference both meta and channels through foreign keys. Those tables are created
        // after values here, which SQLite accepts because references are only checked on writes.
        DBTableMeasurementChannels.onCreate(database);
        DBTableMeasurementValues.onCreate(database);
        DBTableMeasurementValueMeta.onCreate(database);
        DBTableMeasurementStations.onCreate(database);
    }

    //Method is called when the database get opened!
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // Foreign keys are off by default in SQLite and apply per connection, so they must be
        // switched on at every open. Without this, the cascades on meta delete do nothing.
        super.onOpen(db);

        //Enable Foreign Key support!
        db.execSQL("PRAGMA foreign_keys=ON; ");
        db.setForeignKeyConstraintsEnabled(true);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database " + DATABASE_NAME
                + " from version " + oldVersion + " to "
                + newVersion + ", which might destroy all old data");

        // Each table decides for itself what to do with the old version. Only values and meta
        // change their schema.
        DBTableMeasurementValues.onUpgrade(db, oldVersion, newVersion);
        DBTableMeasurementChannels.onUpgrade(db,oldVersion,newVersion);
        DBTableMeasurementValueMeta.onUpgrade(db,oldVersion,newVersion);
        DBTableMeasurementStations.onUpgrade(db,oldVersion,newVersion);

    }

    /**
     * Data Base Error Handler that simply deletes the data base!
     */
    public static class DBMeasuremenetErrorHandler implements DatabaseErrorHandler {
        /**
         * The method invoked when database corruption is detected.
         * @param dbObj the {@link SQLiteDatabase} object representing the database on which corruption is detected.
         */
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            // The file is deleted even if close throws. The helper then creates a fresh, empty
            // database on the next open.
            try {
                dbObj.close();
            } finally {
                new File(dbObj.getPath()).delete();
            }
        }
    }
}
