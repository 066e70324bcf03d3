package raldavex.app.chsimapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 device screen and J6 device settings, against the simulator stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class DeviceScreenTest
{
    private static PreferenceFragmentCompat settings(ActivityDevice screen)
    {
        // The page is nested: the fragment in fragmentcontainer_device holds it in its child
        // manager. Null while no settings page is shown.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device)
                .getChildFragmentManager().findFragmentById(R.id.preferencescontainer_device_settings);
    }

    private static String text(PreferenceFragmentCompat page, String key)
    {
        // Throws ClassCastException if the key names another type of preference.
        return ((EditTextPreference) page.findPreference(key)).getText();
    }

    private static void clickDialogButton(AppDriver d, int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        d.idle(0);
    }

    /** Back leaves the settings for the list, then asks before leaving the screen. */
    private static void leave(AppDriver d, ActivityDevice screen)
    {
        screen.onBackPressed();
        d.idle(0);
        screen.onBackPressed();
        d.idle(0);
    }

    private static String configText(UmbDeviceSimulator sim, int addr, int len)
    {
        // ISO-8859-1 maps each byte to one char. trim then drops leading and trailing chars up to
        // space, zero bytes included.
        return new String(sim.readConfig(addr, len), StandardCharsets.ISO_8859_1).trim();
    }

    @Test
    public void listShowsPairedStationsAndTapConnects() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        // a second station is paired later; the system reports its services
        BluetoothDevice spare = SimBluetooth.pair("CHS spare", "00:1A:7D:DA:71:02", UmbDeviceSimulator.cloudHeightSimulator(2003, 12));
        d.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, spare));
        d.idle(0);
        ActivityDevice screen = d.openDeviceScreen();
        ListView list = screen.findViewById(android.R.id.list);
        // Both paired stations are listed.
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.device_bluetoothOff).getVisibility());

        // List order is not fixed, so the row is searched by address; an absent address runs past
        // the end and throws.
        int row = 0;
        while (!((BluetoothDevice) ((raldavex.device.BluetoothStation) list.getItemAtPosition(row)).BTDevice).getAddress().equals(AppDriver.DEVICE_ADDRESS))
            row++;
        TextView first = (TextView) list.getAdapter().getView(row, null, list);
        // Gray marks a paired station without a link; once connected the same row turns black.
        assertEquals(ContextCompat.getColor(screen, R.color.gray), first.getCurrentTextColor());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Waits for both the link and the settings page, up to 15 s.
        assertTrue(d.waitFor(() -> d.connectedStation() != null && settings(screen) != null, 15000));
        assertEquals("CHS cloud simulator", text(settings(screen), "pref_devset_name"));
        // a list refresh while the settings are shown keeps one way back
        LocalBroadcastManager.getInstance(screen)
                .sendBroadcast(new Intent("raldavex.device.intent.action.BT_DEVICELIST_CHANGED"));
        d.idle(0);
        // The settings stay a single back stack entry after the refresh.
        assertEquals(1, screen.getSupportFragmentManager().getBackStackEntryCount());

        // Back returns from the settings to the list with the link kept.
        screen.onBackPressed();
        d.idle(0);
        TextView connected = (TextView) list.getAdapter().getView(row, null, list);
        assertEquals(ContextCompat.getColor(screen, R.color.black), connected.getCurrentTextColor());
    }

    @Test
    public void theLastUnpairedStationLeavesTheList()
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        ListView list = d.openDeviceScreen().findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        // The bonded set is emptied before the broadcast, so a re-read of the bonded devices finds
        // none.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        d.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
        d.idle(0);
        assertEquals(0, list.getCount());
    }

    @Test
    public void bluetoothOffIsShown()
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        // Turned off before the screen opens, so the message is there when the screen is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TextView message = d.openDeviceScreen().findViewById(R.id.device_bluetoothOff);
        assertEquals("Bluetooth is off", message.getText().toString());
    }

    @Test
    public void submittedEditsReachTheDeviceWhichResetsAndIsUnpaired() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        d.connect();
        ActivityDevice screen = d.openDeviceScreen();
        PreferenceFragmentCompat page = settings(screen);
        assertNotNull(page);
        assertEquals("CHS cloud simulator at the test bench", text(page, "pref_devset_description"));
        assertEquals("1.2", text(page, "pref_devset_swversion"));
        assertEquals("1.1", text(page, "pref_devset_hwversion"));
        assertEquals("0.5", text(page, "pref_devset_blversion"));
        assertEquals("1234", text(page, "pref_devset_bt_pin"));
        assertEquals("Service phone", text(page, "pref_devset_bt_peer_name"));
        assertEquals("001A7DDA7113", text(page, "pref_devset_bt_peer_addr"));
        SwitchPreferenceCompat pairing = page.findPreference("pref_devset_bt_pairing");
        assertTrue(pairing.isChecked());

        ((EditTextPreference) page.findPreference("pref_devset_description")).setText("Roof mast 7");
        ((EditTextPreference) page.findPreference("pref_devset_bt_pin")).setText("4321");
        SwitchPreferenceCompat led = page.findPreference("pref_devset_config_ledctrl");
        assertTrue(led.isChecked());
        led.performClick();
        // The first pairing change is cancelled and the switch stays on; the second is confirmed
        // and turns it off.
        pairing.performClick();
        d.idle(0);
        clickDialogButton(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(pairing.isChecked());
        pairing.performClick();
        d.idle(0);
        clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);

        // Leaving asks whether to write. Yes writes the edits, resets the device once, unpairs it
        // and closes the screen.
        leave(d, screen);
        clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The settings were written to the device", ShadowToast.getTextOfLatestToast());
        assertEquals("Roof mast 7", configText(d.sim, 0x4C, 40));
        // PIN 4321 is 0x10E1, stored low byte first.
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x10}, d.sim.readConfig(0x184, 2));
        assertEquals(0, d.sim.readConfig(0x180, 1)[0]);
        assertEquals(0, d.sim.readConfig(0x7F, 1)[0]);
        assertEquals(1, d.sim.resets);
        assertEquals(BluetoothDevice.BOND_NONE, d.device.getBondState());
        assertTrue(screen.isFinishing());
        assertNull(d.connectedStation());
    }

    @Test
    public void discardReadsTheConfigurationAgainAndANonNumericPinIsCaught() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        BluetoothStationDevice_CHSIM device = d.connect().findDevice(BluetoothStationDevice_CHSIM.class);
        // true writes at once, before the screen reads the configuration.
        assertTrue(device.getDeviceConfig().setConfigValue("BT_CONFIGURED", "0", true));
        ActivityDevice screen = d.openDeviceScreen();
        PreferenceFragmentCompat page = settings(screen);
        // pairing cannot be turned on here: cancel puts the switch back to the device's value
        SwitchPreferenceCompat pairing = page.findPreference("pref_devset_bt_pairing");
        pairing.performClick();
        d.idle(0);
        clickDialogButton(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(pairing.isChecked());
        ((EditTextPreference) page.findPreference("pref_devset_bt_pin")).setText("12ab");
        assertEquals("1234", device.getDeviceConfig().getConfigValue("BT_PIN"));
        ((EditTextPreference) page.findPreference("pref_devset_description")).setText("Left behind");
        // The description edit is held unwritten, so the configuration counts as modified.
        assertTrue(device.getDeviceConfig().isModified());

        leave(d, screen);
        // No discards the edits: the configuration is read again, and the device keeps its text
        // and is not reset.
        clickDialogButton(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        assertFalse(device.getDeviceConfig().isModified());
        assertEquals("CHS cloud simulator at the test bench", device.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION"));
        assertEquals("CHS cloud simulator at the test bench", configText(d.sim, 0x4C, 40));
        assertEquals(0, d.sim.resets);
    }

    @Test
    public void factoryResetRestoresDefaultsAndDropsTheLink() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        BluetoothStationDevice_CHSIM device = d.connect().findDevice(BluetoothStationDevice_CHSIM.class);
        assertTrue(device.getDeviceConfig().setConfigValue("DEVICE_DESCRIPTION", "Written at once", true));
        assertEquals("Written at once", configText(d.sim, 0x4C, 40));

        ActivityDevice screen = d.openDeviceScreen();
        settings(screen).findPreference("pref_devset_reset_factory").performClick();
        d.idle(0);
        // Cancel first: no factory reset takes place.
        clickDialogButton(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, d.sim.factoryResets);
        settings(screen).findPreference("pref_devset_reset_factory").performClick();
        d.idle(0);
        clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, d.sim.factoryResets);
        // The factory reset puts back the simulator's default description in place of the text
        // written above.
        assertEquals("CHS cloud simulator at the test bench", configText(d.sim, 0x4C, 40));
        // After the factory reset the link is gone and the screen closes.
        assertNull(d.connectedStation());
        assertTrue(screen.isFinishing());
    }
}
