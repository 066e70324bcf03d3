package raldavex.app.chsimapp;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import raldavex.device.BluetoothStation;
import raldavex.measure.DBMeasurement;
import simulator.AndroidHost;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric as a user would, with a simulated device paired. */
public class AppDriver
{
    /**
     * DeviceScreenTest finds this station's row in the list by this address.
     */
    public static final String DEVICE_ADDRESS = "00:1A:7D:DA:71:01";
    public final Application app = RuntimeEnvironment.getApplication();
    public final UmbDeviceSimulator sim;
    public final BluetoothDevice device;
    public final AndroidHost host;
    public ActivityController<ActivityCHSimApp> controller;

    public AppDriver(UmbDeviceSimulator sim)
    {
        // Clears what earlier tests left in SimBluetooth before pairing again.
        SimBluetooth.reset();
        // the local broadcast manager and the measurement database are static singletons: new ones for each test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DBMeasurement.class, "mDBObject", null);
        this.sim = sim;
        // The name prefix follows the simulator's class: MARWIS models pair as "MARWIS <nr>", all
        // others as "CHS <nr>". With no simulator there is no device.
        device = sim == null ? null : SimBluetooth.pair((sim.deviceClass == UmbDeviceSimulator.CLASS_MARWIS ? "MARWIS " : "CHS ") + sim.projectNr, DEVICE_ADDRESS, sim);
        // the normal permissions of the manifest are granted at install
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        // The normal permissions are granted before the host is built, so the services it runs see
        // them.
        host = new AndroidHost(app);
    }

    /** Opens the main screen: the permission dialog, OK, the system grant or refusal. */
    public ActivityCHSimApp launch(boolean grant)
    {
        controller = Robolectric.buildActivity(ActivityCHSimApp.class).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        String[] perms = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant)
            shadowOf(app).grantPermissions(perms);
        // The result is delivered by hand. The grant is made first, so a check made in the
        // callback already sees it.
        controller.get().onRequestPermissionsResult(22, perms, new int[] {result, result});
        idle(0);
        // On refusal the activity is left as it is and nothing restarts.
        if (!grant)
            return controller.get();
        // After a grant the activity starts itself again. The old one is torn down and the intent
        // it started is set up in its place, as the system would.
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ActivityCHSimApp.class, restart).setup();
        // Runs the services that the restarted activity started.
        runServices();
        return controller.get();
    }

    public ActivityCHSimApp activity() { return controller.get(); }

    public void runServices()
    {
        try {
            // Turned unchecked, so callers need no throws clause.
            host.runServices();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main thread run for the given time, as the device's looper would. */
    public void idle(long millis)
    {
        waitFor(() -> false, millis);
    }

    /** Runs the main thread, its clock following the real one, until the condition holds or the time is up. */
    public boolean waitFor(BooleanSupplier condition, long millis)
    {
        // The looper clock advances 20 ms for each 20 ms slept, so delayed main-thread messages
        // come due as real time passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // With millis 0 the loop runs exactly once: one idle and one runServices, then the
            // deadline has passed.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) return true;
            // The condition is checked before the deadline, so a condition met on the last round
            // still returns true.
            if (System.currentTimeMillis() >= end) return false;
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void sleep(long ms)
    {
        // The interrupt stays flagged; later sleeps then return at once and the loop spins until
        // the deadline.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The simulator opens the link and the app initializes it. */
    public BluetoothStation connect() throws InterruptedException
    {
        SimBluetooth.connectIncoming(device);
        // A link alone is not enough: the status LED must also have left gray, showing the app
        // took up the link.
        if (!waitFor(() -> connectedStation() != null && ledResource() != R.drawable.jog_tab_target_gray, 15000))
            throw new AssertionError("the simulator did not connect");
        // Lets follow-up work queued by the connect run before the station is returned.
        idle(300);
        return connectedStation();
    }

    /** Taps the device icon of the action bar: the device screen opens. */
    public ActivityDevice openDeviceScreen()
    {
        shadowOf(activity()).clickMenuItem(R.id.action_device_settings);
        // Robolectric only records the started intent, so the device screen is built from it by
        // hand. The main screen stays resumed.
        ActivityDevice screen = Robolectric.buildActivity(ActivityDevice.class,
                shadowOf(activity()).getNextStartedActivity()).setup().get();
        idle(0);
        return screen;
    }

    /** The main screen leaves for the settings, which open (the main screen stops, as it would on a phone). */
    public ActivityPreferences openSettings()
    {
        shadowOf(activity()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity()).getNextStartedActivity();
        // Unlike openDeviceScreen, the main screen is paused and stopped, so its onStop work runs
        // before the settings start.
        controller.pause().stop();
        ActivityPreferences settings = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        idle(0);
        return settings;
    }

    /** The preference page that the settings screen shows. */
    public static PreferenceFragmentCompat settingsPage(ActivityPreferences settings)
    {
        // The page sits directly in android.R.id.content, not in a container of a layout.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The phone's network comes up: the registered connectivity callbacks hear of it. */
    public void networkAvailable()
    {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Only callbacks registered at this moment hear of the network; ones registered later get
        // no onAvailable.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        idle(0);
    }

    public BluetoothStation connectedStation()
    {
        BluetoothStation s = host.bluetoothService.getCurConnStation();
        // A station that exists but has lost its link counts as none.
        return s != null && s.isConnected() ? s : null;
    }

    public ImageView led()
    {
        return (ImageView) activity().getSupportActionBar().getCustomView();
    }

    /** The drawable resource the status LED shows. */
    public int ledResource()
    {
        // 0 stands for no drawable; it is never a valid resource id.
        return led().getDrawable() == null ? 0 : shadowOf(led().getDrawable()).getCreatedFromResId();
    }

    public <T extends View> T view(int id)
    {
        // Generic so callers assign without a cast; a wrong type fails with ClassCastException at
        // the assignment.
        return activity().findViewById(id);
    }

    /** What a text view of the main screen shows. */
    public String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }
}
