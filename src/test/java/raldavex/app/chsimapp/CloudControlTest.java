package raldavex.app.chsimapp;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import raldavex.app.chsimapp.util.CloudPreset;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J4 cloud control: presets, expert controls, save, with both models and both units. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class CloudControlTest
{
    private static AppDriver start(int project, boolean expert, boolean imperial) throws Exception
    {
        // Set before launch so the first screen already uses the mode and units.
        AppDriver.prefs().edit().putBoolean("pref_expert_mode", expert).putBoolean("pref_use_imperial_units", imperial).commit();
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(project, 12));
        d.launch(true);
        d.connect();
        return d;
    }

    private static boolean cloudIs(AppDriver d, int height, int thickness)
    {
        // Reads the simulator's own state, not the screen, so it shows what reached the device.
        return d.sim.cloudHeight == height && d.sim.cloudThickness == thickness;
    }

    /**
     * Waits until the simulator holds what was written, then for one more poll: a poll sent before
     * the write brings the old values back to the screen, and the next step would start from them.
     */
    private static boolean settled(AppDriver d, BooleanSupplier simulatorHolds)
    {
        boolean held = d.waitFor(simulatorHolds, 5000);
        d.idle(1500);
        return held;
    }

    /** Types a value and presses "done", as the soft keyboard does. */
    private static void type(AppDriver d, int id, String text)
    {
        EditText field = d.view(id);
        field.setText(text);
        // setText alone submits nothing; the field acts on the done action.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.idle(0);
    }

    private static void tap(AppDriver d, int id)
    {
        View v = d.view(id);
        // The view is pressed during the click, as under a finger; a plain performClick would
        // leave isPressed false.
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        d.idle(0);
    }

    private static void choose(AppDriver d, int position)
    {
        Spinner presets = d.view(R.id.cloud_setting_presets);
        presets.setSelection(position);
        // Lets the selection listener and the write it starts run.
        d.idle(0);
    }

    @Test
    public void presetsSetTheSimulatorOutsideExpertMode() throws Exception
    {
        AppDriver d = start(1503, false, false);
        assertEquals(View.GONE, d.view(R.id.cloud_height_container).getVisibility());
        Spinner presets = d.view(R.id.cloud_setting_presets);
        // The 1503 model offers three presets.
        assertEquals(3, presets.getCount());
        // the first entry, Cloud 1, is selected and written on connect
        assertTrue(settled(d, () -> cloudIs(d, 12000, 200)));

        choose(d, 2);
        assertTrue(settled(d, () -> cloudIs(d, 300, 300)));
        choose(d, 1);
        // waitFor, not settled: the test ends here, so no later step can start from an old poll.
        assertTrue(d.waitFor(() -> cloudIs(d, 3000, 1000), 5000));
        // Preset 1 leaves all three backlights off.
        assertFalse(d.sim.backlight[0] || d.sim.backlight[1] || d.sim.backlight[2]);
    }

    @Test
    public void expertControlsReachTheSimulatorWithinTheModelsLimits() throws Exception
    {
        AppDriver d = start(1503, true, false);
        Spinner presets = d.view(R.id.cloud_setting_presets);
        // The steps below start from 3000 m high and 1000 m thick; one increment gives 3025.
        assertTrue(d.waitFor(() -> presets.getSelectedItemPosition() == 2, 3000));

        tap(d, R.id.inc_cloud_height);
        assertTrue(settled(d, () -> cloudIs(d, 3025, 1000)));
        // Any manual change moves the preset selection back to entry 0.
        assertEquals(0, presets.getSelectedItemPosition());
        tap(d, R.id.dec_cloud_thickness);
        assertTrue(settled(d, () -> cloudIs(d, 3025, 975)));

        // steps of 25 below a 6000 m sum, of 100 above it; at most 12000 m high
        type(d, R.id.cloud_height_value, "4010");
        // 4010 + 975 = 4985 is below 6000, so the step is 25 and 4010 becomes 4000.
        assertTrue(settled(d, () -> cloudIs(d, 4000, 975)));
        type(d, R.id.cloud_height_value, "9050");
        // 9050 + 975 is above 6000, so the step is 100: height 9000, and thickness 975 falls to
        // 900.
        assertTrue(settled(d, () -> cloudIs(d, 9000, 900)));
        type(d, R.id.cloud_height_value, "14000");
        // 14000 is capped at 12000.
        assertTrue(settled(d, () -> cloudIs(d, 12000, 900)));
        type(d, R.id.cloud_height_value, "");
        // An empty entry is refused; the field shows the last value again.
        assertEquals("12000", d.text(R.id.cloud_height_value));

        ((CheckBox) d.view(R.id.set_backlight_led2)).performClick();
        assertTrue(settled(d, () -> d.sim.backlight[1]));
        tap(d, R.id.testMode_check);
        // Test mode and free-run are separate status bits. Free-run is set while test mode is on,
        // and test mode is then cleared on its own.
        assertTrue(d.waitFor(() -> (d.sim.deviceStatus & UmbDeviceSimulator.TM_ACTIVE) != 0, 5000));
        tap(d, R.id.freerunMode_check);
        assertTrue(d.waitFor(() -> (d.sim.deviceStatus & UmbDeviceSimulator.FREERUN_ACTIVE) != 0, 5000));
        tap(d, R.id.testMode_check);
        assertTrue(d.waitFor(() -> (d.sim.deviceStatus & UmbDeviceSimulator.TM_ACTIVE) == 0, 5000));

        tap(d, R.id.save_sensor);
        assertTrue(d.waitFor(() -> d.sim.savedHeight == 12000 && d.sim.savedThickness == 900, 5000));
        // With sim.silent set, the second save has to end in the failure toast; the 8 s cover the
        // app giving up.
        d.sim.silent = true;
        tap(d, R.id.save_sensor);
        assertTrue(d.waitFor(() -> "The new value could not be set".equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void eightKilometreModelInFeet() throws Exception
    {
        AppDriver d = start(2003, true, true);
        assertEquals("ft", d.text(R.id.cloud_height_unit));
        // 9842 ft is 3000 m, truncated.
        assertTrue(d.waitFor(() -> "9842".equals(d.text(R.id.cloud_height_value)), 3000));
        Spinner presets = d.view(R.id.cloud_setting_presets);
        // Six presets for this model, against three for 1503.
        assertEquals(6, presets.getCount());
        CloudPreset cloud5 = (CloudPreset) presets.getItemAtPosition(5);
        assertEquals("24640ft – 24740ft", cloud5.CloudHeightDesc);

        choose(d, 5);
        // Preset 5 sets 7500 m high and 500 m thick, with all three backlights on.
        assertTrue(settled(d, () -> cloudIs(d, 7500, 500) && d.sim.backlight[0] && d.sim.backlight[1] && d.sim.backlight[2]));
        // 1000 ft are 304 m, stepped down to 300 m; 100 ft are below the 100 m floor
        type(d, R.id.cloud_height_value, "1000");
        assertTrue(settled(d, () -> cloudIs(d, 300, 500)));
        // 300 m reads back as 984 ft, not the 1000 typed.
        assertEquals("984", d.text(R.id.cloud_height_value));
        type(d, R.id.cloud_height_value, "100");
        // 100 ft is about 30 m; the simulator gets the 100 m floor.
        assertTrue(d.waitFor(() -> cloudIs(d, 100, 500), 5000));
    }
}
