/*
 * Represents one Bluetooth-connected station: its Bluetooth device, its UMB address and the
 * sub-devices found on it. UMB traffic, measurement suspension and disconnection all go to the
 * BluetoothStation_Interface passed at construction. initializeDevice() creates a device object
 * for a UMB address, adds it to Devices and derives the MeasStation id from that device's extended
 * info, while setConnected(false) deinitializes and drops every device. The devices send their own
 * queries through UMBQuery() here, so their config and status reads depend on this interface.
 */
package raldavex.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import raldavex.measure.MeasStation;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Command;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

public final class BluetoothStation {

    public static final String INTENT_BT_DEVICESTATUS_UPDATED = "raldavex.device.intent.action.BT_DEVICESTATUS_UPDATED";

    private final BluetoothStation_Interface mStationInterface;
    public final BluetoothDevice BTDevice;
    public final UMB_Address UMBStationAddr;
    /**
     * Filled only by initializeDevice() and emptied by setConnected(false); the lookups scan it in
     * order and return the first match.
     */
    public final ArrayList<BluetoothStationDevice> Devices;
    private boolean mConnected;
    /**
     * Starts as a placeholder with id 0 and name "0" and is replaced each time a device
     * initializes, so with several devices the last one sets it.
     */
    private MeasStation mMeasStation;
    private final Context mContext;

    public BluetoothStation(BluetoothDevice btDevice, Context ctx, BluetoothStation_Interface stationInterface, UMB_Address umbAddr){
        BTDevice = btDevice;
        UMBStationAddr = umbAddr;
        Devices = new ArrayList<BluetoothStationDevice>();
        mConnected = false;
        mContext = ctx;
        mStationInterface = stationInterface;
        mMeasStation = new MeasStation(0, "0", new Date());
    }

    public void sendLocalBroadcast(Intent intent){
        // Delivered only to receivers registered with LocalBroadcastManager within this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public MeasStation getMeasStation() { return mMeasStation; }

    public boolean isConnected() { return mConnected; }

    public void setConnected(boolean conn){
        mConnected = conn;
        // Each device is deinitialized before the list is cleared; reconnecting does not restore
        // them, so initializeDevice() must run again.
        if (mConnected == false) {
            for(BluetoothStationDevice device : Devices)
                device.deinitialize();
            Devices.clear();
        }
    }

    public boolean isPaired() {
        // False when no Bluetooth device was given.
        if ((BTDevice != null) && (BTDevice.getBondState() == BluetoothDevice.BOND_BONDED))
            return true;
        return false;
    }

    public void removePairing(){
        // Skipped when unbonded or without a device; reflection failures are printed and otherwise
        // ignored, so the caller cannot tell whether the bond was removed.
        if ((BTDevice != null) && (BTDevice.getBondState() != BluetoothDevice.BOND_NONE)) {
            try {
                // removeBond is not public API, so it is called via reflection
                Method rm = BTDevice.getClass().getMethod("removeBond", (Class[]) null);
                rm.invoke(BTDevice, (Object[]) null);
            }
            catch(NoSuchMethodException e){
                e.printStackTrace();
            }
            catch (InvocationTargetException e){
                e.printStackTrace();
            }
            catch (IllegalAccessException e){
                e.printStackTrace();
            }
        }
    }

    public BluetoothStationDevice findDevice(UMB_Address umbAddr){
        for (BluetoothStationDevice device : Devices)
            if (device.UMBDeviceAddr.getRawAddressUInt16().intValue() == umbAddr.getRawAddressUInt16().intValue())
                return device;
        return null;
    }

    public boolean initializeDevice(UMB_Address umbAddress) throws InterruptedException {
        boolean success = false;
        if (mConnected && BTDevice != null){
            // At most five attempts, each failure followed by a 500 ms pause, so a device that
            // never answers costs 2.5 s plus query time; the loop also ends once the connection
            // drops. InterruptedException from the sleep goes to the caller.
            int retry = 5;
            do{
                BluetoothStationDevice device = BluetoothStationDevice.newInstance(this, umbAddress);
                // isValid() is checked before ExtDeviceInfo is read, because a config with failed
                // reads can hold a null ExtDeviceInfo.
                if (device != null && device.getDeviceConfig() != null && device.getDeviceConfig().isValid()) {
                    Devices.add(device);
                    int id = calcStationID(device.getDeviceConfig().ExtDeviceInfo.MMJJ.intValue(),
                            device.getDeviceConfig().ExtDeviceInfo.LfdNr.intValue());
                    mMeasStation = new MeasStation(id, String.format("%d", id), new Date());
                    success = true;
                }
                else{
                    Thread.sleep(500);
                }
            }while (!success && (--retry > 0) && mConnected);

        }
        return success;
    }

    public static String toString(BluetoothStation station){
        // Requires a non-null BTDevice.
        return station.BTDevice.getName() + "\n" + station.BTDevice.getAddress();
    }

    public BluetoothStationDevice findDevicebyUMBClass(byte classID) {
        for (BluetoothStationDevice device : Devices) {
            // The byte is widened as unsigned, so class IDs from 128 to 255 match the int kept in
            // UMBDeviceClass.
            if (device.UMBDeviceClass == TypeConversion.byteToUnsignedInt(classID))
                return device;
        }
        return null;
    }

    public <T extends BluetoothStationDevice> T findDevice(Class<T> deviceClass){
        for (BluetoothStationDevice dev: Devices){
            // Exact class match: an instance of a subclass of deviceClass is not returned.
            if (dev.getClass().equals(deviceClass))
                return deviceClass.cast(dev);
        }
        return null;
    }

    public UMB_Response UMBQuery(UMB_Request request, int timeout, int retry){
        if (mStationInterface == null) return null;
        return mStationInterface.BluetoothStation_UMBQuery(request, timeout, retry);
    }

    public UMB_Response UMBQuery(UMB_Request request){
        // This overload has no null check on the interface; it uses the long frame timeout and 3
        // retries.
        return mStationInterface.BluetoothStation_UMBQuery(request, UMB_Frame.UMB_TIMEOUT_LONG, 3);
    }

    public void suspendMeasurement(boolean suspend){
        if (mStationInterface != null) mStationInterface.BluetoothStation_suspendMeasurement(suspend);
    }

    public void resetDevice(BluetoothStationDevice device){
        UMB_Request request = UMB_Request.Gen_ResetRequest(device.UMBDeviceAddr, UMBStationAddr, UMB_Command.UMB_SUBCMD_RESET_SW);
        // The reply is not checked; the device is deinitialized and the Bluetooth link dropped in
        // every case.
        mStationInterface.BluetoothStation_UMBQuery(request, UMB_Frame.UMB_TIMEOUT_LONG, 3);
        device.deinitialize();
        mStationInterface.BluetoothStation_disconnectBTDevice();
    }

    public void resetFactoryDefaults(BluetoothStationDevice device){
        // Same sequence as resetDevice(), with the delete sub-command instead of the software
        // reset.
        UMB_Request request = UMB_Request.Gen_ResetRequest(device.UMBDeviceAddr, UMBStationAddr, UMB_Command.UMB_SUBCMD_RESET_DEL);
        mStationInterface.BluetoothStation_UMBQuery(request, UMB_Frame.UMB_TIMEOUT_LONG, 3);
        device.deinitialize();
        mStationInterface.BluetoothStation_disconnectBTDevice();
    }

    public static int calcStationID(int mmjj, int lfdNr){
        // Example: mmjj 1219 and lfdNr 42 give 1219 + 42 * 10000 = 421219. An mmjj of 10000 or
        // more would overlap the next lfdNr's range.
        return mmjj + lfdNr*10000;
    }

    public interface BluetoothStation_Interface {
        public UMB_Response BluetoothStation_UMBQuery(UMB_Request request, int timeoutMS, int retries);
        public void BluetoothStation_suspendMeasurement(boolean suspend);
        public void BluetoothStation_disconnectBTDevice();
    }
}
