/*
 * Abstract base for a sub-device reached through a BluetoothStation, holding its UMB address and
 * class and sending its requests through that station. newInstance() picks the concrete subclass
 * from the address class ID. Subclasses supply config, status, reset and deinitialization, while
 * the channel and monitor helpers here use the station's default query with the long timeout.
 */
package raldavex.device;

import java.util.ArrayList;

import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

public abstract class BluetoothStationDevice {

    private static final String TAG = "BluetoothStationDevice";

    public final BluetoothStation BTStation;
    public final UMB_Address UMBDeviceAddr;
    public int ProjectID;
    public final int UMBDeviceClass;

    protected BluetoothStationDevice(BluetoothStation station, UMB_Address umbDeviceAddr, int projectID, int UMBClass){
        BTStation = station;
        ProjectID = projectID;
        UMBDeviceClass = UMBClass;
        UMBDeviceAddr = umbDeviceAddr;
    }

    public abstract BluetoothStationDeviceConfig getDeviceConfig();
    public abstract BluetoothStationDeviceStatus getDeviceStatus();
    public abstract void deinitialize();
    public abstract boolean resetDeviceConfig();


    public static BluetoothStationDevice newInstance(BluetoothStation station, UMB_Address umbAddr){
        // Returns null for any class ID other than these two; BluetoothStation.initializeDevice()
        // counts that as a failed attempt and retries.
        switch(umbAddr.classID){
            case UMB_Address.UMB_CLASS_SENSOR_ROAD_NONINVASIVE_MOBILE:
                return BluetoothStationDevice_MARWIS.newInstance(station, umbAddr);
            case UMB_Address.UMB_CLASS_DEVICE_CH_SIMULATOR:
                return BluetoothStationDevice_CHSIM.newInstance(station, umbAddr);
            default:
                return null;
        }
    }

    public ArrayList<UMB_Response.UMB_ChannelInfo> querySensorChannels() {
        // Two steps: read the list of channel addresses, then send one info request per channel.
        UMB_Response response = BTStation.UMBQuery(UMB_Request.Gen_ReadAvailableChannelsRequest(UMBDeviceAddr, BTStation.UMBStationAddr));
        if (response != null && response.isValid()) {
            ArrayList<UMB_Response.UMB_ChannelInfo> channels = new ArrayList<UMB_Response.UMB_ChannelInfo>();
            for(UInt16 chAddr : response.getResponseData().getChannelList()){
                response = BTStation.UMBQuery(UMB_Request.Gen_ReadChannelInfo(UMBDeviceAddr, BTStation.UMBStationAddr, chAddr));
                // A channel whose info request fails is skipped, so the result can be shorter than
                // the device's channel list; null comes back only when the first request fails.
                if (response != null && response.isValid())
                    channels.add(response.getResponseData().getChannelInfo());
            }
            return channels;
        }
        return null;
    }

    public String umbMonitorCmd(String cmd) {
        UMB_Request request = UMB_Request.Gen_MonitorRequest(UMBDeviceAddr, BTStation.UMBStationAddr, cmd);
        UMB_Response response = BTStation.UMBQuery(request);
        if (response != null && response.isValid())
            return response.getResponseData().getMonitorResponse();
        // A failed request also yields an empty string, so callers cannot tell a failure from an
        // empty reply.
        return "";
    }
}
