/*
 * Represents one device of this class on a station and owns its status and config objects.
 * newInstance creates the device with the 15K project ID, then probes it with a status query and
 * returns null if that query fails. Only after a successful probe does it build the config. If a
 * config exists and reports one of the two known project numbers, the device adopts that number.
 * deinitialize drops both objects, and resetDeviceConfig rebuilds the config.
 */
package raldavex.device.CHSIM;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.protocol.umb.UMB_Address;

public final class BluetoothStationDevice_CHSIM extends BluetoothStationDevice {
	private static final String TAG = "CHSIMBluetoothDevice";
	
	private BluetoothStationDeviceStatus_CHSIM mDeviceStatus;
	private BluetoothStationDeviceConfig_CHSIM mDeviceConfig;
	
	public static final int CHSIM_15K_PROJECTID = 1503;
	public static final int CHSIM_8K_PROJECTID = 2003;
	
	public static final String INTENT_BT_DEVICESTATUS_UPDATED = "raldavex.device.CHSIM.intent.action.BT_DEVICESTATUS_UPDATED";
	
	private BluetoothStationDevice_CHSIM(final BluetoothStation btStation, final UMB_Address devAddr) {
		super(btStation, devAddr, CHSIM_15K_PROJECTID, UMB_Address.UMB_CLASS_DEVICE_CH_SIMULATOR);
	}
	
	public static BluetoothStationDevice_CHSIM newInstance(final BluetoothStation btStation, final UMB_Address devAddr) {
		final BluetoothStationDevice_CHSIM ret = new BluetoothStationDevice_CHSIM(btStation, devAddr);
		
		ret.mDeviceStatus = new BluetoothStationDeviceStatus_CHSIM(ret);
		if(!ret.mDeviceStatus.queryStatus()) { // Test-query if device is available
			return null;
		}
		
		// The config may be null here, but the device is still returned. In that case
		// getDeviceConfig returns null.
		ret.mDeviceConfig = BluetoothStationDeviceConfig_CHSIM.newInstance(ret);
		
		// Take the project ID from the device info if it is a known CHSIM variant
		if(ret.mDeviceConfig != null) {
			// Any other project number leaves ProjectID at 1503, the value set in the constructor.
			if( (ret.mDeviceConfig.ExtDeviceInfo.ProjektNr.intValue() == BluetoothStationDevice_CHSIM.CHSIM_15K_PROJECTID) 
				|| (ret.mDeviceConfig.ExtDeviceInfo.ProjektNr.intValue() == BluetoothStationDevice_CHSIM.CHSIM_8K_PROJECTID) )
				ret.ProjectID = ret.mDeviceConfig.ExtDeviceInfo.ProjektNr.intValue();
		}
		
		return ret;
	}
	
	@Override
	public void deinitialize() {
		// After this call both getters return null until the objects are rebuilt.
		this.mDeviceStatus = null;
		this.mDeviceConfig = null;
	}
	
	@Override
	public BluetoothStationDeviceStatus_CHSIM getDeviceStatus() {
		return this.mDeviceStatus;
	}
	
	@Override
	public boolean resetDeviceConfig() {
		// The old config is replaced even when the rebuild fails, so a false return leaves the
		// device with a null config.
		this.mDeviceConfig = BluetoothStationDeviceConfig_CHSIM.newInstance(this);
		
		return (this.mDeviceConfig != null);
	}
	
	@Override
	public BluetoothStationDeviceConfig_CHSIM getDeviceConfig() {
		return this.mDeviceConfig;
	}
}
