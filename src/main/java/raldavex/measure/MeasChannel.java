/*
 * Models one measuring channel, combining the values that do not change with display state
 * (enabled, displayed, order) that can be changed later and that sets a modified flag when
 * changed. Static factories build a channel from a database Cursor or from a UMB channel-info
 * response, and static converters turn a channel or a channel-info into ContentValues for the
 * database. Defaults for name, icon, order, enabled and displayed come from findChannelPreset. For
 * the mobile non-invasive road sensor class it picks a localized table built by getChannelPreset,
 * and for the channel-simulator class it picks the fixed CHSIM table; for any other class it
 * returns null.
 */
package raldavex.measure;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Response;

/**
 * Representation of the dynamic DB table measuring-channel
 * @see raldavex.measure.DBMeasurement
 */
public class MeasChannel {

    /**
     * Channel numbers used as keys in the preset tables; the names suggest paired variants, such
     * as the road temperature numbers 100 and 105.
     */
    public static final int CH_ROAD_TEMP               = 100;
    public static final int CH_ROAD_TEMP_F             = 105;
    public static final int CH_ENV_TEMP                = 110;
    public static final int CH_ENV_TEMP_F              = 115;
    public static final int CH_DEWPOINT_TEMP           = 120;
    public static final int CH_DEWPOINT_TEMP_F         = 125;
    public static final int CH_RELHUM                  = 210;
    public static final int CH_RELHUM_OR               = 200;
    public static final int CH_WFH                     = 600;
    public static final int CH_WFH_NIL                 = 605;
    public static final int CH_ICP                     = 800;
    public static final int CH_THAW_DENSITY            = 810;
    public static final int CH_FRICTION                = 820;
    public static final int CH_FREEZE_CONDITION        = 700;
    public static final int CH_FREEZE_CONDITION_F      = 705;
    public static final int CH_THAW_DENSITY_CONDITION  = 710;
    public static final int CH_ROAD_CONDITION          = 900;
    public static final int CH_DEV_STATUS              = 4000;
    public static final int CH_MEAS_STATUS             = 4001;

    /**
     * Icon resource name written when no preset exists for a channel; the simulator presets use it
     * as well.
     */
    public static final String DEFAULT_ICON_RESOURCE = "ic_ch_unknown";

    /**
     * Composite key of station, device and channel; two channels with the same three numbers are
     * equal keys in a HashMap.
     */
    public final MeasChannelID MeasChannel_ID;
    public final String Name;
    public final String Unit;
    public final String IconResource;
    /**
     * Value range as reported by the device or as read back from the min_val and max_val columns.
     */
    public final float MaxValue;
    public final float MinValue;
    public final int   DataType;
    public final int   ChannelType;
    /**
     * Stored as 0 or 1 in user_edit; the UMB-based converter always writes 0.
     */
    public final boolean UserEdit;

    /**
     * Presets for channel-simulator devices, keyed by channel number. Their Name_res is empty, so
     * createDBContentValues falls back to the device-reported name; for example, channel 610 gets
     * order 1 and starts enabled and displayed.
     */
    private static final HashMap<Integer, ChannelPreset> CHSIM_ChannelPreset = new HashMap<>();
    static{
        CHSIM_ChannelPreset.put(610, new ChannelPreset("", DEFAULT_ICON_RESOURCE, 1,true,true));
        CHSIM_ChannelPreset.put(615, new ChannelPreset("", DEFAULT_ICON_RESOURCE, 2,true,true));
        CHSIM_ChannelPreset.put(701, new ChannelPreset("", DEFAULT_ICON_RESOURCE, 3,true,true));
        CHSIM_ChannelPreset.put(702, new ChannelPreset("", DEFAULT_ICON_RESOURCE, 4,true,true));
        CHSIM_ChannelPreset.put(703, new ChannelPreset("", DEFAULT_ICON_RESOURCE, 5,true,true));
        CHSIM_ChannelPreset.put(CH_DEV_STATUS, new ChannelPreset("", DEFAULT_ICON_RESOURCE, 6,false,false));
        CHSIM_ChannelPreset.put(CH_MEAS_STATUS,new ChannelPreset("", DEFAULT_ICON_RESOURCE, 7,false,false));
    }

    /**
     * Latest value attached by the caller; it is not written by either createDBContentValues.
     */
    private MeasValue mMeasValue = null;
    public MeasValue getMeasValue(){ return mMeasValue; }
    public void setMeasValue(MeasValue mv){mMeasValue = mv;}

    private boolean mEnabled;
    public boolean isEnabled(){ return mEnabled; }
    /**
     * Sets the modified flag even when the value does not change.
     */
    public void setEnabled(boolean val){mEnabled = val; mModified = true;}

    private boolean mDisplayed;
    public boolean isDisplayed(){ return mDisplayed; }
    /**
     * Sets the modified flag only on a real change, so calling setDisplayed(true) on a channel
     * that is already displayed leaves isModified() as it was.
     */
    public void setDisplayed(boolean val){
        if(mDisplayed != val) mModified = true;
        mDisplayed = val;
    }

    private int mDisplayOrder;
    public int getDisplayOrder(){ return mDisplayOrder; }
    /**
     * Like setEnabled, this sets the flag whether or not the order changes.
     */
    public void setDisplayOrder(int val){mDisplayOrder = val; mModified = true; }

    /**
     * Private and never reset to false in this class, so once any setter has set it, it stays set
     * for the life of the object.
     */
    private boolean mModified = false;
    public boolean isModified(){ return mModified;}

    /**
     * The argument order matters: min comes before max, and channel type comes before data type.
     * getInstance(Cursor) passes columns in exactly this order.
     */
    public MeasChannel(int stID, int devID, int chID, String chName, String chUnit, float min_val, float max_val, int chType, int dataType, String iconResource, boolean enabled, boolean displayed, int order, boolean userEdit){
        MeasChannel_ID = new MeasChannelID(stID, devID, chID);
        Name = chName;
        Unit = chUnit;
        IconResource = iconResource;
        mEnabled = enabled;
        mDisplayed = displayed;
        mDisplayOrder = order;
        MaxValue = max_val;
        MinValue = min_val;
        DataType = dataType;
        ChannelType = chType;
        UserEdit = userEdit;
    }

    /**
     * Writes every column from the object. The icon does not come from chan.IconResource; it is
     * looked up again from the preset, and DEFAULT_ICON_RESOURCE is used when no preset matches.
     */
    public static ContentValues createDBContentValues(MeasChannel chan) {
        final ContentValues values = new ContentValues();
        // A device class of 0 only changes the enabled and displayed flags inside the localized
        // presets. Those flags are not used here, and the icon depends only on the device's class
        // ID and the channel number.
        ChannelPreset preset = findChannelPreset(chan.MeasChannel_ID.Device,0,chan.MeasChannel_ID.Channel);
        String icon_res = (preset!=null)?preset.Icon_res:MeasChannel.DEFAULT_ICON_RESOURCE;
        values.put("station", chan.MeasChannel_ID.Station);
        values.put("device", chan.MeasChannel_ID.Device);
        values.put("channel", chan.MeasChannel_ID.Channel);

        values.put("name", chan.Name);
        values.put("unit", chan.Unit);
        values.put("data_type", chan.DataType);
        values.put("channel_type", chan.ChannelType);
        values.put("min_val", chan.MinValue);
        values.put("max_val", chan.MaxValue);
        values.put("enabled", chan.isEnabled() ? 1 : 0);
        values.put("displayed", chan.isDisplayed() ? 1 : 0);
        values.put("icon_resource", icon_res);
        values.put("display_order", chan.getDisplayOrder());
        values.put("user_edit", chan.UserEdit ? 1 : 0);
        return values;
    }

    /**
     * Builds a row for a channel reported by the device. The identity, unit, types and range are
     * always set, and user_edit is always 0. When applyPreset is false, the name, icon_resource,
     * enabled, displayed and display_order keys are left out entirely.
     */
    public static ContentValues createDBContentValues(int StationID, int DeviceID, int DeviceClass, UMB_Response.UMB_ChannelInfo info, boolean applyPreset) {
        ContentValues values = new ContentValues();
        //first lookup channel-preset for init enabled, displayed and channel icon
        ChannelPreset preset = findChannelPreset(DeviceID,DeviceClass,info.Channel.intValue());
        values.put("station", StationID);
        values.put("device", DeviceID);
        values.put("channel", info.Channel.intValue());
        values.put("unit", info.UnitName);
        values.put("data_type", info.DataType);
        values.put("channel_type", info.ChannelType);
        values.put("min_val", info.MinValue.getFloatValue());
        values.put("max_val", info.MaxValue.getFloatValue());
        values.put("user_edit",0);
        if(applyPreset) {
            if (preset != null) {
                values.put("icon_resource", preset.Icon_res);
                values.put("enabled", preset.Enabled?1:0);
                values.put("displayed", preset.Displayed?1:0);
                values.put("display_order",preset.Order);
                // A null or empty preset name falls back to the name the device reports.
                String resName = (preset.Name_res!=null)&&(!preset.Name_res.isEmpty())?preset.Name_res:info.Name;
                values.put("name", resName);
            }else{
                values.put("name", info.Name);
                values.put("icon_resource", DEFAULT_ICON_RESOURCE);
                values.put("enabled", 0);
                values.put("displayed", 0);
                // Example: an unknown channel on a road sensor gets the device name, the default
                // icon, disabled and hidden, and order 128. This sorts it after every preset
                // entry, whose orders run from 1 to 19.
                values.put("display_order",128);
            }
        }
        return values;
    }

    /**
     * Columns are looked up by name. The integer flags become booleans, where any nonzero value
     * means true.
     */
    public static MeasChannel getInstance(Cursor cursor) {
        return new MeasChannel(cursor.getInt(cursor.getColumnIndex("station")),
                cursor.getInt(cursor.getColumnIndex("device")),
                cursor.getInt(cursor.getColumnIndex("channel")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("unit")),
                cursor.getFloat(cursor.getColumnIndex("min_val")),
                cursor.getFloat(cursor.getColumnIndex("max_val")),
                cursor.getInt(cursor.getColumnIndex("channel_type")),
                cursor.getInt(cursor.getColumnIndex("data_type")),
                cursor.getString(cursor.getColumnIndex("icon_resource")),
                cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                cursor.getInt(cursor.getColumnIndex("displayed")) != 0,
                cursor.getInt(cursor.getColumnIndex("display_order")),
                cursor.getInt(cursor.getColumnIndex("user_edit")) != 0
        );
    }

    /**
     * Builds a channel directly from device info without a preset lookup: default icon, disabled,
     * hidden, display order 0xFF (255), and not user-edited.
     */
    public static MeasChannel getInstance(UMB_Response.UMB_ChannelInfo info, int StationID, int DeviceID){
        return new MeasChannel(StationID,DeviceID,info.Channel.intValue(),
                info.Name,
                info.UnitName,
                info.MinValue.getFloatValue(),
                info.MaxValue.getFloatValue(),
                info.ChannelType,
                info.DataType,
                MeasChannel.DEFAULT_ICON_RESOURCE,
                false,
                false,
                0xFF,
                false);
    }

    /**
     * The list follows HashMap iteration order, not display order; an empty map gives an empty
     * list.
     */
    public static ArrayList<MeasChannel> toArrayList(HashMap<MeasChannelID,MeasChannel> map){
        ArrayList<MeasChannel> list = new ArrayList<>();
        Set<MeasChannelID> keys = map.keySet();
        for(MeasChannelID k:keys){
            list.add(map.get(k));
        }
        return list;
    }

    /**
     * Multi-line text for display. For example, a channel with MinValue -40 and MaxValue 80 ends
     * with "Range: -40.0 ... 80.0", because the floats are appended with Java's float-to-string
     * conversion.
     */
    public static String getChannelDescription(MeasChannel mc) {
        String t = "Name: " + mc.Name + " \n";
        t += "#: " + mc.MeasChannel_ID.Channel + " \n";
        t += "Valuetype: " + mc.DataType + " \n";
        t += "Station: " + mc.MeasChannel_ID.Station + " \n";
        t += "Device: " + mc.MeasChannel_ID.Device + " \n";
        t += "Range: " + mc.MinValue + " ... " + mc.MaxValue;
        return t;
    }
    /**
     * Default settings for one channel: the localized name, the icon resource, the display order,
     * and the initial enabled and displayed flags.
     */
    public static class ChannelPreset{
        final String Name_res;
        final String Icon_res;
        final int    Order;
        final boolean Enabled;
        final boolean Displayed;

        ChannelPreset(String name_res,String icon_res, int order, boolean enabled, boolean displayed){
            Name_res = name_res;
            Icon_res = icon_res;
            Order = order;
            Enabled = enabled;
            Displayed = displayed;
        }
    }

    /**
     * Builds German, French and English tables on every call and returns one of them, chosen by
     * the default Locale string. The tables share the orders and icons but differ in names and
     * partly in flags. For the water film, road temperature, dewpoint and environment temperature
     * pairs, German and French switch on the first number of each pair, while English switches on
     * the second.
     */
    private static HashMap<Integer, ChannelPreset> getChannelPreset(int DevicePresentationMode){
            HashMap<Integer, ChannelPreset> prest_DE = new HashMap<>();
            HashMap<Integer, ChannelPreset> prest_FR = new HashMap<>();
            HashMap<Integer, ChannelPreset> prest_EN = new HashMap<>();
            //-----------------------------------
            prest_DE.put(CH_WFH, new ChannelPreset("Wasserfilmhöhe", "ic_ch_layerthickness", 1, true, true));
            prest_FR.put(CH_WFH, new ChannelPreset("Hauteur du film d'eau", "ic_ch_layerthickness", 1, true, true));
            prest_EN.put(CH_WFH, new ChannelPreset("Waterfilm height", "ic_ch_layerthickness", 1, false, false));
            //-----------------------------------
            prest_DE.put(CH_WFH_NIL, new ChannelPreset("Wasserfilmhöhe", "ic_ch_layerthickness", 2, false, false));
            prest_FR.put(CH_WFH_NIL, new ChannelPreset("Hauteur du film d'eau", "ic_ch_layerthickness", 2, false, false));
            prest_EN.put(CH_WFH_NIL, new ChannelPreset("Waterfilm height", "ic_ch_layerthickness", 2, true, true));
            //-----------------------------------
            prest_DE.put(CH_ROAD_TEMP, new ChannelPreset("Straßentemperatur", "ic_ch_roadtemp", 3, true, true));
            prest_FR.put(CH_ROAD_TEMP, new ChannelPreset("Température de la route", "ic_ch_roadtemp", 3, true, true));
            prest_EN.put(CH_ROAD_TEMP, new ChannelPreset("Road temperature", "ic_ch_roadtemp", 3, false, false)
            );
            prest_DE.put(CH_ROAD_TEMP_F, new ChannelPreset("Straßentemperatur", "ic_ch_roadtemp", 4, false, false));
            prest_FR.put(CH_ROAD_TEMP_F, new ChannelPreset("Température de la route", "ic_ch_roadtemp", 4, false, false));
            prest_EN.put(CH_ROAD_TEMP_F, new ChannelPreset("Road temperature", "ic_ch_roadtemp", 4, true, true));
            //-----------------------------------
            prest_DE.put(CH_ROAD_CONDITION, new ChannelPreset("Straßenzustand", "ic_ch_roadcondition", 5, true, true));
            prest_FR.put(CH_ROAD_CONDITION, new ChannelPreset("Conditions routières", "ic_ch_roadcondition", 5, true, true));
            prest_EN.put(CH_ROAD_CONDITION, new ChannelPreset("Road condition", "ic_ch_roadcondition", 5, true, true));
            //-----------------------------------
            prest_DE.put(CH_FRICTION, new ChannelPreset("Reibung", "ic_ch_friction", 6, true, false));
            prest_FR.put(CH_FRICTION, new ChannelPreset("Friction", "ic_ch_friction", 6, true, false));
            prest_EN.put(CH_FRICTION, new ChannelPreset("Friction", "ic_ch_friction", 6, true, false));
            //-----------------------------------
            prest_DE.put(CH_ICP, new ChannelPreset("Eisprozent", "ic_ch_icepercent", 7, true, true));
            prest_FR.put(CH_ICP, new ChannelPreset("Ice Pourcentage", "ic_ch_icepercent", 7, true, true));
            prest_EN.put(CH_ICP, new ChannelPreset("Ice percentage", "ic_ch_icepercent", 7, true, true));
            //-----------------------------------
            prest_DE.put(CH_DEWPOINT_TEMP, new ChannelPreset("Taupunkt-Temperatur", "ic_ch_roadtemp", 8, true, false));
            prest_FR.put(CH_DEWPOINT_TEMP, new ChannelPreset("Point de rosée", "ic_ch_roadtemp", 8, true, false));
            prest_EN.put(CH_DEWPOINT_TEMP, new ChannelPreset("Dewpoint temperature", "ic_ch_roadtemp", 8, false, false));
            //-----------------------------------
            prest_DE.put(CH_DEWPOINT_TEMP_F, new ChannelPreset("Taupunkt-Temperatur", "ic_ch_roadtemp", 9, false, false));
            prest_FR.put(CH_DEWPOINT_TEMP_F, new ChannelPreset("Point de rosée", "ic_ch_roadtemp", 9, false, false));
            prest_EN.put(CH_DEWPOINT_TEMP_F, new ChannelPreset("Dewpoint temperature", "ic_ch_roadtemp", 9, true, false));
            //-----------------------------------
            prest_DE.put(CH_RELHUM_OR, new ChannelPreset("Rel. Luftfeuchtigkeit (a.S.)", "ic_ch_relhumroad", 10, true, true));
            prest_FR.put(CH_RELHUM_OR, new ChannelPreset("Humidité relative (d.l.r)", "ic_ch_relhumroad", 10, true, true));
            prest_EN.put(CH_RELHUM_OR, new ChannelPreset("Rel humidity o.r.", "ic_ch_relhumroad", 10, true, true));
            //-----------------------------------
            prest_DE.put(CH_ENV_TEMP, new ChannelPreset("Umgebungstemperatur", "ic_ch_roadtemp", 11, DevicePresentationMode >= 1, DevicePresentationMode >= 1));
            prest_FR.put(CH_ENV_TEMP, new ChannelPreset("Température ambiante", "ic_ch_roadtemp", 11, DevicePresentationMode >= 1, DevicePresentationMode >= 1));
            prest_EN.put(CH_ENV_TEMP, new ChannelPreset("Environment temperature", "ic_ch_roadtemp", 11, false, false));
            //-----------------------------------
            prest_DE.put(CH_ENV_TEMP_F, new ChannelPreset("Umgebungstemperatur", "ic_ch_roadtemp", 12, false, false));
            prest_FR.put(CH_ENV_TEMP_F, new ChannelPreset("Température ambiante", "ic_ch_roadtemp", 12, false, false));
            prest_EN.put(CH_ENV_TEMP_F, new ChannelPreset("Environment temperature", "ic_ch_roadtemp", 12, DevicePresentationMode >= 1, DevicePresentationMode >= 1));
            //-----------------------------------
            prest_DE.put(CH_RELHUM, new ChannelPreset("Rel. Luftfeuchtigkeit", "ic_ch_relhumroad", 13, DevicePresentationMode >= 1, DevicePresentationMode >= 1));
            prest_FR.put(CH_RELHUM, new ChannelPreset("Humidité relative", "ic_ch_relhumroad", 13, DevicePresentationMode >= 1, DevicePresentationMode >= 1));
            prest_EN.put(CH_RELHUM, new ChannelPreset("Rel humidity", "ic_ch_relhumroad", 13, DevicePresentationMode >= 1, DevicePresentationMode >= 1));
            //-----------------------------------
            prest_DE.put(CH_FREEZE_CONDITION, new ChannelPreset("Gefriertemperatur", "ic_ch_roadtemp", 14, false, false));
            prest_FR.put(CH_FREEZE_CONDITION, new ChannelPreset("Température de congélation", "ic_ch_roadtemp", 14, false, false));
            prest_EN.put(CH_FREEZE_CONDITION, new ChannelPreset("Freezing temperature", "ic_ch_roadtemp", 14, false, false));
            //-----------------------------------
            prest_DE.put(CH_FREEZE_CONDITION_F, new ChannelPreset("Gefriertemperatur", "ic_ch_roadtemp", 15, false, false));
            prest_FR.put(CH_FREEZE_CONDITION_F, new ChannelPreset("Température de congélation", "ic_ch_roadtemp", 15, false, false));
            prest_EN.put(CH_FREEZE_CONDITION_F, new ChannelPreset("Freezing temperature", "ic_ch_roadtemp", 15, false, false));
            //-----------------------------------
            prest_DE.put(CH_THAW_DENSITY, new ChannelPreset("Taustoffdichte (quant.)", "ic_ch_unknown", 16, false, false));
            prest_FR.put(CH_THAW_DENSITY, new ChannelPreset("Densité du matériau de décongélation (quant.)", "ic_ch_unknown", 16, false, false));
            prest_EN.put(CH_THAW_DENSITY, new ChannelPreset("Thawing density (quant.)", "ic_ch_unknown", 16, false, false));
            //-----------------------------------
            prest_DE.put(CH_THAW_DENSITY_CONDITION, new ChannelPreset("Taustoffdichte (Zustand)", "ic_ch_unknown", 17, false, false));
            prest_FR.put(CH_THAW_DENSITY_CONDITION, new ChannelPreset("Densité du matériau de décongélation (état)", "ic_ch_unknown", 17, false, false));
            prest_EN.put(CH_THAW_DENSITY_CONDITION, new ChannelPreset("Thawing density (cond.)", "ic_ch_unknown", 17, false, false));
            //-----------------------------------
            prest_DE.put(CH_DEV_STATUS, new ChannelPreset("Geräte-Status", "ic_ch_unknown", 18, false, false));
            prest_FR.put(CH_DEV_STATUS, new ChannelPreset("Etat de l'appareil", "ic_ch_unknown", 18, false, false));
            prest_EN.put(CH_DEV_STATUS, new ChannelPreset("Device status", "ic_ch_unknown", 18, false, false));
            //-----------------------------------
            prest_DE.put(CH_MEAS_STATUS, new ChannelPreset("Mess-Status", "ic_ch_unknown", 19, false, false));
            prest_FR.put(CH_MEAS_STATUS, new ChannelPreset("Etat mesure", "ic_ch_unknown", 19, false, false));
            prest_EN.put(CH_MEAS_STATUS, new ChannelPreset("Measure status", "ic_ch_unknown", 19, false, false));
            //=====================================
            if (Locale.getDefault().toString().contains("de")) {
                return prest_DE;
            } else if (Locale.getDefault().toString().contains("fr")) {
                return prest_FR;
            } else {
                return prest_EN;
            }
    }

    /**
     * The device class is taken from the DeviceID's class ID through UMB_Address. The DeviceClass
     * argument only serves as the presentation mode for the road-sensor tables. Returns null for
     * other classes or for channel numbers with no entry.
     */
    public static ChannelPreset findChannelPreset(int DeviceID, int DeviceClass,int channelID){
        if(UMB_Address.extractClassID(DeviceID) == UMB_Address.UMB_CLASS_SENSOR_ROAD_NONINVASIVE_MOBILE) {
            HashMap<Integer, ChannelPreset> presets = getChannelPreset(DeviceClass);
            if (presets.containsKey(channelID))
                return presets.get(channelID);
        }else if(UMB_Address.extractClassID(DeviceID) == UMB_Address.UMB_CLASS_DEVICE_CH_SIMULATOR){
            // Simulator presets ignore the locale and DeviceClass.
            if(CHSIM_ChannelPreset.containsKey(channelID)){
                return CHSIM_ChannelPreset.get(channelID);
            }
        }
        return null;
    }
}
