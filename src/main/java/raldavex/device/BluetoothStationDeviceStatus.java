/*
 * Abstract status holder for a BluetoothStationDevice; subclasses refresh state in queryStatus()
 * and report measurement and device status both as int codes and as localized text through a
 * Context.
 */
package raldavex.device;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class BluetoothStationDeviceStatus {

    private static final String TAG = "BTDeviceStatus";
    /**
     * Codes shared by subclasses: -1 for unknown, 0 for OK.
     */
    public static final short MEASURE_STATUS_UNKNOWN = -1;
    public static final short MEASURE_STATUS_OK = 0;
    public static final short DEV_STATUS_UNKNOWN = -1;
    public static final short DEV_STATUS_OK = 0;
    protected final BluetoothStationDevice BTStationDevice;

    protected BluetoothStationDeviceStatus(@NonNull BluetoothStationDevice device){
        BTStationDevice = device;
    }

    public abstract String getMeasureStatus(Context ctx);
    public abstract String getDeviceStatus(Context ctx);
    public abstract int getDeviceStatus();
    public abstract int getMeasureStatus();
    public abstract boolean queryStatus();


}
