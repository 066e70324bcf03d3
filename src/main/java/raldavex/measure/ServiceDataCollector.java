/*
 * Runs in the background to poll measurement devices at per-device intervals, attach the latest
 * location fix, and store and broadcast each result. `StartCollection` saves a context, stops any
 * previous pool, and through `setupMeasValueSet` builds one shared `MeasValueSet` plus one
 * periodic task per device on a pausable pool. Only the task with the shortest interval publishes:
 * it stamps the set with the current fix, writes it to the database, broadcasts
 * `INTENT_DATACOLLECTOR_NEW_DATA`, and periodically triggers database cleanup. `mCollectorLock`
 * guards the context, the task list and the pool, and a channel-list-changed broadcast restarts
 * collection.
 */
package raldavex.measure;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

public class ServiceDataCollector extends Service {

    private static final String TAG = "ServiceDataCollector";

    private LocalBroadcastManager mLocalBroadcastManager = null;

    /**
     * Must stay reentrant: `StartCollection` and `RestartCollection` call `StopCollection`,
     * `setupMeasValueSet` and `StartCollection` while already holding it.
     */
    private final ReentrantLock mCollectorLock = new ReentrantLock();
    private final ArrayList<DataCollectorDevice> mDeviceQueryTasks = new ArrayList<>();

    private DataCollectorContext mCurDataCollectorContext;
    private CustomScheduledThreadPoolExectuor mScheduledPool = null;
    /**
     * Volatile because the location callback writes it on the main looper while pool threads read
     * it in the publisher.
     */
    private volatile Location mCurLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationCallback mLocationCallback;

    /* Service Binder for Activities */
    private final DataCollectorServiceBinder mBinder = new DataCollectorServiceBinder();

    private final MeasValueSetPublisher mMeasValuePublisher = new MeasValueSetPublisher();

    private final MyLocalBroadcastReceiver mLocalBroadcastReceiver = new MyLocalBroadcastReceiver(this);


    /**
     * Keeps everything `RestartCollection` needs to start collection again with the same settings.
     */
    private static class DataCollectorContext {
        public final DataCollector_QueryInterface DC_QueryInterface;
        public final MeasStation DC_MeasStation;
        public final UMB_Address DC_MasterAddr;
        public final DBMeasurement DC_DBDataSource;

        public DataCollectorContext(DataCollector_QueryInterface query_interface, MeasStation telematik_station, DBMeasurement db_data_source, UMB_Address station_address) {
            this.DC_QueryInterface = query_interface;
            this.DC_MeasStation = telematik_station;
            this.DC_DBDataSource = db_data_source;
            this.DC_MasterAddr = station_address;
        }
    }

    private interface MeasValueSetPublisherInterface {
        /**
         * The callers in this code ignore the returned flag.
         */
        boolean publishMeasValueSet(MeasValueSet measValueSet, boolean cloudservice_enabled, int cloud_upload_interval_ms);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mFusedLocationProviderClient = new FusedLocationProviderClient(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Only the channel-list-changed action is registered; its receiver restarts collection so
        // the new channel set is queried.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DBMeasurement.INTENT_DB_CHANNEL_LIST_CHANGED);
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // The callback exists only once `setupMeasValueSet` has found at least one device to
        // query.
        if (mFusedLocationProviderClient != null && mLocationCallback != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }

        // Stops the query pool before the receiver is unregistered, so a late restart cannot build
        // a new pool behind it.
        StopCollection();
        mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        mLocalBroadcastManager = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");

        // Every start command opens the system location settings screen. `START_STICKY` asks the
        // system to recreate the service after it is killed.
        Intent enableLocationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // A service has no task of its own for the settings screen to join.
        enableLocationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(enableLocationIntent);
        return Service.START_STICKY;
    }

    /**
     * The context is assigned before anything else because `setupMeasValueSet` returns early when
     * it is null. `StopCollection` leaves the context untouched.
     */
    public void StartCollection(DataCollector_QueryInterface query_interface, MeasStation telematik_station, DBMeasurement db_data_source, UMB_Address station_address) {
        mCollectorLock.lock();

        try {
            /* setup new data collection context */
            this.mCurDataCollectorContext = new DataCollectorContext(query_interface, telematik_station, db_data_source, station_address);

            /* make sure any old tasks are stopped before starting new ones */
            this.StopCollection();

            /* create measurement value set */
            setupMeasValueSet();

            // If no enabled channel exists, no pool is created and nothing is polled.
            if (mDeviceQueryTasks.size() > 0) {
                /* create thread pool for device query scheduling */
                mScheduledPool = new CustomScheduledThreadPoolExectuor(mDeviceQueryTasks.size());

                for (DataCollectorDevice task : mDeviceQueryTasks) {
                    // A zero initial delay queries every device immediately. With a fixed rate, a
                    // run that overruns its interval delays the next one rather than overlapping
                    // it, and an exception escaping `run` cancels further runs of that task.
                    mScheduledPool.scheduleAtFixedRate(task, 0, task.TargetIntervalMS, TimeUnit.MILLISECONDS);
                }
            }

        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * Returns early when no pool exists or it has already terminated. A plain shutdown cancels the
     * periodic schedules and lets a running query finish, waiting up to 500 ms before forcing an
     * interrupt.
     */
    public void StopCollection() {
        mCollectorLock.lock();

        try {
            if (mScheduledPool == null || mScheduledPool.isTerminated()) {
                return;
            }

            /* stop all running device queries */
            this.mScheduledPool.shutdown(); /* shutdown existing pool to avoid new device query tasks */

            if (!this.mScheduledPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                /* re-attempt shutdown of this mess */
                Log.e(TAG, "Still waiting for thread pool to be terminated...");
                // `shutdownNow` interrupts the workers, which also wakes any that are blocked on
                // the pause condition.
                this.mScheduledPool.shutdownNow();
            }

        } catch (InterruptedException ie_mess) {
             /* interrupted while waiting for termination */
            if (!this.mScheduledPool.isTerminated()) {
                // Reached when the thread calling stop was interrupted during the 500 ms wait.
                Log.e(TAG, "Terminating collector thread");
                this.mScheduledPool.shutdownNow();

                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * Pausing only blocks tasks as they are about to start; a query already in progress finishes.
     * Nothing happens before the first start.
     */
    public void SuspendCollection(boolean suspend) {
        mCollectorLock.lock();

        try {
            if (mCurDataCollectorContext != null && mScheduledPool != null) {
                if (suspend) {
                    mScheduledPool.pause();
                } else {
                    mScheduledPool.resume();
                }
            }
        } finally {
            mCollectorLock.unlock();
        }
    }


    /**
     * Holds the lock across stop and start so no other caller sees the gap between them.
     * `StartCollection` re-reads the enabled channels from the database, so changed channels take
     * effect.
     */
    public void RestartCollection() {
        mCollectorLock.lock();

        try {
            if (mCurDataCollectorContext == null) {
                return;
            }

            this.StopCollection();
            this.StartCollection(mCurDataCollectorContext.DC_QueryInterface, mCurDataCollectorContext.DC_MeasStation, mCurDataCollectorContext.DC_DBDataSource, mCurDataCollectorContext.DC_MasterAddr);

        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * Copies the context under the collector lock, then runs the database cleanup outside it, so a
     * long cleanup does not block start or stop. It is called from the publisher on a pool thread.
     */
    private synchronized void triggerGarbageCollection() {
        DataCollectorContext tCollectionContext;

        mCollectorLock.lock();
        try {
            tCollectionContext = mCurDataCollectorContext;
        } finally {
            mCollectorLock.unlock();
        }

        // `gcCheck` decides whether cleanup is due; the cleanup is told whether the cloud service
        // is disabled.
        if (tCollectionContext != null && tCollectionContext.DC_DBDataSource != null) {
            if (tCollectionContext.DC_DBDataSource.gcCheck()) {
                boolean cloudservice_disabled = !tCollectionContext.DC_QueryInterface.DataCollector_isCloudServiceEnabled();
                tCollectionContext.DC_DBDataSource.gcMeasValues(cloudservice_disabled, true);
            }
        }
    }

    private void setupMeasValueSet() {
        mCollectorLock.lock();

        try {
            if (mCurDataCollectorContext == null) {
                return;
            }

            // Selects only enabled channels of the current station, whatever their user-edit and
            // display state.
            HashMap<MeasChannelID, MeasChannel> Channels = mCurDataCollectorContext.DC_DBDataSource.getMeasChannels(mCurDataCollectorContext.DC_MeasStation.StationID, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED, DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);

            // All device tasks share this one set, so values from every device collect in one map
            // and are published together.
            MeasValueSet NewMeasValueSet = new MeasValueSet(Channels, mCurDataCollectorContext.DC_MasterAddr);

            /* create new resource for all queried target devices */
            mDeviceQueryTasks.clear();
            // Creates one task per device that has at least one enabled channel.
            for (int Device : NewMeasValueSet.DeviceQuerySet.keySet()) {
                int TargetIntervalMS = mCurDataCollectorContext.DC_QueryInterface.DataCollector_GetQueryInterval(Device);
                DataCollectorDevice newDevice = new DataCollectorDevice(Device, TargetIntervalMS, mCurDataCollectorContext, NewMeasValueSet);
                mDeviceQueryTasks.add(newDevice);
            }

            /* find out the device with the fastest query interval */
            DataCollectorDevice fastestDevice = null;
            // Picks the device with the smallest interval; on a tie, the first one found wins. For
            // example, devices at 1000 ms and 500 ms make the 500 ms device the publisher.
            int shortestInterval = Integer.MAX_VALUE;
            for (DataCollectorDevice device : mDeviceQueryTasks) {
                if (device.TargetIntervalMS < shortestInterval) {
                    shortestInterval = device.TargetIntervalMS;
                    fastestDevice = device;
                }
            }

            /* A restart replaces the callback of the previous collection */
            if (mLocationCallback != null) {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }

            /* Add LocationCallback to publish location data and update location variables */
            if (fastestDevice != null) {
                // Only this task publishes, so sets are stored at the fastest device's rate,
                // carrying whatever values the slower devices last wrote.
                fastestDevice.setPublishValueSetInterface(mMeasValuePublisher);

                /* create location request for this device */
                LocationRequest locationRequest = new LocationRequest();
                // Updates are requested every 5 s, but may be delivered as often as the fastest
                // query interval, for example every 500 ms.
                locationRequest.setInterval(5000); /* use 5s as default */
                locationRequest.setFastestInterval(shortestInterval);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        List<Location> locations = locationResult.getLocations();
                        if (locations.size() > 0) {
                            // The last location in the batch is the newest one.
                            Location location = locations.get(locations.size() - 1);
                            if (location != null) {
                                mCurLocation = location;
                            }
                        }
                    }
                };

                // Callbacks arrive on the main looper; the volatile field hands each fix over to
                // the pool threads.
                mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
            }
        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * A periodic query of one device. It fills the shared set with the device's response, and the
     * fastest device's task also publishes it.
     */
    private static class DataCollectorDevice implements Runnable {
        public final int DeviceID;
        public final int TargetIntervalMS;
        private final MeasValueSet mMeasValueSet;
        private final MeasValueSet.MeasQuerySet mMeasQuerySet;
        private final DataCollectorContext mCollectorContext;
        private MeasValueSetPublisherInterface mPublishInterface = null;
        /**
         * Static, so every task in the process takes turns: only one device query runs at a time,
         * whatever the pool size.
         */
        private static final ReentrantLock mQueryLock = new ReentrantLock();

        DataCollectorDevice(int deviceID, int target_interval_ms, DataCollectorContext collectorContext, MeasValueSet measValueSet) {
            this.DeviceID = deviceID;
            this.TargetIntervalMS = target_interval_ms;
            this.mCollectorContext = collectorContext;
            this.mMeasValueSet = measValueSet;
            // Device IDs come from the set's own keys, so this lookup finds a query set.
            mMeasQuerySet = this.mMeasValueSet.DeviceQuerySet.get(deviceID);
        }

        public void setPublishValueSetInterface(MeasValueSetPublisherInterface publishInterface) {
            this.mPublishInterface = publishInterface;
        }

        @Override
        public void run() {
            /* one query at a time */
            mQueryLock.lock();
            // Released in finally, so a query that throws does not block every other device task.
            try {
                /* query device */
                UMB_Response MultiDataChannel_Response = mCollectorContext.DC_QueryInterface.DataCollector_UMBQuery(mMeasQuerySet.UMBRequest);

                // A missing or invalid response is only logged; values from earlier polls stay in
                // the set and may still be published by the publishing task.
                if (MultiDataChannel_Response != null && MultiDataChannel_Response.isValid()) {
                    /* include the new values into the current MeasValueSet */
                    if(MultiDataChannel_Response.getResponseData().getChannelValues().size() != mMeasQuerySet.MeasChannels.size()){
                        // A count mismatch is only logged; whatever values did arrive are still
                        // stored.
                        Log.e(TAG, "Invalid Response?! channels queried:" + mMeasQuerySet.MeasChannels.size() + "/received:" + MultiDataChannel_Response.getResponseData().getChannelValues().size());
                    }

                    // An empty response neither updates the set nor triggers a publish.
                    if (!MultiDataChannel_Response.getResponseData().getChannelValues().isEmpty()) {

                        for (L2PUMB_ChannelValue station_value : MultiDataChannel_Response.getResponseData().getChannelValues()) {
                            // Each value carries the station ID, the responding device's address
                            // and the channel number. Because the set is keyed by channel, it
                            // replaces that channel's previous value.
                            mMeasValueSet.putValues(new MeasValue(station_value.DataValue.getFloatValue(), station_value.Status, mCollectorContext.DC_MeasStation.StationID, MultiDataChannel_Response.From.getRawAddressUInt16().intValue(), station_value.ChannelID.intValue()));
                        }

                        // Only the task chosen as fastest in `setupMeasValueSet` has a publisher
                        // set.
                        if (mPublishInterface != null) {
                            // Catching here keeps a publishing failure from escaping `run`, which
                            // would cancel this device's periodic schedule.
                            try {
                                mPublishInterface.publishMeasValueSet(mMeasValueSet, mCollectorContext.DC_QueryInterface.DataCollector_isCloudServiceEnabled(), mCollectorContext.DC_QueryInterface.DataCollector_GetTransmitInterval());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "NO Data Received");
                }
            } finally {
                mQueryLock.unlock();
            }
        }
    }

    /**
     * An inner class, because it reads the service's current location, context and broadcast
     * manager. Position fields persist across calls, and `mCurLocation` is never cleared, so once
     * a fix has arrived `mLocationValid` stays true.
     */
    private class MeasValueSetPublisher implements MeasValueSetPublisherInterface {
        /**
         * Starts at creation time, so the first upload flag is set only after one full upload
         * interval.
         */
        private Calendar mLastTimestamp = Calendar.getInstance();
        private boolean mLocationValid = false;
        double curLocLatitude, curLocLongitude;
        double curLocAltitude = 0.0;
        float curLocDirection = 0.0f;
        float curLocAccuracy = 0.0f;
        float curLocSpeed = 0.0f;
        private int measCount = 0;

        final Intent data_broadcast = new Intent(ServiceDataCollector.INTENT_DATACOLLECTOR_NEW_DATA);

        @Override
        public boolean publishMeasValueSet(MeasValueSet measValueSet, boolean cloudservice_enabled, int cloud_upload_interval_ms) {

            if (mCurLocation != null) {
                curLocLatitude = mCurLocation.getLatitude();
                curLocLongitude = mCurLocation.getLongitude();
                curLocSpeed = mCurLocation.getSpeed();
                curLocAltitude = mCurLocation.getAltitude();
                curLocAccuracy = mCurLocation.getAccuracy();
                curLocDirection = mCurLocation.getBearing();
                mLocationValid = true;
            }

            if (mCurDataCollectorContext != null) {
                Calendar now = Calendar.getInstance();
                // The stored uploaded flag is the inverse of `cloudservice_enabled`.
                MeasValueMeta meta = new MeasValueMeta(now.getTime(), curLocLatitude, curLocLongitude, curLocDirection, curLocSpeed, curLocAccuracy, curLocAltitude, mLocationValid, !cloudservice_enabled);
                measValueSet.updateMeta(meta);

                // An empty set is neither stored nor broadcast.
                if (measValueSet.Values.size() > 0) {
                    boolean cloudservice_upload = false;
                    /* add timestamp check */
                    if (now.getTimeInMillis() >= mLastTimestamp.getTimeInMillis() + cloud_upload_interval_ms) {
                        // Example: with a 10000 ms interval and the last upload at t=0, a publish
                        // at t=9000 stores without the flag, while one at t=10200 sets it and
                        // moves the mark to 10200.
                        mLastTimestamp = now;
                        cloudservice_upload = true;
                    }

                    // Every set is stored; the flag only marks which ones are due for cloud
                    // upload.
                    mCurDataCollectorContext.DC_DBDataSource.addValueSet(measValueSet, cloudservice_upload);
                    mLocalBroadcastManager.sendBroadcast(data_broadcast);

                    measCount++;
                    // Cleanup runs on the store after the count passes the threshold. With a
                    // threshold of 100, it runs on the 101st store and the count restarts.
                    if(measCount > DBMeasurement.GARBAGE_COLLECTION_THRESHOULD){
                        triggerGarbageCollection();
                        measCount = 0;
                    }

                }
            }

            // Returns true in every case.
            return true;
        }
    }

    private static class MyLocalBroadcastReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so the registered receiver does not keep a destroyed service alive.
         */
        private final WeakReference<ServiceDataCollector> mService;

        public MyLocalBroadcastReceiver(ServiceDataCollector service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ServiceDataCollector tService = mService.get();
            if (tService == null) {
                return;
            }

            String intent_action = intent.getAction();
            if (DBMeasurement.INTENT_DB_CHANNEL_LIST_CHANGED.equals(intent_action)) {
                tService.RestartCollection();
            }
        }
    }

    /**
     * Implemented by the client that starts collection. Pool threads call `DataCollector_UMBQuery`
     * one at a time and call the interval and cloud getters on every run.
     */
    public interface DataCollector_QueryInterface {
        UMB_Response DataCollector_UMBQuery(UMB_Request umb_request);
        int DataCollector_GetQueryInterval(int device_id);
        int DataCollector_GetTransmitInterval();
        boolean DataCollector_isCloudServiceEnabled();
    }

    public static final String INTENT_DATACOLLECTOR_NEW_DATA = "raldavex.app.marwisapp.intent.action.INTENT_DATACOLLECTOR_NEW_DATA";

    /**
     * Adds pause and resume: each worker checks a shared flag before running a task and waits on a
     * condition while it is set.
     */
    private class CustomScheduledThreadPoolExectuor extends ScheduledThreadPoolExecutor {

        private final ReentrantLock pauseLock = new ReentrantLock();
        private final Condition unpaused = pauseLock.newCondition();
        private boolean isPaused;

        CustomScheduledThreadPoolExectuor(int corePoolSize) {
            super(corePoolSize);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);

            pauseLock.lock();
            try {
                // A loop rather than a single check, so a spurious wakeup cannot let a task run
                // while still paused.
                while (isPaused) {
                    unpaused.await();
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag on the worker thread, then lets the task proceed.
                t.interrupt();
            } finally {
                pauseLock.unlock();
            }
        }

        public void pause() {
            pauseLock.lock();
            try {
                isPaused = true;
            } finally {
                pauseLock.unlock();
            }
        }

        public void resume() {
            pauseLock.lock();
            try {
                isPaused = false;
                // Wakes every worker waiting in `beforeExecute`.
                unpaused.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

    /**
     * Bound activities use this to obtain the running service and call its start, stop and suspend
     * methods.
     */
    public class DataCollectorServiceBinder extends Binder {
        public ServiceDataCollector getService() {
            return ServiceDataCollector.this;
        }
    }


}
