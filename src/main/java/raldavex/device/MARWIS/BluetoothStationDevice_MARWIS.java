/*
 * Wraps a UMB device on a Bluetooth station as a road sensor whose project number is checked
 * against two accepted values. Creation goes only through newInstance, which builds the status
 * object first and gives up if its first query fails. It then loads the configuration and adopts
 * the configuration's project number when that number is one of the two. Status and configuration
 * live in fields that deinitialize clears, after which both getters return null until
 * resetDeviceConfig reloads the configuration.
 */
package raldavex.device.MARWIS;

import java.io.Serializable;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;

public final class BluetoothStationDevice_MARWIS extends BluetoothStationDevice implements Serializable {

    private static final String TAG = "MARWISBluetoothDevice";

    public static final String INTENT_BT_DEVICESTATUS_UPDATED = "raldavex.device.MARWIS.intent.action.BT_DEVICESTATUS_UPDATED";

    public static final int MARWIS_PROJECTID = 1007;
    public static final int STARWIS_PROJECTID = 1602;

    public static final UInt16 MARWIS_CH_DeviceStatus = new UInt16(4000);
    public static final UInt16 MARWIS_CH_MeasureStatus = new UInt16(4001);
    public static final UInt16 MARWIS_CH_LEDTemp = new UInt16(4021);
    public static final UInt16 MARWIS_CH_BDYTemp = new UInt16(4011);
    public static final UInt16 MARWIS_CH_RoadTemp_C = new UInt16(100);
    public static final UInt16 MARWIS_CH_RoadTemp_F = new UInt16(105);
    public static final UInt16 MARWIS_CH_RoadCondition = new UInt16(900);

    private BluetoothStationDeviceStatus_MARWIS mDeviceStatus;
    private BluetoothStationDeviceConfig_MARWIS mDeviceConfig;
    /**
     *
     * @param Station The Station to monitor
     * @param Address Address of the Device to monitor on the Station
     */
    private BluetoothStationDevice_MARWIS(BluetoothStation Station, UMB_Address Address) {
        // Starts with MARWIS_PROJECTID and the mobile non-invasive road sensor class; newInstance
        // may replace the project ID later.
        super(Station, Address,MARWIS_PROJECTID,UMB_Address.UMB_CLASS_SENSOR_ROAD_NONINVASIVE_MOBILE);
    }

    public static BluetoothStationDevice_MARWIS newInstance(BluetoothStation Station, UMB_Address Address)  {
        BluetoothStationDevice_MARWIS device = new BluetoothStationDevice_MARWIS(Station,Address);

        device.mDeviceStatus = new BluetoothStationDeviceStatus_MARWIS(device);

        // A failed first status query returns null instead of a half-built device, and no
        // configuration is loaded.
        if (!device.mDeviceStatus.queryStatus())
        {
            return null;
        }

        device.mDeviceConfig = BluetoothStationDeviceConfig_MARWIS.newInstance(device);

        // A null configuration is tolerated: the device is still returned, with getDeviceConfig
        // giving null and ProjectID left unchanged.
        if (device.mDeviceConfig != null)
        {
            // Only the two known project numbers are adopted, so a unit reporting 1602 gets
            // ProjectID 1602, while any other number leaves ProjectID unchanged.
            if (device.mDeviceConfig.ExtDeviceInfo.ProjektNr.intValue() == MARWIS_PROJECTID ||
                    device.mDeviceConfig.ExtDeviceInfo.ProjektNr.intValue() == STARWIS_PROJECTID)
            {
                //We are ok!
                device.ProjectID = device.mDeviceConfig.ExtDeviceInfo.ProjektNr.intValue();
            }
        }

        return device;
    }

    @Override
    public void deinitialize() {

        mDeviceStatus = null;
        mDeviceConfig = null;
    }

    @Override
    public BluetoothStationDeviceStatus_MARWIS getDeviceStatus() {
        return mDeviceStatus;
    }
    @Override
    public boolean resetDeviceConfig() {
        // On failure the previous configuration is replaced by null rather than kept, and false is
        // returned.
        mDeviceConfig = BluetoothStationDeviceConfig_MARWIS.newInstance(this);
        return mDeviceConfig != null;
    }

    @Override
    public BluetoothStationDeviceConfig_MARWIS getDeviceConfig() {
        return mDeviceConfig;
    }

}
