/*
 * Carries one firmware entry: the values parsed from the feed, plus the local firmware and
 * release-notes files that are set once they are on disk. save() writes everything to
 * SharedPreferences and tracks an acknowledgement flag and the previous version.
 * createFromPreferences() rebuilds an entry from those keys. Both refuse an entry with no local
 * files or a version of 0.
 */
package raldavex.utils.fwupdate;

import android.content.SharedPreferences;

import java.io.File;
import java.io.Serializable;

public class FirmwareFileInformation implements Serializable
{
    public final int UMBDeviceClass;
    public final int ProjectNumber;
    public final int DeviceVersion;
    public final int SWVersion;
    public final String SWBuildTime;
    public final String RNFileURI;
    public final String FWFileURI;
    /**
     * Both local files start as null. save() and createFromPreferences() need them set and
     * present.
     */
    private File mLocalFWFile = null;
    private File mLocalRNFile = null;

    public File getLocalFWFile()
    {
        return mLocalFWFile;
    }
    public void setLocalFWFile(File localFWFile)
    {
        mLocalFWFile = localFWFile;
    }

    public FirmwareFileInformation(int uMBDeviceClass, int projectNumber, int deviceVersion,
                                   int sWVersion, String sWBuildTime, String rNFileURI,
                                   String fWFileURI) {
        super();
        UMBDeviceClass = uMBDeviceClass;
        ProjectNumber = projectNumber;
        DeviceVersion = deviceVersion;
        SWVersion = sWVersion;
        SWBuildTime = sWBuildTime;
        RNFileURI = rNFileURI;
        FWFileURI = fWFileURI;
        mLocalFWFile = null;
    }

    public File getLocalRNFile()
    {
        return mLocalRNFile;
    }

    public void setLocalRNFile(File localRNFile)
    {
        mLocalRNFile = localRNFile;
    }
    
    /**
     * Sets the flag whatever version is stored. The next save() with a higher version clears it
     * again.
     */
    public void setAcknowledge(SharedPreferences sp)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("pref_fw_acknoledged", true);
        editor.apply();
    }

    /**
     * Returns 0 when no earlier version was ever stored.
     */
    public int getPrevSWVersion(SharedPreferences sp)
    {
        return sp.getInt("pref_fw_sw_version_previous", 0);
    }

    public boolean isAcknowledged(SharedPreferences sp)
    {
        return sp.getBoolean("pref_fw_acknoledged", false);
    }

    /**
     * Returns false and writes nothing if either local file is unset or the version is 0.
     */
    public boolean save(SharedPreferences sp)
    {
        if (mLocalFWFile == null || mLocalRNFile == null || SWVersion == 0)
            return false;

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("pref_fw_local_fwfile", mLocalFWFile.getPath());
        editor.putString("pref_fw_local_rnfile", mLocalRNFile.getPath());
        editor.putString("pref_fw_fwfile_url", FWFileURI);
        editor.putString("pref_fw_rnfile_url", RNFileURI);
        editor.putString("pref_fw_sw_buildtime", SWBuildTime);
        editor.putInt("pref_fw_device_class", UMBDeviceClass);
        editor.putInt("pref_fw_device_version", DeviceVersion);
        editor.putInt("pref_fw_project_number", ProjectNumber);

        // Read before the new version is written, so the old value can be compared.
        int intSWVersion = sp.getInt("pref_fw_sw_version", 0);
        // Stored 12, new 15: the flag resets and 12 becomes the previous version. Saving 15 again
        // keeps both.
        if (SWVersion > intSWVersion)
            editor.putBoolean("pref_fw_acknoledged", false);

        editor.putInt("pref_fw_sw_version", SWVersion);
        // A newer version keeps the one it replaces; otherwise the previous value stays.
        editor.putInt("pref_fw_sw_version_previous", (SWVersion > intSWVersion) ? intSWVersion : getPrevSWVersion(sp));
        editor.apply();

        return true;
    }

    /**
     * Returns null when a stored path is empty, a file is gone from disk or no version was stored.
     * Otherwise it returns an entry with both local files set.
     */
    public static FirmwareFileInformation createFromPreferences(SharedPreferences sp)
    {
        String fwfile_path = sp.getString("pref_fw_local_fwfile", "");
        String rnfile_path = sp.getString("pref_fw_local_rnfile", "");
        String fwfile_url = sp.getString("pref_fw_fwfile_url", "");
        String rnfile_url = sp.getString("pref_fw_rnfile_url", "");
        int deviceClass = sp.getInt("pref_fw_device_class", 0);
        int deviceVersion = sp.getInt("pref_fw_device_version", 0);
        int projectNumber = sp.getInt("pref_fw_project_number", 0);
        int swVersion = sp.getInt("pref_fw_sw_version", 0);
        String swBuildTime = sp.getString("pref_fw_sw_buildtime", "");

        // Empty defaults mean nothing was saved yet.
        if (fwfile_path == null || fwfile_path.isEmpty() ||
            rnfile_path == null || rnfile_path.isEmpty())
            return null;

        File fwfile = new File(fwfile_path);
        File rnfile = new File(rnfile_path);
        if (!rnfile.exists() || !fwfile.exists() || swVersion == 0)
            return null;
        
        FirmwareFileInformation fwsettings = new FirmwareFileInformation(deviceClass, 
                                                                         projectNumber, deviceVersion, 
                                                                         swVersion, swBuildTime, 
                                                                         rnfile_url, fwfile_url);
        fwsettings.setLocalFWFile(fwfile);
        fwsettings.setLocalRNFile(rnfile);
        
        return fwsettings;
    }    
}
