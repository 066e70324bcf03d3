/*
 * Opens the settings screen of a launched app, checks that the expected preference keys exist and
 * reads two shown values. It then changes the unit setting and the firmware list URL and follows
 * their effects. A second FirmwareServer, closed by try-with-resources, serves the list so the
 * check must use the new URL. Finally a fresh main activity is created to see the unit change
 * applied.
 */
package raldavex.app.chsimapp;

import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import simulator.FirmwareServer;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J7: the settings screen shows what the app reads, stores changes, and the app uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class SettingsTest
{
    @Test
    public void changedSettingsAreStoredAndUsed() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        ActivityPreferences settings = d.openSettings();
        PreferenceFragmentCompat page = AppDriver.settingsPage(settings);
        // Each key is also the failure message, so a missing preference is named.
        for (String key : new String[] {"pref_use_imperial_units", "pref_expert_mode", "pref_fwupdate_enabled", "pref_fwupdate_url",
                "pref_fwupdate_curversioninfo", "pref_devcon_address", "pref_devcon_myaddress", "pref_devcon_heartbeat_rate",
                "pref_devcon_default_polling_rate", "pref_devcon_import_channels", "pref_smartview_enabled",
                "pref_smartview_transinterval_ms", "pref_umb_monitor"})
            assertNotNull(key, page.findPreference(key));
        // Read before any change: the version summary and the stored device address.
        assertEquals("1.2.1", page.findPreference("pref_info_version").getSummary().toString());
        assertEquals("49153", ((EditTextPreference) page.findPreference("pref_devcon_address")).getText());

        // The click turns imperial units on; the stored true is asserted inside the try.
        page.findPreference("pref_use_imperial_units").performClick();
        // Port 0 rather than DEFAULT_PORT; the URL is taken from the server's own url(), so the
        // test does not depend on the port in use.
        try (FirmwareServer other = new FirmwareServer(0)) {
            other.offer(UmbDeviceSimulator.CLASS_CHSIM, 1503, 14, 1760000000, new byte[64]);
            ((EditTextPreference) page.findPreference("pref_fwupdate_url")).setText(other.url(FirmwareServer.LIST));
            assertTrue(AppDriver.prefs().getBoolean("pref_use_imperial_units", false));

            // the next check reads the list at the new address
            page.findPreference("pref_fwupdate_curversioninfo").performClick();
            d.idle(1500);
            d.networkAvailable();
            // 14 is the only version this server offers, so storing 14 shows the check read the
            // new list.
            assertTrue(d.waitFor(() -> AppDriver.prefs().getInt("pref_fw_sw_version", 0) == 14, 10000));
            // The file URL is built on the same server as the list.
            assertEquals(other.url("/fw_1503_14.bin"), AppDriver.prefs().getString("pref_fw_fwfile_url", ""));
        }
        // the main screen, next created, shows feet
        ActivityCHSimApp main = Robolectric.buildActivity(ActivityCHSimApp.class).setup().get();
        assertEquals("ft", ((TextView) main.findViewById(R.id.cloud_height_unit)).getText().toString());
    }
}
