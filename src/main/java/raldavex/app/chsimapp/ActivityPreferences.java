/*
 * Hosts the app's settings screen and a dialog that looks up the latest available firmware. The
 * preference fragment loads its entries from XML, shows the installed app version, and opens the
 * firmware dialog when the update entry is clicked. The dialog registers for the
 * firmware-available local broadcast, starts the download service after a one-second delay and
 * posts an eight-second timeout. A reply carrying file information cancels the timeout and fills
 * in the version and build time, and destroying the dialog stops the service, unregisters the
 * receiver and removes the timeout.
 */
package raldavex.app.chsimapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import raldavex.utils.Utils;
import raldavex.utils.fwupdate.FirmwareFileInformation;
import raldavex.utils.fwupdate.ServiceFirmwareDownload;

public class ActivityPreferences extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager has already restored the fragment in
		// android.R.id.content, so it is reused here rather than a second copy being added on top.
		Prefs1Fragment preferencesFragment = (Prefs1Fragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.content);

		if (preferencesFragment == null) {
			preferencesFragment = new Prefs1Fragment();

			getSupportFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, preferencesFragment)
			.commit();
		}
	}

	public static class Prefs1Fragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

			// Load the preferences from an XML resource
			boolean readDefaults = true;	// apply the default values again on every call
			// setDefaultValues only writes defaults for keys that have no stored value, so user
			// choices are kept even though the XML is read again.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_app, readDefaults);
			addPreferencesFromResource(R.xml.preferences_app);

			getPreferenceScreen().setIconSpaceReserved(false);
			Preference updatePref = findPreference("pref_fwupdate_curversioninfo");
			if (updatePref != null) updatePref.setOnPreferenceClickListener(this);
			Preference infoPref = findPreference("pref_info_version");
			if (infoPref != null) {
				String thisversion = "0.0";
				try {
					// If the package lookup throws NameNotFoundException, the summary keeps "0.0".
					thisversion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName ;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				infoPref.setSummary(thisversion);
				// onPreferenceClick acts only on the update key, so a click on the version entry
				// only returns false.
				infoPref.setOnPreferenceClickListener(this);
			}
		}

		@Override
		public boolean onPreferenceClick(Preference pref) {
			// Returning false lets the preference's own click handling run as well; the dialog's
			// fragment tag is the localized title string.
			if(pref.getKey().equals("pref_fwupdate_curversioninfo"))
				new CheckFWUpdateDialog().show(getParentFragmentManager(), getResources().getString(R.string.title_dialog_firmware_check));
			return false;
		}
	}

	/* ************ DialogFragment for showing the latest available firmware version ***********  */
	public static class CheckFWUpdateDialog extends DialogFragment {
		// GUI fields ...
		TextView mMsg;
		/**
		 * These views stay null until onCreateDialog inflates the layout, which is why every user
		 * checks them for null.
		 */
		TextView mFWVersion;
		TextView mFWBuildTime;
		Handler mTimeoutHandler;
		ProgressBar mProgress;
		ViewGroup mFWContainer;
		// Runnable to inform the user timeout
		private final Runnable mTimeoutCallback = new Runnable() {
			@Override
			public void run() {
				// Runs 8000 ms after onCreate unless a reply with file information removed it
				// first; it swaps the progress bar for the timeout message.
				setMsg(R.string.msg_fwinfo_timeout);
				if(mProgress != null) mProgress.setVisibility(View.GONE);
				if(mFWContainer != null) mFWContainer.setVisibility(View.GONE);
			} 
		};
		/**
		 * Stays null until the receiver stores a reply, and onCreateDialog uses it to choose
		 * between the progress bar and the firmware details.
		 */
		private FirmwareFileInformation mFirmwareInfo = null;
		// Broadcast receiver
		private final MyBroadcastReceiver mMyBroadcastReceiver = new MyBroadcastReceiver(this);
		LocalBroadcastManager mBCManager;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Retained so the receiver, the timers and mFirmwareInfo survive rotation; otherwise
			// the request would start again each time.
			this.setRetainInstance(true);
			super.onCreate(savedInstanceState);

			// Register Broadcast manages
			mBCManager = LocalBroadcastManager.getInstance(getActivity());
			// Registered in onCreate rather than with the view, so replies that arrive while the
			// dialog view is being rebuilt are still received.
			IntentFilter intDwnFilter = new IntentFilter();
			intDwnFilter.addAction(ServiceFirmwareDownload.INTENT_FW_AVAILABLE);
			mBCManager.registerReceiver(mMyBroadcastReceiver, intDwnFilter);

			// request the firmware info if not known yet; the start is delayed, as the activity might not be ready yet
			if(mFirmwareInfo == null)
			{
				Runnable  checkFWRunnable = () -> {
					// The request runs one second later, when the fragment may no longer be
					// attached, so nothing is started without an activity.
					Activity activity = getActivity();
					if(activity != null)
					{
						Intent intDownloadFW = new Intent (activity, ServiceFirmwareDownload.class);
						intDownloadFW.putExtra(ServiceFirmwareDownload.INTENT_EXTRA_FW_DEFAULT_URL, getString(R.string.pref_fwupdate_url_default));
						intDownloadFW.putExtra(ServiceFirmwareDownload.INTENT_EXTRA_FW_BASE_LIST_NAME, "FirmwareFileList");
						// start the download service
						activity.startService(intDownloadFW);
					}
				};
				// delayed run ...
				new Handler().postDelayed(checkFWRunnable, 1000);
			}

			// set timeout handler
			mTimeoutHandler = new Handler(); 
			// The service is started at about 1000 ms, so it has roughly 7000 ms to answer before
			// the timeout message appears.
			mTimeoutHandler.postDelayed(mTimeoutCallback, 8000);
		}

		@Override
		public void onDestroyView() {
			// A retained dialog torn down on rotation would otherwise send its dismiss message and
			// dismiss the fragment; clearing it keeps the dialog open across the change.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public void onDestroy() {

			// Stopping the service, unregistering and removing the timeout together leave nothing
			// that can call back into this fragment after it is gone.
			Intent intDownloadFW = new Intent (getActivity(), ServiceFirmwareDownload.class);
			getActivity().stopService(intDownloadFW);

			// unregister broadcast receivers
			mBCManager.unregisterReceiver(mMyBroadcastReceiver);
			mTimeoutHandler.removeCallbacks(mTimeoutCallback);
			super.onDestroy();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater();
			// getView() is still null while the dialog is being built, so the layout is inflated
			// without a parent and returned as its own root.
			View view = inflater.inflate(R.layout.dialog_checkfw, (ViewGroup)getView());
			mMsg = view.findViewById(R.id.fwinfo_message);
			mProgress = view.findViewById(R.id.fwinfo_progress);
			mFWVersion = view.findViewById(R.id.fwinfo_version_text);
			mFWBuildTime = view.findViewById(R.id.fwinfo_buildtime_text);
			mFWContainer = view.findViewById(R.id.fwinfo_container);

			if(mFirmwareInfo == null)
			{
				// Set the default state
				mProgress.setVisibility(View.VISIBLE);
				mFWContainer.setVisibility(View.GONE);
			}
			else 
			{
				mProgress.setVisibility(View.GONE);
				mFWContainer.setVisibility(View.VISIBLE);
			}
			mMsg.setVisibility(View.VISIBLE);

			builder.setTitle(R.string.title_dialog_firmware_check);
			builder.setView(view);
			// A null listener means the button only closes the dialog.
			builder.setPositiveButton("OK", null);

			// Create the AlertDialog object and return it
			return builder.create();
		}

		/**
		 * Calls made before the view exists, such as an early timeout, are ignored.
		 */
		public void setMsg(int messageResID) {
			if(mMsg != null) {
				mMsg.setText(messageResID);
			}
		}

		/* ***** broadcast receiver for firmware info sent by the download service ***** */
		private static final class MyBroadcastReceiver extends BroadcastReceiver {

			/**
			 * The weak reference keeps the receiver from holding the dialog in memory after it is
			 * destroyed.
			 */
			private final WeakReference<CheckFWUpdateDialog> mFragment;

			public MyBroadcastReceiver(CheckFWUpdateDialog frag) {
				mFragment = new WeakReference<>(frag);
			}

			@Override
			public void onReceive(Context arg0, Intent intent) {
				CheckFWUpdateDialog f = mFragment.get();
				String action = intent.getAction();

				if(action != null && action.equals(ServiceFirmwareDownload.INTENT_FW_AVAILABLE)) {
					Bundle extras = intent.getExtras();
					if(extras != null) {
						// Only a reply with file info cancels the timeout; without it the
						// timeout message still replaces the progress bar.
						f.mFirmwareInfo = (FirmwareFileInformation)extras.get(ServiceFirmwareDownload.INTENT_EXTRA_FW_FILEINFO);
						// A reply without file information changes nothing on screen, so the
						// progress bar stays until the timeout fires.
						if (f.mFirmwareInfo != null)
						{
							f.mTimeoutHandler.removeCallbacks(f.mTimeoutCallback);
							// The acknowledged flag from the service decides whether the firmware
							// is reported as up to date or as a newer version being available.
							if(extras.getBoolean(ServiceFirmwareDownload.INTENT_EXTRA_FW_ACKNOWLEDGED) == true)	{
								f.setMsg(R.string.msg_fwinfo_uptodate);
							}
							else {
								f.setMsg(R.string.msg_fwinfo_available);
							}
							if (f.mFWBuildTime != null) f.mFWBuildTime.setText(f.mFirmwareInfo.SWBuildTime);
							if (f.mFWVersion != null) f.mFWVersion.setText(Utils.getVersionString(f.mFirmwareInfo.SWVersion));
							if (f.mFWContainer != null) f.mFWContainer.setVisibility(View.VISIBLE);
							if (f.mProgress != null) f.mProgress.setVisibility(View.GONE);
						}// if firmware info is not null
					}// if extras not null
				}// action: FW AVAIABLE
			}// onReceive
		}
	}
}
