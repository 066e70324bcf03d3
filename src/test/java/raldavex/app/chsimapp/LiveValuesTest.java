/*
 * Drives the main screen against a simulated cloud height device. It checks the status LED and
 * menu icon once a device connects, the not-ready toast after unanswered connections, and the live
 * value fields with the preset spinner. Tests change the simulator's public fields, then poll the
 * views with waitFor, because the screen only changes after later exchanges with the device.
 */
package raldavex.app.chsimapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raldavex.app.chsimapp.util.CloudPreset;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 connect and status LED, J3 live values, against the simulator stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class LiveValuesTest
{
    // Toast expected only after the second connection in a row without an answer.
    private static final String NOT_READY = "Device not ready, please check the device";

    @Test
    public void ledFollowsDeviceStatusAtEachHeartbeat() throws Exception
    {
        // Committed before the driver is built, so the app starts with a 500 heartbeat rate and
        // each status change below shows within the 5 s waits.
        AppDriver.prefs().edit().putString("pref_devcon_heartbeat_rate", "500").commit();
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        // the simulator holds its first answer until the initializing dialog shows, as a slow link would
        synchronized (d.sim) {
            SimBluetooth.connectIncoming(d.device);
            assertTrue("the initializing dialog shows", d.waitFor(() -> initializingDialog() != null, 5000));
        }
        // Connected means a station exists, the LED has left gray and the initializing dialog is
        // no longer showing.
        assertTrue("connected, the initializing dialog went", d.waitFor(() -> d.connectedStation() != null
                && d.ledResource() != R.drawable.jog_tab_target_gray && !initializingDialog().isShowing(), 15000));
        assertEquals(R.drawable.jog_tab_target_green, d.ledResource());
        assertEquals(R.drawable.ic_sensor_connected,
                shadowOf(shadowOf(d.activity()).getOptionsMenu().findItem(R.id.action_device_settings).getIcon()).getCreatedFromResId());

        // Each status is set and its LED awaited in turn: device status 8 yellow, 0x0100 red, 0
        // green again, then measure status 4 red while device status stays 0.
        d.sim.deviceStatus = 8;
        assertTrue(d.waitFor(() -> d.ledResource() == R.drawable.jog_tab_target_yellow, 5000));
        d.sim.deviceStatus = 0x0100;
        assertTrue(d.waitFor(() -> d.ledResource() == R.drawable.jog_tab_target_red, 5000));
        d.sim.deviceStatus = 0;
        assertTrue(d.waitFor(() -> d.ledResource() == R.drawable.jog_tab_target_green, 5000));
        d.sim.measureStatus = 4;
        assertTrue(d.waitFor(() -> d.ledResource() == R.drawable.jog_tab_target_red, 5000));

        // Clicking the LED toasts both statuses: device status 0 reads OK, measure status 4 reads
        // Measurement timeout.
        d.led().performClick();
        d.idle(0);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Device status: OK") && toast.contains("Measure status: [Measurement timeout]"));
    }

    private static ProgressDialog initializingDialog()
    {
        // Returns the first shown ProgressDialog whose message starts with "Initializing device",
        // or null if none is shown yet.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && shadowOf((ProgressDialog) dialog).getMessage().toString().startsWith("Initializing device"))
                return (ProgressDialog) dialog;
        return null;
    }

    @Test
    public void secondFailedConnectionSaysNotReady() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        // The simulator gives no answers, so every connection attempt fails.
        d.sim.silent = true;
        d.launch(true);
        // the device is paired anew: the service connects to it, twice in a row without an answer
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        d.app.sendBroadcast(bonded);
        // After 2.5 s the first failure alone has shown no not-ready toast.
        d.idle(2500);
        assertFalse(ShadowToast.showedToast(NOT_READY));
        d.app.sendBroadcast(bonded);
        assertTrue(d.waitFor(() -> NOT_READY.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After both failures the LED stays gray.
        assertEquals(R.drawable.jog_tab_target_gray, d.ledResource());
    }

    @Test
    public void liveValuesFollowTheDeviceAndPickTheMatchingPreset() throws Exception
    {
        // Stored before launch, so the app starts in expert mode.
        AppDriver.prefs().edit().putBoolean("pref_expert_mode", true).commit();
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        d.connect();
        assertTrue(d.waitFor(() -> d.text(R.id.pulse_frequency_value).equals("50.00"), 3000));
        // Temperature is not fixed: the pattern accepts 21.00 to 22.90 in steps of 0.10.
        assertTrue(d.text(R.id.temperature_value).matches("2[12]\\.\\d0"));
        assertEquals("10", d.text(R.id.attended_time_value));
        assertEquals("3000", d.text(R.id.cloud_height_value));
        assertEquals("1000", d.text(R.id.cloud_thickness_value));
        Spinner presets = d.view(R.id.cloud_setting_presets);
        // Spinner position 2 holds the preset whose CloudHeight, 3000, matches the device's
        // reported height.
        assertTrue(d.waitFor(() -> presets.getSelectedItemPosition() == 2, 3000));
        assertEquals(3000, ((CloudPreset) presets.getSelectedItem()).CloudHeight);

        // Cloud height 3000 gave 50.00 for the pulse frequency; 6000 must give 25.00, and LED 2's
        // backlight checkbox must follow the simulator.
        d.sim.cloudHeight = 6000;
        d.sim.backlight[1] = true;
        assertTrue(d.waitFor(() -> d.text(R.id.pulse_frequency_value).equals("25.00"), 3000));
        assertEquals("6000", d.text(R.id.cloud_height_value));
        assertTrue(((android.widget.CheckBox) d.view(R.id.set_backlight_led2)).isChecked());
    }
}
