/*
 * Builds and drives the configuration object for one MARWIS probe reached through a Bluetooth
 * station, sending every request through the station's UMBQuery with the probe address and station
 * address. The factory newInstance hands the base class a fixed table of configuration parameters.
 * It returns the instance only when the base validity check and a first read of the adjustment
 * profiles both pass, and null otherwise. Adjustment profiles are cached in a list that
 * queryAdjProfiles rebuilds, and a successful calibration marks that cache outdated until the next
 * query. A nested helper issues pyro offset commands, and static preset tables supply parallel
 * label and value arrays for selection lists.
 */
package raldavex.device.MARWIS;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.device.R;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigDataType;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.UMB_Status;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfile;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfileStatus;
import raldavex.protocol.umb.marwis.UMB_Request_MARWIS;
import raldavex.protocol.umb.marwis.UMB_Response_MARWIS;

public final class BluetoothStationDeviceConfig_MARWIS extends BluetoothStationDeviceConfig
{
    private static final String TAG = "MARWISDeviceDetails";

    /**
     * Private so that instances come only from newInstance, which runs the validity checks before
     * handing one out.
     */
    private BluetoothStationDeviceConfig_MARWIS(BluetoothStationDevice BTStationDevice, UMB_ConfigurationParm[] Parms)
    {
        super(BTStationDevice, Parms);
    }

    public static BluetoothStationDeviceConfig_MARWIS newInstance(BluetoothStationDevice BTStationDevice)
    {
        // Parameter table passed to the base class: each entry gives a UInt16 parameter number,
        // its data type, an element count (40 for the description string, 1 for all others), a
        // false flag and a name; the entries are not in numeric order, for example 507 and 509
        // come before 374.
        UMB_ConfigurationParm[] ParmsToRead =
        {
            new UMB_ConfigurationParm(new UInt16(15), UMB_ConfigDataType.CFG_U8, 1, false, "DEVICE_SUB_TYPE"),
            new UMB_ConfigurationParm(new UInt16(76), UMB_ConfigDataType.CFG_STR, 40, false, "DEVICE_DESCRIPTION"),
            new UMB_ConfigurationParm(new UInt16(127), UMB_ConfigDataType.CFG_U8, 1, false, "LED_STATUS"),
            new UMB_ConfigurationParm(new UInt16(302), UMB_ConfigDataType.CFG_U8, 1, false, "NIR_ADJ_PROFILE"),
            new UMB_ConfigurationParm(new UInt16(303), UMB_ConfigDataType.CFG_U8, 1, false, "NIR_SUPPRESSION"),
            new UMB_ConfigurationParm(new UInt16(304), UMB_ConfigDataType.CFG_F32, 1, false, "NIR_MIN_LED_TEMP"),
            new UMB_ConfigurationParm(new UInt16(308), UMB_ConfigDataType.CFG_F32, 1, false, "NIR_MAX_LED_TEMP"),
            new UMB_ConfigurationParm(new UInt16(312), UMB_ConfigDataType.CFG_F32, 1, false, "NIR_MIN_BDY_TEMP"),
            new UMB_ConfigurationParm(new UInt16(316), UMB_ConfigDataType.CFG_F32, 1, false, "NIR_MAX_BDY_TEMP"),
            new UMB_ConfigurationParm(new UInt16(320), UMB_ConfigDataType.CFG_U16, 1, false, "NIR_CALC_BITMASK"),
            new UMB_ConfigurationParm(new UInt16(351), UMB_ConfigDataType.CFG_U16, 1, false, "WFH_DAMP_THRESHOLD"),
            new UMB_ConfigurationParm(new UInt16(353), UMB_ConfigDataType.CFG_U16, 1, false, "WFH_WET_THRESHOLD"),
            new UMB_ConfigurationParm(new UInt16(507), UMB_ConfigDataType.CFG_U16, 1, false, "FBZ_MEAS_INTERVAL"),
            new UMB_ConfigurationParm(new UInt16(509), UMB_ConfigDataType.CFG_U8, 1, false, "FBZ_MEAS_SCHEMA"),
            new UMB_ConfigurationParm(new UInt16(374), UMB_ConfigDataType.CFG_U8, 1, false, "WFH_SURFACE_CFG"),
            new UMB_ConfigurationParm(new UInt16(1001), UMB_ConfigDataType.CFG_U8, 1, false, "BT_CONFIGURED"),
            new UMB_ConfigurationParm(new UInt16(1077), UMB_ConfigDataType.CFG_U8, 1, false, "BT_GW_ENABLED"),
            new UMB_ConfigurationParm(new UInt16(601), UMB_ConfigDataType.CFG_F32, 1, false, "PYRO_EMISSIVITY"),
            new UMB_ConfigurationParm(new UInt16(605), UMB_ConfigDataType.CFG_F32, 1, false, "PYRO_EMISSIVITY_OFFSET"),
            new UMB_ConfigurationParm(new UInt16(510), UMB_ConfigDataType.CFG_U8, 1, false, "NUM_VAL_FOR_AVG")
        };

        // Both checks must pass. isValid comes from the base class, and queryAdjProfiles also
        // fills the profile cache, so a returned instance already holds its profiles. Because &&
        // short-circuits, the profile query is skipped when isValid fails.
        BluetoothStationDeviceConfig_MARWIS NewInstance = new BluetoothStationDeviceConfig_MARWIS(BTStationDevice, ParmsToRead);

        // validate
        return NewInstance.isValid() && NewInstance.queryAdjProfiles() ? NewInstance : null;
    }

    //region AdjProfiles
    private final ArrayList<UMB_MARWIS_AdjProfile> mAdjProfiles = new ArrayList<>();
    /**
     * Starts false, is set true after a successful calibration, and goes back to false whenever
     * queryAdjProfiles stores a profile.
     */
    private boolean mAdjProfileDataOutdated;

    /**
     * Clears the cache and rebuilds it: first asks the probe how many profiles exist, then
     * requests each one by a 1-based index. Example: a count of 3 sends requests for indices 1, 2
     * and 3, counting adjProfileNum down to 0 as the index rises. A missing or invalid count reply
     * leaves the count at 0, so the cache stays empty and the method still returns true. A failed
     * single profile makes the result false, but the loop goes on with the remaining indices and
     * keeps the profiles that did arrive.
     */
    public boolean queryAdjProfiles()
    {
        UMB_Address ProbeUMBAddr = BTStationDevice.UMBDeviceAddr;
        UMB_Address StationUMBAddr = BTStationDevice.BTStation.UMBStationAddr;
        BluetoothStation Station = BTStationDevice.BTStation;
        // The result starts true only when the device has a station, and any failed profile read
        // later turns it false.
        boolean isDeviceValid = Station != null;

        if (isDeviceValid)
        {
            // Cleared before the count request, so a failed query leaves an empty or partial list
            // rather than the previous entries.
            mAdjProfiles.clear();
            // get number of available profiles
            UMB_Response_MARWIS AdjProfileNumberResponse = (UMB_Response_MARWIS)Station.UMBQuery(
                    UMB_Request_MARWIS.Gen_AdjProfileGetNum(ProbeUMBAddr, StationUMBAddr)
            );

            int adjProfileNum = 0;
            if (AdjProfileNumberResponse != null && AdjProfileNumberResponse.isValid())
            {
                // retrieve number
                adjProfileNum = AdjProfileNumberResponse.getResponseData().getAdjProfileNum();
            }

            // now get an adj profile from 1 to n
            if (adjProfileNum > 0)
            {
                // profile_idx is a byte, so each index is sent as a single byte; the remaining
                // count, not the index, ends the loop.
                for (byte profile_idx = 1; adjProfileNum > 0; ++profile_idx, --adjProfileNum)
                {
                    UMB_Response_MARWIS AdjProfileResponse = (UMB_Response_MARWIS) Station.UMBQuery(
                            UMB_Request_MARWIS.Gen_AdjProfileGet(ProbeUMBAddr, StationUMBAddr, profile_idx)
                    );

                    if (AdjProfileResponse != null && AdjProfileResponse.isValid())
                    {
                        mAdjProfiles.add(AdjProfileResponse.getResponseData().getAdjProfile());
                        // A single successful read clears the outdated flag, even if other
                        // profiles in the same pass fail.
                        mAdjProfileDataOutdated = false;
                    } else
                    {
                        isDeviceValid = false;
                    }
                }
            }
        }

        return isDeviceValid;
    }

    /**
     * Returns the cached list itself, so its contents change when queryAdjProfiles runs again.
     */
    public ArrayList<UMB_MARWIS_AdjProfile> getAdjProfiles()
    {
        return mAdjProfiles;
    }

    /**
     * Sends a calibration command for one profile, waiting with the long timeout and passing 3 as
     * the extra query argument. adjProfileIndex is narrowed to a byte, so only -128 to 127 pass
     * unchanged; 200 would be sent as -56. On success the cached profiles are flagged outdated and
     * the base class is told of the change through setModified. The cache is not re-read here, so
     * callers refresh it with queryAdjProfiles.
     */
    public boolean calibrateAdjProfile(int adjProfileIndex, String calibDescription, int luxCalib)
    {
        UMB_Request_MARWIS AdjProfileCalibRequest = UMB_Request_MARWIS.Gen_AdjProfileCalib(
                BTStationDevice.UMBDeviceAddr,
                BTStationDevice.BTStation.UMBStationAddr,
                (byte)adjProfileIndex,
                calibDescription,
                luxCalib
        );

        UMB_Response_MARWIS CalibrateAdjProfileResponse = (UMB_Response_MARWIS)BTStationDevice.BTStation.UMBQuery(
                AdjProfileCalibRequest,
                UMB_Frame.UMB_TIMEOUT_LONG,
                3
        );

        // A missing reply and an invalid reply both count as failure and leave the outdated flag
        // and the modified state untouched.
        if (CalibrateAdjProfileResponse == null || !CalibrateAdjProfileResponse.isValid())
        {
            return false;
        }

        mAdjProfileDataOutdated = true;
        setModified();
        return true;
    }

    /**
     * Reads the calibration progress with the same long timeout and extra argument as the
     * calibration request. Returns null when there is no valid reply, so callers must check the
     * result before using it.
     */
    public UMB_MARWIS_AdjProfileStatus calibrateAdjProfileStatus()
    {
        UMB_Address ProbeUMBAddr = BTStationDevice.UMBDeviceAddr;
        UMB_Address StationUMBAddr = BTStationDevice.BTStation.UMBStationAddr;

        UMB_Response_MARWIS CalibrateAdjProfileStatusResponse = (UMB_Response_MARWIS)BTStationDevice.BTStation.UMBQuery(
                UMB_Request_MARWIS.Gen_AdjProfileCalibStatus( ProbeUMBAddr, StationUMBAddr ),
                UMB_Frame.UMB_TIMEOUT_LONG,
                3
        );

        if (CalibrateAdjProfileStatusResponse != null && CalibrateAdjProfileStatusResponse.isValid())
        {
            return CalibrateAdjProfileStatusResponse.getResponseData().getAdjProfileStatus();
        }
        else
        {
            return null;
        }
    }

    /**
     * True after a successful calibration until queryAdjProfiles next stores a profile; callers
     * can use it to decide when to reload the list.
     */
    public boolean isAdjProfilesOutdated()
    {
        return mAdjProfileDataOutdated;
    }
    //endregion

    //region Pyro Offset
    public static class MARWIS_PyroOffset
    {
        /**
         * Config whose probe and station addresses every command reads at call time.
         */
        final BluetoothStationDeviceConfig_MARWIS mDeviceConfig;

        public MARWIS_PyroOffset(BluetoothStationDeviceConfig_MARWIS DeviceConfig)
        {
            mDeviceConfig = DeviceConfig;
        }

        /**
         * Sends the pyro offset save command; success needs a reply, an OK response status and a
         * valid frame, all three.
         */
        public boolean save()
        {
            UMB_Address ProbeUMBAddr = mDeviceConfig.BTStationDevice.UMBDeviceAddr;
            UMB_Address StationUMBAddr = mDeviceConfig.BTStationDevice.BTStation.UMBStationAddr;
            UMB_Response_MARWIS response = (UMB_Response_MARWIS)mDeviceConfig.BTStationDevice.BTStation.UMBQuery(
                    UMB_Request_MARWIS.Gen_PyroOffsetSave(ProbeUMBAddr, StationUMBAddr)
            );
            return response != null && response.getResponseStatus() == UMB_Status.UMB_STATUS_OK && response.isValid();
        }

        /**
         * Same request shape and success test as save, with the reset command.
         */
        public boolean reset()
        {
            UMB_Address ProbeUMBAddr = mDeviceConfig.BTStationDevice.UMBDeviceAddr;
            UMB_Address StationUMBAddr = mDeviceConfig.BTStationDevice.BTStation.UMBStationAddr;
            UMB_Response_MARWIS response = (UMB_Response_MARWIS)mDeviceConfig.BTStationDevice.BTStation.UMBQuery(
                    UMB_Request_MARWIS.Gen_PyroOffsetReset(ProbeUMBAddr, StationUMBAddr)
            );
            return response != null && response.getResponseStatus() == UMB_Status.UMB_STATUS_OK && response.isValid();
        }

        /**
         * Same pattern as save with the plus command; plusPlus, minus and minusMinus below differ
         * only in the request generator.
         */
        public boolean plus()
        {
            UMB_Address ProbeUMBAddr = mDeviceConfig.BTStationDevice.UMBDeviceAddr;
            UMB_Address StationUMBAddr = mDeviceConfig.BTStationDevice.BTStation.UMBStationAddr;
            UMB_Response_MARWIS response = (UMB_Response_MARWIS)mDeviceConfig.BTStationDevice.BTStation.UMBQuery(
                    UMB_Request_MARWIS.Gen_PyroOffsetPlus(ProbeUMBAddr, StationUMBAddr)
            );
            return response != null && response.getResponseStatus() == UMB_Status.UMB_STATUS_OK && response.isValid();
        }

        public boolean plusPlus()
        {
            UMB_Address ProbeUMBAddr = mDeviceConfig.BTStationDevice.UMBDeviceAddr;
            UMB_Address StationUMBAddr = mDeviceConfig.BTStationDevice.BTStation.UMBStationAddr;
            UMB_Response_MARWIS response = (UMB_Response_MARWIS)mDeviceConfig.BTStationDevice.BTStation.UMBQuery(
                    UMB_Request_MARWIS.Gen_PyroOffsetPlusPlus(ProbeUMBAddr, StationUMBAddr)
            );
            return response != null && response.getResponseStatus() == UMB_Status.UMB_STATUS_OK && response.isValid();
        }

        public boolean minus()
        {
            UMB_Address ProbeUMBAddr = mDeviceConfig.BTStationDevice.UMBDeviceAddr;
            UMB_Address StationUMBAddr = mDeviceConfig.BTStationDevice.BTStation.UMBStationAddr;
            UMB_Response_MARWIS response = (UMB_Response_MARWIS)mDeviceConfig.BTStationDevice.BTStation.UMBQuery(
                    UMB_Request_MARWIS.Gen_PyroOffsetMinus(ProbeUMBAddr, StationUMBAddr)
            );
            return response != null && response.getResponseStatus() == UMB_Status.UMB_STATUS_OK && response.isValid();
        }

        public boolean minusMinus()
        {
            UMB_Address ProbeUMBAddr = mDeviceConfig.BTStationDevice.UMBDeviceAddr;
            UMB_Address StationUMBAddr = mDeviceConfig.BTStationDevice.BTStation.UMBStationAddr;
            UMB_Response_MARWIS response = (UMB_Response_MARWIS)mDeviceConfig.BTStationDevice.BTStation.UMBQuery(
                    UMB_Request_MARWIS.Gen_PyroOffsetMinusMinus(ProbeUMBAddr, StationUMBAddr)
            );
            return response != null && response.getResponseStatus() == UMB_Status.UMB_STATUS_OK && response.isValid();
        }
    }

    /**
     * One helper per config, bound to this instance so the pyro commands use this probe's
     * addresses.
     */
    public final MARWIS_PyroOffset PyroOffset = new MARWIS_PyroOffset(this);
    //endregion

    //region Presets
    public static final ArrayList<FBZ_Schema> FBZ_Schema_Preset = new ArrayList<>();
    /**
     * List positions match the Ids (0 to 5), so either can serve as the index into this list.
     */
    static
    {
        FBZ_Schema_Preset.add(0, new FBZ_Schema(0, "AVG"));
        FBZ_Schema_Preset.add(1, new FBZ_Schema(1, "Winter 1"));
        FBZ_Schema_Preset.add(2, new FBZ_Schema(2, "Winter 2"));
        FBZ_Schema_Preset.add(3, new FBZ_Schema(3, "Winter 3"));
        FBZ_Schema_Preset.add(4, new FBZ_Schema(4, "Summer 1"));
        FBZ_Schema_Preset.add(5, new FBZ_Schema(5, "Summer 2"));
    }

    /**
     * The V2 list inserts Id 6, Winter 4, at position 4, so from there on positions and Ids
     * differ: position 5 holds Id 4 and position 6 holds Id 5. Code that maps a stored value back
     * to an entry must match on Id, not on position.
     */
    public static final ArrayList<FBZ_Schema> FBZ_Schema_Preset_V2 = new ArrayList<>();
    static
    {
        FBZ_Schema_Preset_V2.add(0, new FBZ_Schema(0, "AVG"));
        FBZ_Schema_Preset_V2.add(1, new FBZ_Schema(1, "Winter 1"));
        FBZ_Schema_Preset_V2.add(2, new FBZ_Schema(2, "Winter 2"));
        FBZ_Schema_Preset_V2.add(3, new FBZ_Schema(3, "Winter 3"));
        FBZ_Schema_Preset_V2.add(4, new FBZ_Schema(6, "Winter 4"));
        FBZ_Schema_Preset_V2.add(5, new FBZ_Schema(4, "Summer 1"));
        FBZ_Schema_Preset_V2.add(6, new FBZ_Schema(5, "Summer 2"));
    }

    public static class FBZ_Schema
    {
        public final int Id;
        public final String Description;

        public FBZ_Schema(int id, String description)
        {
            this.Description = description;
            this.Id = id;
        }

        /**
         * Builds the labels in list order. Together with getEntryValuesArray it yields two
         * parallel arrays in which element i of each describes the same schema; for the V2 list,
         * element 4 is Winter 4 with value "6".
         */
        public static String[] getEntriesArray(ArrayList<FBZ_Schema> schema)
        {
            String[] Ret = new String[schema.size()];
            int i = 0;
            for (FBZ_Schema ele : schema)
            {
                Ret[i++] = ele.Description;
            }
            return Ret;
        }

        /**
         * Ids become decimal strings, in the same order as the labels.
         */
        public static String[] getEntryValuesArray(ArrayList<FBZ_Schema> schema)
        {
            String[] Ret = new String[schema.size()];
            int i = 0;
            for (FBZ_Schema ele : schema)
            {
                Ret[i++] = Integer.toString(ele.Id);
            }
            return Ret;
        }
    }

    /**
     * Holds string resource ids rather than text, because resolving them needs a Context;
     * getWFHSurfaceCfg_Preset turns them into display strings.
     */
    private static final ArrayList<WFH_SurfaceCfg_INTERN> WFH_SurfaceCfg_Preset = new ArrayList<>();
    public static class WFH_SurfaceCfg_INTERN
    {
        public final int Id;
        public final int resID;
        public WFH_SurfaceCfg_INTERN(int Id, int resID)
        {
            this.resID = resID;
            this.Id = Id;
        }
    }
    static
    {
        WFH_SurfaceCfg_Preset.add(0, new WFH_SurfaceCfg_INTERN(0, R.string.wfh_surface_cfg_other));
        WFH_SurfaceCfg_Preset.add(1, new WFH_SurfaceCfg_INTERN(1, R.string.wfh_surface_cfg_asphalt));
        WFH_SurfaceCfg_Preset.add(2, new WFH_SurfaceCfg_INTERN(2, R.string.wfh_surface_cfg_beton));
    }

    public static class WFH_SurfaceCfg
    {
        public final int Id;
        public final String Description;
        public WFH_SurfaceCfg(int Id, String Description)
        {
            this.Description = Description;
            this.Id = Id;
        }

        /**
         * Gives the same parallel label and value arrays as FBZ_Schema, for surface settings.
         */
        public static String[] getEntriesArray(ArrayList<WFH_SurfaceCfg> schema)
        {
            String[] Ret = new String[schema.size()];
            int i = 0;
            for (WFH_SurfaceCfg ele : schema)
            {
                Ret[i++] = ele.Description;
            }
            return Ret;
        }

        public static String[] getEntryValuesArray(ArrayList<WFH_SurfaceCfg> schema)
        {
            String[] Ret = new String[schema.size()];
            int i = 0;
            for (WFH_SurfaceCfg ele : schema)
            {
                Ret[i++] = Integer.toString(ele.Id);
            }
            return Ret;
        }
    }

    /**
     * Builds a fresh list on each call, resolving every resource id through ctx so the labels
     * follow the current resources; Ids 0 to 2 are copied unchanged.
     */
    public static ArrayList<WFH_SurfaceCfg> getWFHSurfaceCfg_Preset(Context ctx)
    {
        ArrayList<WFH_SurfaceCfg> Ret = new ArrayList<>();
        for (WFH_SurfaceCfg_INTERN ele : WFH_SurfaceCfg_Preset)
        {
            Ret.add(new WFH_SurfaceCfg(ele.Id, ctx.getResources().getString(ele.resID)));
        }
        return Ret;
    }
    //endregion
}
