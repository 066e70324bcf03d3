/*
 * Holds the device's two status words, fetched together in one multi-channel read, and turns their
 * bits into readable, localized text. queryStatus must succeed before the getters return device
 * data: until then both words stay -1. Each successful read also sends a local broadcast through
 * the station. Each String getter tests fixed bit masks in a set order and joins the matching
 * resource strings in brackets, or returns an "ok" string when no bit matches.
 */
package raldavex.device.CHSIM;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.device.BluetoothStationDeviceStatus;
import raldavex.device.R;
import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

public final class BluetoothStationDeviceStatus_CHSIM extends BluetoothStationDeviceStatus {
	private static final String TAG = "CHSIMDeviceStatus";
	
	/**
	 * Bit masks for the device status word, tested only in getDeviceStatus(Context).
	 */
	public static final short CHSIM_DEV_STATUS_BT_ERROR = 0x0100;
	public static final short CHSIM_DEV_STATUS_PYRO_ERROR = 0x0010;
	public static final short CHSIM_DEV_STATUS_NIR_ERROR = 0x0008;
	public static final short CHSIM_DEV_STATUS_TM_ACTIVE = 0x2000;
	public static final short CHSIM_DEV_STATUS_SM_ACTIVE = 0x4000;
	public static final short CHSIM_DEV_STATUS_NTC_ERROR = 0x0040;
	public static final short CHSIM_DEV_STATUS_TFF_ERROR = 0x0020;
	public static final short CHSIM_DEV_STATUS_FLASH_ERROR = 0x0004;
	public static final short CHSIM_DEV_STATUS_LOW_VOLTAGE = 0x0002;
	public static final short CHSIM_DEV_STATUS_RS485_ERROR = 0x0080;
	
	/**
	 * Bit masks for the measure status word. INVALID_PROFILE has the same value as BT_ERROR, but
	 * the two masks apply to different words.
	 */
	public static final short CHSIM_MEASURE_STATUS_INVALID_PROFILE = 0x0100;
	public static final short CHSIM_MEASURE_STATUS_INVALID_OP_TEMP = 0x0001;
	public static final short CHSIM_MEASURE_STATUS_TIMEOUT = 0x0004;
	
	/**
	 * Channel IDs requested in queryStatus and matched by equals against the channel IDs in the
	 * response.
	 */
	public static final UInt16 CHSIM_CH_DeviceStatus = new UInt16(0x0FA0);
	public static final UInt16 CHSIM_CH_MeasureStatus = new UInt16(0x0FA1);
	
	/**
	 * -1 marks a word that has not been read yet. Because -1 has every bit set, the String getters
	 * would list every message they test for before the first successful query.
	 */
	private int mDeviceStatus = -1;
	private int mMeasureStatus = -1;
	
	public BluetoothStationDeviceStatus_CHSIM(final BluetoothStationDevice btStationDevice) {
		super(btStationDevice);
	}
	
	@Override
	public boolean queryStatus() {
		// Both channels go in one request, so a single round trip updates both words.
		final UMB_Request req = UMB_Request.Gen_ReadMultiChannelDataRequest(BTStationDevice.UMBDeviceAddr, BTStationDevice.BTStation.UMBStationAddr, new UInt16[] {
			CHSIM_CH_DeviceStatus,
			CHSIM_CH_MeasureStatus
		});
		
		final UMB_Response resp = BTStationDevice.BTStation.UMBQuery(req);
		
		if(resp != null && resp.isValid()) {
        	// A word whose channel is missing from the response keeps its previous value, even
        	// though the query still returns true.
        	for(L2PUMB_ChannelValue chVal : resp.getResponseData().getChannelValues()) {
				if(chVal.ChannelID.equals(CHSIM_CH_DeviceStatus))
					this.mDeviceStatus = chVal.DataValue.getIntValue();
				if(chVal.ChannelID.equals(CHSIM_CH_MeasureStatus))
					this.mMeasureStatus = chVal.DataValue.getIntValue();
			}

        	// The broadcast goes out only after a valid response, so listeners never see a failed
        	// query.
        	final Intent bcastIntent = new Intent(BluetoothStation.INTENT_BT_DEVICESTATUS_UPDATED);
        	BTStationDevice.BTStation.sendLocalBroadcast(bcastIntent);
        	
			return true;
		}
		
        return false;
	}
	
	@Override
	public int getDeviceStatus() {
		return this.mDeviceStatus;
	}
	
	@Override
	public String getDeviceStatus(final Context context) {
		final ArrayList<String> ret = new ArrayList<String>();
		
		final int deviceStatus = this.mDeviceStatus;
		// The order of these checks fixes the order of the text. For example, a status of 0x0006
		// gives the low-voltage message followed by the flash-error message.
		if((deviceStatus & CHSIM_DEV_STATUS_LOW_VOLTAGE) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_low_voltage));
		if((deviceStatus & CHSIM_DEV_STATUS_FLASH_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_flash_error));
		if((deviceStatus & CHSIM_DEV_STATUS_NIR_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_nir_error));
		if((deviceStatus & CHSIM_DEV_STATUS_PYRO_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_pyro_error));
		if((deviceStatus & CHSIM_DEV_STATUS_TFF_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_tff_error));
		if((deviceStatus & CHSIM_DEV_STATUS_NTC_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_ntc_error));
		if((deviceStatus & CHSIM_DEV_STATUS_RS485_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_rs485_error));
		if((deviceStatus & CHSIM_DEV_STATUS_BT_ERROR) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_bt_error));
		if((deviceStatus & CHSIM_DEV_STATUS_TM_ACTIVE) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_tm_active));
		if((deviceStatus & CHSIM_DEV_STATUS_SM_ACTIVE) != 0)
			ret.add(context.getResources().getString(R.string.devstatus_sm_active));
		
		// Arrays.toString produces the form "[first, second]".
		return (ret.size() > 0) ?
				Arrays.toString(ret.toArray()) :
					context.getResources().getString(R.string.devstatus_ok);
	}
	
	@Override
	public int getMeasureStatus() {
		return this.mMeasureStatus;
	}
	
	@Override
	public String getMeasureStatus(final Context context) {
		final ArrayList<String> ret = new ArrayList<String>();

		// Reads through the getter, which returns the same field as mMeasureStatus.
		final int measureStatus = this.getMeasureStatus();
		if((measureStatus & CHSIM_MEASURE_STATUS_INVALID_OP_TEMP) != 0)
			ret.add(context.getResources().getString(R.string.measurestatus_invalid_op_temp));
		if((measureStatus & CHSIM_MEASURE_STATUS_TIMEOUT) != 0)
			ret.add(context.getResources().getString(R.string.measurestatus_timeout));
		
		return (ret.size() > 0) ?
				Arrays.toString(ret.toArray()) :
					context.getResources().getString(R.string.measurestatus_ok);
	}
}
