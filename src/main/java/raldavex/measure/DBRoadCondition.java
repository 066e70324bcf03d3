/*
 * Keeps the table of road-condition codes, each with a display color and a string resource name,
 * in its own SQLite database, and turns that table into a map for display. open must run before
 * the other methods, since it obtains the writable database and seeds the default codes when the
 * table is empty. getRoadConditions then reads every row and resolves each stored name to a
 * localized string from the app's resources. Inserts and reads are serialized on a private lock,
 * while open and close synchronize on the instance.
 */
package raldavex.measure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class DBRoadCondition {

    private static final String TAG = "DBRoadCondition";

    // Database fields
    private SQLiteDatabase mDBRoadCondition;
    /**
     * Guards the shared database handle for insert and query. open holds the instance monitor and
     * then takes this lock through addRoadcondition, so the order is always instance first, then
     * lock.
     */
    private final Object mDBLock = new Object();
    private final Context mContext;
    private final DBRoadConditionHelper mDBRoadConditionHelper;

    public DBRoadCondition(Context context)
    {
        mContext = context;
        mDBRoadConditionHelper = new DBRoadConditionHelper(context);
        LocalBroadcastManager.getInstance(context);
    }

    public synchronized void open()
    {
        mDBRoadCondition = mDBRoadConditionHelper.getWritableDatabase();

        Cursor cursor = mDBRoadCondition.rawQuery("SELECT count(*) FROM " + DBTableRoadCondition.TABLE_NAME,null);
        cursor.moveToFirst();
        // Seeding happens only on an empty table, so rows already present are never overwritten. A
        // table with even one row gets none of the defaults added.
        if(cursor.getInt(0)==0)
        {
            //Recreate!
            addRoadcondition(new RoadCondition(0,0xFF10AB00,"rc_dry"));          //trocken
            addRoadcondition(new RoadCondition(1,0xFF80FFFF,"rc_moist"));        //feucht
            addRoadcondition(new RoadCondition(2,0xFF0080FF,"rc_wet"));          //nass
            addRoadcondition(new RoadCondition(3,0xFFFF8080,"rc_ice"));          //Eis
            addRoadcondition(new RoadCondition(4,0xFFFF0000,"rc_ice_snow"));     //Eis/Schnee!
            addRoadcondition(new RoadCondition(5,0xFF4F4A53,"rc_chem_wet"));     //Chemisch Nass
            addRoadcondition(new RoadCondition(6,0xFFFFc000,"rc_crit_wet"));     //Kritisch Nass
            addRoadcondition(new RoadCondition(8,0xFFFF8080,"rc_snow"));         //Schnee
            addRoadcondition(new RoadCondition(99,0xFFEFEFEF,"rc_undefined"));   //nicht definiert
        }
        cursor.close();
    }

    public synchronized void close()
    {
        mDBRoadCondition.close();
    }

    private boolean addRoadcondition(RoadCondition Condition) {
        long insertId =0;
        synchronized (mDBLock) {
            // SQLiteDatabase.insert returns -1 on failure, for example a second row with an RC
            // that is already present as primary key; that case yields false.
            insertId = mDBRoadCondition.insert(DBTableRoadCondition.TABLE_NAME, null,
                    RoadCondition.createContentValues(Condition));
        }

        if (insertId != -1) {
            return true;
        }
        return false;
    }

    public HashMap<Integer,RoadCondition> getRoadConditions() {
        HashMap<Integer,RoadCondition> roadConditions = new HashMap<Integer,RoadCondition>();
        Cursor cursor;

        synchronized (mDBLock) {
            String sql = SQLiteQueryBuilder.buildQueryString(true, DBTableRoadCondition.TABLE_NAME,
                    DBTableRoadCondition.ALL_COLUMNS, null, null, null,
                    DBTableRoadCondition.COL_RC + " ASC", null);

            cursor = mDBRoadCondition.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int RC = cursor.getInt(cursor.getColumnIndex(DBTableRoadCondition.COL_RC));
                // getIdentifier returns 0 when no string resource has that name, and getString(0)
                // then throws. The row is logged and left out of the map, and the rest of the read
                // continues.
                int nameID = mContext.getResources().getIdentifier(cursor.getString(cursor.getColumnIndex(DBTableRoadCondition.COL_NAME)), "string", mContext.getPackageName());

                try {
                    String name = mContext.getResources().getString(nameID);
                    roadConditions.put(RC,
                            new RoadCondition(RC,
                                    cursor.getInt(cursor.getColumnIndex(DBTableRoadCondition.COL_COLOR)),
                                    name));
                } catch (Exception ex) {
                    Log.e(TAG, "Invalid road condition!");
                    ex.printStackTrace();
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return roadConditions;
    }
}
