/*
 * Launches the main activity through AppDriver with the Bluetooth permission granted or refused.
 * When it is granted and no device is connected, the screen must show the no-device message, a
 * gray LED and the disconnected menu icon. Back must then be pressed twice to finish. When the
 * permission is refused, OK in the refusal dialog closes the app.
 */
package raldavex.app.chsimapp;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start, with the Bluetooth permission granted or refused, and leaving with back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class StartTest
{
    @Test
    public void grantedPermissionShowsMainScreenAndBackTwiceExits()
    {
        AppDriver d = new AppDriver(UmbDeviceSimulator.cloudHeightSimulator(1503, 12));
        ActivityCHSimApp a = d.launch(true);
        TextView noDevice = d.view(R.id.msg_no_device);
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        assertEquals(View.GONE, d.view(R.id.scrollView).getVisibility());
        assertEquals(R.drawable.jog_tab_target_gray, d.ledResource());
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.action_device_settings));
        assertEquals(R.drawable.ic_sensor_disconnected,
                shadowOf(shadowOf(a).getOptionsMenu().findItem(R.id.action_device_settings).getIcon()).getCreatedFromResId());

        // The first back leaves the activity running; idle(0) runs what it posted, then the second
        // press finishes it.
        a.onBackPressed();
        d.idle(0);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheApp()
    {
        // No simulator is needed, as nothing connects before the app closes.
        AppDriver d = new AppDriver(null);
        ActivityCHSimApp a = d.launch(false);
        // With the permission refused at launch, the latest dialog is the refusal.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle(0);
        assertTrue(a.isFinishing());
    }
}
