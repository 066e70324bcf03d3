package raldavex.app.chsimapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.device.FragmentDeviceList;
import raldavex.utils.RaldavexProgressDialog;
import raldavex.utils.SyncToast;

/**
 * This activity displays the connected device and allows the users to change basic settings of the device and/or modify connection.
 */
public class ActivityDevice extends AppCompatActivity implements FragmentDeviceList.FragmentDeviceListInterface {

	// Debugging
	private static final String TAG = "ActivityDeviceList";

	/**
	 * The list of stations obtained from the BluetoothService
	 */
	private ArrayList<BluetoothStation> mStationList = new ArrayList<BluetoothStation>();
	/**
	 * Set in internalUpdateBTDeviceList to the last connected station of the list;
	 * handleActivityExit skips the unsaved-change check while it is null.
	 */
	private BluetoothStation mStationSelected = null; // Point to the current connected BluetoothStation or null

	/**
	 * Holds at most one progress dialog; every state change dismisses the current one before a new
	 * one is shown.
	 */
	private RaldavexProgressDialog mDevInitProgressDialog = null;
	/**
	 * Both helpers hold the activity only weakly, so a late service or broadcast callback after
	 * destruction returns early instead of using a dead activity.
	 */
	private MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);
	private MyBroadcastRecevier mBroadcastReceiver = new MyBroadcastRecevier(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);

		// bind
		Intent intent = new Intent(this, BluetoothService.class);
		// The service list arrives asynchronously through onServiceConnected, so mStationList is
		// still empty for the rest of onCreate.
		bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// take saved instance if any
		Fragment hiddendf = getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device);
		// After recreation the retained fragment is already in the container; replacing it would
		// drop its state, so it is only shown.
		if(hiddendf != null) {
			ft.show(hiddendf);
		} else {
			Fragment f = FragmentDeviceList.newInstance(mStationList);
			f.setRetainInstance(true);
			ft.replace(R.id.fragmentcontainer_device, f);
		}
		ft.commit();

		// show the message while no station is known (hidden again when the device list gets updated)
		if (mStationList.isEmpty()) {
			TextView v = findViewById(R.id.device_bluetoothOff);
			v.setText(R.string.msg_device_not_connected);
			v.setVisibility(View.VISIBLE);
		}

		// Checked after the "not connected" text so that, when Bluetooth is off, this message
		// overwrites it in the same view.
		if(BluetoothService.isEnabled() == false) {
			TextView v = findViewById(R.id.device_bluetoothOff);
			v.setText(R.string.msg_bt_off);
			v.setVisibility(View.VISIBLE);
		}

		// Subscribe to connection and device list changes broadcast by the BluetoothService
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(BluetoothService.INTENT_BT_CONNECTION_CHANGED);
		intFilter.addAction(BluetoothService.INTENT_BT_DEVICELIST_CHANGED);
		// Registered last, after the fragment transaction is committed; the receiver looks up the
		// container fragment and assumes one is present.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intFilter);
	}

	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		// Pops fragments first, such as the settings shown over the list, so the unsaved-change
		// check only runs when leaving the activity itself.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} 
		else {
			if(handleActivityExit()) super.onBackPressed();
		}
	}

	@Override
	public boolean onNavigateUp() {
		FragmentManager fm = getSupportFragmentManager();
		// process any internal back stack
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		else  {
			// no back stack? 
			if(handleActivityExit()) {
				// do default action: shows parent activity
				return super.onNavigateUp();
			}
			else
				return false;
		}
	}

	/**
	 * This function checks if there are unapplied changes in the settings and prompts the user accordingly.
	 * 
	 * @return boolean: FALSE: there are changes still to save, TRUE: no unsaved changes.
	 */
	public boolean handleActivityExit() {
		BluetoothStationDevice_CHSIM curDev;

		// If there are no stations/devices bound to this activity, then just go!
		if(mStationSelected == null) return true;

		// otherwise check if there are config changes...
		curDev = mStationSelected.findDevice(BluetoothStationDevice_CHSIM.class);
		// Returning false keeps the activity open; the dialog then finishes it after either
		// button.
		if((curDev != null) && (curDev.getDeviceConfig().isModified())) {		
			ConfigChangedDialogFragment.newInstance(curDev).show(getSupportFragmentManager(), "Commit changes");
			return false;
		}
		else return true;
	}

	@Override
	protected void onDestroy() {
		// Must mirror onCreate: the receiver and the binding are both created there and released
		// only here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

		// unbind the service
		unbindService(mBTServiceConnection);
		super.onDestroy();
	}

	/**
	 * This method should ONLY called from the UI thread, ie. activity.runOnThread(..)
	 * The method is used to update the internal devicelist and make visible which devices are still available/ paired
	 * 
	 * @param stationList the stations currently known by the BluetoothService
	 */
	private synchronized void internalUpdateBTDeviceList(ArrayList<BluetoothStation> stationList) {
		// The lock is on the list object seen at entry; the field is reassigned right after, so a
		// later caller may lock a different object.
		synchronized(mStationList) {
			mStationList = stationList;
			// Decide which station to bind
			mStationSelected = null;
			if(mStationList != null) {
				// if there is a connected station in the stationlist, then show the settings of its device
				for(BluetoothStation station: mStationList) {
					// A connected station pushes a settings fragment onto the back stack unless one
					// is shown; with several connected stations, the last one stays selected.
					if(station.isConnected() == true) {
						mStationSelected = station;

						FragmentDeviceSettings detailFrag = null;

						// This throws if the container is empty, so it relies on onCreate having
						// committed a fragment first. A replace still pending counts as shown.
						getSupportFragmentManager().executePendingTransactions();
						if(getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device).getClass().equals(FragmentDeviceSettings.class)) {
							detailFrag = (FragmentDeviceSettings) getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device);
						}

						if(detailFrag == null) {
							detailFrag = FragmentDeviceSettings.newInstance(mStationSelected.findDevice(BluetoothStationDevice_CHSIM.class));
							detailFrag.setRetainInstance(true);

							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.fragmentcontainer_device, detailFrag);
							ft.addToBackStack(null);
							// State loss is allowed because updates can arrive from the service after
							// onSaveInstanceState.
							ft.commitAllowingStateLoss();
						}
					}
				}// end of looping all stations

				if (mStationList.isEmpty() == false)
				{
					TextView v = findViewById(R.id.device_bluetoothOff);
					v.setVisibility(View.GONE);
				}
			}// end if arraylist ok


			// Posted rather than run at once, so the list fragment sees any replace done above
			// before it is looked up.
			runOnUiThread(() -> {
				// If current fragment is the list, then update the list, so user can see the available devices we get!
				FragmentDeviceList f = null;
				if(getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device).getClass().equals(FragmentDeviceList.class)) {
					f = (FragmentDeviceList) getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device);
				}
				// if its not null, update
				if(f != null) {
					f.handleDeviceListUpdate(mStationList);
				}
			});
		}
	}

	/**
	 * This method updates the internal device list/state, but will run on the UI thread, so it can be safely called from other threads
	 * 
	 */
	private void updateBTDeviceList(ArrayList<BluetoothStation> stationList) {
		// Off the main thread the update is posted; on it, the update runs at once, so
		// onServiceConnected updates with no delay.
		if (Looper.myLooper() != Looper.getMainLooper()) runOnUiThread(() -> {
			internalUpdateBTDeviceList(stationList);
		});
		else internalUpdateBTDeviceList(stationList);
	}

	@Override
	public void onDeviceClick(BluetoothStation station) {
		if(station.isConnected())
		{
			// create fragment for this device
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			FragmentDeviceSettings f = FragmentDeviceSettings.newInstance(station.findDevice(BluetoothStationDevice_CHSIM.class));
			f.setRetainInstance(true);
			ft.replace(R.id.fragmentcontainer_device, f);
			ft.addToBackStack(null);
			ft.commit();
		}
		else
		{
			// Does nothing until the service is bound; the list changes afterwards through the
			// connection broadcasts.
			if(mBTServiceConnection.getService() != null) mBTServiceConnection.getService().connectBTDevice(station.BTDevice, true);
		}

	}

	/**
	 * mIsBound boolean variable to be true when service is connected and false if service is disconnected
	 * 
	 * A ServiceConnection is used to bind/unbind from the BluetoothService.
	 * 
	 */
	private static final class MyServiceConnection implements ServiceConnection {
		/**
		 * Written but never read here; callers test getService() for null instead.
		 */
		boolean mIsBound = false;
		private BluetoothService mService;
		private WeakReference<ActivityDevice> mActivity;

		public MyServiceConnection(ActivityDevice activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ActivityDevice activity = mActivity.get();
			if (activity == null) return; // Activity is not accessible anymore

			BluetoothService.BTConnServiceBinder binder = (BluetoothService.BTConnServiceBinder) iBinder;
			// mService is not cleared in onServiceDisconnected, so getService() can return a
			// service that has since disconnected.
			mService = binder.getService();
			mIsBound = true;
			activity.updateBTDeviceList(mService.getValidDeviceList());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIsBound = false;
		}

		public BluetoothService getService() {
			return mService;
		}
	}

	/* ***** broadcast receiver for connection and disconnection to BT station ***** */
	/**
	 * Private static class holding only a weak reference to the activity.
	 */

	private static final class MyBroadcastRecevier extends BroadcastReceiver {

		private WeakReference<ActivityDevice> mActivity;

		public MyBroadcastRecevier(ActivityDevice activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ActivityDevice activity = mActivity.get();
			if (activity == null) {
				return; // Activity is not accessible anymore
			}
			
			BluetoothService btservice;
			FragmentDeviceSettings f = null;
			BluetoothStationDevice_CHSIM curDevice = null;
			String devname ="";

			if (intent.getAction().equals(BluetoothService.INTENT_BT_DEVICELIST_CHANGED)) 
			{
				// If service is bound, then update, otherwise goodbye!
				btservice = activity.mBTServiceConnection.getService();
				if(btservice != null) activity.updateBTDeviceList(btservice.getValidDeviceList());
			}

			// The states used are connecting, initializing, connected and failed; other values only
			// dismiss the dialog.
			if (intent.getAction().equals(BluetoothService.INTENT_BT_CONNECTION_CHANGED)) 
			{
				btservice = activity.mBTServiceConnection.getService();
				if(btservice != null)
				{
					BluetoothStation curStation = null;
					// Check if current fragment is the detail fragment: if yes, then update detail panel, otherwise do nothing
					// null value gets send if connection is closed, etc!
					if(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device).getClass().equals(FragmentDeviceSettings.class))
					{
						f = (FragmentDeviceSettings) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device);
					}

					// Get all intent extears
					Bundle extras = intent.getExtras();
					devname = intent.getStringExtra(BluetoothService.EXTRA_DEVICE_NAME);
					// switch - based on status of connection process, further settings
					switch (extras.getInt(BluetoothService.EXTRA_DEVICE_STATE))
					{
					case BluetoothService.DEVICE_STATE_CONNECTED:
						curStation = btservice.getCurConnStation();
						if(curStation != null) curDevice = curStation.findDevice(BluetoothStationDevice_CHSIM.class);
						if(activity.mDevInitProgressDialog != null) { activity.mDevInitProgressDialog.dismiss(); activity.mDevInitProgressDialog = null; }
						break;
					case BluetoothService.DEVICE_STATE_FAILED: // no connection so just ensure that all progress dialog gets removed
						if(activity.mDevInitProgressDialog != null) { activity.mDevInitProgressDialog.dismiss(); activity.mDevInitProgressDialog = null; }
						SyncToast.showToast(activity, activity.getResources().getString(R.string.msg_device_not_ready), Toast.LENGTH_LONG);
						break;
					case BluetoothService.DEVICE_STATE_CONNECTING:
						if(activity.mDevInitProgressDialog != null) { activity.mDevInitProgressDialog.dismiss(); activity.mDevInitProgressDialog = null; }
						activity.mDevInitProgressDialog = new RaldavexProgressDialog();
						activity.mDevInitProgressDialog.setCancelable(false);
						// The device name goes on its own line in brackets, such as
						// "Connecting...\n(name)".
						activity.mDevInitProgressDialog.setMessage(activity.getResources().getString(R.string.msg_device_connection) + "...\n(" + devname + ")");
						activity.mDevInitProgressDialog.setIndeterminate(true);
						activity.mDevInitProgressDialog.show(activity.getSupportFragmentManager());        
						break;
					case BluetoothService.DEVICE_STATE_INITIALIZING: // connected & initializing
						if(activity.mDevInitProgressDialog != null) { activity.mDevInitProgressDialog.dismiss(); activity.mDevInitProgressDialog = null; }
						activity.mDevInitProgressDialog = new RaldavexProgressDialog();
						activity.mDevInitProgressDialog.setCancelable(false);
						activity.mDevInitProgressDialog.setMessage(activity.getResources().getString(R.string.msg_device_initializing) + "...\n(" + devname + ")");
						activity.mDevInitProgressDialog.setIndeterminate(true);
						activity.mDevInitProgressDialog.show(activity.getSupportFragmentManager());        
						break;
					default:
						break;
					}

					// any state other than connecting/initializing removes the progress dialog
					if(activity.mDevInitProgressDialog != null) {
						if(	extras.getInt(BluetoothService.EXTRA_DEVICE_STATE) != BluetoothService.DEVICE_STATE_CONNECTING &&
								extras.getInt(BluetoothService.EXTRA_DEVICE_STATE) != BluetoothService.DEVICE_STATE_INITIALIZING )
						{
							activity.mDevInitProgressDialog.dismiss();
							activity.mDevInitProgressDialog = null;
						}
					}

					// update the details dialog if necessary, so user is aware of the changes currently
					if(f != null)
					{
						// without connection the device can be null
						// update the panel, so changes do occure!
						f.updateCHSIMDevice(curDevice);
					}
				}//end if service null
			}

		}
	}

	/* ************ DialogFragment asking the user whether to write the changed settings to the device ***********  */
	public static class ConfigChangedDialogFragment extends DialogFragment {
		private BluetoothStationDevice_CHSIM mSelectedDevice = null;

		public static ConfigChangedDialogFragment newInstance(BluetoothStationDevice_CHSIM device) {
			ConfigChangedDialogFragment f = new ConfigChangedDialogFragment();
			// Kept only in a field, not in arguments, so a recreated dialog has a null device and
			// both buttons just finish the activity.
			f.mSelectedDevice = device;
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the Builder class for convenient dialog construction
			ActivityDevice activity = ((ActivityDevice)getActivity());
			if(activity == null) return null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setMessage(R.string.msg_device_settings_changed)
			.setPositiveButton(R.string.submit, (dialog, which) -> {
				if(mSelectedDevice != null)
				{
					// Write the new configuration values to the device....
					BluetoothStationDeviceConfig devConfig = mSelectedDevice.getDeviceConfig();
					// Read before applyConfigValues writes the values, so "0" means the value held
					// before the write; then the pairing is removed after a successful write and
					// reset.
					boolean needRepair = mSelectedDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED").equals("0");
					BluetoothStation btstation = mSelectedDevice.BTStation;
					boolean result_ok = devConfig.applyConfigValues(null);
					if(result_ok == false) SyncToast.showToast(activity.getApplicationContext(), getResources().getString(R.string.msg_config_written_error), Toast.LENGTH_SHORT);
					else {
						SyncToast.showToast(activity.getApplicationContext(), getResources().getString(R.string.msg_config_written_success), Toast.LENGTH_SHORT);
						mSelectedDevice.BTStation.resetDevice(mSelectedDevice);
						if(needRepair) btstation.removePairing();
					}
				}
				// NOTE: no need to update the detail fragment, as we closing this view
				activity.finish();
			})
			.setNegativeButton(R.string.cancel, (dialog, which) -> {
				// User does not accepted configuration changes!
				// do not send anything. however, we must nevertheless re-set the values to default!
				if(mSelectedDevice != null) 
				{
					// Drops the unsaved edits so a later visit does not find the config still
					// marked modified.
					mSelectedDevice.resetDeviceConfig();
				}
				activity.finish();
			});

			// Not cancelable, so the user must either submit or discard; both paths finish the
			// activity.
			setCancelable(false);
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

}
