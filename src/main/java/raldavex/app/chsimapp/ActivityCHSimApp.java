/*
 * Main screen of the app: it waits for Bluetooth runtime permissions where the platform requires
 * them, then loads preferences, shows the measurement fragment, puts a status LED in the action
 * bar, binds the Bluetooth service and listens for local broadcasts. Connection, device-status and
 * firmware broadcasts arrive in the nested receiver, which drives the initialization progress
 * dialog, the LED colour and the firmware dialogs. The nested service connection is the only route
 * to the bound service and its current station, so every status check returns "nothing connected"
 * until binding completes. The firmware download service runs between onStart and onStop, and
 * firmware dialogs open only between onResume and onPause.
 */
package raldavex.app.chsimapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.device.BluetoothStationDeviceStatus;
import raldavex.device.CHSIM.BluetoothStationDeviceStatus_CHSIM;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.device.FragmentFirmwareUpdateRunning;
import raldavex.utils.RaldavexProgressDialog;
import raldavex.utils.OneShotClickListener;
import raldavex.utils.SyncToast;
import raldavex.utils.fwupdate.FirmwareFileInformation;
import raldavex.utils.fwupdate.FragmentFirmwareUpdateAvailable;
import raldavex.utils.fwupdate.ServiceFirmwareDownload;

/**
 * Registered as a preference listener in InitMembers so the cached unit and firmware flags stay
 * current without rereading preferences on every use.
 */
public class ActivityCHSimApp extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from preferences, but handed to the measurement fragment only when that fragment is
     * first created.
     */
    private boolean mUseImperialUnits;
    /**
     * Gates only the firmware update dialog; the firmware information dialog is shown regardless
     * of this flag.
     */
    private boolean mFWUpdateEnabled;
    SharedPreferences mSharedPref;
    private LocalBroadcastManager mBroadcastManager =null;
    private Snackbar mExitSnackbar = null;
    /**
     * Created with the activity, before binding, so its getters are usable at any time and simply
     * return null until onServiceConnected runs.
     */
    private final MyBluetoothServiceConnection mBTServiceConnection = new MyBluetoothServiceConnection(this);
    /**
     * Set when a device starts initializing and cleared as soon as any other connection state
     * arrives.
     */
    private RaldavexProgressDialog mDevInitProgressDialog = null;
    /**
     * Counts failed initializations in a row; a successful connection resets it to zero.
     */
    private int mDevInitFailedCount=0;
    /**
     * Latest firmware description from the download service; each firmware broadcast replaces it.
     */
    private FirmwareFileInformation mFirmwareInfo;

    private ImageView mAppStatusLED;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 31 no runtime grant is checked here and initialization runs at once; from API
        // 31 both connect and scan must already be granted, otherwise an explanation dialog is
        // shown first.
        if (Build.VERSION.SDK_INT >= 31)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.msg_bluetooth_use_title);
                builder.setMessage(R.string.msg_bluetooth_use);
                // Both permissions are requested together under code 22, and the answer comes back
                // in onRequestPermissionsResult.
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN} , BLUETOOTH_PERMISSION_REQUEST_CODE));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                // Marks that InitMembers ran, which onDestroy relies on before undoing its
                // registrations.
                mPermissionOK = true;
                InitMembers();
            }
        else {
            mPermissionOK = true;
            InitMembers();
        }
    }

    private final int BLUETOOTH_PERMISSION_REQUEST_CODE = 22;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            // Only the first entry, BLUETOOTH_CONNECT by the order of the request array, decides;
            // an empty result array, as when the request is interrupted, falls through to the
            // refusal dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionOK = true;
                InitMembers();
                // After initializing, this instance finishes and restarts itself; the new instance
                // finds the permissions granted in onCreate, and this one's onDestroy unregisters
                // what InitMembers set up because mPermissionOK is already true.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth permission");
                builder.setMessage("CH-Simulator App cannot run without bluetooth permissions!");
                // Dismissing the refusal dialog with OK closes the activity.
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
                builder.create().show();
            }
        }
    }
    /**
     * Preferences must load before the fragment is built because mUseImperialUnits becomes its
     * argument, and setContentView must come before the fragment lookup by container id.
     */
    private void InitMembers(){
        mSharedPref= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With readAgain false, defaults from the XML are written only the first time, so values
        // the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_app, false);
        LoadCurrentPreferenceValues();
        mSharedPref.registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.activity_chsimapp);

        FragmentManager fm =  getSupportFragmentManager();

        // After a recreation the fragment manager may already hold the fragment, so it is reused
        // and shown instead of adding a second one.
        FragmentMeasureData frag = (FragmentMeasureData)fm.findFragmentById(R.id.fragment_measure_data);
        if(frag == null) {
            frag = new FragmentMeasureData();
            frag.setArguments(FragmentMeasureData.prepareArgs(mUseImperialUnits));
            // A retained fragment survives configuration changes, so its units argument keeps the
            // value from when it was first created.
            frag.setRetainInstance(true);
            fm.beginTransaction().replace(R.id.fragment_measure_data, frag).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(frag).commit();
        }
        mAppStatusLED= new ImageView(getApplicationContext());
        mAppStatusLED.setClickable(true);
        mAppStatusLED.setOnClickListener(new OneShotClickListener(5000) {
            @Override
            public void onClicked(View v) {
                ToastDeviceStatus();
            }
        });
        // If the theme has no action bar the LED is never displayed, though
        // internalUpdateAppStatus still sets its image.
        ActionBar ab=getSupportActionBar();
        if (ab != null) {
            ab.setCustomView(mAppStatusLED);
            ab.setDisplayShowCustomEnabled(true);
        }
        Intent bindIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE creates the service if needed; binding finishes asynchronously, so
        // getService stays null until onServiceConnected.
        bindService(bindIntent, mBTServiceConnection, BIND_AUTO_CREATE);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.INTENT_BT_DEVICELIST_CHANGED);
        intentFilter.addAction(BluetoothService.INTENT_BT_CONNECTION_CHANGED);
        intentFilter.addAction(BluetoothStation.INTENT_BT_DEVICESTATUS_UPDATED);
        intentFilter.addAction(ServiceFirmwareDownload.INTENT_FW_AVAILABLE);
        // Registered with the local broadcast manager, so only broadcasts sent inside this process
        // through the same manager reach the receiver.
        mBroadcastManager.registerReceiver(mMyBroadcastReceiver, intentFilter);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("DUMMY", true);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onPause() {
        // Clearing this makes checkFWUpdate return early, so no dialog fragment is shown while the
        // activity is paused.
        mActivityStarted = false;
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mActivityStarted = true;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Each start launches the firmware download service with the default list URL and list
        // name; onStop stops it, so firmware checks run only while the activity is visible.
        Intent fileDownloadIntern = new Intent(this, ServiceFirmwareDownload.class);
        fileDownloadIntern.putExtra(ServiceFirmwareDownload.INTENT_EXTRA_FW_DEFAULT_URL,getString(R.string.pref_fwupdate_url_default));
        fileDownloadIntern.putExtra(ServiceFirmwareDownload.INTENT_EXTRA_FW_BASE_LIST_NAME,"FirmwareFileList");
        startService(fileDownloadIntern);

    }
    @Override
    protected void onStop() {
        stopService(new Intent(this, ServiceFirmwareDownload.class));
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // mSharedPref and mBroadcastManager are assigned only in InitMembers; without this guard,
        // leaving after a refused permission would dereference null fields.
        if (mPermissionOK) {
            mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
            mBroadcastManager.unregisterReceiver(mMyBroadcastReceiver);
            unbindService(mBTServiceConnection);
        }
        super.onDestroy();
    }
    // Reloads the cached preference values whenever a preference changes.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LoadCurrentPreferenceValues();
    }

    /**
     * Each key is the resource entry name of the string, not its text; the default is parsed with
     * parseBoolean, so any default text other than "true", ignoring case, gives false.
     */
    public void LoadCurrentPreferenceValues(){
        mUseImperialUnits=
                mSharedPref.getBoolean(getResources().getResourceEntryName(R.string.pref_use_imperial_units),
                        Boolean.parseBoolean(getString(R.string.pref_use_imperial_units_default)));
        mFWUpdateEnabled=
                mSharedPref.getBoolean(getResources().getResourceEntryName(R.string.pref_fwupdate_enabled),
                        Boolean.parseBoolean(getString(R.string.pref_fwupdate_enabled_default)));

    }
    private void ToastDeviceStatus(){
        String str;
        // Returns null until the service is bound, so the toast shows "No sensor connected"
        // before binding, when no CHSIM device is found and while its status is not read.
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        BluetoothStationDevice_CHSIM device = null;
        if (station!=null) {
            device = station.findDevice(BluetoothStationDevice_CHSIM.class);
        }
        if (device !=null && device.getDeviceStatus() != null) {
            // Builds HTML with italic values and line breaks, rendered below in legacy mode so the
            // markup appears as formatting in the toast.
            str = "Device status: <i>"+device.getDeviceStatus().getDeviceStatus(getApplicationContext())+ "</i><br/>";
            str+= "Measure status: <i>"+device.getDeviceStatus().getMeasureStatus(getApplicationContext()) +"</i><br/>";
        } else {
            str = "No sensor connected";
        }
        SyncToast.showToast(getApplicationContext(), HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_actionbar, menu);
        MenuItem item = menu.findItem(R.id.action_device_settings);
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        boolean conn = false;
        if (station != null) conn = station.isConnected();
        if (conn)
            item.setIcon(R.drawable.ic_sensor_connected);
        else
            item.setIcon(R.drawable.ic_sensor_disconnected);

        return true;
    }

    @Override
    public void onBackPressed() {
        // The snackbar is created once and reused; a second back press while it is still visible
        // disconnects the Bluetooth device, if the service is bound, and closes the task, while
        // the first press only shows it.
        if (mExitSnackbar==null)
            mExitSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.msg_press_back_again_to_exit, Snackbar.LENGTH_SHORT);

        if(mExitSnackbar.isShown()) {
            if (mBTServiceConnection.getService() != null) {
                mBTServiceConnection.getService().disconnectBTDevice();
            }
            finishAndRemoveTask();
        }
        else {
            mExitSnackbar.show();
        }
    }
    /**
     * Returns true when there is nothing to acknowledge, letting the caller go straight to the
     * update check; returns false while an information dialog is pending, and that dialog's
     * dismiss listener stores the acknowledgement and then calls showFWUpdateDialog itself.
     */
    private boolean showFWInfoDialog(){
        if (mFirmwareInfo!=null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!mFirmwareInfo.isAcknowledged(prefs)) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                FragmentFirmwareUpdateAvailable prev = (FragmentFirmwareUpdateAvailable) getSupportFragmentManager().findFragmentByTag("dialog_fw_available");
                // An existing dialog with this tag means one is already open, so none is added and
                // false is still returned.
                if (prev == null) {
                    FragmentFirmwareUpdateAvailable frag = FragmentFirmwareUpdateAvailable.newInstance(mFirmwareInfo);
                    // newInstance may return null; then no dialog appears, yet false is returned
                    // and the update dialog is not offered.
                    if (frag != null) {
                        frag.setShowsDialog(true);
                        ft.addToBackStack(null);
                        frag.setDismissListener(dialog -> {
                            mFirmwareInfo.setAcknowledge(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
                            showFWUpdateDialog();
                        });
                        frag.show(getSupportFragmentManager(), "dialog_fw_available");
                    }
                }
                ft.commit();
                return false;
            }
        }
        return true;
    }
    /**
     * Offers an update only when firmware info exists, updates are enabled, the station is
     * connected, a CHSIM device is found, its software version is lower than the offered one and
     * the device class matches. Example: device version 10 against file version 12 of the same
     * class opens the dialog; 12 against 12 does not.
     */
    private void showFWUpdateDialog(){
        final BluetoothStation station = mBTServiceConnection.getCurConnStation();
        if (mFirmwareInfo!=null && mFWUpdateEnabled && station !=null) {
            BluetoothStationDevice device = station.findDevice(BluetoothStationDevice_CHSIM.class);
            if (station.isConnected() && device !=null &&
                    device.getDeviceConfig().SWVersion < mFirmwareInfo.SWVersion &&
                    device.UMBDeviceClass == mFirmwareInfo.UMBDeviceClass)
            {
                // Create and show the dialog.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The tag lookup keeps repeated broadcasts from stacking several update dialogs.
                FragmentFirmwareUpdateRunning prev = (FragmentFirmwareUpdateRunning) getSupportFragmentManager().findFragmentByTag("dialog_fw_update");
                if (prev == null) {
                    // The device class is passed along so the update dialog works with the same
                    // device type found here.
                    FragmentFirmwareUpdateRunning frag = FragmentFirmwareUpdateRunning.newInstance(mFirmwareInfo, device.getClass());
                    frag.setShowsDialog(true);
                    ft.addToBackStack(null);
                    frag.show(getSupportFragmentManager(), "dialog_fw_update");
                }
                ft.commit();
            }
        }
    }
    private void checkFWUpdate(){
        // Dialog fragments are shown only between onResume and onPause. A firmware broadcast that
        // arrives while paused is kept in mFirmwareInfo, but no dialog appears until the next
        // broadcast that triggers a check.
        if (!mActivityStarted) return;
        if (showFWInfoDialog())
            showFWUpdateDialog();
    }

    private boolean mActivityStarted=false;
    private boolean mPermissionOK=false;
    private final MyBroadcastReceiver mMyBroadcastReceiver = new MyBroadcastReceiver(this);
    /**
     * Static and holding the activity weakly, so a pending broadcast does not keep a destroyed
     * activity alive; a cleared reference makes the broadcast a no-op.
     */
    private static final class MyBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<ActivityCHSimApp> mActivity;

        public MyBroadcastReceiver(ActivityCHSimApp activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityCHSimApp activity = mActivity.get();
            if (activity == null)
                return;

            final String action = intent.getAction();
            if(action==null)
                return;
            // The device states handled are: initializing opens the non-cancelable dialog,
            // connected closes it and fetches the connected station, failed closes it and counts a
            // failed initialization. Any other value only closes the dialog.
            if(action.equals(BluetoothService.INTENT_BT_CONNECTION_CHANGED))
            {
                BluetoothStation station = null;
                boolean dismissBar = false;
                // Connection states are handled only when the service is bound and the intent has
                // extras; otherwise only the LED is refreshed.
                if (activity.mBTServiceConnection.getService()!=null && intent.getExtras()!=null) {
                    // A missing state extra reads as 0 and is then treated as whatever state 0 is.
                    int state = intent.getExtras().getInt(BluetoothService.EXTRA_DEVICE_STATE);
                    if (state == BluetoothService.DEVICE_STATE_INITIALIZING) {
                        String name = intent.getStringExtra(BluetoothService.EXTRA_DEVICE_NAME);
                        activity.mDevInitProgressDialog = new RaldavexProgressDialog();
                        activity.mDevInitProgressDialog.setCancelable(false);
                        activity.mDevInitProgressDialog.setMessage(activity.getResources().getString(R.string.msg_device_initializing) + "...\n(" + name + ")");
                        activity.mDevInitProgressDialog.setIndeterminate(true);
                        activity.mDevInitProgressDialog.show(activity.getSupportFragmentManager());
                    } else {
                        dismissBar=true;
                        if (state == BluetoothService.DEVICE_STATE_CONNECTED) {
                            station = activity.mBTServiceConnection.getCurConnStation();
                            activity.mDevInitFailedCount = 0;
                        } else if (state == BluetoothService.DEVICE_STATE_FAILED) {
                            // The counter resets only when a connection succeeds. The
                            // toast first appears on the second failure in a row and again on
                            // every failure after that.
                            activity.mDevInitFailedCount++;
                            if (activity.mDevInitFailedCount >= 2)
                                SyncToast.showToast(activity,activity.getResources().getString(R.string.msg_device_not_ready), Toast.LENGTH_LONG);
                        }
                    }
                    if(dismissBar) {
                        if (activity.mDevInitProgressDialog != null) {
                            // dismissAllowingStateLoss lets the dialog close even if the activity
                            // has already saved its state, where a plain dismiss could throw.
                            activity.mDevInitProgressDialog.dismissAllowingStateLoss();
                            activity.mDevInitProgressDialog = null;
                        }
                    }
                }
                // station is non-null only after a successful connection, so the
                // firmware check runs only for a connected device.
                if (station!=null)
                {
                    activity.checkFWUpdate();
                }
                activity.updateAppStatus();
            }
            // Each heartbeat's status update refreshes the LED.
            if (action.equals(BluetoothStation.INTENT_BT_DEVICESTATUS_UPDATED))
            {
                if (activity.mBTServiceConnection.getService() != null)
                    activity.updateAppStatus();
            }
            if(action.equals(ServiceFirmwareDownload.INTENT_FW_AVAILABLE)){
                final Bundle extras = intent.getExtras();
                if(extras!=null) {
                    // A broadcast whose extras lack the file info sets mFirmwareInfo to null,
                    // discarding earlier information.
                    activity.mFirmwareInfo = (FirmwareFileInformation) extras.get(ServiceFirmwareDownload.INTENT_EXTRA_FW_FILEINFO);
                    if(activity.mFirmwareInfo!=null) {
                        activity.checkFWUpdate();
                    }
                }
            }
        }
    }
    /**
     * Broadcasts and service callbacks may arrive off the main thread, and views may only change
     * on it, so the work is posted there when needed.
     */
    private void  updateAppStatus() {
        if (Looper.myLooper() != Looper.getMainLooper())
            runOnUiThread(this::internalUpdateAppStatus);
        else
            internalUpdateAppStatus();
    }
    private void internalUpdateAppStatus(){
        // The LED goes gray when there is no station or it is not connected. It shows green only
        // when device and measure status are both OK, yellow for the NIR error alone, and red for
        // any other value or a missing status.
        boolean disconnected=true;
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        if (station !=null) {
            disconnected=!station.isConnected();
            BluetoothStationDevice_CHSIM device = station.findDevice(BluetoothStationDevice_CHSIM.class);
            if (device!=null) {
                BluetoothStationDeviceStatus_CHSIM status = device.getDeviceStatus();
                if (status!=null) {
                    if((status.getDeviceStatus()==BluetoothStationDeviceStatus.DEV_STATUS_OK)&&(status.getMeasureStatus()==BluetoothStationDeviceStatus.MEASURE_STATUS_OK))
                        mAppStatusLED.setImageResource(R.drawable.jog_tab_target_green);
                    else if (status.getDeviceStatus()==BluetoothStationDeviceStatus_CHSIM.CHSIM_DEV_STATUS_NIR_ERROR)
                        mAppStatusLED.setImageResource(R.drawable.jog_tab_target_yellow);
                    else mAppStatusLED.setImageResource(R.drawable.jog_tab_target_red);
                }
                else mAppStatusLED.setImageResource(R.drawable.jog_tab_target_red);
            }
        }
        // Applied after the colour choice, so a disconnected station always ends gray whatever
        // status it last reported.
        if (disconnected)
            mAppStatusLED.setImageResource(R.drawable.jog_tab_target_gray);
        // Forces onCreateOptionsMenu to run again so the connected or disconnected icon matches
        // the LED.
        invalidateOptionsMenu();
    }
    /**
     * Bridges the bound service to the activity; getService and getCurConnStation return null
     * until the binder has been received.
     */
    private static final class MyBluetoothServiceConnection implements ServiceConnection {
        private final WeakReference<ActivityCHSimApp> mActivity;
        BluetoothService mService=null;

        MyBluetoothServiceConnection(ActivityCHSimApp activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ActivityCHSimApp activity = mActivity.get();
            if (activity == null)
                return;
            // The cast assumes the binder comes from the service's own in-process binder class;
            // once the service is stored the LED is refreshed right away.
            mService = ((BluetoothService.BTConnServiceBinder)binder).getService();
            activity.updateAppStatus();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            ActivityCHSimApp activity = mActivity.get();
            if (activity == null)
                return;
        }
        BluetoothService getService()
        {
            return mService;
        }
        BluetoothStation getCurConnStation() {
            if (mService!=null)
                return mService.getCurConnStation();
            else
                return null;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            openSettingsView();
            return true;
        } else if (itemId == R.id.action_device_settings) {
            openDeviceSettingsView();
            return true;
        } else if (itemId == android.R.id.home) {
            // The home button shows the same status toast as tapping the LED.
            this.ToastDeviceStatus();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void openDeviceSettingsView() {
        // start device settings activity
        Intent i = new Intent(this, ActivityDevice.class);
        startActivity(i);
    }
    public void openSettingsView() {
        // start preferences activity
        Intent i = new Intent(this, ActivityPreferences.class);
        startActivity(i);
    }
}
