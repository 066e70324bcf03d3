package raldavex.app.chsimapp;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raldavex.app.chsimapp.util.CloudPreset;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

/**
 * The app's start on this machine: runs ActivityCHSimApp under Robolectric with the simulated
 * cloud-height simulator paired, lets it connect, and prints what the main screen shows.
 */
public class AppStart
{
    /**
     * Runs the Robolectric test through JUnitCore so it can start from a plain main. The exit code
     * is 0 only if it passed.
     */
    public static void main(String[] args)
    {
        Result r = JUnitCore.runClasses(Run.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * SimBluetooth's shadows replace the Bluetooth adapter, device and socket, so no radio is
     * needed.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
    public static class Run
    {
        @Test
        public void start() throws Exception
        {
            // Project 1503 pairs as "CHS 1503", following AppDriver's naming.
            AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
            ActivityCHSimApp a = d.launch(true);
            System.out.println("Screen: " + a.getTitle() + ", LED " + led(d) + ", message: "
                    + shown(d.view(R.id.msg_no_device)) + " '" + d.text(R.id.msg_no_device) + "'");
            System.out.println("Menu: " + menu(a));
            d.connect();
            // Three seconds of polling, so the readings have reached the screen before they are
            // printed.
            d.idle(3000);
            System.out.println("Connected to " + d.device.getName() + ", LED " + led(d) + ", message " + shown(d.view(R.id.msg_no_device)));
            System.out.println("Pulse frequency " + d.text(R.id.pulse_frequency_value) + " kHz, temperature "
                    + d.text(R.id.temperature_value) + " C, attended time " + d.text(R.id.attended_time_value) + " h");
            System.out.println("Cloud height " + d.text(R.id.cloud_height_value) + " " + d.text(R.id.cloud_height_unit)
                    + ", thickness " + d.text(R.id.cloud_thickness_value) + " " + d.text(R.id.cloud_thickness_unit));
            Object preset = ((Spinner) d.view(R.id.cloud_setting_presets)).getSelectedItem();
            // The spinner may have no selection. Otherwise the preset's Name field is printed.
            System.out.println("Preset: " + (preset == null ? "none" : ((CloudPreset) preset).Name));
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            // Clears ShadowDialog's record of shown dialogs, so none carry over.
            ShadowDialog.reset();
        }

        private static String menu(ActivityCHSimApp a)
        {
            android.view.Menu m = org.robolectric.Shadows.shadowOf(a).getOptionsMenu();
            StringBuilder sb = new StringBuilder();
            // m is null when the activity has no options menu; the line is then empty.
            for (int i = 0; m != null && i < m.size(); i++)
                sb.append(i > 0 ? ", " : "").append(m.getItem(i).getTitle());
            return sb.toString();
        }

        private static String led(AppDriver d)
        {
            int res = d.ledResource();
            // 0 means no drawable; otherwise the resource's entry name, such as
            // jog_tab_target_gray.
            return res == 0 ? "none" : d.activity().getResources().getResourceEntryName(res);
        }

        private static String shown(View v)
        {
            return v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        }
    }
}
