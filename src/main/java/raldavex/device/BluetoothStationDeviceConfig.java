/*
 * Reads and edits a device's identity data and configuration parameters over UMB. The constructor
 * performs every read synchronously through the station: device name, hardware and software
 * version, bootloader version, extended info, then each parameter in the given array. A failed
 * read stores a fallback value and marks the whole config invalid, but the remaining reads still
 * run. Parameters can be written one at a time by setConfigValue(), or staged there and then
 * written together by applyConfigValues() on an AsyncTask.
 */
package raldavex.device;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutionException;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Command;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_ExtDeviceInfo;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.protocol.umb.UMB_Status;

public abstract class BluetoothStationDeviceConfig {

    private static final String TAG = "BTStationDeviceConfig";

    protected final BluetoothStationDevice BTStationDevice;
    public final int HWVersion;
    public final int SWVersion;
    public final int BLVersion;
    public final UMB_ExtDeviceInfo ExtDeviceInfo;
    public final String DeviceName;
    /**
     * The subclass's array is used directly: the constructor fills each parameter's value in place
     * and the setters change them in place.
     */
    private final UMB_ConfigurationParm[] mConfigParms;
    /**
     * Set by staged edits in setConfigValue() and by subclasses through setModified().
     */
    private boolean mIsModified;
    /**
     * Starts true, turns false on the first failed read and is never set back.
     */
    private boolean mIsValid = true;


    public boolean isModified() { return mIsModified; }
    protected void setModified() { mIsModified = true; }

    public boolean isValid(){ return mIsValid; }

    protected BluetoothStationDeviceConfig(BluetoothStationDevice device, UMB_ConfigurationParm[] configParms) {

        mConfigParms = configParms;
        BTStationDevice = device;
        UMB_Response resp;
        UMB_Address devAddr = BTStationDevice.UMBDeviceAddr;
        UMB_Address stationAddr = BTStationDevice.BTStation.UMBStationAddr;

        resp = BTStationDevice.BTStation.UMBQuery(UMB_Request.Gen_ReadDeviceName(devAddr, stationAddr));
        // The fallback branches keep every final field assigned when a read fails, as Java
        // requires.
        if (resp != null && resp.isValid())DeviceName = resp.getResponseData().getDeviceName();
        else {
            DeviceName = "UNKNOWN";
            mIsValid = false;
        }

        resp = BTStationDevice.BTStation.UMBQuery(UMB_Request.Gen_ReadDeviceInfo(devAddr, stationAddr, UMB_Command.UMB_SUBCMD_GETDEVINFO_HWSW_VERSION));
        if (resp != null && resp.isValid()) {
            SWVersion = resp.getResponseData().getSWVersion().byteValue();
            HWVersion = resp.getResponseData().getHWVersion().byteValue();
        }else {
            SWVersion = 0;
            HWVersion = 0;
            mIsValid = false;
        }

        resp = BTStationDevice.BTStation.UMBQuery(UMB_Request.Gen_ReadDeviceInfo(devAddr, stationAddr, UMB_Command.UMB_SUBCMD_GETDEVINFO_BLVERSION));
        if (resp != null && resp.isValid())BLVersion = resp.getResponseData().getBLVersion().byteValue();
        else {
            BLVersion = 0;
            mIsValid = false;
        }

        resp = BTStationDevice.BTStation.UMBQuery(UMB_Request.Gen_ReadDeviceInfo(devAddr, stationAddr, UMB_Command.UMB_SUBCMD_GETDEVINFO_EXTINFO));
        if (resp != null && resp.isValid())ExtDeviceInfo = resp.getResponseData().getExtDeviceInfo();
        else {
            // Null only after a failed read, so check isValid() before using ExtDeviceInfo.
            ExtDeviceInfo = null;
            mIsValid = false;
        }

        for(UMB_ConfigurationParm parm : configParms){
            // Each parameter is read with its own address and data size; on failure it keeps its
            // previous value.
            resp = BTStationDevice.BTStation.UMBQuery(UMB_Request.Gen_ReadConfiguration(devAddr, stationAddr, parm.Address, (byte)parm.getDataSize()));
            if (resp != null && resp.isValid())parm.setDataValue(resp.getResponseData().getConfigValue());
            else mIsValid = false;
        }

        // Reads count as loading rather than editing, so the config starts unmodified.
        mIsModified = false;
    }


    public String getConfigValue(String name){
        for(UMB_ConfigurationParm parm : mConfigParms){
            // The first parameter with a matching name wins; unknown names yield "UNDEFINED".
            if (name.equals(parm.Name)) return parm.getValueString();
        }
        return "UNDEFINED";
    }

    public boolean setConfigValue(String name, String value, boolean sendToDevice){
        boolean success = false;
        for (UMB_ConfigurationParm parm : mConfigParms){
            // Read-only parameters and unchanged values are skipped, so setting the current value
            // returns false. Every parameter with this name is processed, not only the first.
            if (name.equals(parm.Name) && !parm.ReadOnly && !parm.getValueString().equals(value)){
                // The local value changes before any write, so it stays changed even when the
                // write fails.
                parm.setValueString(value);
                if (sendToDevice){
                    // Immediate writes leave mIsModified untouched.
                    if (writeConfigValue(parm))
                        success = true;
                }else{
                    // Staged for a later applyConfigValues() call.
                    mIsModified = true;
                    success = true;
                }
            }
        }
        return success;
    }

    private boolean writeConfigValue(UMB_ConfigurationParm config){
        // Uses the plain write request and checks only validity, whereas applyConfigValues() uses
        // the PIN variant and also requires an OK status.
        UMB_Response resp = BTStationDevice.BTStation
                .UMBQuery(UMB_Request
                        .Gen_WriteConfiguration(BTStationDevice.UMBDeviceAddr,
                                BTStationDevice.BTStation.UMBStationAddr,
                                config.Address,
                                config.getDataValue().array()));
        return resp != null && resp.isValid();
    }

    public boolean applyConfigValues(@Nullable OnConfigValuesWritten onCfgValuesWrittenIface) {
        writeConfigValues_AsyncTask task = new writeConfigValues_AsyncTask();
        // With a callback, the result arrives through postResult on the main thread and this
        // method returns true at once, which says nothing about success.
        task.execute(onCfgValuesWrittenIface);
        // without a callback, wait for the result
        if (onCfgValuesWrittenIface == null) {
            try {
                // Blocks the calling thread until every modified parameter has been written.
                return task.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    private class writeConfigValues_AsyncTask extends AsyncTask<OnConfigValuesWritten, Void, Boolean> {
        OnConfigValuesWritten mApplyInterface;
        @Override
        protected Boolean doInBackground(OnConfigValuesWritten... params) {
            // params[0] is null when applyConfigValues() got no callback.
            mApplyInterface = params[0];
            boolean success = false;
            BluetoothStation station = BTStationDevice.BTStation;
            if (station != null) {
                final UMB_Address stationUMBaddr = BTStationDevice.BTStation.UMBStationAddr;
                final UMB_Address devUMBAddr = BTStationDevice.UMBDeviceAddr;
                success = true;

                // Only parameters flagged as modified are written; when none are, the task reports
                // success.
                for (UMB_ConfigurationParm config : mConfigParms) {
                    if (config.isModified()) {
                        UMB_Response resp = station.UMBQuery(UMB_Request.Gen_WriteConfigurationPIN(devUMBAddr, stationUMBaddr, config.Address, config.getDataValue().array()));
                        // Using &= keeps the loop going after a failure, so every modified
                        // parameter is tried and any single failure makes the result false.
                        success &= (resp != null && resp.isValid() && resp.getResponseStatus() == UMB_Status.UMB_STATUS_OK);
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result){
            if (mApplyInterface != null)
                mApplyInterface.postResult(result);
        }
    }

    public interface OnConfigValuesWritten {
        public void postResult(boolean success);
    }
}
