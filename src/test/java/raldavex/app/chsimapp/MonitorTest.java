/*
 * Opens the UMB monitor from its settings entry and checks that the entry launches
 * ActivityUmbMonitor. The test then builds that activity from the captured intent and sends a
 * typed command to a connected simulator. The simulator's cloud fields are changed first, so the
 * expected answer carries the new values.
 */
package raldavex.app.chsimapp;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the UMB monitor, opened from the settings entry, sends a typed command to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class MonitorTest
{
    @Test
    public void typedCommandGetsTheDevicesAnswer() throws Exception
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        d.launch(true);
        d.connect();

        ActivityPreferences prefs = d.openSettings();
        AppDriver.settingsPage(prefs).findPreference("pref_umb_monitor").performClick();
        // Robolectric records the intent but starts nothing, so the monitor is built from it
        // below.
        Intent monitorIntent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ActivityUmbMonitor.class.getName(), monitorIntent.getComponent().getClassName());

        ActivityUmbMonitor monitor = Robolectric.buildActivity(ActivityUmbMonitor.class, monitorIntent).setup().get();
        // Runs pending main-thread work before the submit button's state is checked.
        d.idle(0);
        assertTrue(monitor.findViewById(R.id.umb_monitor_submit_cmd).isEnabled());
        d.sim.cloudHeight = 4200;
        d.sim.cloudThickness = 700;
        ((EditText) monitor.findViewById(R.id.umb_monitor_cmd)).setText("cloud");
        monitor.findViewById(R.id.umb_monitor_submit_cmd).performClick();
        String shown = ((TextView) monitor.findViewById(R.id.umb_monitor_response_cmd)).getText().toString();
        // endsWith checks only the answer at the end of the shown text: the echoed "cloud:", CRLF,
        // then the height and thickness set above.
        assertTrue(shown, shown.endsWith("cloud:\r\nheight 4200 m thickness 700 m"));
    }
}
