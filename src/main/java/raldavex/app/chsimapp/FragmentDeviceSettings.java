/*
 * Shows the settings of a CH-SIM device as a preference screen nested inside a layout, or a "no
 * device" message when no connected device is set. The outer fragment swaps a child
 * DeviceDetailsFragment into its container whenever updateCHSIMDevice is called, including once
 * from onCreateView with the device given to newInstance. The child fills its preferences once
 * from the device configuration, then listens to shared-preference changes and stages edited
 * values back into that configuration without sending them. It also guards a factory reset and the
 * clearing of Bluetooth pairing behind confirmation dialogs.
 */
package raldavex.app.chsimapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.utils.EditTextPreferenceShowSummary;
import raldavex.utils.SyncToast;
import raldavex.utils.Utils;

/* The fragment to display device settings for the chosen device, or a message,
 * in case no device is currently selected */
public class FragmentDeviceSettings extends Fragment {

    /**
     * Also used by the nested DeviceDetailsFragment for its log lines.
     */
    private static final String TAG = "FragmentDeviceSettings";

    /* The device is set through newInstance() or updateCHSIMDevice() */
    protected BluetoothStationDevice_CHSIM mDevice= null;
    /**
     * Non-null only between onCreateView and onDestroyView; updateCHSIMDevice reads it without a
     * check, so it must be called only while the view exists.
     */
    private ViewGroup mViewGroup=null;

    public FragmentDeviceSettings() {}

    public static FragmentDeviceSettings newInstance (BluetoothStationDevice_CHSIM d) {
        FragmentDeviceSettings f = new FragmentDeviceSettings();
        // The device is held in a plain field rather than in fragment arguments, so retaining the
        // instance is what keeps mDevice across activity recreation.
        f.setRetainInstance(true);
        f.mDevice = d;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mViewGroup= (ViewGroup) inflater.inflate(R.layout.fragment_device_settings, container, false);
        // Rebuilds the child content for the stored device every time a view is created, including
        // when a retained instance gets a new view.
        updateCHSIMDevice(mDevice);
        return mViewGroup;
    }

    @Override
    public void onDestroyView() {
        // Dropped so the fragment does not hold the destroyed view hierarchy.
        mViewGroup=null;
        super.onDestroyView();
    }

    /**
     * Shows details for d when it is non-null and its station is connected, otherwise shows the
     * message and removes any child in the container; in both cases d becomes the current device.
     */
    public void updateCHSIMDevice(BluetoothStationDevice_CHSIM d) {
        // Looked up in the current view; both branches tolerate it being absent.
        final TextView noDeviceMessage = mViewGroup.findViewById(R.id.msg_no_device);

        FragmentManager fragmentManager;

        // Child manager, since the details fragment lives inside this fragment's own layout.
        fragmentManager = getChildFragmentManager();


        // A device whose station is not connected is treated like no device: a non-null d with a
        // disconnected station still shows the message.
        if (d != null && d.BTStation.isConnected()) {
            if(noDeviceMessage != null) noDeviceMessage.setVisibility(View.GONE);

            // A fresh child is built on each call, and replace drops whatever was in the
            // container, so repeated calls do not stack fragments.
            Fragment templateFrg = DeviceDetailsFragment.newInstance(d);
            templateFrg.setRetainInstance(true);

            fragmentManager.beginTransaction()
                    .replace(R.id.preferencescontainer_device_settings, templateFrg)
                    .commit();
        }
        else {
            if(noDeviceMessage != null) noDeviceMessage.setVisibility(View.VISIBLE);

            Fragment f = fragmentManager.findFragmentById(R.id.preferencescontainer_device_settings);
            // commitAllowingStateLoss lets the removal go through even after the host's state has
            // been saved, where commit would throw.
            if(f != null) fragmentManager.beginTransaction().remove(f)
                    .commitAllowingStateLoss();
        }

        // Stored last, so mDevice holds the requested device even when it is not shown.
        mDevice=d;
    }

    /**
     * Preference screen tied to one device's configuration: values are read once on creation, and
     * each later change is written back into the configuration object.
     */
    public static class DeviceDetailsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {


        /**
         * A plain field, not an argument, so an instance made through the default constructor has
         * null here and loadInitialValues reports failure.
         */
        private BluetoothStationDevice_CHSIM mDevice;

        public DeviceDetailsFragment() {}

        public static DeviceDetailsFragment newInstance (BluetoothStationDevice_CHSIM d) {
            DeviceDetailsFragment f = new DeviceDetailsFragment();
            f.mDevice = d;
            return f;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences_device_settings);

            /* Fill initial values */
            if(!loadInitialValues()) SyncToast.showToast(getActivity(),
                    getResources().getString(R.string.msg_config_read_error), Toast.LENGTH_SHORT);

            /* Set listener for the preference changes */
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroyView() {
            /* Unregister listener for the _pref changes to avoid destroyed fragment operation errors */
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }

        /* Update the PreferenceScreen values from the device configuration */
        public boolean loadInitialValues() {
            // Holds BT_CONFIGURED while the pairing switch is being set.
            String cfg;
            // A null device or any exception while filling turns this false, which
            // onCreatePreferences shows as a read-error toast.
            boolean success=true;
            if (mDevice!=null) {
                // One try covers every field, so the first failure stops filling there and leaves
                // later fields, including the reset click listener, unset.
                try {
                    /* Populate the device information fields */
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_name")).
                            setText(mDevice.getDeviceConfig().DeviceName);
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_description")).
                            setText(mDevice.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION"));
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_swversion")).
                            setText(Utils.getVersionString(mDevice.getDeviceConfig().SWVersion));
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_hwversion")).
                            setText(Utils.getVersionString(mDevice.getDeviceConfig().HWVersion));
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_blversion")).
                            setText(Utils.getVersionString(mDevice.getDeviceConfig().BLVersion));

                    /* Bluetooth pairing:  "0" -> not paired, anything else -> paired */
                    cfg = mDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED");
                    ((SwitchPreferenceCompat) findPreference("pref_devset_bt_pairing")).setChecked(!cfg.equals("0"));
                    ((SwitchPreferenceCompat) findPreference("pref_devset_config_ledctrl")).
                            setChecked(!mDevice.getDeviceConfig().getConfigValue("LED_STATUS").equals("0"));
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_bt_pin")).
                            setText(mDevice.getDeviceConfig().getConfigValue("BT_PIN"));

                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_bt_peer_name")).
                            setText(mDevice.getDeviceConfig().getConfigValue("BT_PEER_NAME"));
                    ((EditTextPreferenceShowSummary) findPreference("pref_devset_bt_peer_addr")).
                            setText(mDevice.getDeviceConfig().getConfigValue("BT_PEER_ADDR"));

                    // Returns false, so the click is reported as not handled; the reset itself
                    // happens only from the dialog's Apply button.
                    findPreference("pref_devset_reset_factory").setOnPreferenceClickListener(preference -> {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(getResources().getText(R.string.factory_reset).toString());
                        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        dialogBuilder.setMessage(getResources().getText(R.string.msg_factory_reset).toString())
                                .setPositiveButton(R.string.apply, (dialogInterface, i) -> {
                                    // The reset goes through the device's station, then the dialog
                                    // is closed and the host activity finished.
                                    mDevice.BTStation.resetFactoryDefaults(mDevice);

                                    dialogInterface.dismiss();
                                    getActivity().finish();
                                }).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                    /* Do nothing */
                                    dialogInterface.dismiss();
                                });

                        // Not cancelable, so the user must choose Apply or Cancel; back or an
                        // outside tap does not close it.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.show();
                        return false;
                    });                }
                catch(Exception e) {
                    // The exception is only logged; the return value carries the failure.
                    Log.e(TAG, "Exception in loadInitialValues()");
                    e.printStackTrace();
                    success=false;
                }
            }
            else success=false;

            // True only when the device exists and every field was set without an exception.
            return success;
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // Logged for every key, including keys with no branch below.
            Log.i(TAG, "_pref changed" + key);
            // Without a device nothing is written; otherwise each key is matched in turn, an
            // unmatched key changes nothing, and the description is staged with its current device
            // value as the fallback.
            if (mDevice != null) {
                /* Save the value to the device when changed */
                if (key.equals("pref_devset_description"))
                    mDevice.getDeviceConfig().setConfigValue("DEVICE_DESCRIPTION",
                            sharedPreferences.getString(key, mDevice.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION")),
                            false); /* Do not send to the device immediately */

                if (key.equals("pref_devset_config_ledctrl")) {
                    // Stored as "1" or "0". The fallback matters only if the key is missing:
                    // Boolean.parseBoolean is true only for "true", ignoring case, so a device
                    // value of "1" gives a fallback of false.
                    String cfg=sharedPreferences.getBoolean(key,
                            Boolean.parseBoolean(mDevice.getDeviceConfig().getConfigValue("LED_STATUS")))?"1":"0";
                    // Staged with the false flag like every other edit here, so nothing is sent
                    // yet.
                    mDevice.getDeviceConfig().setConfigValue("LED_STATUS", cfg, false);
                }

                if (key.equals("pref_devset_bt_pairing")) {
                    /* "0" -> not paired, anything else -> paired */
                    boolean cfg=!mDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED").equals("0");

                    /* Manage the change of the pairing preference only if the value actually changed from the device configuration */
                    if (sharedPreferences.getBoolean(key, cfg) != cfg) {
                        // Example: device value "1" (paired) and the switch turned off gives false
                        // != true, so this dialog opens; Cancel then sets the switch back to true,
                        // and that change matches the device value, so no second dialog opens.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(getResources().getText(R.string.bt_pairing).toString());
                        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        dialogBuilder.setMessage(getResources().getText(R.string.msg_bt_pairing_reset).toString())
                                .setPositiveButton(R.string.apply, (dialogInterface, i) -> {
                                    // Apply writes "0", the unpaired value, whichever way the
                                    // switch was moved, and turns the switch off; the change this
                                    // fires then matches "0" and opens no further dialog.
                                    mDevice.getDeviceConfig().setConfigValue("BT_CONFIGURED", "0",
                                            false); /* Do not send to the device immediately */
                                    ((SwitchPreferenceCompat) findPreference("pref_devset_bt_pairing")).setChecked(false);

                                    dialogInterface.dismiss();
                                }).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                    /* Revert the pairing switch to the device value */
                                    ((SwitchPreferenceCompat) findPreference("pref_devset_bt_pairing")).setChecked(cfg);

                                    dialogInterface.dismiss();
                                });

                        // As with the reset dialog, only the two buttons can close it, so the
                        // switch is always left matching one of them.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.show();
                    }
                }

                // The PIN is staged like the description, with the current device value as the
                // fallback when the key has no stored value.
                if (key.equals("pref_devset_bt_pin"))
                    mDevice.getDeviceConfig().setConfigValue("BT_PIN",
                            sharedPreferences.getString(key, mDevice.getDeviceConfig().getConfigValue("BT_PIN")),
                            false); /* Do not send to the device immediately */
            }
        }
    }
}
