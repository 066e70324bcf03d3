/*
 * Runs the measurement database and two UI helpers against Robolectric's application. Tests that
 * write data first call database(), which drops any earlier DBMeasurement singleton, opens a fresh
 * one and registers STATION. store() then files one value set through that same instance. The
 * channel test runs its steps in order: it sets channels up, filters them, queues sets for upload,
 * dequeues them and collects garbage. Each step counts on the rows the step before it left.
 */
package raldavex.measure;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import raldavex.app.chsimapp.R;
import raldavex.protocol.L2PUMB_DataValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 road conditions and station spinner, and the database rules that data collection rests on. */
@RunWith(RobolectricTestRunner.class)
public class MeasureLibraryTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Station and sensor ids used for every channel, value and MeasChannelID key in these tests.
     */
    private static final int STATION = 561234, SENSOR = 0xA001;

    /**
     * Builds the channel description that setupMeasChannels takes, with data type 0x16 and four
     * zero bytes as both minimum and maximum, so channels differ only by number and name.
     */
    private static UMB_Response.UMB_ChannelInfo channel(int number)
    {
        UMB_Response.UMB_ChannelInfo info = new UMB_Response.UMB_ChannelInfo();
        info.Channel = new UInt16(number);
        info.Name = "Channel " + number;
        info.UnitName = "";
        info.DataType = 0x16;
        info.MinValue = new L2PUMB_DataValue((byte) 0x16, new byte[4]);
        info.MaxValue = new L2PUMB_DataValue((byte) 0x16, new byte[4]);
        return info;
    }

    private DBMeasurement database()
    {
        // Clears the singleton so that getInstance builds a database for this test's application
        // instead of handing back one left from an earlier test.
        ReflectionHelpers.setStaticField(DBMeasurement.class, "mDBObject", null);
        DBMeasurement db = DBMeasurement.getInstance(app);
        db.open();
        // The station is stored before any channel or value is filed under it.
        db.updateMeasStation(new MeasStation(STATION, "Truck 7", new Date()));
        return db;
    }

    /**
     * Files one value set holding a single value for channel 100 of SENSOR, stamped with the
     * current time; the assertion fails the calling test if addValueSet refuses it.
     */
    private static void store(DBMeasurement db, float roadTemp)
    {
        HashMap<MeasChannelID, MeasChannel> channels = db.getMeasChannels(STATION, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
        // The set is built over the enabled channels of STATION just read.
        MeasValueSet set = new MeasValueSet(channels, new UMB_Address(new UInt16(0xF001)));
        set.updateMeta(new MeasValueMeta(new Date(), 0, 0, 0, 0, 0, 0, false, false));
        set.putValues(new MeasValue(roadTemp, (byte) 0, STATION, SENSOR, 100));
        assertTrue(db.addValueSet(set, true));
    }

    @Test
    public void roadConditionsShowTheirNamesInTheLegend()
    {
        DBRoadCondition table = new DBRoadCondition(app);
        table.open();
        // Keys 0 and 4 must exist in the table as the app creates it; names and color are read
        // back as stored.
        HashMap<Integer, RoadCondition> conditions = table.getRoadConditions();
        assertEquals("Dry", conditions.get(0).getName());
        assertEquals("Ice or snow", conditions.get(4).getName());
        assertEquals(0xFF10AB00, conditions.get(0).getColor());

        // A real activity is needed because the legend is a popup window anchored to a view in its
        // content.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View host = new View(activity);
        activity.setContentView(host);
        RoadCondition.showLegendPopup(activity, new ArrayList<>(conditions.values()), host);
        // Robolectric keeps the most recently shown popup, so the legend's rows are read from it:
        // one row per condition.
        LinearLayout rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_colormapping_container);
        assertEquals(conditions.size(), rows.getChildCount());
        assertEquals(conditions.get(0).getName(), ((TextView) rows.getChildAt(0).findViewById(R.id.colormap_item_text)).getText().toString());
        table.close();
    }

    @Test
    public void stationsAreStoredAndOfferedInTheSpinner()
    {
        DBMeasurement db = database();
        db.updateMeasStation(new MeasStation(STATION + 10000, "Van 2", new Date()));
        MeasStationSpinnerAdapter adapter = new MeasStationSpinnerAdapter(app, db.getMeasStations());
        // The spinner offers both stations, the one database() stored and the one added here.
        assertEquals(2, adapter.getCount());
        int position = adapter.findPosition(STATION + 10000);
        assertEquals("Van 2", ((TextView) adapter.getView(position, null, null)).getText().toString());
        // An id that no station has yields -1 rather than a position.
        assertEquals(-1, adapter.findPosition(42));
        db.close();
    }

    @Test
    public void channelFiltersUploadOrderAndGarbageCollection()
    {
        DBMeasurement db = database();
        ArrayList<UMB_Response.UMB_ChannelInfo> infos = new ArrayList<>();
        for (int number : new int[] {100, 4021, 900, 4000})
            infos.add(channel(number));
        // Four channels are offered; the checks below show 4021 is not stored at all, while 100
        // and 900 end up on opposite sides of the enabled flag.
        assertTrue(db.setupMeasChannels(STATION, SENSOR, 1, infos));
        HashMap<MeasChannelID, MeasChannel> all = db.getMeasChannels(STATION, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
        HashMap<MeasChannelID, MeasChannel> enabled = db.getMeasChannels(STATION, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
        HashMap<MeasChannelID, MeasChannel> disabled = db.getMeasChannels(STATION, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_DISABLED,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
        assertFalse(all.containsKey(new MeasChannelID(STATION, SENSOR, 4021)));
        // Enabled and disabled together cover every stored channel, so each channel is in exactly
        // one of the two states.
        assertEquals(all.size(), enabled.size() + disabled.size());
        assertTrue(enabled.containsKey(new MeasChannelID(STATION, SENSOR, 900)) && disabled.containsKey(new MeasChannelID(STATION, SENSOR, 100)));
        // Channels are kept per station, so STATION + 1 has none.
        assertTrue(db.getMeasChannels(STATION + 1, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL).isEmpty());

        // sets wait for upload oldest first; an uploaded one leaves the queue but stays until collected
        store(db, 1.5f);
        store(db, 2.5f);
        // The 1.5 set was stored first, so it is the oldest waiting for upload.
        UploadMeasValueSet oldest = db.getOldestUploadMeasValueSet();
        assertEquals(1.5f, oldest.MeasValues.get(0).Value, 0f);
        // Taking it off the upload queue makes the 2.5 set the oldest, and one set is left
        // waiting.
        assertTrue(db.delOldestUploadMeasValueSet(oldest, true));
        assertEquals(2.5f, db.getOldestUploadMeasValueSet().MeasValues.get(0).Value, 0f);
        assertEquals(1, db.getNumberofOldestUpdateMeasValueSet());

        // Collection without force removes the set already taken off the queue, leaving one stored
        // set, which is still first in the queue.
        assertTrue(db.gcMeasValues(false, false));
        assertEquals(1, db.getNumberOfMeasValueSet());
        assertEquals(2.5f, db.getOldestUploadMeasValueSet().MeasValues.get(0).Value, 0f);
        // After this loop THRESHOULD sets are stored (one from before plus THRESHOULD - 1), and
        // gcCheck still reports false.
        for (int i = 0; i < DBMeasurement.GARBAGE_COLLECTION_THRESHOULD - 1; i++)
            store(db, i);
        assertFalse(db.gcCheck());
        // One more makes THRESHOULD + 1 sets, the count at which gcCheck first asks for
        // collection.
        store(db, 0f);
        assertTrue(db.gcCheck());
        // With its first argument true, collection removes GARBAGE_COLLECTION_PORTION sets even
        // though none of them was uploaded, leaving THRESHOULD + 1 - PORTION.
        assertTrue(db.gcMeasValues(true, false));
        assertEquals(DBMeasurement.GARBAGE_COLLECTION_THRESHOULD + 1 - DBMeasurement.GARBAGE_COLLECTION_PORTION, db.getNumberOfMeasValueSet());
        db.close();
    }
}
