/*
 * Runs the app under Robolectric with the Bluetooth shadows and a local FirmwareServer to test the
 * firmware check, the new-firmware offer and the update of a simulated device. Each test builds an
 * AppDriver around a UmbDeviceSimulator, offers files on the server and makes the network
 * available. It then waits for the dialogs, which it finds by their fragment tags. The server
 * field is set by downloadOffered and closed by the @After method; a test that never calls
 * downloadOffered leaves it null.
 */
package raldavex.app.chsimapp;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Random;

import raldavex.utils.fwupdate.ServiceFirmwareDownload;
import simulator.FirmwareServer;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 firmware check, J9 offer and J10 update, against the firmware server and simulator stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class FirmwareTest
{
    // Build time given to every offer; the check dialog must show it exactly as
    // FirmwareServer.buildTimeText formats it.
    private static final int BUILD_TIME = 1760000000;
    private FirmwareServer server;

    // Runs after every test; the null check covers tests that open no server, such as the timeout
    // test.
    @After
    public void stopServer()
    {
        if (server != null) server.close();
    }

    // Random is seeded with the size, so a given size always yields the same bytes, and data(500),
    // data(600) and data(700) are distinct files of distinct lengths.
    private static byte[] data(int size)
    {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    private static String text(Dialog dialog, int id)
    {
        // Casts without a check: id must name a TextView inside dialog, else a ClassCastException
        // or NullPointerException ends the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog dialog(androidx.fragment.app.FragmentActivity a, String tag)
    {
        // Null while no fragment with that tag is added, so callers can poll it inside waitFor
        // until the dialog appears.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /** "Check firmware" in the settings: the dialog, after the service it starts has answered or not. */
    private static Dialog checkFirmware(AppDriver d, ActivityPreferences settings)
    {
        // The version-info preference starts the check; 1500 ms of idle lets it run before the
        // dialog is looked up by its tag.
        PreferenceFragmentCompat page = AppDriver.settingsPage(settings);
        page.findPreference("pref_fwupdate_curversioninfo").performClick();
        d.idle(1500);
        return dialog(settings, "Check firmware");
    }

    private AppDriver downloadOffered(UmbDeviceSimulator sim, int project, int version, byte[] data) throws Exception
    {
        // Kept in the field so stopServer closes it after the test.
        server = new FirmwareServer(FirmwareServer.DEFAULT_PORT);
        server.offer(UmbDeviceSimulator.CLASS_CHSIM, project, version, BUILD_TIME, data);
        AppDriver d = new AppDriver(sim);
        // true launches with the Bluetooth permission granted; StartTest shows false leading to
        // the refusal dialog.
        d.launch(true);
        return d;
    }

    /** OK in the new-firmware dialog; the update dialog follows. */
    private static Dialog acceptOffer(AppDriver d)
    {
        ((AlertDialog) dialog(d.activity(), "dialog_fw_available")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the click posted before the update dialog is polled for.
        d.idle(0);
        assertTrue(d.waitFor(() -> dialog(d.activity(), "dialog_fw_update") != null, 3000));
        return dialog(d.activity(), "dialog_fw_update");
    }

    @Test
    public void checkFindsTheHighestVersionAndTellsItIsNew() throws Exception
    {
        // The device reports project 1503 version 12, while this first offer, version 11, is older
        // than it.
        AppDriver d = downloadOffered(UmbDeviceSimulator.cloudHeightSimulator(1503, 12), 1503, 11, data(500));
        // Versions are offered as 11, 13, 12, so the check must pick the highest by number, not
        // the last one offered.
        server.offer(UmbDeviceSimulator.CLASS_CHSIM, 1503, 13, BUILD_TIME, data(600));
        server.offer(UmbDeviceSimulator.CLASS_CHSIM, 1503, 12, BUILD_TIME, data(700));
        d.networkAvailable();
        assertTrue(d.waitFor(() -> dialog(d.activity(), "dialog_fw_available") != null, 10000));
        // The cached names carry project and version, so fw_1503_13 shows the download took
        // version 13 rather than 11 or 12.
        assertEquals(636, new File(d.app.getCacheDir(), "fw/fw_1503_13.bin").length());
        assertTrue(new File(d.app.getCacheDir(), "fw/notes_1503_13.html").exists());

        ActivityPreferences settings = d.openSettings();
        Dialog check = checkFirmware(d, settings);
        assertEquals("A new firmware is available", text(check, R.id.fwinfo_message));
        // Version number 13 is shown as "1.3".
        assertEquals("1.3", text(check, R.id.fwinfo_version_text));
        assertEquals(FirmwareServer.buildTimeText(BUILD_TIME), text(check, R.id.fwinfo_buildtime_text));
    }

    @Test
    public void checkStopsWithoutNetworkAndTimesOutWithoutServer()
    {
        AppDriver d = new AppDriver(null);
        d.launch(true);
        d.networkAvailable();
        // Read by reflection: a non-null static thread means the network callback started a check.
        assertNotNull(ReflectionHelpers.getStaticField(ServiceFirmwareDownload.class, "mFWCheckThread"));
        // the network goes away: the check stops
        ConnectivityManager cm = d.app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        // No active network is reported, and every registered callback gets onLost, as the system
        // would signal it.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onLost(network);
        d.idle(0);
        // Null after onLost shows the service dropped its check thread.
        assertNull(ReflectionHelpers.getStaticField(ServiceFirmwareDownload.class, "mFWCheckThread"));

        Dialog check = checkFirmware(d, d.openSettings());
        // No FirmwareServer is open in this test, so 8 s of main-looper time can only end the
        // check by the no-answer message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("The firmware server did not answer", text(check, R.id.fwinfo_message));
    }

    @Test
    public void olderDeviceIsOfferedTheUpdateOnceAndRunsTheNewVersionAfterIt() throws Exception
    {
        UmbDeviceSimulator sim = UmbDeviceSimulator.cloudHeightSimulator(1503, 12);
        // Project 1503 matches the device and 13 is newer than its 12, so an offer is expected
        // once connected.
        AppDriver d = downloadOffered(sim, 1503, 13, data(3000));
        d.connect();
        // the device settings page stores the version the offer shows as the device's
        d.openDeviceScreen().finish();
        d.networkAvailable();
        assertTrue(d.waitFor(() -> dialog(d.activity(), "dialog_fw_available") != null, 10000));
        Dialog offer = dialog(d.activity(), "dialog_fw_available");
        assertEquals("1.3", text(offer, R.id.fwupdate_new_version));
        assertEquals("1.2", text(offer, R.id.fwupdate_dev_version));
        // The release notes come from the cached notes file of version 13, not from the server.
        assertTrue(shadowOf((WebView) offer.findViewById(R.id.fwupdate_releasenotes)).getLastLoadedUrl().endsWith("fw/notes_1503_13.html"));

        Dialog update = acceptOffer(d);
        // Up to 20 s for the 3000-byte transfer; the bar must then read 100.
        assertTrue(d.waitFor(() -> text(update, R.id.fwupdate_msg).equals("Firmware update finished"), 20000));
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.fwupdate_progressbar)).getProgress());
        // A completed update shows on the simulator as exactly one reset and a version of 13.
        assertTrue(d.waitFor(() -> sim.resets == 1, 3000));
        assertEquals(13, sim.swVersion);

        ((AlertDialog) update).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle(0);
        d.connect();
        assertEquals(13, d.connectedStation().Devices.get(0).getDeviceConfig().SWVersion);
        // the firmware is now known: the check says so, and it is offered no more
        Dialog check = checkFirmware(d, d.openSettings());
        assertEquals("The firmware is up to date", text(check, R.id.fwinfo_message));
        // With the device at 13, neither the offer nor the update dialog is shown again.
        assertNull(dialog(d.activity(), "dialog_fw_available"));
        assertNull(dialog(d.activity(), "dialog_fw_update"));
    }

    @Test
    public void firmwareForAnotherProjectIsRefusedBeforeAnythingIsSent() throws Exception
    {
        // The device is project 2003 while the offered file is for 1503.
        UmbDeviceSimulator sim = UmbDeviceSimulator.cloudHeightSimulator(2003, 12);
        AppDriver d = downloadOffered(sim, 1503, 13, data(3000));
        d.connect();
        d.networkAvailable();
        assertTrue(d.waitFor(() -> dialog(d.activity(), "dialog_fw_available") != null, 10000));
        Dialog update = acceptOffer(d);
        assertTrue(d.waitFor(() -> text(update, R.id.fwupdate_msg).equals("Firmware update failed"), 5000));
        assertEquals("The firmware file does not fit this device", text(update, R.id.fwupdate_status));
        // No reset and still version 12: the mismatch is caught before the device is changed.
        assertEquals(0, sim.resets);
        assertEquals(12, sim.swVersion);
    }

    @Test
    public void abortStopsARunningTransfer() throws Exception
    {
        UmbDeviceSimulator sim = UmbDeviceSimulator.cloudHeightSimulator(1503, 12);
        // 20 ms per flash write and 100000 bytes keep the transfer running long enough to press
        // Abort mid-way.
        sim.flashWriteMillis = 20;
        AppDriver d = downloadOffered(sim, 1503, 13, data(100000));
        d.connect();
        d.networkAvailable();
        assertTrue(d.waitFor(() -> dialog(d.activity(), "dialog_fw_available") != null, 10000));
        Dialog update = acceptOffer(d);
        // "[1-9]\\d?%" matches 1% to 99%, so the transfer has begun but has not finished.
        assertTrue(d.waitFor(() -> text(update, R.id.fwupdate_status).matches("[1-9]\\d?%"), 10000));
        Button abort = ((AlertDialog) update).getButton(AlertDialog.BUTTON_POSITIVE);
        // While a transfer runs, the positive button is labelled Abort.
        assertEquals("Abort", abort.getText().toString());
        abort.performClick();
        assertTrue(d.waitFor(() -> text(update, R.id.fwupdate_msg).equals("Firmware update failed"), 5000));
        // Progress is read as soon as the failure shows, then a further second passes; the asserts
        // confirm it stayed below 100 and the device was neither reset nor updated.
        int progress = ((ProgressBar) update.findViewById(R.id.fwupdate_progressbar)).getProgress();
        d.idle(1000);
        assertTrue(progress < 100);
        assertEquals(0, sim.resets);
        assertEquals(12, sim.swVersion);
    }
}
