/*
 * Stores measurement channels, stations and recorded measurement sets in one SQLite database,
 * reached through a single shared object from getInstance. Callers must call open() before any
 * other method, because every query goes through mDBMeas_DB, which stays null until open() fetches
 * it from the helper; close() gives it back by use count. Channel rows are keyed by station,
 * channel and device, and each channel change that the code counts as successful sends a local
 * INTENT_DB_CHANNEL_LIST_CHANGED broadcast. A recorded set is one MeasValueMeta row plus
 * MeasValues rows that point to it through meta_ID; sets are read back oldest-not-uploaded first,
 * then marked uploaded or deleted, and trimmed in portions by the garbage collection methods,
 * either inline or on a GCThread.
 */
package raldavex.measure;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import raldavex.protocol.umb.UMB_Response;

//=========================================================================
public class DBMeasurement
{
    //---------------------------------------------------------------------
    public enum MEAS_CH_ENABLE_FILTER
    {
        /**
         * Chooses which rows internalGetMeasChannels keeps by the enabled column: every row,
         * nonzero only, or zero only.
         */
        MEAS_CH_ENABLE_ALL,
        MEAS_CH_ENABLE_ENABLED,
        MEAS_CH_ENABLE_DISABLED
    }

    //---------------------------------------------------------------------
    public enum MEAS_CH_USEREDIT_FILTER
    {
        /**
         * Same three-way choice as the enable filter, applied to the user_edit column.
         */
        MEAS_CH_USEREDIT_ALL,
        MEAS_CH_USEREDIT_TRUE,
        MEAS_CH_USEREDIT_FALSE
    }

    //---------------------------------------------------------------------
    public enum MEAS_CH_DISPLAYED_FILTER
    {
        /**
         * Same three-way choice again, applied to the displayed column.
         */
        MEAS_CH_DISPLAYED_ALL,
        MEAS_CH_DISPLAYED_TRUE,
        MEAS_CH_DISPLAYED_FALSE
    }

    //=====================================================================
    private static class GCThread extends AsyncTask<Boolean,Void, Boolean>
    {
        /**
         * Held weakly so a pending background task does not keep the database object reachable on
         * its own.
         */
        private final WeakReference<DBMeasurement> mDB;

        public GCThread(DBMeasurement a_Database)
        {
            mDB = new WeakReference<DBMeasurement>(a_Database);
        }

        /**
         * Runs on the AsyncTask worker thread and reads only the first argument as the delete-any
         * flag; if the DBMeasurement has already been reclaimed it returns false without touching
         * the database.
         */
        @Override
        protected Boolean doInBackground(Boolean... a_DeleteAny)
        {
            Log.d(TAG,"GC AsyncTask running");
            DBMeasurement the_db = mDB.get();
            if (the_db != null)
                return the_db.internal_gcMeasValues(a_DeleteAny[0]);
            return false;
        }

        /**
         * Runs back on the main thread and only logs the result, so callers of gcMeasValues never
         * see the outcome of a delayed run.
         */
        @Override
        protected void onPostExecute(Boolean a_Result)
        {
            Log.d(TAG,"GC AsyncTask finished ("+String.valueOf(a_Result)+")");
        }
    }


    //=====================================================================
    private static final String                     TAG = "MeasurementDataBase";
    /**
     * Action of the local broadcast sent after channel list changes; receivers must register with
     * exactly this string as spelled here.
     */
    public static final String                      INTENT_DB_CHANNEL_LIST_CHANGED = "raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED";
    /**
     * Upper bound on meta rows removed by one garbage collection run, used as the LIMIT of the
     * inner SELECT.
     */
    public static final int                         GARBAGE_COLLECTION_PORTION = 50;
    /**
     * gcCheck reports that collection is due only when the meta row count is strictly above this
     * value.
     */
    public static final int                         GARBAGE_COLLECTION_THRESHOULD = 500;
    public static final boolean                     __ENABLE_FOREIGN_KEY_CONSTRAINTS__ = true;

    //---------------------------------------------------------------------
    private static final ReentrantLock              mDBLock = new ReentrantLock();
    /**
     * The single shared instance handed out by getInstance.
     */
    private static DBMeasurement                    mDBObject = null;

    //---------------------------------------------------------------------
    private final LocalBroadcastManager             mLocalBroadcastManager;
    /**
     * Pattern used to parse the timestamp column of MeasValueMeta when sets are read back; the one
     * static object is shared by every caller.
     */
    public static final SimpleDateFormat            Iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Helper that creates and opens the database file; its close() is what actually releases the
     * connection.
     */
    private DBMeasurementHelper                     mDBMeasurement = null;
    /**
     * Writable handle used by every query; null until the first open().
     */
    private SQLiteDatabase                          mDBMeas_DB = null;
    /**
     * Number of open() calls not yet matched by close(); the database is closed when it drops to
     * zero.
     */
    private int                                     mUseCount = 0;
    /**
     * Last non-empty set passed to addValueSet, kept in memory for getLatestMeasValuesCached.
     */
    private MeasValueSet                            mCachedMeasValueSet = null;


    //=====================================================================
    // ---- SINGLETON ------------------------------------
    private DBMeasurement(Context a_Context)
    {
        // Private so that instances are made only by getInstance; nothing is opened here, open()
        // must follow.
        mDBMeasurement = new DBMeasurementHelper(a_Context);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(a_Context);
    }

    //---------------------------------------------------------------------
    public static DBMeasurement getInstance(Context a_Context)
    {
        // The Context from the first call is the one the helper and broadcast manager keep;
        // Contexts passed on later calls are ignored.
        if (mDBObject == null)
        {
            mDBObject = new DBMeasurement(a_Context);
        }
        return mDBObject;
    }
    // ---- End of SINGLETON -----------------------------


    //---------------------------------------------------------------------
    public void open()
    {
        mDBLock.lock();

        // After close() has shut the helper, the old handle reports not open, so this check
        // fetches a fresh one instead of reusing it.
        if (mDBMeas_DB == null || !mDBMeas_DB.isOpen())
        {
            mDBMeas_DB = mDBMeasurement.getWritableDatabase();
        }

        // Example: two open() calls give a count of 2; one close() leaves the database open with
        // count 1, and the second close() shuts it.
        mUseCount++;

        mDBLock.unlock();
    }

    //---------------------------------------------------------------------
    public void close()
    {
        mDBLock.lock();
        // The count only moves while the handle is open, so a close() after the database is
        // already shut changes nothing.
        if (mDBMeas_DB != null && mDBMeas_DB.isOpen())
        {
            mUseCount--;
            // Resetting to 0 also absorbs extra close() calls, so the next open() starts the count
            // again at 1.
            if (mUseCount <= 0)
            {
                mDBMeasurement.close();
                mUseCount = 0;
            }
        }
        mDBLock.unlock();
    }

    //---------------------------------------------------------------------
    public boolean checkIntegrity()
    {
        // Needs a prior open(), since mDBMeas_DB is null before that.
        return mDBMeas_DB.isDatabaseIntegrityOk();
    }

    //=====================================================================
    public MeasChannel getMeasChannel(MeasChannelID a_MeasChannelID)
    {
        // Returns the channel only when exactly one row matches station, channel and device; no
        // match or more than one match gives null, and so does any exception, which is printed and
        // not rethrown.
        MeasChannel the_ReturnChannel = null;
        try
        {
            // The WHERE clause is built by concatenating the ID fields straight into the SQL, with
            // no bound arguments.
            String the_QueryWhere =
                    "station="+a_MeasChannelID.Station+" AND "+
                            "channel="+a_MeasChannelID.Channel+" AND "+
                            "device="+a_MeasChannelID.Device;

            Cursor the_Cursor = mDBMeas_DB.query("MeasChannels", DBTableMeasurementChannels.ALL_COLUMNS, the_QueryWhere, null, null, null, null);
            if (the_Cursor.getCount() == 1)
            {
                the_Cursor.moveToFirst();
                the_ReturnChannel = MeasChannel.getInstance(the_Cursor);
            }
            the_Cursor.close();
        }
        catch(Exception the_e)
        {
            the_e.printStackTrace();
        }

        return the_ReturnChannel;
    }

    //=====================================================================
    public boolean addMeasChannel(MeasChannel a_MeasChannel)
    {
        // SQLiteDatabase.insert returns -1 on failure, so the broadcast and the true result both
        // depend on getting a real row ID.
        ContentValues the_Values = MeasChannel.createDBContentValues(a_MeasChannel);
        long the_RowId = mDBMeas_DB.insert("MeasChannels", null, the_Values);
        if (the_RowId != -1)
        {
            Intent the_Intent = new Intent(INTENT_DB_CHANNEL_LIST_CHANGED);
            mLocalBroadcastManager.sendBroadcast(the_Intent);
        }
        return the_RowId != -1;
    }

    //=====================================================================
    public boolean setupMeasChannels(int a_Station, int a_DeviceType, int a_SetupId, ArrayList<UMB_Response.UMB_ChannelInfo> a_ChannelInfoList)
    {
        // Imports the channel list reported by a device: only channels that have a preset for this
        // device type and setup id are stored, existing rows are updated and new ones inserted,
        // all in one transaction. It is committed and broadcast only when no step failed; an empty
        // list, or one with no preset matches, still commits an empty transaction, broadcasts and
        // returns true.
        int the_NumRowsAffected = 0;
        boolean the_DoSendIntent = true;
        Cursor the_Cursor = null;
        //-------------
        Log.i(TAG,"Importing sensor channels...");
        mDBMeas_DB.beginTransaction();
        try
        {
            for(UMB_Response.UMB_ChannelInfo the_ChannelInfo : a_ChannelInfoList)
            {
                // Channels without a preset are skipped without any log or effect on the result.
                if (MeasChannel.findChannelPreset(a_DeviceType, a_SetupId, the_ChannelInfo.Channel.intValue()) != null)
                {
                    //check for existing channel
                    the_Cursor = mDBMeas_DB.query("MeasChannels", DBTableMeasurementChannels.ALL_COLUMNS,
                            "channel=" + the_ChannelInfo.Channel.intValue() + " AND " +
                                    "station="+a_Station+" AND "+
                                    "device="+a_DeviceType,
                            null, null, null, null);
                    // Existence is checked with the same channel, station and device test that the
                    // update below uses, so the row it finds is the row it updates.
                    if (the_Cursor.getCount() > 0)
                    {
                        ContentValues the_ConentValues = MeasChannel.createDBContentValues(a_Station, a_DeviceType, a_SetupId, the_ChannelInfo, true);
                        the_NumRowsAffected = mDBMeas_DB.update("MeasChannels", the_ConentValues,
                                "channel=" + the_ChannelInfo.Channel.intValue() +" AND " +
                                        "station="+a_Station+" AND "+
                                        "device="+a_DeviceType,
                                null);
                        if (the_NumRowsAffected != -1)
                        {
                            Log.i(TAG, "setupMeasChannels() channel '" + the_ChannelInfo.Channel.intValue() + "' updated sucesfully");
                            the_DoSendIntent = true;
                        }
                        else
                        {
                            Log.e(TAG, "setupMeasChannels() Updating  sensor channel '" + the_ChannelInfo.Channel.intValue() + "' failed");
                            the_DoSendIntent = false;
                            // Leaving the loop here skips the per-row close below; the finally
                            // block closes that cursor instead.
                            break;
                        }
                    }
                    else
                    {
                        ContentValues the_ConentValues = MeasChannel.createDBContentValues(a_Station, a_DeviceType, a_SetupId, the_ChannelInfo, true);
                        long the_RowID = mDBMeas_DB.insert("MeasChannels", null, the_ConentValues);
                        if (the_RowID != -1)
                        {
                            Log.i(TAG, "setupMeasChannels() channel '" + the_ChannelInfo.Channel.intValue() + "' added sucesfully");
                            the_DoSendIntent = true;
                        }
                        else
                        {
                            Log.e(TAG, "setupMeasChannels() Inserting sensor channel '" + the_ChannelInfo.Channel.intValue() + "' failed");
                            the_DoSendIntent = false;
                            break;
                        }
                    }
                    // Each pass opens a new cursor into the same variable, so the previous one has
                    // to be closed here before the next query replaces it.
                    the_Cursor.close();
                }
            }
        }
        catch(Exception the_e)
        {
            the_e.printStackTrace();
            // Clearing the flag means setTransactionSuccessful is never called, so endTransaction
            // rolls back every row written so far.
            the_DoSendIntent = false;
        }
        finally
        {
            // The cursor of a row that failed is still open here.
            if (the_Cursor != null)
                the_Cursor.close();
            // Marking the transaction successful must come before endTransaction; without it every
            // update and insert in the loop is discarded.
            if (the_DoSendIntent)
            {
                //signal GUI that list is changed
                mDBMeas_DB.setTransactionSuccessful();
                Intent the_Intent = new Intent(INTENT_DB_CHANNEL_LIST_CHANGED);
                mLocalBroadcastManager.sendBroadcast(the_Intent);
            }
            mDBMeas_DB.endTransaction();
        }

        return the_DoSendIntent;
    }

    //=====================================================================
    public boolean updateMeasChannel(MeasChannel a_MeasChannel, boolean a_Force)
    {
        // The broadcast goes out both after a successful write and when the channel was neither
        // modified nor forced, since the helper returns true for that skipped case as well.
        boolean the_DoSendIntent = InternalupdateMeasChannel(a_MeasChannel, a_Force);
        if (the_DoSendIntent)
        {
            //signal GUI that list is changed
            Intent the_Intent = new Intent(INTENT_DB_CHANNEL_LIST_CHANGED);
            mLocalBroadcastManager.sendBroadcast(the_Intent);
        }
        return the_DoSendIntent;
    }

    //=====================================================================
    public boolean updateMeasChannels(ArrayList<MeasChannel> ar_MeasChannels)
    {
        // Same as the two-argument form with force off, so channels that are not marked modified
        // are left as they are.
        return updateMeasChannels(ar_MeasChannels, false);
    }

    //=====================================================================
    synchronized public boolean updateMeasChannels(ArrayList<MeasChannel> ar_MeasChannels, boolean a_Force)
    {
        // Each channel is written in its own transaction by InternalupdateMeasChannel, so a
        // failure stops the loop but leaves earlier channels committed. Example: with three
        // channels where the second fails, the first is saved, the third is never tried, false is
        // returned and no broadcast is sent. An empty list returns true and broadcasts.
        boolean the_DoSendIntent = true;
        for(MeasChannel the_MeasChannel : ar_MeasChannels)
        {
            the_DoSendIntent = InternalupdateMeasChannel(the_MeasChannel, a_Force);
            if (!the_DoSendIntent)
                break;
        }
        if (the_DoSendIntent)
        {
            //signal GUI that list is changed
            Intent the_Intent = new Intent(INTENT_DB_CHANNEL_LIST_CHANGED);
            mLocalBroadcastManager.sendBroadcast(the_Intent);
        }
        return the_DoSendIntent;
    }

    //=====================================================================
    private boolean InternalupdateMeasChannel(MeasChannel a_MeasChannel, boolean a_Force)
    {
        // Returns true without writing when the channel is not modified and a_Force is false; the
        // caller treats that the same as a successful update.
        boolean the_DoSendIntent = true;
        int the_NumRowsAffected = 0;
        //-------------
        if (a_MeasChannel.isModified() || a_Force)
        {
            mDBMeas_DB.beginTransaction();
            try
            {
                ContentValues the_ConentValues = MeasChannel.createDBContentValues(a_MeasChannel);
                the_NumRowsAffected = mDBMeas_DB.update("MeasChannels", the_ConentValues,
                        "channel=" + a_MeasChannel.MeasChannel_ID.Channel+" AND "+
                                "station="+a_MeasChannel.MeasChannel_ID.Station+" AND "+
                                "device="+a_MeasChannel.MeasChannel_ID.Device,
                        null);
                // Exactly one row must match the channel's key; zero matches, for a channel that
                // is not in the table, count as a failure and the transaction is rolled back.
                if (the_NumRowsAffected == 1)
                {
                    Log.i(TAG, "setupMeasChannels() Channel '" + a_MeasChannel.MeasChannel_ID.Channel + "' sucessfully updated");
                    the_DoSendIntent = true;
                }
                else
                {
                    the_DoSendIntent = false;
                    Log.e(TAG, "setupMeasChannels() Updating display order of channel '" + a_MeasChannel.MeasChannel_ID.Channel + "' failed");
                }
                if (the_DoSendIntent)
                {
                    mDBMeas_DB.setTransactionSuccessful();
                }
            }
            catch (Exception the_e)
            {
                the_e.printStackTrace();
                the_DoSendIntent = false;
            }
            finally
            {
                mDBMeas_DB.endTransaction();
            }
        }

        return the_DoSendIntent;
    }

    //=====================================================================
    public boolean delMeasChannel(MeasChannelID a_MeasChannelID)
    {
        // Removes a channel and all its stored values in one transaction; returns true only when
        // exactly one channel row was deleted.
        int the_NumRowsAffected;
        boolean the_ReturnValue = false;
        //-------------
        try
        {
            // The outer try catches failures of beginTransaction itself, which happen outside the
            // inner try and its finally.
            mDBMeas_DB.beginTransaction();
            boolean the_Deleted = true;
            try
            {
                // Values go first, so no MeasValues row still names the channel when the channel
                // row itself is deleted.
                mDBMeas_DB.delete("MeasValues",
                        "station=" + a_MeasChannelID.Station + " AND " +
                                "channel=" + a_MeasChannelID.Channel + " AND " +
                                "device=" + a_MeasChannelID.Device,
                        null);

                the_NumRowsAffected = mDBMeas_DB.delete("MeasChannels",
                        "station=" + a_MeasChannelID.Station + " AND " +
                                "channel=" + a_MeasChannelID.Channel + " AND " +
                                "device=" + a_MeasChannelID.Device,
                        null);
                // The commit happens before the count is checked, so the value deletion stands
                // even when no channel row matched; only the result and the broadcast depend on
                // that count.
                mDBMeas_DB.setTransactionSuccessful();
                if (the_NumRowsAffected == 1)
                {
                    //signal GUI that list is changed
                    Intent the_Intent = new Intent(INTENT_DB_CHANNEL_LIST_CHANGED);
                    mLocalBroadcastManager.sendBroadcast(the_Intent);
                }
                else
                {
                    the_Deleted = false;
                }
            }
            catch (Exception the_e)
            {
                the_e.printStackTrace();
                the_Deleted = false;
            }
            finally
            {
                mDBMeas_DB.endTransaction();
            }
            the_ReturnValue = the_Deleted;
        }
        catch (Exception the_e)
        {
            the_e.printStackTrace();
        }
        return the_ReturnValue;
    }

    //=====================================================================
    public ArrayList<MeasChannel> getSortedMeasChannels(int a_Station, int a_Device, MEAS_CH_ENABLE_FILTER a_EnableFilter, MEAS_CH_USEREDIT_FILTER a_UserEditFilter, MEAS_CH_DISPLAYED_FILTER a_DisplayedFilter)
    {
        // The list keeps the display_order ascending order that internalGetMeasChannels puts on
        // the query, and is empty when nothing matches.
        ArrayList<MeasChannel> the_WorkingList = new ArrayList<>();

        Cursor the_Cursor = internalGetMeasChannels(a_Station, a_Device, a_EnableFilter, a_UserEditFilter, a_DisplayedFilter);

        if (the_Cursor != null)
        {
            the_Cursor.moveToFirst();

            // The loop walks the cursor by count, moving one row per pass, so it reads each row
            // once starting from the first.
            for (int the_Idx = 0; the_Idx < the_Cursor.getCount(); the_Idx++)
            {
                MeasChannel ch = MeasChannel.getInstance(the_Cursor);
                the_WorkingList.add(ch);
                the_Cursor.moveToNext();
            }
            the_Cursor.close();
        }

        return the_WorkingList;
    }

    //=====================================================================
    public HashMap<MeasChannelID,MeasChannel> getMeasChannels(int a_Station, int a_Device, MEAS_CH_ENABLE_FILTER a_EnableFilter, MEAS_CH_USEREDIT_FILTER a_UserEditFilter, MEAS_CH_DISPLAYED_FILTER a_DisplayedFilter)
    {
        // Same rows as getSortedMeasChannels but keyed by channel ID; two rows with equal IDs
        // leave only the later one, and the map keeps no order.
        HashMap<MeasChannelID, MeasChannel> the_WorkingMap = new HashMap<>();

        Cursor the_Cursor = internalGetMeasChannels(a_Station, a_Device, a_EnableFilter, a_UserEditFilter, a_DisplayedFilter);

        if (the_Cursor != null)
        {
            the_Cursor.moveToFirst();

            for (int the_Idx = 0; the_Idx < the_Cursor.getCount(); the_Idx++)
            {
                MeasChannel ch = MeasChannel.getInstance(the_Cursor);
                the_WorkingMap.put(ch.MeasChannel_ID, ch);
                the_Cursor.moveToNext();
            }
            the_Cursor.close();
        }

        return the_WorkingMap;
    }

    //=====================================================================
    public Cursor internalGetMeasChannels(int a_Station, int a_Device, MEAS_CH_ENABLE_FILTER a_EnableFilter, MEAS_CH_USEREDIT_FILTER a_UserEditFilter, MEAS_CH_DISPLAYED_FILTER a_DisplayedFilter)
    {
        // Builds one WHERE clause from the station, the three filters and an optional device, and
        // returns the open cursor, which the caller owns and must close. Example: station 3,
        // ENABLED, ALL, TRUE and device 0 give "station=3 AND enabled!=0 AND 1 AND displayed!=0".
        String the_Query;
        Cursor the_ReturnCursor = null;

        String the_QueryWhere = "station=" + a_Station;
        switch (a_EnableFilter)
        {
            case MEAS_CH_ENABLE_ALL:
                // " AND 1" is an always-true term, so each filter adds a clause of the same shape
                // and the string stays valid SQL whichever option is chosen.
                the_QueryWhere += " AND 1";
                break;
            case MEAS_CH_ENABLE_ENABLED:
                the_QueryWhere += " AND enabled!=0";
                break;
            case MEAS_CH_ENABLE_DISABLED:
                the_QueryWhere += " AND enabled=0";
                break;
        }

        switch (a_UserEditFilter)
        {
            case MEAS_CH_USEREDIT_ALL:
                the_QueryWhere += " AND 1";
                break;
            case MEAS_CH_USEREDIT_TRUE:
                the_QueryWhere += " AND user_edit!=0";
                break;
            case MEAS_CH_USEREDIT_FALSE:
                the_QueryWhere += " AND user_edit=0";
                break;
        }

        switch (a_DisplayedFilter)
        {
            case MEAS_CH_DISPLAYED_ALL:
                the_QueryWhere += " AND 1";
                break;
            case MEAS_CH_DISPLAYED_TRUE:
                the_QueryWhere += " AND displayed!=0";
                break;
            case MEAS_CH_DISPLAYED_FALSE:
                the_QueryWhere += " AND displayed=0";
                break;
        }
        // A device of 0 adds no device term and so returns the station's channels for every
        // device.
        if (a_Device != 0)
        {
            the_QueryWhere += " AND device=" + a_Device;
        }

        // The first argument true makes this a SELECT DISTINCT, so identical rows are returned
        // once, ordered by display_order.
        the_Query = SQLiteQueryBuilder.buildQueryString(true,
                "MeasChannels", DBTableMeasurementChannels.ALL_COLUMNS,
                the_QueryWhere,
                null, null,
                "display_order ASC",
                null);

        the_ReturnCursor = mDBMeas_DB.rawQuery(the_Query, null);

        return the_ReturnCursor;
    }

    //=====================================================================
    public MeasValueSet getLatestMeasValuesCached()
    {
        // Returns only the in-memory copy from the last addValueSet call with values, or null
        // before any; it never reads the database.
        return mCachedMeasValueSet;
    }

    //=====================================================================
    public int getNumberOfMeasValueSet()
    {
        // Counts every stored set, uploaded or not; returns 0 when the query fails.
        int the_ReturnNumValues= 0;
        try
        {
            Cursor the_Cursor = mDBMeas_DB.rawQuery("SELECT COUNT(*) FROM MeasValueMeta;", null);
            if (the_Cursor.getCount() > 0)
            {
                the_Cursor.moveToFirst();
                the_ReturnNumValues = the_Cursor.getInt(0);
            }
            the_Cursor.close();
        }
        catch (Exception the_Exception)
        {
            Log.e(TAG,"DB Query FAILED!");
            the_Exception.printStackTrace();
        }

        return the_ReturnNumValues;
    }

    //=====================================================================
    public int getNumberofOldestUpdateMeasValueSet()
    {
        int the_ReturnNumValues= 0;
        try
        {
            // Counts only sets whose uploaded flag is 0, which are the ones the upload readers
            // still return.
            Cursor the_Cursor = mDBMeas_DB.rawQuery("SELECT COUNT(*) FROM MeasValueMeta WHERE uploaded=0;", null);
            if (the_Cursor.getCount() > 0)
            {
                the_Cursor.moveToFirst();
                the_ReturnNumValues = the_Cursor.getInt(0);
            }
            the_Cursor.close();
        }
        catch (Exception the_Exception)
        {
            Log.e(TAG,"DB Query FAILED!");
            the_Exception.printStackTrace();
        }

        return the_ReturnNumValues;
    }

    //=====================================================================
    public UploadMeasValueSet getOldestUploadMeasValueSet_ALT()
    {
        // Two-query form of getOldestUploadMeasValueSet: first the lowest-ID meta row not yet
        // uploaded, then its values by meta_ID. If no such meta row exists, the ID stays 0 and the
        // second query asks for meta_ID=0. Returns null when the values query finds nothing or any
        // read fails.
        UploadMeasValueSet the_ReturnUploadSet= null;

        Cursor the_ValuesMetaCursor = null;
        Cursor the_ValuesCursor = null;
        int the_MetaId = 0;

        try
        {
            the_ValuesMetaCursor = mDBMeas_DB.rawQuery("SELECT * FROM MeasValueMeta"+
                                                       " WHERE uploaded=0"+
                                                       " ORDER BY ID ASC LIMIT 1", null);
            if (the_ValuesMetaCursor.moveToFirst())
            {
                the_MetaId = the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("ID"));
            }

            String the_StrQuery = "SELECT * FROM MeasValues WHERE meta_ID="+the_MetaId;
            the_ValuesCursor = mDBMeas_DB.rawQuery(the_StrQuery, null);

            if (the_ValuesCursor.moveToFirst())
            {
                // The set's station is taken from the first value row and not from the meta row.
                int the_Station = the_ValuesCursor.getInt(the_ValuesCursor.getColumnIndex("station"));

                // A timestamp that does not match the yyyy-MM-dd HH:mm:ss pattern throws here,
                // before the result object is built, so the method returns null.
                Date the_Timestamp = Iso8601Format.parse(the_ValuesMetaCursor.getString(the_ValuesMetaCursor.getColumnIndex("timestamp")));
                double the_GPS_Latitude  = the_ValuesMetaCursor.getDouble(the_ValuesMetaCursor.getColumnIndex("latitude"));
                double the_GPS_Longitude = the_ValuesMetaCursor.getDouble(the_ValuesMetaCursor.getColumnIndex("longitude"));
                float the_GPS_Course  =  the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("course"));
                float the_GPS_Speed  =  the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("speed"));
                float the_GPS_Accuracy  =  the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("accuracy"));
                double the_GPS_Altitude = the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("altitude"));
                boolean the_GPS_LocationValid = (the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("location_valid")) != 0);

                boolean the_Uploaded = (the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("uploaded")) != 0);

                MeasValueMeta the_MeasValueMeta = new MeasValueMeta(the_Timestamp, the_GPS_Latitude, the_GPS_Longitude,
                        the_GPS_Course, the_GPS_Speed, the_GPS_Accuracy, the_GPS_Altitude,
                        the_GPS_LocationValid, the_Uploaded);

                the_ReturnUploadSet = new UploadMeasValueSet(the_Station, the_MetaId, the_MeasValueMeta);

                // Adds one MeasValue per values row, each keeping its own station, device and
                // channel.
                for (int the_Idx = 0; the_Idx < the_ValuesCursor.getCount(); the_Idx++)
                {
                    float the_Value = the_ValuesCursor.getFloat(the_ValuesCursor.getColumnIndex("value"));
                    byte the_Status = (byte) the_ValuesCursor.getInt(the_ValuesCursor.getColumnIndex("valstatus"));
                    int the_Station2 = the_ValuesCursor.getInt(the_ValuesCursor.getColumnIndex("station"));
                    int the_Device = the_ValuesCursor.getInt(the_ValuesCursor.getColumnIndex("device"));
                    int the_Channel = the_ValuesCursor.getInt(the_ValuesCursor.getColumnIndex("channel"));

                    MeasValue the_Value2 = new MeasValue(the_Value, the_Status, the_Station2, the_Device, the_Channel);

                    the_ReturnUploadSet.MeasValues.add(the_Value2);

                    the_ValuesCursor.moveToNext();
                }
            }
        }
        catch (Exception the_Exception)
        {
            Log.e(TAG,"DB Query FAILED!");
            the_Exception.printStackTrace();
        }
        finally
        {
            if (the_ValuesMetaCursor != null)
                the_ValuesMetaCursor.close();
            if (the_ValuesCursor != null)
                the_ValuesCursor.close();
        }
        return the_ReturnUploadSet;
    }

    //=====================================================================
    public UploadMeasValueSet getOldestUploadMeasValueSet()
    {
        // Reads the oldest set not yet uploaded with one join: every joined row holds the meta
        // columns plus one value's columns, so meta fields are read once from the first row and
        // the loop reads value columns from every row. Example: meta ID 7 with three values gives
        // three rows and a set of three MeasValues. With no unuploaded meta row the subquery is
        // NULL, no row matches and null is returned.
        UploadMeasValueSet the_ReturnUploadSet= null;
        int the_MetaId = 0;
        Cursor the_ValuesMetaCursor = null;

        try
        {
            String the_StrQuery =  "SELECT * " +
                                   " FROM MeasValueMeta" +
                                   " INNER JOIN MeasValues" +
                                   " ON MeasValues.meta_ID=MeasValueMeta.ID" +
                                   " WHERE MeasValueMeta.ID=" +
                                         "(SELECT MIN(ID) " +
                                          "FROM MeasValueMeta WHERE uploaded=" + 0 + " );";

            the_ValuesMetaCursor = mDBMeas_DB.rawQuery(the_StrQuery, null);

            if (the_ValuesMetaCursor.moveToFirst())
            {
                int the_Station = the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("station"));
                // The meta ID stored in the result is what delOldestUploadMeasValueSet later uses
                // to mark or delete this set.
                the_MetaId = the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("ID"));

                // A timestamp that fails to parse throws here, is caught below, and makes the
                // method return null.
                Date the_Timestamp = Iso8601Format.parse(the_ValuesMetaCursor.getString(the_ValuesMetaCursor.getColumnIndex("timestamp")));
                double the_GPS_Latitude  = the_ValuesMetaCursor.getDouble(the_ValuesMetaCursor.getColumnIndex("latitude"));
                double the_GPS_Longitude = the_ValuesMetaCursor.getDouble(the_ValuesMetaCursor.getColumnIndex("longitude"));
                float the_GPS_Course  =  the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("course"));
                float the_GPS_Speed  =  the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("speed"));
                float the_GPS_Accuracy  =  the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("accuracy"));
                double the_GPS_Altitude = the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("altitude"));
                boolean the_GPS_LocationValid = (the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("location_valid")) != 0);

                boolean the_Uploaded = (the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("uploaded")) != 0);

                MeasValueMeta the_MeasValueMeta = new MeasValueMeta(the_Timestamp, the_GPS_Latitude, the_GPS_Longitude,
                        the_GPS_Course, the_GPS_Speed, the_GPS_Accuracy, the_GPS_Altitude,
                        the_GPS_LocationValid, the_Uploaded);

                the_ReturnUploadSet = new UploadMeasValueSet(the_Station, the_MetaId, the_MeasValueMeta);

                // The cursor already sits on the first row from the moveToFirst above, so the loop
                // starts with the row the meta fields came from.
                for (int the_Idx = 0; the_Idx < the_ValuesMetaCursor.getCount(); the_Idx++)
                {
                    float the_Value = the_ValuesMetaCursor.getFloat(the_ValuesMetaCursor.getColumnIndex("value"));
                    byte the_Status = (byte) the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("valstatus"));
                    int the_Station2 = the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("station"));
                    int the_Device = the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("device"));
                    int the_Channel = the_ValuesMetaCursor.getInt(the_ValuesMetaCursor.getColumnIndex("channel"));

                    MeasValue the_Value2 = new MeasValue(the_Value, the_Status, the_Station2, the_Device, the_Channel);

                    the_ReturnUploadSet.MeasValues.add(the_Value2);

                    the_ValuesMetaCursor.moveToNext();
                }

            }
        }
        catch (Exception the_Exception)
        {
            Log.e(TAG,"DB Query FAILED!");
            the_Exception.printStackTrace();
        }
        finally
        {
            if (the_ValuesMetaCursor != null)
                the_ValuesMetaCursor.close();
        }

        return the_ReturnUploadSet;
    }

    //=====================================================================
    public boolean delOldestUploadMeasValueSet(UploadMeasValueSet a_UploadMeasValueSet, boolean a_SetUploadedOnly)
    {
        // With a_SetUploadedOnly the meta row is only flagged uploaded=1, which hides it from the
        // upload readers but keeps it for garbage collection; otherwise the meta row is deleted.
        // Only the MeasValueMeta row is touched here. Example: a MetaID that no longer exists
        // affects 0 rows, the transaction rolls back and false is returned.
        boolean the_DoSendIntent = true;
        boolean the_ReturnValue = false;

        mDBMeas_DB.beginTransaction();
        try
        {
            if (a_SetUploadedOnly)
            {
                ContentValues values = new ContentValues();
                values.put("uploaded", 1);
                int the_NumRowsAffected = mDBMeas_DB.update("MeasValueMeta", values, "ID=" + a_UploadMeasValueSet.MetaID, null);
                if (the_NumRowsAffected <= 0)
                {
                    the_DoSendIntent = false;
                }
            }
            else
            {
                int the_NumRowsAffected = mDBMeas_DB.delete("MeasValueMeta",
                        "ID=" + a_UploadMeasValueSet.MetaID,
                        null);

                if (the_NumRowsAffected <= 0)
                {
                    the_DoSendIntent = false;
                }
            }

            // The commit and the true result both require at least one affected row; an exception
            // skips this and leaves false.
            if (the_DoSendIntent)
            {
                the_ReturnValue = true;
                mDBMeas_DB.setTransactionSuccessful();
            }
        }
        catch (Exception the_e)
        {
            Log.e(TAG,"DB Query FAILED!");
            the_e.printStackTrace();
        }
        finally
        {
            mDBMeas_DB.endTransaction();
        }

        return the_ReturnValue;
    }

    //=====================================================================
    public boolean addValueSet(MeasValueSet a_MeasValueSet, boolean a_UseTransaction)
    {
        // A null or empty set returns false without touching the cache or the database.
        boolean the_DoSendIntent = true;

        if (a_MeasValueSet != null && a_MeasValueSet.Values.size() > 0)
        {
            long the_MetaID = 0;

            // The cache is replaced before the writes, so getLatestMeasValuesCached returns this
            // set even if storing it fails.
            mCachedMeasValueSet = a_MeasValueSet;

            if (a_UseTransaction)
            {
                boolean the_Result = false;
                mDBMeas_DB.beginTransaction();
                try
                {
                    // The meta row is inserted first because its new row ID is the meta_ID that
                    // every value row below must carry.
                    the_MetaID = mDBMeas_DB.insert("MeasValueMeta", null, MeasValueMeta.createDBContentValues(a_MeasValueSet.Meta));
                    if (the_MetaID == -1)
                    {
                        the_DoSendIntent = false;
                    }
                    if (the_DoSendIntent)
                    {
                        for (MeasChannelID the_MeasChannelID : a_MeasValueSet.Values.keySet())
                        {
                            MeasValue the_MeasValue = a_MeasValueSet.Values.get(the_MeasChannelID);
                            long the_RowID = mDBMeas_DB.insert("MeasValues", null, MeasValue.createDBContentValues(the_MeasValue, the_MetaID, the_MeasValue.MeasChannel_ID));
                            // A failed value insert does not stop the loop, but it clears the flag
                            // so the whole set, meta row included, is rolled back.
                            if (the_RowID == -1)
                            {
                                the_DoSendIntent = false;
                            }
                        }

                        if (the_DoSendIntent)
                        {
                            mDBMeas_DB.setTransactionSuccessful();
                        }
                    }
                    // Reached only without an exception; after an exception the_Result stays false
                    // and the rolled-back write is reported as a failure.
                    the_Result = the_DoSendIntent;
                }
                catch (Exception the_e)
                {
                    Log.e(TAG,"Exception in addValueSet()");
                    the_e.printStackTrace();
                }
                finally
                {
                    mDBMeas_DB.endTransaction();
                }
                the_DoSendIntent = the_Result;
            }
        }
        else
        {
            the_DoSendIntent = false;
        }

        return the_DoSendIntent;
    }

    //=====================================================================
    public ArrayList<MeasStation> getMeasStations()
    {
        // Returns every station row in table order; a failed query gives whatever was read before
        // the failure, starting from an empty list.
        ArrayList<MeasStation> the_WorkingList = new ArrayList<>();
        try
        {
            Cursor the_Cursor = mDBMeas_DB.rawQuery("SELECT * FROM MeasStations;", null);
            the_Cursor.moveToFirst();
            for (int the_Idx = 0; the_Idx < the_Cursor.getCount(); the_Idx++)
            {
                the_WorkingList.add(MeasStation.getInstance(the_Cursor));
                the_Cursor.moveToNext();
            }
            the_Cursor.close();
        }
        catch (Exception the_Exception)
        {
            Log.e(TAG, "DB Query FAILED!");
            the_Exception.printStackTrace();
        }

        return the_WorkingList;
    }

    //=====================================================================
    public boolean gcMeasValues(boolean a_DeleteAny, boolean a_DelayedGC)
    {
        // With a_DelayedGC the run is handed to a GCThread and true is returned at once, whatever
        // the later outcome; otherwise the synchronous result of internal_gcMeasValues is
        // returned.
        boolean the_DoSendIntent = true;

        if (a_DelayedGC)
        {
            Boolean the_DeleteAny = a_DeleteAny;
            new GCThread(this).execute(the_DeleteAny);
        }
        else
        {
            the_DoSendIntent = internal_gcMeasValues(a_DeleteAny);
        }
        return the_DoSendIntent;
    }


    //=====================================================================
    synchronized private boolean internal_gcMeasValues(boolean a_DeleteAny)
    {
        // Synchronized on this object, so an inline run and a GCThread run never delete at the
        // same time.
        boolean the_DoSendIntent = true;

        int the_GCNumValues = 0;
        int the_NumValues = 0;
        //-------------

        Log.i(TAG,"Starting garbage collection...");
        mDBMeas_DB.beginTransaction();
        try
        {
            String the_StrQuery = "DELETE FROM MeasValueMeta";
            // Delete-any removes the oldest meta rows whether or not they were uploaded; otherwise
            // only uploaded ones are eligible. Example: 80 meta rows of which 30 are uploaded:
            // without delete-any those 30 go, with it the 50 lowest IDs go.
            if (a_DeleteAny)
            {
                the_StrQuery += " WHERE ID IN " +
                        "(SELECT ID FROM MeasValueMeta ORDER BY ID ASC LIMIT " + GARBAGE_COLLECTION_PORTION + ");";
            }
            else
            {
                the_StrQuery += " WHERE ID IN (SELECT ID" +
                        " FROM MeasValueMeta" +
                        " WHERE uploaded=1" +
                        " ORDER BY ID ASC LIMIT " + GARBAGE_COLLECTION_PORTION + ");";
            }
            // One DELETE with an inner SELECT limited to GARBAGE_COLLECTION_PORTION rows, so a
            // single run removes at most 50 meta rows and large backlogs need repeated runs.
            mDBMeas_DB.execSQL(the_StrQuery);
            mDBMeas_DB.setTransactionSuccessful();
        }
        catch (Exception the_e)
        {
            the_DoSendIntent = false;
            Log.e(TAG,"gcMeasValues() Exception");
            the_e.printStackTrace();
        }
        finally
        {
            mDBMeas_DB.endTransaction();
        }


        if (the_DoSendIntent)
        {
            Log.i(TAG, "Garbage collection executed successfully (collected " + String.valueOf(the_GCNumValues) + "/" + String.valueOf(the_NumValues) + " values)");
        }
        else
        {
            Log.i(TAG,"Garbage collection failed!");
        }

        return the_DoSendIntent;
    }

    //=====================================================================
    public boolean gcCheck()
    {
        // Returns true when more than GARBAGE_COLLECTION_THRESHOULD meta rows are stored: 501 rows
        // give true, 500 give false. A failed query also gives false.
        int the_ReadCount = 0;
        boolean the_ReturnValue = false;
        try
        {
            Cursor the_Cursor = mDBMeas_DB.rawQuery("SELECT COUNT(ID) AS num_values FROM MeasValueMeta;", null);
            the_Cursor.moveToFirst();
            // COUNT always yields exactly one row, so this check only guards against an unexpected
            // result shape.
            if (the_Cursor.getCount() == 1)
            {
                the_ReadCount = the_Cursor.getInt(0);
            }
            the_Cursor.close();

            if (the_ReadCount > GARBAGE_COLLECTION_THRESHOULD)
            {
                the_ReturnValue =  true;
            }
            else
            {
                the_ReturnValue = false;
            }
        }
        catch (Exception the_e)
        {
            Log.e(TAG,"Exception in ()gcCheck");
            the_e.printStackTrace();
            the_ReturnValue = false;
        }

        Log.i(TAG,"gcCheck() -> "+String.valueOf(the_ReturnValue));
        return the_ReturnValue;
    }

    //=====================================================================
    public boolean checkMeasStation(MeasStation a_Station)
    {
        // Matches the ProfileID column against the station's StationID and returns true only for
        // exactly one row; zero rows, duplicates or an exception give false.
        boolean the_ReturnValue = false;

        try
        {
            Cursor the_Cursor = mDBMeas_DB.query("MeasStations", DBTableMeasurementStations.ALL_COLUMNS, "ProfileID="+a_Station.StationID, null, null, null, null);
            the_ReturnValue = (the_Cursor.getCount() == 1);
            the_Cursor.close();
        }
        catch(Exception the_e)
        {
            the_e.printStackTrace();
        }

        return the_ReturnValue;
    }

    //=====================================================================
    synchronized public boolean updateMeasStation(MeasStation a_Station)
    {
        // Updates the station when checkMeasStation finds exactly one row and inserts it
        // otherwise; an update counts only if it changed exactly one row, an insert only if it did
        // not return -1.
        boolean the_ReturnValue = false;

        try
        {
            // When duplicate ProfileID rows exist, checkMeasStation returns false, so this branch
            // inserts one more row instead of updating.
            if (checkMeasStation(a_Station))
            {
                // update station
                int the_Num = mDBMeas_DB.update("MeasStations", MeasStation.createDBContentValues(a_Station), "ProfileID=" + a_Station.StationID, null);
                if (the_Num == 1)
                {
                    the_ReturnValue = true;
                }
            }
            else
            {
                // add station
                the_ReturnValue = (mDBMeas_DB.insert("MeasStations", null, MeasStation.createDBContentValues(a_Station)) != -1);
            }
        }
        catch(Exception the_e)
        {
            the_e.printStackTrace();
        }

        return the_ReturnValue;
    }

}
