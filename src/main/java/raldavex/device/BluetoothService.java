/*
 * Runs a bound Android service that keeps at most one Bluetooth Serial Port Profile (RFCOMM) link
 * to a UMB measurement station and sends UMB requests over it. A link is opened in one of two
 * ways: outbound, by a client thread started through connectBTDevice, or inbound, by a server
 * thread that accepts sockets. Both paths end in doDeviceConnect. It stores the socket, rescans
 * bonded devices into station objects, initializes the connected station, saves the target name
 * and station ID, and may import channel lists. It then starts a heartbeat thread and the data
 * collector service, which queries through UMBQuery under the socket lock. Preference changes,
 * adapter and bond broadcasts, and binding or unbinding drive setup and teardown, and state
 * changes go out as local broadcasts.
 */
package raldavex.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasStation;
import raldavex.measure.ServiceDataCollector;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.utils.SyncToast;

/**
 * State is shared across the client, server and heartbeat threads, the broadcast receiver and
 * callers. Connect, disconnect and rescans are synchronized on the service instance and also take
 * mSocketLock, and the station list is guarded by mStationLock.
 */
public class BluetoothService extends Service
                            implements SharedPreferences.OnSharedPreferenceChangeListener,Serializable
{
    private static final String TAG = "BTConnService";
    /**
     * The single active link. It is set only in doDeviceConnect and cleared in doDeviceDisconnect,
     * and null means no socket. The heartbeat thread reads it without taking the lock.
     */
    private BluetoothSocket mBTSocket = null;
    private BluetoothAdapter mBTAdapter = null;
    private LocalBroadcastManager mLocalBroadcastManager = null;
    /**
     * Held while a query is on the wire and during connect and disconnect. It is reentrant, so
     * doDeviceConnect can call doDeviceDisconnect, and both can call updateValidStationList, while
     * already holding it.
     */
    private final ReentrantLock mSocketLock = new ReentrantLock();
    /**
     * Guards mBTStationList. It is reentrant because doDeviceDisconnect holds it while calling
     * updateValidStationList, which takes it again.
     */
    private final ReentrantLock mStationLock = new ReentrantLock();
    
    public static final String INTENT_BT_CONNECTION_CHANGED = "raldavex.device.intent.action.BT_CONNECTION_CHANGED";
    public static final String INTENT_BT_DEVICELIST_CHANGED = "raldavex.device.intent.action.BT_DEVICELIST_CHANGED";

    public static final String EXTRA_CONN_STATE = "BT_CONN_STATE";
    /**
     * The standard Serial Port Profile UUID. It is used to listen, to connect, and to recognize
     * station devices among the bonded devices.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Values carried in EXTRA_DEVICE_STATE. A successful outbound connect broadcasts CONNECTING,
     * then DISCONNECTED from the cleanup in doDeviceConnect, then INITIALIZING, then CONNECTED; a
     * failed one ends with FAILED followed by DISCONNECTED.
     */
    public static final int DEVICE_STATE_FAILED = -1;
    public static final int DEVICE_STATE_DISCONNECTED = 0;
    public static final int DEVICE_STATE_CONNECTING = 1;
    public static final int DEVICE_STATE_INITIALIZING = 2;
    public static final int DEVICE_STATE_CONNECTED = 3;
    public static final String EXTRA_DEVICE_STATE = "BT_DEVICE_STATE";
    public static final String EXTRA_DEVICE_NAME = "BT_DEVICE_NAME";

    /**
     * Holds the remembered target device name that filters inbound sockets and non-forced
     * connects. It is created in onCreate only after preferences are loaded, because its
     * constructor reads DefaultDeviceName and mSharedPref.
     */
    private BTTargetDevice mBTDeviceConnMgr;
    private SharedPreferences mSharedPref;
    private DBMeasurement mDBMeasurement;

    /*****************************************************************************************************
     * preferences section
     *****************************************************************************************************/

    protected static class BTServicePreferences
    {
        /**
         * These defaults hold only until onCreate calls loadBTServicePreferences. HeartbeatRate is
         * used as the heartbeat thread's sleep in milliseconds.
         */
        public int DefaultPollingRate = 5000;
        public boolean SmartViewEnabled = false;
        public int TransIntervalMS = 10000;
        public int HeartbeatRate = 5000;
        public int MasterUMBAddr = 0xF001;
        public int DeviceUMBAddr = 0xA001;
        public boolean ImportChannelsOnConnect = false;
        public String DefaultDeviceName = "";
    }

    /**
     * One instance whose fields are overwritten in place on every reload. The data collector
     * interface and the heartbeat setup read it from other threads.
     */
    protected final BTServicePreferences mBTServicePreferences = new BTServicePreferences();

    /**
     * Reloads every value whatever key changed. Only a change in polling rate or SmartView
     * restarts collection. The other values take effect when next read; for example, a new
     * HeartbeatRate applies only when the next heartbeat thread starts.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key)
    {
        // The old values are captured before the reload, because the reload overwrites the same
        // fields that the check below compares.
        boolean oldSmartViewEnabled = mBTServicePreferences.SmartViewEnabled;
        int oldPollingRate = mBTServicePreferences.DefaultPollingRate;

        loadBTServicePreferences(p);

        // restart the collection if polling rate or cloud setting changed
        ServiceDataCollector dataCollector = mDataCollectorServiceConnection.getService();
        if (dataCollector != null
                && (oldPollingRate != mBTServicePreferences.DefaultPollingRate
                    || oldSmartViewEnabled != mBTServicePreferences.SmartViewEnabled))
            dataCollector.RestartCollection();
    }

    /**
     * Used by the BTTargetDevice constructor to read DefaultDeviceName.
     */
    private BTServicePreferences getBTServicePreferences() { return mBTServicePreferences; }

    /**
     * Preference keys are the entry names of string resources. Numeric settings are stored as
     * strings and parsed as decimal with Integer.parseInt, so a stored value that is not a decimal
     * integer throws NumberFormatException out of onCreate or the listener.
     */
    protected void loadBTServicePreferences(SharedPreferences p) {
        mBTServicePreferences.ImportChannelsOnConnect = p.getBoolean(getResources().getResourceEntryName(R.string.pref_devcon_import_channels), false);
        mBTServicePreferences.DeviceUMBAddr = Integer.parseInt(p.getString(getResources().getResourceEntryName(R.string.pref_devcon_address),
                getResources().getString(R.string.pref_devcon_address_default)));
        mBTServicePreferences.MasterUMBAddr = Integer.parseInt(p.getString(getResources().getResourceEntryName(R.string.pref_devcon_myaddress),
                getResources().getString(R.string.pref_devcon_myaddress_default)));
        mBTServicePreferences.HeartbeatRate = Integer.parseInt(p.getString(getResources().getResourceEntryName(R.string.pref_devcon_heartbeat_rate),
                getString(R.string.pref_devcon_heartbeat_rate_default)));
        mBTServicePreferences.DefaultPollingRate = Integer.parseInt(p.getString(getResources().getResourceEntryName(R.string.pref_devcon_default_polling_rate),
                getString(R.string.pref_devcon_default_polling_rate_default)));
        mBTServicePreferences.SmartViewEnabled = p.getBoolean(getResources().getResourceEntryName(R.string.pref_smartview_enabled),
                Boolean.parseBoolean(getString(R.string.pref_smartview_enabled_default)));
        mBTServicePreferences.TransIntervalMS = Integer.parseInt(p.getString(getResources().getResourceEntryName(R.string.pref_smartview_transinterval_ms),
                getString(R.string.pref_smartview_transinterval_ms_default)));
        // This name comes from a resource, not from the preference store. BTTargetDevice treats it
        // as the marker for accepting any device.
        mBTServicePreferences.DefaultDeviceName = getResources().getString(R.string.pref_devcon_target_device_default);
    }

    /*****************************************************************************************************
     * Background threads
     *****************************************************************************************************/

    private static class BTClientThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final WeakReference<BluetoothService> mmService;

        /**
         * The RFCOMM socket is created here on the caller's thread. If creation throws, mmSocket
         * stays null and run returns at once without any broadcast.
         */
        BTClientThread(BluetoothService Svc, BluetoothDevice Dev)
        {
            BluetoothSocket tmp = null;
            mmDevice = Dev;
            mmService = new WeakReference<>(Svc);

            try {
                tmp = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG,"Creating socket failed!");
                e.printStackTrace();
            }
            mmSocket = tmp;
        }

        /**
         * Stops the server socket while connecting outbound and restarts it afterwards, whether
         * the attempt worked or not, so incoming accepts do not compete with this attempt. A
         * cancelled attempt leaves the server to the caller of cancel.
         */
        public void run() {

            BluetoothService mySvc = mmService.get();
            if (mySvc == null || mmSocket == null)
                return;

            // Two passes at most: retry-- > 0 tests 2 > 0, then 1 > 0, then 0 > 0 stops. The loop
            // also ends early once connected or interrupted.
            int retry = 2;
            mySvc.stopBTServer();
            mySvc.throwConnectionChangedEvent(false, DEVICE_STATE_CONNECTING, mmDevice.getName());

            while(retry-- > 0 && !mmSocket.isConnected() && !isInterrupted()) {
                // Cancel discovery because it will slow down the connection
                mySvc.mBTAdapter.cancelDiscovery();
                // Waits 500 ms before each attempt. When this sleep is interrupted, interrupt()
                // sets the flag again, because catching the exception cleared it and the checks
                // below rely on it.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // a interruption here is a valid break-up reason!
                    interrupt();
                }
                try {
                    mmSocket.connect();
                } catch (IOException e) {
                    // Unable to connect; close the socket and try again.
                    try {
                        mmSocket.close();
                    } catch (IOException closeException) { /* ignore */ }
                }
            }

            // A cancelled attempt reports nothing; whoever cancelled it decides what follows.
            if (isInterrupted())
                return;

            // isInitiated is true, so doDeviceConnect skips the target-name check; connectBTDevice
            // has already applied that check or forced the attempt.
            if (mmSocket.isConnected()) {
                // success! do connect!
                mySvc.doDeviceConnect(mmSocket, true);
            } else {
                // On failure, FAILED is broadcast first; doDeviceDisconnect then rescans and
                // broadcasts DISCONNECTED.
                mySvc.throwConnectionChangedEvent(false,DEVICE_STATE_FAILED, mmDevice.getName());
                mySvc.doDeviceDisconnect();
            }
            mySvc.startBTServer();
        }
        
        /**
         * Closing the socket makes a blocking connect() throw, and the interrupt makes the loop
         * and the later isInterrupted check stop the thread. The thread is not joined.
         */
        void cancel()
        {
            interrupt();
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    // ignore here
                }
            }
        }
    }

    /**
     * Does not wait for the thread to end, so a cancelled attempt may still be finishing when this
     * returns.
     */
    private void stopBTClient()
    {
        if (mBTClientThread != null) {
            mBTClientThread.cancel();
            mBTClientThread = null;
        }
    }

    /**
     * A running attempt is kept unless isForced is set. A thread that has already ended is simply
     * replaced by a new one.
     */
    private void startBTClient(BluetoothDevice Device, boolean isForced)
    {
        if (mBTClientThread != null && mBTClientThread.isAlive()) {
            if (isForced)
                stopBTClient();
            else
                return;
        }
        mBTClientThread = new BTClientThread(this, Device);
        mBTClientThread.start();
    }

    private BTClientThread mBTClientThread = null;

    /**
     * Listens for inbound RFCOMM connections while no outbound attempt runs. BTClientThread stops
     * this server before connecting and starts a fresh one afterwards.
     */
    static private class BTServerThread extends Thread {
        private BluetoothServerSocket mmServerSocket;
        private final WeakReference<BluetoothService> mmService;
        private boolean mmbRunning = true;

        /**
         * Registers the service record under the name "UMB_DEVICE". If listening fails,
         * mmServerSocket stays null and run exits without entering its loop.
         */
        BTServerThread(BluetoothService Svc)
        {
            BluetoothServerSocket tmp = null;
            mmService = new WeakReference<>(Svc);

            try {
                tmp = Svc.mBTAdapter.listenUsingRfcommWithServiceRecord("UMB_DEVICE", SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG,"listenUsingRfcommWithServiceRecord failed!");
                e.printStackTrace();
            }
            mmServerSocket = tmp;
        }

        /**
         * Accepts one socket at a time and hands it to doDeviceConnect with isInitiated false, so
         * only the target device is taken. An IOException from accept, as when cancel closes the
         * server socket, ends the loop.
         */
        public void run()
        {
            BluetoothSocket socket = null;
            BluetoothService mySvc = mmService.get();

            if (mySvc == null)
                return;

            // Keep listening until an exception occurs or the thread is cancelled
            while (mmbRunning && !isInterrupted() && mmServerSocket != null) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    // doDeviceConnect returns false only when it rejects a non-target device, so
                    // only those sockets are closed here. A failed initialization has already torn
                    // the link down inside doDeviceConnect.
                    if (!mySvc.doDeviceConnect(socket, false)) {
                        try {
                            socket.close();
                        } catch (IOException e) { /* ignore */ }
                    }
                }
                // Pauses 1 s between accepts. An interrupt here clears the interrupt flag, so
                // after cancel the loop ends through mmbRunning, which cancel clears before
                // interrupting.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // again a valid break-up reason!
                }
            }
            if (mmServerSocket != null) {
                try {
                    mmServerSocket.close();
                    mmServerSocket = null;
                } catch (IOException e) { /* ignore */ }
            }
        }

        /**
         * Closing the server socket unblocks a pending accept with an IOException; the flag and
         * the interrupt cover the other points in the loop.
         */
        void cancel()
        {
            mmbRunning = false;
            interrupt();
            if (mmServerSocket != null) {
                try {
                    mmServerSocket.close();
                } catch (IOException e) {
                    // ignore here
                }
            }
        }
    }

    /**
     * Does not join the thread, so the old server may still be closing its socket while a new one
     * starts.
     */
    private void stopBTServer()
    {
        if (mBTServerThread != null) {
            mBTServerThread.cancel();
            mBTServerThread = null;
        }
    }

    /**
     * Always replaces the current server. It is called after every outbound attempt that is not
     * cancelled, on STATE_ON, and from finishInitializeService.
     */
    private void startBTServer()
    {
        stopBTServer();
        mBTServerThread = new BTServerThread(this);
        mBTServerThread.start();
    }

    private BTServerThread mBTServerThread = null;

    /******************************************************************************************
     * BTConnectionThread (Heartbeat)
     ******************************************************************************************/

    private static class BTConnectionThread extends Thread
    {
        private final WeakReference<BluetoothService> mService;
        private final int mTimeout;
        private final BluetoothStationDevice mStationDevice;
        private boolean mCanceled = false;

        /**
         * Timeout is the HeartbeatRate in milliseconds at the moment the thread is created; later
         * preference changes do not reach a running thread.
         */
        BTConnectionThread(BluetoothService Service, int Timeout, BluetoothStationDevice StationDevice)
        {
            mService = new WeakReference<>(Service);
            mTimeout = Timeout;
            mStationDevice = StationDevice;
        }

        /**
         * While the socket is connected, sends a status query through the station device every
         * mTimeout ms. Once the socket is gone or no longer connected, it runs the full disconnect
         * once and stops.
         */
        public void run() {

            BluetoothService service = mService.get();

            while( !mCanceled && !isInterrupted()) {
                if (service.mBTSocket != null && service.mBTSocket.isConnected()) {
                    // If the device or its status object is missing, no heartbeat is sent, but the
                    // thread still sleeps and rechecks the socket.
                    if (mStationDevice != null && mStationDevice.getDeviceStatus() != null)
                        mStationDevice.getDeviceStatus().queryStatus(); // send heartbeat(s)
                    try {
                        Thread.sleep(mTimeout);
                    } catch (InterruptedException e) {
                        // a interruption here is a valid break-up reason!
                    }
                } else {
                    // doDeviceDisconnect also cancels and interrupts this thread through
                    // stopBTConnThread. The cancel() below ends the loop even if the field no
                    // longer points to this thread.
                    service.doDeviceDisconnect();
                    cancel();
                }
            }
        }

        void cancel() { mCanceled = true; }
    }

    /**
     * Any older heartbeat thread is stopped first, so only one thread polls the connected device.
     */
    private void startBTConnThread(BluetoothStationDevice deviceForHeartbeat)
    {
        stopBTConnThread();
        mBTConnectionThread = new BTConnectionThread(this, mBTServicePreferences.HeartbeatRate, deviceForHeartbeat);
        mBTConnectionThread.start();
    }

    /**
     * Sets the cancel flag and interrupts, so a thread sleeping for the heartbeat interval wakes
     * at once; it is not joined.
     */
    private void stopBTConnThread()
    {
        if (mBTConnectionThread != null) {
            mBTConnectionThread.cancel();
            mBTConnectionThread.interrupt();
            mBTConnectionThread = null;
        }
    }

    private BTConnectionThread mBTConnectionThread = null;

    /*****************************************************************************************************
     * Implementation
     *****************************************************************************************************/

    @Override
    public IBinder onBind(Intent intent)
    {
        if (mBTAdapter == null)
            return null;
        initializeService();
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        loadBTServicePreferences(mSharedPref);
        mSharedPref.registerOnSharedPreferenceChangeListener(this);
        mBTDeviceConnMgr = new BTTargetDevice(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        doDeviceDisconnect();
        unregisterReceiver(mBTConnReceiver);
        stopDataCollector();
        stopBTClient();
        stopBTServer();
        unbindService(mDataCollectorServiceConnection);
        mDBMeasurement.close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        mRunning = false;
        mLocalBroadcastManager = null;
        mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /*****************************************************************************************************
     * UMB-Bluetooth communication section
     *****************************************************************************************************/

    public UMB_Response UMBQuery(UMB_Request Request)
    {
        return UMBQuery( Request, UMB_Frame.UMB_TIMEOUT_LONG, 3);
    }

    public UMB_Response UMBQuery(UMB_Request Request, int StartTimeout, int MaxRetries)
    {
        return Internal_UMBQuery(Request, StartTimeout, MaxRetries);
    }

    static class UMBQueryParms {
        static UMB_Request Request;
        static int Timeout;
        static int Retries;

        public UMBQueryParms(UMB_Request r, int t, int m) {
            Request = r;
            Timeout = t;
            Retries = m;
        }
    }

    private class UMBQuery_AsyncTask extends AsyncTask<UMBQueryParms, Void, UMB_Response> {

        protected UMB_Response doInBackground(UMBQueryParms... parms) {
            return Internal_UMBQuery( UMBQueryParms.Request,
                    UMBQueryParms.Timeout,
                    UMBQueryParms.Retries);
        }
    }

    /**
     * Added to every start timeout; for example, a start timeout of T ms becomes T + 200 ms before
     * UMB_Frame.UMBQuery sees it.
     */
    private final static int BT_EXTRA_TIMEOUT_MS = 200;

    /**
     * Returns null in each of these cases: the lock is not won in time, there is no socket, the
     * socket is not connected, the response does not match the request, or an interruption,
     * timeout or IO error occurs. Only the not-connected case tears the link down, and only an IO
     * error closes the socket.
     */
    private UMB_Response Internal_UMBQuery(UMB_Request Request, int StartTimeout, int MaxRetries)
    {
        UMB_Response Response = null;
        boolean bDropped = false;

        // bt uses rfcomm channel -> worst case delay
        StartTimeout += BT_EXTRA_TIMEOUT_MS;

        try {
            // If a connect, disconnect or another query holds the lock for more than 710 ms, the
            // call returns null without sending anything.
            if (mSocketLock.tryLock(710, TimeUnit.MILLISECONDS)) {
                try {
                    // With no socket at all, Response stays null and no disconnect is started.
                    if (mBTSocket != null) {
                        if (!mBTSocket.isConnected()) {
                            Log.e(TAG, "Device disconnected!");
                            bDropped = true;
                            return null;
                        }

                        Response = UMB_Frame.UMBQuery(Request, StartTimeout, MaxRetries,
                            mBTSocket.getInputStream(),
                            mBTSocket.getOutputStream());

                        // A mismatched reply is discarded, but the link is kept.
                        if (!UMB_Frame.verifyReqRespMatch(Request, Response)) {
                            Log.e(TAG, "Request/Response mismatch detected!");
                            Response = null;
                        }
                    }
                } finally {
                    mSocketLock.unlock();
                    // Torn down only after the unlock: doDeviceDisconnect takes this service's
                    // monitor first and the socket lock second, as connect and disconnect do.
                    if (bDropped)
                        doDeviceDisconnect();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG,"Query aborted!");
        } catch (TimeoutException e) {
            e.printStackTrace();
            Log.e(TAG,"Timeout exception!");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,"IO Exception");
            // After an IO error the socket is closed but mBTSocket keeps the reference; the next
            // query finds it not connected and runs doDeviceDisconnect. A disconnect may have
            // cleared the field since the lock was released.
            final BluetoothSocket Socket = mBTSocket;
            try {
                if (Socket != null)
                    Socket.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                Log.e(TAG,"Socket.Close() failed!");
            }
            return null;
        }
        return Response;
    }

    /***********************************************************************************************
     * Static helper methods
     ***********************************************************************************************/

    public static String getConnErrMsg(Intent updateIntent) {
        return updateIntent.getExtras().getString("EXTRA_MESSAGE");
    }

    /**
     * isEnabled - check if the default Bluetooth adapter is enabled. Can be called without
     * binding the service.
     * @return true if the default BT adapter exists and is enabled.
     */
    public static boolean isEnabled() {
        BluetoothAdapter tmpAdapter = BluetoothAdapter.getDefaultAdapter();
        if (tmpAdapter != null)
            return tmpAdapter.isEnabled();
        else
            return false;
    }

    /**
     * Connection state checks
     */
    public boolean getConnState() { return mBTCurConnStation != null; }

    /**
     * Holds the last FBZ_MEAS_INTERVAL read during a connect, or 1000 when none could be parsed.
     */
    public int getMeasInterval() { return mMARWISMeasureInterval; }


    /*****************************************************************************************************
     * Device management section
     *****************************************************************************************************/

    private final ArrayList<BluetoothStation> mBTStationList = new ArrayList<>();

    /**
     * Returns the service's own list object, which updateValidStationList adds to and removes from
     * in place.
     */
    public ArrayList<BluetoothStation> getValidDeviceList() {
        mStationLock.lock();
        try {
            return mBTStationList;
        } finally {
            mStationLock.unlock();
        }
    }

    /**
     * Replaced on every rescan. It is null whenever no connected station was initialized; the UI,
     * getConnState and the data collector read it.
     */
    private BluetoothStation mBTCurConnStation = null;

    public BluetoothStation getCurConnStation() {
        return mBTCurConnStation;
    }

    /**
     * Returns 0 when no station is current.
     */
    public int getCurStationID() {
        // station id could be change asynchron, store local reference
        BluetoothStation myRef = mBTCurConnStation;
        if (myRef != null) {
            return myRef.getMeasStation().StationID;
        }
        return 0;
    }

    public DBMeasurement getDBMeasurement() { return mDBMeasurement; }

    /**
     * Remembers which device name is the target. The name is persisted under the
     * pref_devcon_target_device key.
     */
    private static class BTTargetDevice {
        private final WeakReference<BluetoothService> mMyService;
        private final String mDefaultDeviceName;
        private String mConfigDeviceName;

        /**
         * Falls back to the default name when nothing is stored, which leaves every device
         * accepted.
         */
        BTTargetDevice(BluetoothService Service) {
            mMyService = new WeakReference<>(Service);
            mDefaultDeviceName = Service.getBTServicePreferences().DefaultDeviceName;
            mConfigDeviceName = Service.mSharedPref.getString(Service.getResources().getResourceEntryName( R.string.pref_devcon_target_device),
                    mDefaultDeviceName);
        }

        /**
         * While the stored name equals the default name, every device counts as the target. A
         * device without a name is not the target.
         */
        boolean isTargetDevice(BluetoothDevice btDevice) {
            if (mConfigDeviceName.equals(mDefaultDeviceName))
                return true;
            if (mConfigDeviceName.equals(btDevice.getName()))
                return true;
            return false;
        }

        /**
         * Writing the default name back makes isTargetDevice true for every device again.
         */
        void resetTargetDevice() {
            BluetoothService svc = mMyService.get();
            SharedPreferences.Editor et = svc.mSharedPref.edit();

            mConfigDeviceName = mDefaultDeviceName;
            et.putString(svc.getResources().getResourceEntryName(R.string.pref_devcon_target_device), mConfigDeviceName);
            et.apply();
        }

        /**
         * Called after a successful initialization, so from then on inbound sockets and non-forced
         * connects are limited to this device's name.
         */
        void setTargetDevice(BluetoothDevice btDevice) {
            BluetoothService svc = mMyService.get();
            SharedPreferences.Editor et = svc.mSharedPref.edit();

            mConfigDeviceName = btDevice.getName();
            et.putString(svc.getResources().getResourceEntryName(R.string.pref_devcon_target_device), mConfigDeviceName);
            et.apply();
        }

        public String getDevice() {
            return mConfigDeviceName;
        }
    }

    /**
     * Rebuilds station objects from bonded devices that advertise the SPP UUID. Existing objects
     * are reused, and each station's connected flag is set from the current socket. The first
     * connected station is initialized and becomes mBTCurConnStation, unbonded stations are
     * dropped, and a list-changed broadcast is sent.
     */
    private synchronized void updateValidStationList()
    {
        /* note: there are two different use-case for listing valid BT station devices:
         *
         * 1. bonded devices -> query for services (see broadcast receiver)
         * 2. RFCOMM over UUID -> interaction channel for UMB Devices.
         *
         * a valid station device must hold both properties.
        */

        ParcelUuid sppUUID = new ParcelUuid(SPP_UUID);
        BluetoothStation connectStation = null;

        mStationLock.lock();
        try {
            /* no Bluetooth adapter available */
            if (mBTAdapter == null)
                return;

            /* check devices for SPP uuid property */
            Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
            // Addresses are read once per scan. MasterUMBAddr is used only for newly created
            // stations, so an existing station keeps the master address it was built with;
            // DeviceUMBAddr is the device address for initialization.
            int myAddr = mBTServicePreferences.MasterUMBAddr;
            int devAddr = mBTServicePreferences.DeviceUMBAddr;

            for (BluetoothDevice btDevice : pairedDevices) {
                boolean isUMBDevice = false;

                // getUuids can return null before a service discovery has run. Such devices are
                // skipped until an ACTION_UUID broadcast triggers another scan.
                if (btDevice.getUuids() != null) {
                    for (ParcelUuid pUUID : btDevice.getUuids()) {
                        if (pUUID.equals(sppUUID)) {
                            isUMBDevice = true;
                            break;
                        }
                    }
                }

                if (isUMBDevice) {
                    Log.i(TAG, "Valid BT station found: " + btDevice.getName());

                    /* already added? */
                    BluetoothStation nextStation = null;
                    // Existing stations are matched with BluetoothDevice.equals, which compares
                    // hardware addresses, so repeated scans keep the same station objects and
                    // their state.
                    for (BluetoothStation stationDev : mBTStationList) {
                        if (stationDev.BTDevice.equals(btDevice)) {
                            nextStation = stationDev;
                            break;
                        }
                    }

                    if (nextStation == null) {
                        // The station sends its queries, measurement suspend requests and
                        // disconnect requests back through this service.
                        BluetoothStation.BluetoothStation_Interface myInterface = new BluetoothStation.BluetoothStation_Interface() {
                            @Override
                            public UMB_Response BluetoothStation_UMBQuery(UMB_Request Request,
                                                                          int StartTimeout,
                                                                          int MaxRetries) {
                                return UMBQuery(Request, StartTimeout, MaxRetries);
                            }
                            @Override
                            public void BluetoothStation_suspendMeasurement(boolean isSuspend) {
                                suspendDataCollector(isSuspend);
                            }
                            @Override
                            public void BluetoothStation_disconnectBTDevice() {
                                disconnectBTDevice();
                            }
                        };
                        nextStation = new BluetoothStation(btDevice, this, myInterface, new UMB_Address(new UInt16(myAddr)));
                        mBTStationList.add(nextStation);
                    }

                    // The socket lock is taken inside the station lock so the connected flag
                    // reflects the one current socket. At most one station can match, because only
                    // one socket exists.
                    mSocketLock.lock();
                    try {
                        if (mBTSocket != null && mBTSocket.isConnected() &&
                                mBTSocket.getRemoteDevice().equals(nextStation.BTDevice))
                            nextStation.setConnected(true);
                        else
                            nextStation.setConnected(false);
                    } finally {
                        mSocketLock.unlock();
                    }

                    // just call query for the first connected station
                    if (nextStation.isConnected() && connectStation == null) {
                        // Initialization runs UMB queries while the station, socket and monitor
                        // locks are held. An interruption leaves result false, so the station does
                        // not become current.
                        boolean result = false;
                        try {
                            result = nextStation.initializeDevice(new UMB_Address(new UInt16(devAddr)));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (result)
                            connectStation = nextStation;
                        else {
                            Log.e(TAG, "BT station " + nextStation.BTDevice.getName() + ": ERROR: No device found! Please check HW setup");
                        }
                    }
                }
            }

            // set global connected station, UI looks on this value!
            mBTCurConnStation = connectStation;

            // remove stations which not found in bonded devices list
            Iterator<BluetoothStation> iterDevices = mBTStationList.iterator();
            while (iterDevices.hasNext()) {
                BluetoothStation remDevice = iterDevices.next();
                // Uses the Set's equals and hashCode, which for BluetoothDevice depend on the
                // address.
                if ( !pairedDevices.contains( remDevice.BTDevice )){
                    remDevice.removePairing();
                    iterDevices.remove();
                }
            }

            // Sent with an empty list too, so listeners learn when the last station has gone.
            if (mLocalBroadcastManager != null) {
                Intent intent = new Intent(INTENT_BT_DEVICELIST_CHANGED);
                mLocalBroadcastManager.sendBroadcast(intent);
            }

        } finally {
            mStationLock.unlock();
        }
    }

    /**
     * ConnState is true only together with DEVICE_STATE_CONNECTED; every other state is sent with
     * false.
     */
    private synchronized void throwConnectionChangedEvent(boolean ConnState, int DeviceState, String DeviceName)
    {
        /* inform client apps about connection changes */
        Intent intent = new Intent(INTENT_BT_CONNECTION_CHANGED);
        intent.putExtra(EXTRA_CONN_STATE, ConnState);
        intent.putExtra(EXTRA_DEVICE_STATE, DeviceState);
        intent.putExtra(EXTRA_DEVICE_NAME, DeviceName);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Can be called in any state. With no socket it still rescans and broadcasts DISCONNECTED, so
     * every call produces exactly one DISCONNECTED broadcast. Heartbeat and collection are stopped
     * before the socket is closed.
     */
    private synchronized void doDeviceDisconnect()
    {
        mSocketLock.lock();
        try {
            stopBTConnThread();
            stopDataCollector();

            if (mBTSocket != null) {
                try {
                    mBTSocket.close();
                    mBTSocket = null;
                } catch (IOException e) { /* ignore disconnection exceptions here */
                }
            }

            mStationLock.lock();
            try {
                updateValidStationList();
                // Sent with an empty device name.
                throwConnectionChangedEvent(false, DEVICE_STATE_DISCONNECTED, "");
            } finally{
                mStationLock.unlock();
            }
        } finally {
            mSocketLock.unlock();
        }
    }

    /**
     * Returns false only when it rejects an inbound socket from a non-target device. Every other
     * path returns true, including the failure path that has already torn the link down.
     */
    private synchronized boolean doDeviceConnect(BluetoothSocket Socket, boolean isInitiated)
    {
        mSocketLock.lock();
        try {
            if (!isInitiated && !mBTDeviceConnMgr.isTargetDevice(Socket.getRemoteDevice())) {
                return false; // ignore all device communications on non-target devices
            }

            // cleanup old connection if there is anyone
            doDeviceDisconnect();

            // setup new connection
            mBTSocket = Socket;
            throwConnectionChangedEvent(false, DEVICE_STATE_INITIALIZING, Socket.getRemoteDevice().getName());
            // The rescan sees the new socket, marks the matching station connected and initializes
            // it. mBTCurConnStation then holds the result.
            updateValidStationList();

            // check for changed BT device and update preference
            BluetoothStation tmpBTStation = mBTCurConnStation;
            BluetoothStationDevice tmpBTDevice = null;
            if (tmpBTStation != null) {
                SharedPreferences.Editor et = mSharedPref.edit();

                // update sharedPrefs
                mBTDeviceConnMgr.setTargetDevice(tmpBTStation.BTDevice);

                // save StationID
                MeasStation newMeasStation = tmpBTStation.getMeasStation();
                et.putString(this.getResources().getResourceEntryName(R.string.pref_devcon_station_id),
                        Integer.toString(newMeasStation.StationID));
                et.apply();

                // first connect detected (always import channel names)
                boolean performUpdate = !mDBMeasurement.checkMeasStation(newMeasStation);

                // update the meas stations...
                mDBMeasurement.updateMeasStation(newMeasStation);

                // perform the last import according to static preference
                if (!performUpdate)
                    performUpdate = mBTServicePreferences.ImportChannelsOnConnect;

                int BTDeviceCls;
                // After the loop, tmpBTDevice is the last device of the station, and the heartbeat
                // polls that one. If the station has no devices, it stays null and the connect
                // takes the failure path.
                for (BluetoothStationDevice stationDevice : tmpBTStation.Devices) {

                    tmpBTDevice = stationDevice;
                    // DEVICE_SUB_TYPE is parsed without a fallback, so a value that is missing or
                    // not a decimal integer throws out of doDeviceConnect.
                    BTDeviceCls = Integer.parseInt(
                            stationDevice.getDeviceConfig().
                                    getConfigValue("DEVICE_SUB_TYPE"));

                    try {
                        // Each device overwrites the interval, so the last device decides it. For
                        // example, a first device with "2000" and a last one without the key leave
                        // 1000.
                        mMARWISMeasureInterval = Integer.parseInt(
                                stationDevice.getDeviceConfig().
                                        getConfigValue("FBZ_MEAS_INTERVAL"));
                    } catch (ParseException | NullPointerException | NumberFormatException e) {
                        mMARWISMeasureInterval = 1000;
                    }

                    // got the devices channels list
                    if (performUpdate) {
                        ArrayList<UMB_Response.UMB_ChannelInfo>listInfo = stationDevice.querySensorChannels();
                        if (listInfo != null && listInfo.size() > 0) {
                            // Once a device's channels are set up, the import preference is
                            // cleared. That write fires onSharedPreferenceChanged, and later
                            // connects import only for new stations.
                            if (mDBMeasurement.setupMeasChannels(newMeasStation.StationID,
                                    stationDevice.UMBDeviceAddr.getRawAddressUInt16().intValue(),
                                    BTDeviceCls, listInfo))
                                et.putBoolean(this.getResources().getResourceEntryName(R.string.pref_devcon_import_channels), false);
                        }
                    }
                }
                // A second apply is needed because the import flag was written after the first
                // apply.
                et.apply();
            }

            // check/Validate Connect-Event and start HeartbeatThread as Keep-Alive
            if (mBTCurConnStation != null && tmpBTDevice != null) {
                startBTConnThread(tmpBTDevice);
                throwConnectionChangedEvent(true, DEVICE_STATE_CONNECTED, mBTCurConnStation.BTDevice.getName());
                startDataCollector();

            } else
            {
                // Broadcasts FAILED with the remote name; doDeviceDisconnect then closes the
                // socket and broadcasts DISCONNECTED.
                throwConnectionChangedEvent(false, DEVICE_STATE_FAILED, Socket.getRemoteDevice().getName());
                doDeviceDisconnect();
            }
        } finally{
            mSocketLock.unlock();
        }
        return true;
    }
    
    /**
     * Returns true when an attempt was started or an earlier attempt is still running; the outcome
     * arrives later as connection broadcasts. It returns false when the device lacks the SPP UUID,
     * or when it is not the target and isForced is false.
     */
    public synchronized boolean connectBTDevice(BluetoothDevice Device, boolean isForced)
    {
        boolean spp_valid = false;
        // A null or empty UUID array counts as not supporting SPP.
        if (Device.getUuids() != null && Device.getUuids().length > 0) {
            for (ParcelUuid pUUID : Device.getUuids()) {
                if (pUUID.getUuid().equals(SPP_UUID))
                    spp_valid = true;
            }
        }

        if (!spp_valid) {
            SyncToast.showToast(this,
                    getResources().getString(R.string.msg_device_invalid),
                    Toast.LENGTH_SHORT);

            return false;
        }

        if (isForced || mBTDeviceConnMgr.isTargetDevice(Device)) {
            // cleanup old connection if exists
            doDeviceDisconnect();

            // try to connect device
            startBTClient(Device, isForced);
            return true;
        }
        return false;
    }
    
    /**
     * Public wrapper that stations reach through their disconnect callback.
     */
    public synchronized void disconnectBTDevice()
    {
        doDeviceDisconnect();
    }

    /*****************************************************************************************************
     * Data Collector implementation (processing UMB measurements)
     *****************************************************************************************************/

    private final DataCollectorServiceConnection mDataCollectorServiceConnection = new DataCollectorServiceConnection(this);

    /**
     * getService returns null until the first onServiceConnected. Until then, start, stop, suspend
     * and restart requests to the collector are skipped.
     */
    private static final class DataCollectorServiceConnection implements ServiceConnection
    {
        boolean mIsBound = false;
        ServiceDataCollector mService;
        private final WeakReference<BluetoothService> mMyService;

        DataCollectorServiceConnection(BluetoothService svc) {
            mMyService = new WeakReference<>(svc);
        }

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            BluetoothService myService = mMyService.get();
            if (myService == null)
                return;

            mService = ((ServiceDataCollector.DataCollectorServiceBinder) service).getService();
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className)
        {
            mIsBound = false;
        }

        ServiceDataCollector getService()
        {
            return mService;
        }
    }

    /**
     * Default query interval for the road-noninvasive-mobile class until a connect reads
     * FBZ_MEAS_INTERVAL.
     */
    private int mMARWISMeasureInterval = 1000;

    /**
     * Always stops the current collection first. It restarts only if the station has at least one
     * device whose class is not the cloud-height simulator; a station holding only a simulator
     * leaves collection stopped.
     */
    private void startDataCollector()
    {
        stopDataCollector();

        // One of the devices at least has to have a measuring role in order to start the data collector
        boolean haveMeasuringDevice = false;
        if (mBTCurConnStation != null) {
            for (BluetoothStationDevice dev : mBTCurConnStation.Devices)
            {
                // The cloud-height simulator does not count as measuring; at least one other
                // device is needed to start collection.
                if (dev.UMBDeviceClass != UMB_Address.UMB_CLASS_DEVICE_CH_SIMULATOR)
                {
                    haveMeasuringDevice = true;
                }
            }
        }

        if (haveMeasuringDevice) {
            ServiceDataCollector dataCollector = mDataCollectorServiceConnection.getService();

            if (dataCollector != null) {
                // Each start gets a new query interface object, the station's measurement record,
                // the database and a UMB address built from MasterUMBAddr.
                dataCollector.StartCollection(new DataCollector_QueryInterface(),
                        mBTCurConnStation.getMeasStation(),
                        mDBMeasurement,
                        new UMB_Address(new UInt16(mBTServicePreferences.MasterUMBAddr)));
            }
        }
    }

    private void stopDataCollector()
    {
        ServiceDataCollector dataCollector = mDataCollectorServiceConnection.getService();

        if (dataCollector != null)
            dataCollector.StopCollection();
    }

    /**
     * Reached from a station's suspend callback. Nothing happens if the collector is not bound
     * yet.
     */
    private void suspendDataCollector(Boolean isSuspend)
    {
        ServiceDataCollector dataCollector = mDataCollectorServiceConnection.getService();

        if (dataCollector != null)
            dataCollector.SuspendCollection(isSuspend);
    }

    /**
     * The collector's view of this service. Its methods read preferences at call time, so transmit
     * interval and cloud settings apply without a restart.
     */
    private class DataCollector_QueryInterface implements ServiceDataCollector.DataCollector_QueryInterface {

        @Override
        public UMB_Response DataCollector_UMBQuery(UMB_Request Request) {
            return UMBQuery(Request);
        }

        @Override
        public int DataCollector_GetQueryInterval(int UMBAddress) {
            // MARWIS devices use their own measuring interval
            if (UMB_Address.extractClassID(UMBAddress) == UMB_Address.UMB_CLASS_SENSOR_ROAD_NONINVASIVE_MOBILE) {
                return mMARWISMeasureInterval;
            }
            else {
                return mBTServicePreferences.DefaultPollingRate;
            }
        }

        @Override
        public int DataCollector_GetTransmitInterval() {
            return mBTServicePreferences.TransIntervalMS;
        }

        @Override
        public boolean DataCollector_isCloudServiceEnabled() {
            return mBTServicePreferences.SmartViewEnabled;
        }
    }

    /*****************************************************************************************************
     * Other Helper methods
     *****************************************************************************************************/

    private boolean mRunning = false;

    /* do initialize modules explicit, do not put initializers in onCreate */
    private void initializeService()
    {
        if (!mRunning) {

            mDBMeasurement = DBMeasurement.getInstance(this);
            mDBMeasurement.open();

            if (mBTAdapter == null) {
                Log.e(TAG, "Device does not support Bluetooth");
                return;
            }

            IntentFilter btfilter = new IntentFilter();
            btfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            btfilter.addAction(BluetoothDevice.ACTION_UUID);
            btfilter.addAction(BluetoothDevice.ACTION_FOUND);
            btfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            btfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            btfilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            btfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            
            registerReceiver(mBTConnReceiver, btfilter);

            /* bind the measuring service */
            bindService(new Intent(this, ServiceDataCollector.class), mDataCollectorServiceConnection, Context.BIND_AUTO_CREATE);

            /* check that Bluetooth is enabled */
            if (!mBTAdapter.isEnabled()) {
                Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                enableBTintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableBTintent);
            } else {
                // Setting up the BTClientList (Phase 1)
                finishInitializeService();
            }
        }
    }

    /**
     * Phase 2: it rescans bonded devices, marks the service running so later binds skip phase 1,
     * and starts listening for inbound links.
     */
    private void finishInitializeService()
    {
        // Setting up the BTClientList (Phase 2)
        updateValidStationList();

        mRunning = true;

        // Setting up the BTServer
        startBTServer();
    }

    /*****************************************************************************************************
     * BroadcastReceiver
     *****************************************************************************************************/

    private static class BTConnectionReceiver extends BroadcastReceiver
    {
        private final WeakReference<BluetoothService> mService;

        public BTConnectionReceiver(BluetoothService Service) {
            mService = new WeakReference<>(Service);
        }

        /**
         * Handles the actions registered in initializeService. Only UUID, bond-state and
         * adapter-state changes act; the other branches only read the device.
         */
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDevice device;
            BluetoothService service = mService.get();

            if (service == null)
                return;

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
            {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // dev-notes: do nothing here, drop in initiative by doDeviceConnect
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) ||
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction()))
            {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // dev-notes: do nothing here, dropped automatically by data-worker's
                // ioexception handler or keep-alive disconnect
            }

            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // dev-notes: do nothing here
            }

            // Service discovery results have arrived, so a device's UUIDs may now include SPP and
            // make it a station.
            if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())) {
                // dev-notes: do update station list, such call may results state-changes
                service.updateValidStationList();
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
            {
                // -1 marks a missing extra, which matches no bond state checked below.
                int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int oldBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // update cached stations:
                service.updateValidStationList();

                // secondary process bond state, may results in connect request
                if (newBondState == BluetoothDevice.BOND_BONDED && btDevice != null) {
                    SyncToast.showToast(service.getApplicationContext(),
                            "New BT-Device detected. Trying to initiate connection",
                            Toast.LENGTH_LONG);
                    service.connectBTDevice(btDevice, false);
                }

                // Unpairing the target resets the stored name to the default. While the default is
                // stored, every device counts as the target, so the reset just writes the default
                // again.
                if (newBondState == BluetoothDevice.BOND_NONE &&
                        oldBondState == BluetoothDevice.BOND_BONDED &&
                        btDevice != null) {
                    // was the target device? reset device name to default
                    if (service.mBTDeviceConnMgr.isTargetDevice(btDevice))
                        service.mBTDeviceConnMgr.resetTargetDevice();
                }
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Rescans and restarts the server once the adapter is on.
                if (newState == BluetoothAdapter.STATE_ON) {
                    service.updateValidStationList();
                    service.startBTServer();

                } else if (newState == BluetoothAdapter.STATE_OFF) {
                    service.doDeviceDisconnect();
                    service.stopBTClient();
                    service.stopBTServer();

                } else if (newState == BluetoothAdapter.STATE_TURNING_ON) {
                    /* Setting up the BTClientList (Phase 2) */
                    service.finishInitializeService();
                }
            }
        }
    }

    /**
     * Holds only a weak reference to the service. It is registered in initializeService and
     * unregistered in onUnbind.
     */
    private final BTConnectionReceiver mBTConnReceiver = new BTConnectionReceiver(this);

    /*****************************************************************************************************
     * Binder passing service reference
     *****************************************************************************************************/

    public class BTConnServiceBinder extends Binder {
        /**
         * Gives bound clients in the same process direct access to this service instance.
         */
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    // interface with client
    private final IBinder mBinder = new BTConnServiceBinder();
}
