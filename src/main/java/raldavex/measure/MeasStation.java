/*
 * Holds a station's ID, name and last connection time, and converts a station to database
 * ContentValues and back from a Cursor. The timestamp is stored as text using
 * DBMeasurement.Iso8601Format in both directions.
 */
package raldavex.measure;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

/**
 * Representation of the dynamic DB table measuring-station
 * @see raldavex.measure.DBMeasurement
 */
public class MeasStation {
    public final int StationID;
    public final String Name;
    public final Date LastConnected;

    public MeasStation(int stationID, String name, Date lastConnected) {
        StationID = stationID;
        Name = name;
        LastConnected = lastConnected;
    }

    public static ContentValues createDBContentValues(MeasStation station){
        ContentValues values = new ContentValues();
        // The "ProfileID" column holds the station ID; getInstance reads back the same column
        // name.
        values.put("ProfileID", station.StationID);
        values.put("name", station.Name);
        values.put("last_connected", DBMeasurement.Iso8601Format.format(station.LastConnected));
        return values;
    }

    public static MeasStation getInstance(Cursor cursor){
        Date lastConnected;
        try {
            // If the stored text cannot be parsed, the station gets the current time instead of
            // failing.
            lastConnected = DBMeasurement.Iso8601Format.parse(cursor.getString(cursor.getColumnIndex("last_connected")));
        } catch (ParseException e) {
            lastConnected = new Date();
        }
        return new MeasStation(cursor.getInt(cursor.getColumnIndex("ProfileID")),
                cursor.getString(cursor.getColumnIndex("name")),
                lastConnected);
    }
}
