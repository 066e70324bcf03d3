/*
 * One measured value and its status for a channel, with a converter that turns it into a
 * ContentValues row linked to a meta record.
 */
package raldavex.measure;

import android.content.ContentValues;

/**
 * Representation of the dynamic DB table measuring-value
 * @see raldavex.measure.DBMeasurement
 */
public class MeasValue {

    public final float Value;
    public final byte ValueStatus;
    public final MeasChannelID MeasChannel_ID;
    public final MeasValueMeta Meta;

    public MeasValue(float value, byte value_status, int station, int device, int channel) {
        Value = value;
        ValueStatus = value_status;
        MeasChannel_ID = new MeasChannelID(station, device, channel);
        // This constructor always leaves Meta null.
        Meta = null;
    }

    /**
     * The key columns come from the ID argument, not from value.MeasChannel_ID, and meta_id links
     * the row to its meta record.
     */
    public static ContentValues createDBContentValues(MeasValue value, long meta_id, MeasChannelID ID){
        final ContentValues values = new ContentValues();
        values.put("station", ID.Station);
        values.put("device", ID.Device);
        values.put("channel", ID.Channel);
        values.put("meta_ID", meta_id);
        values.put("value", value.Value);
        values.put("valstatus", value.ValueStatus);
        return values;
    }

}
