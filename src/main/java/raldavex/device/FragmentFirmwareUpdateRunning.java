/*
 * Uploads a firmware image to one device on the currently connected Bluetooth station from a
 * dialog that cannot be dismissed by back or outside touches. Both the service binding finishing
 * and a "connected" broadcast call performFWUpdate, which starts the background task once the
 * service, station and matching device are all present and the station is connected. The task
 * checks the hex file against the device's project number, sends an init request, then sends the
 * image in chunks whose size comes from the init reply, and publishes percentages to the dialog.
 * Its result reaches setFinished, which turns the abort button into OK; that button cancels a
 * running task and otherwise dismisses the dialog.
 */
package raldavex.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.datatypes.UInt32;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.protocol.umb.UMB_Status;
import raldavex.utils.fwupdate.FirmwareFileInformation;
import raldavex.utils.fwupdate.HexmergeFile;

public class FragmentFirmwareUpdateRunning extends DialogFragment {
	
	private FirmwareFileInformation mFWFileInfo;
	/**
	 * Passed to findDevice on the connected station to pick the device that receives the firmware.
	 */
	private Class<? extends BluetoothStationDevice> mDeviceClass;
	
	private Button mPositiveButton;
	private ProgressBar mProgressBar;
	private TextView mStatusMsg;
	private TextView mStatusDetails;
	
	/**
	 * Assigned only in performFWUpdate and never reset to null, so each fragment instance starts
	 * at most one upload.
	 */
	private FWUpdateBackgroundTask mUpdateTask;
	/**
	 * Both helpers hold the fragment through a WeakReference, so a late callback after the
	 * fragment is gone returns without effect.
	 */
	private final MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);
	private final MyBroadcastRecevier mBroadcastReceiver = new MyBroadcastRecevier(this);
	
	public FragmentFirmwareUpdateRunning() {
		// Retaining the instance keeps the running task, service binding and receiver across
		// activity recreation, because onCreate and onDestroy are not called again.
		setRetainInstance(true);
		if( getDialog() != null )
			getDialog().setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
	
	public static FragmentFirmwareUpdateRunning newInstance(FirmwareFileInformation fwFileInfo, Class<? extends BluetoothStationDevice> deviceClass)
	{
		final FragmentFirmwareUpdateRunning f = new FragmentFirmwareUpdateRunning();
		f.mFWFileInfo = fwFileInfo;
		f.mDeviceClass = deviceClass;
		return f;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( getActivity() != null ) {
			// The application context is used for binding so that the unbind in onDestroy uses the
			// same context; binding completes in onServiceConnected, which tries to start the
			// upload.
			getActivity().getApplicationContext().bindService(new Intent(getActivity(), BluetoothService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);
			//Register for BroadcastEvents
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothService.INTENT_BT_CONNECTION_CHANGED);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		ViewGroup dialogLayout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_fwupdate_running, null);
		configureDialogView(dialogLayout);
		// The positive button gets a null listener here; onStart installs its own click listener
		// on the button so a click does not auto-dismiss the dialog.
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_system_update_grey600_36dp)
				.setView(dialogLayout)
				.setTitle(R.string.title_dialog_firmware_update)
				.setOnKeyListener((dialog, keyCode, event) -> {
					boolean isRunning = false;
					if( mUpdateTask != null && mUpdateTask.getStatus().equals(AsyncTask.Status.RUNNING) ) {
						isRunning = true;
					}
					// Consumes the back key only while the task is running.
					return keyCode == KeyEvent.KEYCODE_BACK && isRunning;
				})
				.setPositiveButton(R.string.abort, null)
				.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		AlertDialog v = (AlertDialog) getDialog();
		if( v != null )
		{
			// The button exists only once the dialog is shown, which is why this is done in
			// onStart rather than onCreateDialog.
			mPositiveButton = v.getButton(DialogInterface.BUTTON_POSITIVE);
			mPositiveButton.setEnabled(true);
			mPositiveButton.setText(R.string.abort);
			// Cancelling with interrupt makes the task end through onCancelled, which reports the
			// result; once the task is done or was never started, the same button closes the
			// dialog.
			mPositiveButton.setOnClickListener(view -> {
				if( mUpdateTask != null && mUpdateTask.getStatus().equals(AsyncTask.Status.RUNNING) )
				{
					mUpdateTask.cancel(true);
				}
				else
				{
					dismiss();
				}
			});
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// When shown as a dialog the layout comes from onCreateDialog; only when embedded is it
		// inflated and wired here.
		if( getShowsDialog() )
		{
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		return configureDialogView((ViewGroup) inflater.inflate(R.layout.fragment_fwupdate_running, container, false));
	}

	@Override
	public void onDestroy() {
		if( mUpdateTask != null )
			mUpdateTask.cancel(true);
		if( getActivity() != null  ) {
			getActivity().getApplicationContext().unbindService(mBTServiceConnection);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Looks up the progress bar and both text views that the status setters write to, so it must
	 * run before any task callback reaches them.
	 */
	private View configureDialogView(final ViewGroup dialogLayout)
	{
		mProgressBar = dialogLayout.findViewById(R.id.fwupdate_progressbar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressBar.setIndeterminate(false);
		mStatusDetails = dialogLayout.findViewById(R.id.fwupdate_status);
		mStatusDetails.setText("");
		mStatusMsg = dialogLayout.findViewById(R.id.fwupdate_msg);
		return dialogLayout;
	}
	
	private void performFWUpdate() {
		if (mBTServiceConnection.getService() != null
				&& mBTServiceConnection.getService().getCurConnStation() != null) {
			final BluetoothStationDevice targetDevice = mBTServiceConnection.getService().getCurConnStation().findDevice(mDeviceClass);
			// The mUpdateTask check makes repeated calls from the broadcast and the service
			// connection harmless once an upload has begun.
			if( targetDevice != null && targetDevice.BTStation.isConnected() && mUpdateTask == null ) {
				mUpdateTask = new FWUpdateBackgroundTask(this, targetDevice, mFWFileInfo);
				if( mPositiveButton != null ) {
					mPositiveButton.setEnabled(true);
					mPositiveButton.setText(R.string.abort);
				}
				// The argument is not read by doInBackground.
				mUpdateTask.execute(0);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	private static class FWUPdateStatus {
		/**
		 * Status true means success so far; StatusMsg holds the localized error text and stays
		 * empty on success.
		 */
		Boolean Status = false;
		String StatusMsg = "";
	}
	
	private static class FWUpdateBackgroundTask extends AsyncTask<Integer, Integer, FWUPdateStatus>
	{
		private final FragmentFirmwareUpdateRunning mStatusDialog;
		private final BluetoothStationDevice mTargetDevice;
		private final FirmwareFileInformation mFWFileInfo;
		
		FWUpdateBackgroundTask(FragmentFirmwareUpdateRunning dialog, BluetoothStationDevice device, FirmwareFileInformation fileinfo) {
			super();
			mTargetDevice = device;
			mStatusDialog = dialog;
			mFWFileInfo = fileinfo;
		}
		
		@Override
		protected FWUPdateStatus doInBackground(final Integer...params) {
			HexmergeFile hexFile = null;
			final FWUPdateStatus Status = new FWUPdateStatus();
			final BluetoothStation station = mTargetDevice.BTStation;
			// Measurements are suspended for the whole upload and resumed after the try/catch, so
			// an exception caught below still resumes them.
			station.suspendMeasurement(true);
			try
			{
				UInt32 fwSize = new UInt32(0);
				Status.Status = true;
				Status.StatusMsg = "";
				
				//parse the FW file
				hexFile = new HexmergeFile(mFWFileInfo.getLocalFWFile());
				hexFile.Open();
				final HexmergeFile.BINFileInfo Info = hexFile.Check();
				if( Info != null ) {
					// A file built for another project number is rejected before anything is sent
					// to the device.
					if( Info.getProjectNr() != mTargetDevice.ProjectID ) {
						Log.e("FWUpdateTask()", "Invalid FW file found! (ProjectID : " + Info.getProjectNr() + ")");
						Status.Status = false;
					}
				}
				else {
					Status.Status = false;
				}
				if( !Status.Status ) {
					Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_invalidfw);
				}
				
				//init firmware update process on remote
				UMB_Response res = null;
				if( Status.Status && Info != null ) {
					fwSize = new UInt32(Info.getFWSize());
					res = station.UMBQuery(
							UMB_Request.Gen_FWUpdateInit(
									mTargetDevice.UMBDeviceAddr, 
									station.UMBStationAddr,
									fwSize,
									(byte) Info.getSWVersion(),
									new UInt32(Info.getSWTime()),
									new UInt16(Info.getFWCRC()),
									false,
									false));
					// An invalid reply gets the CRC message; a missing reply or a non-OK status
					// gets the init message with the status, or "null" when there was no reply.
					if ( res == null || !res.isValid() || res.getResponseStatus() != UMB_Status.UMB_STATUS_OK )
					{
						Status.Status = false;
						if( res != null && !res.isValid() ) {
							Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_umb_crc);
						} else {
							Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_umb_init)
									+ "(error: " + ((res!=null) ? res.getResponseStatus() : "null") + ")";
						}
					}
				}
				
				//transmit FW packets to remote
				if( Status.Status && res != null )
				{
					this.publishProgress(0);
					// The device reports the largest chunk it accepts in its init reply.
					final int MaxFWDataSize = res.getResponseData().getFWMaxSize();
					int iOffset = 0;
					do
					{
						int DataSize = MaxFWDataSize;
						// The last chunk is shortened to what remains; with fwSize 1000 and a
						// maximum of 256 the chunks are 256, 256, 256 and 232 bytes.
						if (iOffset + MaxFWDataSize > fwSize.intValue())
						{
							DataSize = fwSize.intValue() - iOffset;
						}
						final byte[] FWData;
						try {
							FWData = hexFile.getFWData(iOffset, DataSize);
						} catch (IOException e) {
							Log.e("FWUpdateTask()", "Reading FW Data failed!");
							e.printStackTrace();
							Status.Status = false;
							Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_fw_io);
							// In a do-while, continue jumps to the loop condition, which is now
							// false because Status.Status is false, so sending stops.
							continue;
						}
						boolean bSuccess = false;
						// Starting at 2 and looping while Retry >= 0 allows up to three attempts
						// per chunk.
						int Retry = 2;
						do {
							res = station.UMBQuery(
									UMB_Request.Gen_FWUpdateData(
											mTargetDevice.UMBDeviceAddr,
											mTargetDevice.BTStation.UMBStationAddr,
											FWData, new UInt32(iOffset)), 2000, 3);
							if (res != null) {
								if (res.isValid()) {
									if (res.getResponseStatus() == UMB_Status.UMB_STATUS_OK) {
										// A chunk accepted after cancellation is still reported as
										// aborted; bSuccess stays false and the isCancelled check
										// ends the retry loop.
										if( !this.isCancelled() ) {
											Status.Status = true;
											Status.StatusMsg = "";
											bSuccess = true;
										} else {
											Status.Status = false;
											Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_aborted);
										}
									} else {
										Status.Status = false;
										Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_umb_tx_error)
												+ "(error: " + res.getResponseStatus() + ")";
									}
								} else {
									Status.Status = false;
									Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_umb_crc);
								}
							} else {
								Status.Status = false;
								Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_umb_tx_error);
							}
							Retry--;
						} while ((Retry >= 0) && !bSuccess && !this.isCancelled());
						// The offset advances even after a failed chunk, but the outer condition
						// then stops on Status.Status being false; for the example above progress
						// is published as 25, 51, 76 and 100.
						iOffset += DataSize;
						publishProgress(iOffset * 100 / fwSize.intValue());
					} while (iOffset < fwSize.intValue() && Status.Status);
				}
			}
			catch (final Exception e)
			{
				Log.e("FWUpdateTask()", "Exception during FW update");
				e.printStackTrace();
				// Matching by exact class means IOException subclasses get the generic exception
				// message; an interruption, as from cancel(true), leaves the message empty.
				if( e.getClass().equals(InterruptedException.class) ) {
					Status.StatusMsg = "";
					Status.Status = false;
				}
				else if( e.getClass().equals(IOException.class) ) {
					Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_fw_io);
					Status.Status = false;
				}
				else {
					Status.StatusMsg = mStatusDialog.getResources().getString(R.string.fwupdate_status_error_exception);
					Status.Status = false;
				}
			}
			if( hexFile != null ) {
				hexFile.Close();
			}
			station.suspendMeasurement(false);
			return Status;
		}
		
		@Override
		protected void onProgressUpdate(final Integer...progress) {
			mStatusDialog.setStatus(R.string.fwupdate_msg_running);
			mStatusDialog.setStatusMsg(progress[0].toString() + "%");
			mStatusDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onCancelled(final FWUPdateStatus Status) {
			// Receives the status doInBackground returned, so the dialog shows the aborted or
			// error text gathered up to that point.
			mStatusDialog.setFinished(Status);
		}
		
		@Override
		protected void onPostExecute(final FWUPdateStatus Status) {
			mStatusDialog.setFinished(Status);
			// On success the device is reset after a half-second pause, which runs on the UI
			// thread.
			if( Status.Status ) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mTargetDevice.BTStation.resetDevice(mTargetDevice);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	private void setStatus(final int resid)
	{
		mStatusMsg.setText(getResources().getString(resid));
	}
	
	public void setAdjStatus(final int id)
	{
		final String msg = getResources().getString(id);
		mStatusDetails.setText(msg);
	}
	
	private void setStatusMsg(final String msg)
	{
		mStatusDetails.setText(msg);
	}
	
	private void setProgress(int progress)
	{
		// Clamps to the 0 to 100 range set on the bar in configureDialogView.
		if (progress > 100)
			progress = 100;
		if (progress < 0)
			progress = 0;
		mProgressBar.setProgress(progress);
	}
	
	/**
	 * The bar is forced to 100 only on success; after a failure it keeps the last published
	 * percentage.
	 */
	private void setFinished(final FWUPdateStatus Status)
	{
		if( Status.Status )
		{
			setStatus(R.string.fwupdate_msg_finished);
		}
		else
		{
			setStatus(R.string.fwupdate_status_update_failed);
		}
		setStatusMsg(Status.StatusMsg);
		if( mPositiveButton != null ) {
			mPositiveButton.setText(android.R.string.ok);
			mPositiveButton.setEnabled(true);
		}
		if( Status.Status )
		{
			mProgressBar.setProgress(100);
		}
	}
	
	
	//----------------------------------------------------------------------------------------------
	private static final class MyBroadcastRecevier extends BroadcastReceiver {
		private final WeakReference<FragmentFirmwareUpdateRunning> mFragment;
		
		public MyBroadcastRecevier(final FragmentFirmwareUpdateRunning fragment)
		{
			mFragment = new WeakReference<>(fragment);
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			final FragmentFirmwareUpdateRunning fragment = mFragment.get();
			if( fragment == null )
				return;
			
			final String action = intent.getAction();
			if (action != null) {
				//Bluetooth connection state changes
				if (action.equals(BluetoothService.INTENT_BT_CONNECTION_CHANGED)) {
					final Bundle Data = intent.getExtras();
					if( Data != null ) {
						// Only a transition to connected tries to start the upload;
						// performFWUpdate ignores the call if a task already exists.
						if (Data.getBoolean(BluetoothService.EXTRA_CONN_STATE)) {
							fragment.performFWUpdate();
						}
					}
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	private static final class MyServiceConnection implements ServiceConnection
	{
		private final WeakReference<FragmentFirmwareUpdateRunning> mFragment;
		private BluetoothService mService;
		boolean mIsBound = false;
		
		MyServiceConnection(final FragmentFirmwareUpdateRunning fragment) {
			mFragment = new WeakReference<>(fragment);
		}
		
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final FragmentFirmwareUpdateRunning fragment = mFragment.get();
			if( fragment == null )
				return;
			// The binder is cast to the service's own binder type to reach the service object.
			mService = ((BluetoothService.BTConnServiceBinder)service).getService();
			mIsBound = true;
			fragment.performFWUpdate();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; getService keeps returning the last service object.
			mIsBound = false;
		}
		
		BluetoothService getService() {
			return mService;
		}
	}
	
	
}
