/*
 * Groups the measurement values stored under one meta record of a station for upload, and counts
 * how many carry status zero. `MeasValues` starts empty and is filled by the caller.
 */
package raldavex.measure;

import java.util.ArrayList;

public class UploadMeasValueSet {

    public final int MetaID;
    public final int Station;

    public final MeasValueMeta Meta;
    public final ArrayList<MeasValue> MeasValues;

    public UploadMeasValueSet(int station, int metaID, MeasValueMeta meta){
        this.MetaID = metaID;
        this.Meta = meta;
        this.Station = station;
        this.MeasValues = new ArrayList<>();
    }

    public int getNumValidMeasValues(){
        int valid_values_count = 0;

        for(MeasValue mv: this.MeasValues) {
            // Only status zero counts as valid; for example, statuses [0, 3, 0] give 2.
            if (mv.ValueStatus == 0) {
                valid_values_count++;
            }
        }

        return valid_values_count;
    }
}
