/*
 * Holds a cloud setting (height, thickness and three backlight flags) with display strings, and
 * builds the fixed preset lists offered to the user. Each of the four factory methods calls
 * App.getContext() for localized names and puts a manual placeholder entry at index 0, followed by
 * the named presets. The metre and foot variants of each list carry identical numeric fields and
 * differ only in their description strings. Equality and hashing use only the numeric fields, so a
 * preset built from raw values with the public constructor can be matched against a list to find
 * its named entry.
 */
package raldavex.app.chsimapp.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import raldavex.app.chsimapp.R;
import raldavex.utils.App;

public class CloudPreset {

    public final String Name;
    public final int CloudHeight;
    public final int CloudThickness;
    /**
     * One flag per entry, at least three: hashCode reads indices 0 to 2 and throws
     * ArrayIndexOutOfBoundsException on a shorter array. The caller's array reference is stored
     * without copying, so later changes to it show through this preset and its hash.
     */
    public final boolean[] CloudBacklight;
    public final String CloudHeightDesc;
    public final String CloudThicknessDesc;
    /**
     * Text for the adapter's PBL row; only an empty string hides that row, so any other text,
     * including "---", shows it.
     */
    public final String CloudPBLDesc;

    /**
     * Set only by the no-argument constructor, marking the manual placeholder that heads each
     * default list.
     */
    private boolean mDummy;

    public boolean isDummy() { return mDummy; }
    public boolean pblVisible() { return !CloudPBLDesc.isEmpty(); }

    private CloudPreset(String name, int height, String height_desc, int thickness, String thickness_desc, String pbl_desc, boolean[] backlight)
    {
        Name = name;
        CloudHeight = height;
        CloudThickness = thickness;
        CloudBacklight = backlight;
        mDummy = false;
        CloudHeightDesc = height_desc;
        CloudThicknessDesc = thickness_desc;
        CloudPBLDesc = pbl_desc;
    }

    /**
     * Builds an unnamed preset from raw values with empty descriptions, so pblVisible() is false;
     * through equals() it matches any list entry with the same numbers.
     */
    public CloudPreset(int height, int thickness, boolean[] backlight)
    {
        this("", height, "", thickness, "", "", backlight);
    }

    private CloudPreset()
    {
        // Height and thickness are zero and all flags false, so a raw preset built as (0, 0,
        // {false,false,false}) compares equal to this placeholder.
        this(App.getContext().getString(R.string.cloud_preset_manual), 0, "---", 0, "---", "---", new boolean[]{false, false, false});
        // Set after delegating, because the delegated constructor resets the flag to false.
        mDummy = true;
    }

    public static ArrayList<CloudPreset> getDefault15kM()
    {
        Context ctx = App.getContext();
        ArrayList<CloudPreset> presets = new ArrayList<CloudPreset>();
        // The placeholder always goes first, so index 0 of each default list is the manual entry.
        presets.add(new CloudPreset());
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_1), 12000, "11970m - 12040m", 200, "210m - 310m", "---", new boolean[]{false,false,false}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_2), 3000, "2980m - 3015m", 1000, "1000m - 1045m", "---", new boolean[]{false, false, false}));
        // The only entry in this list with a real PBL description; the other entries use "---",
        // which still leaves their PBL row visible.
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_pbl), 300, "---", 300, "---", "584m/599m ±30m", new boolean[]{false, false, false}));
        return presets;
    }

    public static ArrayList<CloudPreset> getDefault8kM()
    {
        Context ctx = App.getContext();
        ArrayList<CloudPreset> presets = new ArrayList<CloudPreset>();
        presets.add(new CloudPreset());
        // In both 8k lists every PBL description is empty, so the adapter hides the PBL row, and
        // every backlight flag is set.
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_1), 100, "80m - 110m", 200, "190m - 220m", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_2), 500, "480m - 510m", 100, "90m - 120m", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_3), 1500, "1480m - 1510m", 500, "490m - 520m", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_4), 3000, "2980m - 3010m", 1000, "990m - 1020m", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_5), 7500, "7510m - 7540m", 500, "465m - 495m", "", new boolean[]{true, true, true}));
        return presets;
    }

    public static ArrayList<CloudPreset> getDefault15kFt()
    {
        Context ctx = App.getContext();
        ArrayList<CloudPreset> presets = new ArrayList<CloudPreset>();
        presets.add(new CloudPreset());
        // Numeric fields repeat those of getDefault15kM() and only the descriptions are in feet,
        // so equals() matches entries across the two units.
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_1), 12000, "39271ft - 39501ft", 200, "688ft - 1018ft", "---", new boolean[]{false,false,false}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_2), 3000, "9776ft - 9892ft", 1000, "3280ft - 3429ft", "---", new boolean[]{false, false, false}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_pbl), 300, "---", 300, "---", "1916ft/1965ft ±99ft", new boolean[]{false, false, false}));
        return presets;
    }

    public static ArrayList<CloudPreset> getDefault8kFt()
    {
        Context ctx = App.getContext();
        ArrayList<CloudPreset> presets = new ArrayList<CloudPreset>();
        presets.add(new CloudPreset());
        // Same numbers as getDefault8kM(), with foot descriptions.
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_1), 100, "260ft – 360ft", 200, "625ft – 725ft", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_2), 500, "1575ft – 1675ft", 100, "295ft – 395ft", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_3), 1500, "4855ft – 4955ft", 500, "1605ft – 1705ft", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_4), 3000, "9775ft – 9875ft", 1000, "3245ft – 3345ft", "", new boolean[]{true,true,true}));
        presets.add(new CloudPreset(ctx.getString(R.string.cloud_preset_cloud_5), 7500, "24640ft – 24740ft", 500, "1525ft – 1625ft", "", new boolean[]{true, true, true}));
        return presets;
    }

    /**
     * Equal height, thickness and backlight flags. Names and descriptions play no part, which lets
     * a preset built from raw values match a named list entry. A null obj throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj){
        // Comparing getClass() means an instance of a subclass never equals a CloudPreset.
        if (obj.getClass().equals(CloudPreset.class))
            return this.CloudHeight == ((CloudPreset) obj).CloudHeight && this.CloudThickness == ((CloudPreset) obj).CloudThickness
                    && Arrays.equals(this.CloudBacklight, ((CloudPreset) obj).CloudBacklight);
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        // backlight flags go into the top three bits
        hash = (hash + (CloudBacklight[0]?Integer.MIN_VALUE:0)) | (CloudBacklight[1]?0x40000000:0) | (CloudBacklight[2]?0x20000000:0);
        // Worked example: all flags false leave hash at 31; height 100 and thickness 200 then give
        // 31 * 131 * 231 = 938091. Large values wrap on int overflow, which only changes the hash
        // value. The fields used are exactly those in equals(), keeping the two consistent.
        hash = hash * (CloudHeight+31) * (CloudThickness+31);
        return hash;
    }

    @Override
    public String toString(){
        // Height and thickness are separated by "; " but the flag list follows the thickness
        // directly, e.g. {CloudPreset is: 100; 200[true, true, true]}.
        return "{CloudPreset is: " + CloudHeight+"; "+CloudThickness+ Arrays.toString(CloudBacklight) +"}"; }
}
