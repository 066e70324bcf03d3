/*
 * Holds one immutable snapshot of time and position for a set of measurement values, and converts
 * it into `ContentValues` keyed by column name for a database insert. The constructor fills every
 * field. `createDBContentValues` then reads them back, turning the timestamp into text with
 * `DBMeasurement.Iso8601Format`.
 */
package raldavex.measure;

import android.content.ContentValues;

import java.util.Date;

public class MeasValueMeta {

    public final Date Timestamp;
    public final double Latitude;
    public final double Longitude;
    public final float Course;
    public final float Speed;
    public final float LocAccuracy;
    public final double Altitude;
    /**
     * `ServiceDataCollector`'s publisher sets this once any location fix has arrived; before that,
     * the latitude, longitude and other position fields stay at zero.
     */
    public final boolean LocationValid;
    /**
     * The publisher passes the inverse of the cloud-service setting, so a set stored while the
     * cloud service is off is marked as already uploaded.
     */
    public final boolean Uploaded;


    public MeasValueMeta(Date timestamp, double latitude, double longitude, float course, float speed, float loc_accuracy, double altitude, boolean location_valid, boolean uploaded) {
        this.Timestamp = timestamp;
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.Course = course;
        this.Speed = speed;
        this.LocAccuracy = loc_accuracy;
        this.Altitude = altitude;
        this.LocationValid = location_valid;
        this.Uploaded = uploaded;
    }

    /**
     * Only the timestamp is converted to text; every other field is stored with its own numeric or
     * boolean type.
     */
    public static ContentValues createDBContentValues(MeasValueMeta metaObj) {
        ContentValues content = new ContentValues();

        content.put("timestamp", DBMeasurement.Iso8601Format.format(metaObj.Timestamp));
        content.put("latitude", metaObj.Latitude);
        content.put("longitude", metaObj.Longitude);
        content.put("course", metaObj.Course);
        content.put("speed", metaObj.Speed);
        content.put("accuracy", metaObj.LocAccuracy);
        content.put("altitude", metaObj.Altitude);
        content.put("location_valid", metaObj.LocationValid);
        content.put("uploaded", metaObj.Uploaded);

        return content;
    }
}
