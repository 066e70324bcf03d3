/*
 * Builds the configuration object for a device of this kind from a fixed pool of parameter
 * descriptors, and sends three cloud setting commands through the owning station. newInstance
 * hands the pool to the base class and returns null when the result reports itself invalid, so
 * callers must check for null. Each setter takes the device and station addresses held by the
 * device, builds a request, queries with the default timeout and the value 3, and reports success
 * only for a non-null, valid response.
 */
package raldavex.device.CHSIM;

import raldavex.device.BluetoothStationDevice;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigDataType;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.chsim.UMB_Request_CHSIM;
import raldavex.protocol.umb.chsim.UMB_Response_CHSIM;

public final class BluetoothStationDeviceConfig_CHSIM extends BluetoothStationDeviceConfig {
	private static final String TAG = "CHSIMDeviceConfig";
	
	/**
	 * Private so that instances come only from newInstance, which applies the validity check.
	 */
	private BluetoothStationDeviceConfig_CHSIM(BluetoothStationDevice btStationDevice, UMB_ConfigurationParm[] newPool) {
		super(btStationDevice, newPool);
	}
	
	public static BluetoothStationDeviceConfig_CHSIM newInstance(final BluetoothStationDevice btStationDevice) {
		// Each descriptor gives a UInt16 parameter ID, a data type, an element count, a boolean
		// flag and a name. For example, BT_PEER_ADDR is six U8 values, while the two string
		// entries carry counts of 40 and 64.
		final UMB_ConfigurationParm[] newPool = new UMB_ConfigurationParm[] {
			 new UMB_ConfigurationParm(new UInt16(0x000F), UMB_ConfigDataType.CFG_U8, 1, false, "DEVICE_SUB_TYPE"),
			 new UMB_ConfigurationParm(new UInt16(0x004C), UMB_ConfigDataType.CFG_STR, 40, false, "DEVICE_DESCRIPTION"),
			 new UMB_ConfigurationParm(new UInt16(0x007F), UMB_ConfigDataType.CFG_U8, 1, false, "LED_STATUS"),
	
			 new UMB_ConfigurationParm(new UInt16(0x0180), UMB_ConfigDataType.CFG_U8, 1, false, "BT_CONFIGURED"),
			 new UMB_ConfigurationParm(new UInt16(0x0182), UMB_ConfigDataType.CFG_U8, 1, false, "BT_CONN_MODE"),
			 new UMB_ConfigurationParm(new UInt16(0x0184), UMB_ConfigDataType.CFG_U16, 1, false, "BT_PIN"),
			 new UMB_ConfigurationParm(new UInt16(0x0186), UMB_ConfigDataType.CFG_U8, 6, false, "BT_PEER_ADDR"),
			 new UMB_ConfigurationParm(new UInt16(0x018C), UMB_ConfigDataType.CFG_STR, 64, false, "BT_PEER_NAME"),
		};
		
		final BluetoothStationDeviceConfig_CHSIM ret = new BluetoothStationDeviceConfig_CHSIM(btStationDevice, newPool);
		
		// Validity is decided by the base class once it has the pool. A failed check yields null
		// rather than a half-usable object.
		return ret.isValid() ? 
				ret : null;
	}
	
	/**
	 * Configures cloud-height
	 * @param cloudHeight
	 * @return Success
	 */
	public boolean setCloudHeight(int cloudHeight) {
		final UMB_Address devAddr = BTStationDevice.UMBDeviceAddr;
		final UMB_Address stationAddr = BTStationDevice.BTStation.UMBStationAddr;
		
		// A null response and an invalid response both map to false. The int argument is wrapped
		// in a UInt16 before the request is built.
		UMB_Response_CHSIM r = (UMB_Response_CHSIM) BTStationDevice.BTStation.UMBQuery(UMB_Request_CHSIM.Gen_SetCloudHeight(devAddr, stationAddr, new UInt16(cloudHeight)), UMB_Frame.UMB_TIMEOUT_DEFAULT, 3);
		return (r != null && r.isValid());
	}
	
	/**
	 * Configures cloud-thickness
	 * @param cloudThickness
	 * @return Success
	 */
	public boolean setCloudThickness(int cloudThickness) {
		final UMB_Address devAddr = BTStationDevice.UMBDeviceAddr;
		final UMB_Address stationAddr = BTStationDevice.BTStation.UMBStationAddr;
		
		UMB_Response_CHSIM r = (UMB_Response_CHSIM) BTStationDevice.BTStation.UMBQuery(UMB_Request_CHSIM.Gen_SetCloudThickness(devAddr, stationAddr, new UInt16(cloudThickness)), UMB_Frame.UMB_TIMEOUT_DEFAULT, 3);
		return (r != null && r.isValid());
	}
	
	/**
	 * Configures cloud-backlight
	 * @param cloudBacklightLevel
	 * @param cloudNorthEnabled
	 * @return Success
	 */
	public boolean setCloudBacklight(int cloudBacklightLevel, boolean cloudNorthEnabled) {
		final UMB_Address devAddr = BTStationDevice.UMBDeviceAddr;
		final UMB_Address stationAddr = BTStationDevice.BTStation.UMBStationAddr;
		
		// Unlike the other two setters, the level and the boolean pass straight to the request
		// generator without a UInt16 wrapper.
		UMB_Response_CHSIM r = (UMB_Response_CHSIM) BTStationDevice.BTStation.UMBQuery(UMB_Request_CHSIM.Gen_SetCloudBacklight(devAddr, stationAddr, cloudBacklightLevel, cloudNorthEnabled), UMB_Frame.UMB_TIMEOUT_DEFAULT, 3);
		return (r != null && r.isValid());
	}
}
