/*
 * Tracks the runtime status of a MARWIS probe. queryStatus reads four channels (device status
 * bits, measuring status bits, LED temperature and body temperature) in one multi-channel request
 * through the station, caches the values in fields and announces the update with a local
 * broadcast. The getters return the cached values, and the Context overloads turn the status bit
 * masks into readable text by testing each known flag and joining the matching resource strings.
 * Values stay at zero until the first successful query.
 */
package raldavex.device.MARWIS;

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

public final class BluetoothStationDeviceStatus_MARWIS extends BluetoothStationDeviceStatus {

    private static final String TAG = "MARWISDeviceStatus";

    //region Device Status (Channels / Flags)
    /**
     * [Binary, ch = 4000] Bit coded device status
     */
    public static final UInt16 MARWIS_CH_DeviceStatus = new UInt16(4000);

    /**
     * [Binary, ch = 4001] Bit coded measuring status
     */
    public static final UInt16 MARWIS_CH_MeasureStatus = new UInt16(4001);

    /**
     * [Float, ch = 4021] Current LED temperature
     */
    public static final UInt16 MARWIS_CH_LEDTemp = new UInt16(4021);

    /**
     * [Float, ch = 4011] Current Body temperature
     */
    public static final UInt16 MARWIS_CH_BDYTemp = new UInt16(4011);

    /**
     * Operation temperature outside defined limits.
     */
    public static final short MARWIS_MEASURE_STATUS_INVALID_OP_TEMP = 0x0001;
    /**
     * Measurement timeout occurred.
     */
    public static final short MARWIS_MEASURE_STATUS_TIMEOUT = 0x0004;
    /**
     * Invalid profile number.
     */
    public static final short MARWIS_MEASURE_STATUS_INVALID_PROFILE = 0x0100;

    /**
     * Low voltage warning
     */
    public static final short MARWIS_DEV_STATUS_LOW_VOLTAGE = 0x0002;
    /**
     * Flash error / checksum error occurred.
     */
    public static final short MARWIS_DEV_STATUS_FLASH_ERROR = 0x0004;
    /**
     * NIR nicht auslesbar
     */
    public static final short MARWIS_DEV_STATUS_NIR_ERROR = 0x0008;
    /**
     * Bit 0x0020; its text is tested after the pyro bit 0x0010, so messages in getDeviceStatus
     * come out in ascending bit order.
     */
    public static final short MARWIS_DEV_STATUS_TFF_ERROR = 0x0020;
    /**
     * Pyro Fehler
     */
    public static final short MARWIS_DEV_STATUS_PYRO_ERROR = 0x0010;
    /**
     * NTC nicht auslesbar
     */
    public static final short MARWIS_DEV_STATUS_NTC_ERROR = 0x0040;
    /**
     * Kommunikationsfehler zur RS-485 Schnittstelle
     */
    public static final short MARWIS_DEV_STATUS_RS485_ERROR = 0x0080;
    /**
     * Kommunikationsfehler zum Bluetooth Modul
     */
    public static final short MARWIS_DEV_STATUS_BT_ERROR = 0x0100;
    /**
     * Highest bit tested, 0x4000; like 0x2000 below it, it fits in a positive short, so masking
     * the int status needs no sign handling.
     */
    public static final short MARWIS_DEV_STATUS_SM_ACTIVE = 0x4000;
    public static final short MARWIS_DEV_STATUS_TM_ACTIVE = 0x2000;
    //endregion

    private int mDeviceStatus = 0;
    private int mMeasureStatus = 0;
    /**
     * Both temperatures hold the last float read from channels 4021 and 4011, with no conversion
     * applied.
     */
    private float mLEDTemp = 0;
    private float mBDYTemp = 0;

    public BluetoothStationDeviceStatus_MARWIS(BluetoothStationDevice device) {
        super(device);
    }

    /**
     * Returns false and keeps all cached values when the reply is missing or invalid. On success
     * each returned channel is matched by its id, so the order of values in the reply does not
     * matter, and a channel left out of the reply keeps its previous value. The broadcast goes out
     * only on success, after all fields are updated, so receivers read the new values.
     */
    @Override
    public boolean queryStatus()
    {
        // One request for all four channels keeps the values from the same poll and costs a single
        // round trip.
        UMB_Request request = UMB_Request.Gen_ReadMultiChannelDataRequest(
                BTStationDevice.UMBDeviceAddr,
                BTStationDevice.BTStation.UMBStationAddr,
                new UInt16[] {
                        MARWIS_CH_DeviceStatus,
                        MARWIS_CH_MeasureStatus,
                        MARWIS_CH_LEDTemp,
                        MARWIS_CH_BDYTemp
                }
        );

        UMB_Response response = BTStationDevice.BTStation.UMBQuery(request);
        if (response != null && response.isValid())
        {
            // read multidata values
            for (L2PUMB_ChannelValue status_channel : response.getResponseData().getChannelValues())
            {
                if (status_channel.ChannelID.equals(MARWIS_CH_DeviceStatus))
                {
                    // Status words are stored as int and later tested bit by bit against the short
                    // masks.
                    mDeviceStatus = status_channel.DataValue.getIntValue();
                }

                if (status_channel.ChannelID.equals(MARWIS_CH_MeasureStatus))
                {
                    mMeasureStatus = status_channel.DataValue.getIntValue();
                }

                if (status_channel.ChannelID.equals(MARWIS_CH_LEDTemp))
                {
                    mLEDTemp = status_channel.DataValue.getFloatValue();
                }

                if (status_channel.ChannelID.equals(MARWIS_CH_BDYTemp))
                {
                    mBDYTemp = status_channel.DataValue.getFloatValue();
                }
            }

            BTStationDevice.BTStation.sendLocalBroadcast(new Intent(BluetoothStation.INTENT_BT_DEVICESTATUS_UPDATED));
            return true;
        }

        return false;
    }

    @Override
    public int getDeviceStatus() {
        return mDeviceStatus;
    }

    @Override
    public int getMeasureStatus() {
        return mMeasureStatus;
    }

    /**
     * Collects one string per set bit in ascending bit order and formats them with
     * Arrays.toString. Example: mDeviceStatus 0x0012 is 0x0002 plus 0x0010, giving "[low voltage
     * text, pyro text]". When no listed bit is set, including a value of 0, it returns the
     * platform's OK string; bits without a mask here, such as 0x0001, add nothing.
     */
    @Override
    public String getDeviceStatus(Context context) {
        ArrayList<String> DeviceStatusList = new ArrayList<>();

        if ((mDeviceStatus & MARWIS_DEV_STATUS_LOW_VOLTAGE) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_low_voltage));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_FLASH_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_flash_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_NIR_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_nir_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_PYRO_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_pyro_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_TFF_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_tff_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_NTC_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_ntc_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_RS485_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_rs485_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_BT_ERROR) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_bt_error));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_TM_ACTIVE) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_tm_active));
        }

        if ((mDeviceStatus & MARWIS_DEV_STATUS_SM_ACTIVE) != 0)
        {
            DeviceStatusList.add(context.getResources().getString(R.string.devstatus_sm_active));
        }

        return DeviceStatusList.size() > 0 ? Arrays.toString(DeviceStatusList.toArray()) : context.getResources().getString(android.R.string.ok);
    }

    /**
     * Only the operating temperature bit 0x0001 and the timeout bit 0x0004 produce text, so 0x0005
     * yields both messages, while 0x0100 alone returns the OK string.
     */
    @Override
    public String getMeasureStatus(Context context) {
        ArrayList<String> MeasureStatusList = new ArrayList<>();

        if ((mMeasureStatus & MARWIS_MEASURE_STATUS_INVALID_OP_TEMP) != 0)
        {
            MeasureStatusList.add(context.getResources().getString(R.string.measurestatus_invalid_op_temp));
        }

        if ((mMeasureStatus & MARWIS_MEASURE_STATUS_TIMEOUT) != 0)
        {
            MeasureStatusList.add(context.getResources().getString(R.string.measurestatus_timeout));
        }

        return MeasureStatusList.size() > 0 ? Arrays.toString(MeasureStatusList.toArray()) : context.getResources().getString(android.R.string.ok);
    }


    /**
     * Last LED temperature from channel 4021, 0 before the first successful query.
     */
    public float getLEDTemp() {
        return mLEDTemp;
    }

    /**
     * Last body temperature from channel 4011, 0 before the first successful query.
     */
    public float getBDYTemp() {
        return mBDYTemp;
    }

}
