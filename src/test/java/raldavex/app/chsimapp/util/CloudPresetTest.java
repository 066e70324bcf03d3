/*
 * Checks that the metric and feet default lists match except for their placeholder first entry.
 * Checks that preset equality compares both values and every backlight flag. Checks that
 * pblVisible is set per preset.
 */
package raldavex.app.chsimapp.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The preset lists and how a device reading is matched against them. */
@RunWith(RobolectricTestRunner.class)
public class CloudPresetTest
{
    @Test
    public void readingMatchesPresetByValuesAndBacklightOnly()
    {
        List<CloudPreset> metric = CloudPreset.getDefault8kM(), feet = CloudPreset.getDefault8kFt();
        assertTrue(metric.get(0).isDummy());
        assertFalse(metric.get(1).isDummy());
        assertEquals(metric.size(), feet.size());
        // Index 0 is skipped because only the placeholder entries may differ between the two
        // lists.
        for (int i = 1; i < metric.size(); i++)
            assertEquals(metric.get(i), feet.get(i));

        boolean[] allOn = {true, true, true};
        assertEquals(metric.get(5), new CloudPreset(7500, 500, allOn));
        assertNotEquals(metric.get(5), new CloudPreset(7500, 500, new boolean[] {true, false, true}));
        assertNotEquals(metric.get(5), new CloudPreset(7500, 475, allOn));
        // A fresh boolean[3] holds three false flags, so these presets differ only in backlight.
        assertNotEquals(new CloudPreset(125, 75, allOn), new CloudPreset(125, 75, new boolean[3]));
        assertEquals(CloudPreset.getDefault15kM().get(2), new CloudPreset(3000, 1000, new boolean[3]));
        assertTrue(CloudPreset.getDefault15kFt().get(3).pblVisible());
        assertFalse(metric.get(1).pblVisible());
    }
}
