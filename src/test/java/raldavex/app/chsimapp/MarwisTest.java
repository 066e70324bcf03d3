/*
 * Connects a simulator acting as a MARWIS sensor and checks three things. Its channels and value
 * sets must land in DBMeasurement, and collection must pause while the station is suspended and
 * restart after a polling-rate change. The MARWIS status and configuration calls must reach the
 * sensor. connectSensor writes the sensor's address and a 500 ms upload interval into the settings
 * before the main activity resumes and the sensor connects, so both tests start from a connected
 * station. Results are read through the app's objects and also from the simulator's fields.
 */
package raldavex.app.chsimapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import raldavex.device.BluetoothStation;
import raldavex.device.MARWIS.BluetoothStationDeviceConfig_MARWIS;
import raldavex.device.MARWIS.BluetoothStationDeviceStatus_MARWIS;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.measure.ServiceDataCollector;
import simulator.SimBluetooth;
import simulator.UmbDeviceSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** J12 data collection and J13 MARWIS calls, with the stand-in acting as a MARWIS sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimBluetooth.ShadowAdapter.class, SimBluetooth.ShadowDevice.class, SimBluetooth.ShadowSocket.class})
public class MarwisTest
{
    /** The app is started, its device address set to the sensor's in the settings, and the sensor connects. */
    private static AppDriver connectSensor(UmbDeviceSimulator sensor) throws Exception
    {
        // The sensor's address goes into the device-address setting so the app accepts this
        // sensor's connection.
        AppDriver d = new AppDriver(sensor);
        d.launch(true);
        ActivityPreferences settings = d.openSettings();
        PreferenceFragmentCompat page = AppDriver.settingsPage(settings);
        ((EditTextPreference) page.findPreference("pref_devcon_address")).setText(Integer.toString(sensor.address));
        // each set is kept for upload once the upload interval has passed
        ((EditTextPreference) page.findPreference("pref_smartview_transinterval_ms")).setText("500");
        // The settings activity is finished and the main activity started and resumed again before
        // the incoming connection.
        settings.finish();
        d.controller.start().resume();
        SimBluetooth.connectIncoming(d.device);
        // Failing within 15 s raises an error naming the cause instead of a later null station.
        if (!d.waitFor(() -> d.connectedStation() != null, 15000))
            throw new AssertionError("the sensor did not connect");
        return d;
    }

    @Test
    public void sensorValuesAreCollectedIntoTheDatabase() throws Exception
    {
        UmbDeviceSimulator sensor = UmbDeviceSimulator.marwis(15);
        // Counts NEW_DATA broadcasts; the receiver is registered only after connecting, so earlier
        // ones are not counted.
        AtomicInteger published = new AtomicInteger();
        AppDriver d = connectSensor(sensor);
        LocalBroadcastManager.getInstance(d.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { published.incrementAndGet(); }
        }, new IntentFilter(ServiceDataCollector.INTENT_DATACOLLECTOR_NEW_DATA));

        BluetoothStation station = d.connectedStation();
        DBMeasurement db = DBMeasurement.getInstance(d.app);
        // The first station stored in the database is the connected one.
        assertEquals(station.getMeasStation().StationID, db.getMeasStations().get(0).StationID);
        // Every filter is ALL, so every channel of the station is listed, enabled, user-edited or
        // displayed or not.
        ArrayList<MeasChannel> channels = db.getSortedMeasChannels(station.getMeasStation().StationID, 0,
                DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL, DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
                DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
        // the channels that have a preset are imported, the LED temperature has none
        java.util.Set<Integer> imported = new java.util.HashSet<>();
        for (MeasChannel channel : channels)
            imported.add(channel.MeasChannel_ID.Channel);
        // The set is the failure message; channels 100 and 900 must be imported, 4021 must not.
        assertTrue(imported.toString(), imported.contains(100) && imported.contains(900) && !imported.contains(4021));

        // the sensor's measuring interval is 1000 ms
        assertTrue(d.waitFor(() -> db.getNumberOfMeasValueSet() >= 3 && published.get() >= 3, 6000));
        assertTrue(db.getLatestMeasValuesCached().Values.size() > 0);

        // the firmware update suspends collection, then resumes it
        station.suspendMeasurement(true);
        // 1200 ms lets a set already under way finish before the count is taken; the next 2000 ms
        // must add none.
        d.idle(1200);
        int suspended = published.get();
        d.idle(2000);
        assertEquals(suspended, published.get());
        station.suspendMeasurement(false);
        assertTrue(d.waitFor(() -> published.get() > suspended, 3000));

        // a new polling rate starts the collection again
        ServiceDataCollector collector = d.host.dataCollector;
        // The pool is compared by identity: a new object after the commit shows that the
        // preference change alone rebuilt the schedule.
        Object pool = ReflectionHelpers.getField(collector, "mScheduledPool");
        AppDriver.prefs().edit().putString("pref_devcon_default_polling_rate", "2000").commit();
        assertNotSame(pool, ReflectionHelpers.getField(collector, "mScheduledPool"));
        // The rebuilt schedule must publish again within 3 s.
        int restarted = published.get();
        assertTrue(d.waitFor(() -> published.get() > restarted, 3000));
    }

    @Test
    public void sensorCallsReadAndChangeTheSensor() throws Exception
    {
        UmbDeviceSimulator sensor = UmbDeviceSimulator.marwis(15);
        AppDriver d = connectSensor(sensor);
        // Status and config are taken from the MARWIS device of the connected station.
        BluetoothStationDevice_MARWIS marwis = d.connectedStation().findDevice(BluetoothStationDevice_MARWIS.class);
        BluetoothStationDeviceConfig_MARWIS config = marwis.getDeviceConfig();
        BluetoothStationDeviceStatus_MARWIS status = marwis.getDeviceStatus();

        // The NIR error status is set on the sensor, then queryStatus must read it back, with
        // non-empty text and the LED and body temperatures at or above 35 and 30.
        sensor.deviceStatus = BluetoothStationDeviceStatus_MARWIS.MARWIS_DEV_STATUS_NIR_ERROR;
        assertTrue(status.queryStatus());
        assertEquals(BluetoothStationDeviceStatus_MARWIS.MARWIS_DEV_STATUS_NIR_ERROR, status.getDeviceStatus());
        assertFalse(status.getDeviceStatus(d.app).isEmpty());
        assertTrue(status.getLEDTemp() >= 35f && status.getBDYTemp() >= 30f);
        assertEquals("1000", config.getConfigValue("FBZ_MEAS_INTERVAL"));

        assertEquals(3, config.getAdjProfiles().size());
        // Calibrating profile 3 as "Wet road" marks the profiles outdated until queryAdjProfiles
        // reloads them; index 2 then shows "[3] Wet road".
        assertTrue(config.calibrateAdjProfile(3, "Wet road", 40));
        assertTrue(config.isAdjProfilesOutdated());
        assertEquals(3, config.calibrateAdjProfileStatus().ProfileID);
        assertEquals(3, config.calibrateAdjProfileStatus().AdjCalStatus);
        assertTrue(config.queryAdjProfiles());
        assertEquals("[3] Wet road", config.getAdjProfiles().get(2).getShowName());

        // The three steps leave the sensor's pyroOffset at 1.0; save then puts 1.0 into the
        // sensor's config value 605.
        assertTrue(config.PyroOffset.plusPlus());
        assertTrue(config.PyroOffset.plus());
        assertTrue(config.PyroOffset.minus());
        assertEquals(1.0f, sensor.pyroOffset, 1e-4);
        assertTrue(config.PyroOffset.save());
        assertEquals(1.0f, sensor.configFloat(605), 1e-4);
        // After minusMinus and reset, value 605 reads exactly 0.
        assertTrue(config.PyroOffset.minusMinus());
        assertTrue(config.PyroOffset.reset());
        assertEquals(0f, sensor.configFloat(605), 0f);

        assertFalse(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema_Preset.isEmpty());
        assertFalse(BluetoothStationDeviceConfig_MARWIS.getWFHSurfaceCfg_Preset(d.app).isEmpty());
    }
}
