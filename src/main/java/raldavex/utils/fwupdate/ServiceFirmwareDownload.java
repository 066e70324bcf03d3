/*
 * Polls an XML list of firmware releases over HTTP while a network is up, downloads the newest
 * release's notes and firmware into the app cache, and announces it with a local broadcast.
 * Connectivity events go to a NetworkStateReceiver built with this service, and its
 * INetworkChanged callbacks handleNetworkConnect and handleNetworkDisconnect start and stop the
 * background FWCheckThread. Each pass of that thread reads mFWUrl and parses the list with
 * FWXmlParser. It picks the highest SWVersion and downloads that release only if it is above
 * mCurFWInformation. handleFWAvailable stores the result in shared preferences and broadcasts it,
 * and onCreate sends again one already stored. The list URL comes from a preference, falls back to
 * the default passed to onStartCommand, and is read again on every preference change.
 */
package raldavex.utils.fwupdate;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import raldavex.utils.NetworkStateReceiver;
import raldavex.utils.R;

/**
 * Service to check Internet periodically for new firmware to offer. Uses the firmware update URL preference (or the
 * default URL passed at service start) for a XML file containing the list of available firmware and release notes.
 * Outputs new firmware information via local broadcast intent, if the file contains a version higher than the one
 * last announced.
 *
 */
public class ServiceFirmwareDownload extends Service implements NetworkStateReceiver.INetworkChanged,
                                                                SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "ServiceFirmwareDownload";
    
    /**
     * Action of the local broadcast sent by handleFWAvailable; receivers must register with
     * LocalBroadcastManager, not the global context.
     */
    public static final String INTENT_FW_AVAILABLE                  = "raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE";
    /**
     * Pause between two passes of FWCheckThread, applied after each pass whether or not anything
     * was downloaded.
     */
    private final int          mFWCheckInterval                     = 30;                                                                    // Seconds
    
    /**
     * Carries the announced SWVersion alongside the full FirmwareFileInformation extra.
     */
    private static final String INTENT_EXTRA_FW_VERSION             = "raldavex.utils.fwupdate.intent.extra.FW_VERSION";
    public static final String INTENT_EXTRA_FW_FILEINFO             = "raldavex.utils.fwupdate.intent.extra.FW_FILEINFO";
    public static final String INTENT_EXTRA_FW_DEFAULT_URL          = "raldavex.utils.fwupdate.intent.extra.FW_DEFAULT_URL";
    public static final String INTENT_EXTRA_FW_BASE_LIST_NAME       = "raldavex.utils.fwupdate.intent.extra.FW_BASE_LIST_NAME";
    public static final String INTENT_EXTRA_FW_ACKNOWLEDGED         = "raldavex.utils.fwupdate.intent.extra.FW_ACKNOWLEDGED";
    
    /**
     * Custom action that the NetworkCallback broadcasts, so Lollipop and later feed the same
     * NetworkStateReceiver as the old CONNECTIVITY_ACTION path.
     */
    private static final String MY_CONNECTIVITY_CHANGE = "raldavex.utils.fwupdate.connectivity.change";
    
    /**
     * Guards start and stop of the check thread, so a restart cannot interleave with a stop.
     */
    private final Object                      mServiceLock = new Object();
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    
    /**
     * Holds at most one running check thread, because startFWThread always stops the previous one
     * before assigning a new one.
     */
    private static FWCheckThread              mFWCheckThread;
    private SharedPreferences                 mSharedPref;
    /**
     * Read by the worker thread at the start of every pass, so a preference change takes effect on
     * the next pass.
     */
    private String                            mFWUrl = "";
    private LocalBroadcastManager             mLocalBroadcastManager = null;
    private final NetworkStateReceiver        mNetworkStateReceiver = new NetworkStateReceiver(this);
    /**
     * Last announced firmware, null until one is restored or announced; a list entry is downloaded
     * only if its version is strictly above this one.
     */
    private FirmwareFileInformation           mCurFWInformation = null;
    /**
     * Stays empty until onStartCommand supplies an extra; becomes null if the intent has extras
     * but no default URL key.
     */
    private String                            mFwupdateUrlDefault = "";
    private String                            mFirmwareBaseListName = "";
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Any preference change re-reads the firmware URL through onSharedPreferenceChanged.
        mSharedPref.registerOnSharedPreferenceChangeListener(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // If a FW has already been announced, sent it out again
        handleFWAvailable(FirmwareFileInformation.createFromPreferences(mSharedPref));
        
        // Only one action is added, chosen by API level, so the receiver sees either the custom
        // action or the system one.
        IntentFilter networkChangeIntentFilter = new IntentFilter();
        
        // From Lollipop on, connectivity changes are reported via NetworkCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Must run before registerReceiver only in the sense that it sets mNetworkCallback,
            // which onDestroy later unregisters.
            createChangeConnectivityMonitor();
            networkChangeIntentFilter.addAction(MY_CONNECTIVITY_CHANGE);
        }
        else
        {
            networkChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        
        registerReceiver(mNetworkStateReceiver, networkChangeIntentFilter);
    }
    
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Keeps the default return value of Service, so the restart behavior is the platform
        // default.
        int result = super.onStartCommand(intent, flags, startId);
    
        // Without extras the earlier defaults stay, which are empty strings on a first start.
        if (intent != null && intent.getExtras() != null)
        {
            mFwupdateUrlDefault = intent.getExtras().getString(INTENT_EXTRA_FW_DEFAULT_URL);
            mFirmwareBaseListName = intent.getExtras().getString(INTENT_EXTRA_FW_BASE_LIST_NAME);
        }
        
        // Must follow the extras read, because the new default URL is the fallback for the
        // preference.
        readSharedPreference();
        
        return result;
    }
    
    
    @Override
    public void onDestroy() 
    {
        // Stops the worker thread before listeners and receivers are removed, so no new pass is
        // started against a destroyed service.
        handleNetworkDisconnect();
        
        mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
        
        unregisterReceiver(mNetworkStateReceiver);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Any failure here is swallowed so that super.onDestroy() still runs.
            try
            {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                connMgr.unregisterNetworkCallback(mNetworkCallback);
            }
            catch (Exception ignore)
            {
            }
        }
        
        super.onDestroy();
    }



    /**
     * Static nested class holding the service only weakly, so the thread does not keep a destroyed
     * service reachable through an inner-class reference.
     */
    private static class FWCheckThread extends Thread
    {
        private final String     mFirmwareBaseListName;
        /**
         * Loop flag; cleared by interrupt and by any exception, after which the thread finishes
         * its current pass and ends.
         */
        private boolean               mRunning  = true;
        private final WeakReference<ServiceFirmwareDownload> mService;
        
        FWCheckThread(ServiceFirmwareDownload service, String firmwareBaseListName)
        {
            mService = new WeakReference<>(service);
            mFirmwareBaseListName = firmwareBaseListName;
        }
        
        /**
         * Clearing the flag is needed because run swallows InterruptedException from sleep; the
         * interrupt only wakes the thread early.
         */
        @Override
        public void interrupt()
        {
            mRunning = false;
            super.interrupt();
        }
        
        @SuppressWarnings({ "ConstantConditions", "TryFinallyCanBeTryWithResources" })
        @Override
        public void run()
        {
            // Polling runs at lowest priority so it does not compete with the app's foreground
            // work.
            setPriority(MIN_PRIORITY);
            
            while (mRunning)
            {
                HttpURLConnection urlConnection = null;
                
                try
                {
                    // An empty or malformed URL throws MalformedURLException here, which the outer
                    // catch turns into the end of the thread until startFWThread runs again.
                    URL fwurl = new URL(mService.get().mFWUrl);
                    urlConnection = (HttpURLConnection) fwurl.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    
                    FWXmlParser fwParser = new FWXmlParser();
                    
                    try
                    {
                        // The base list name selects which entries of the XML the parser returns.
                        ArrayList<FirmwareFileInformation> fwList = fwParser.parse(in, mFirmwareBaseListName);
                        
                        FirmwareFileInformation highestfw = null;
                        
                        if (fwList.size() > 0)
                        {
                            // Strict greater-than keeps the first of equal versions: for versions
                            // 3, 5, 5, 4 the entry at index 1 is chosen.
                            highestfw = fwList.get(0);
                
                            for (FirmwareFileInformation thisfw: fwList)
                                if (thisfw.SWVersion > highestfw.SWVersion)
                                    highestfw = thisfw;
                        }

                        
                        // higher version available? -> download
                        if (highestfw != null
                                && (mService.get().mCurFWInformation == null
                                    || highestfw.SWVersion > mService.get().mCurFWInformation.SWVersion))
                        {
                            // Set to false by the first failed download, so the firmware is not
                            // fetched when the release notes fail.
                            boolean downloadSuccessful = true;
                            
                            // Files land in the fw subfolder of the app cache directory; the
                            // result of mkdirs is not checked, and an existing folder is reused.
                            File lpath = new File(mService.get().getApplicationContext().getCacheDir().getPath() + "/fw");
                            lpath.mkdirs();
                            
                            // Release notes first, then the firmware
                            URL rnurl = new URL(highestfw.RNFileURI);
                            // Only the file name is taken, so the file stays inside the cache folder.
                            File rn = new File(lpath, new File(Uri.parse(rnurl.getFile()).getLastPathSegment()).getName());
                            if (mService.get().downloadURLFile(rnurl, rn))
                                highestfw.setLocalRNFile(rn);
                            else
                            {
                                rn.delete();
                                downloadSuccessful = false;
                            }
                            
                            if (downloadSuccessful)
                            {
                                URL fwfileurl = new URL(highestfw.FWFileURI);
                                // For a file part such as /a/b/fw_5.bin?x=1, Uri.parse drops the
                                // query and getName yields fw_5.bin, which overwrites any earlier
                                // file of that name.
                                File fwfile = new File(lpath, new File(Uri.parse(fwfileurl.getFile()).getLastPathSegment()).getName());
                                if (mService.get().downloadURLFile(fwfileurl, fwfile))
                                    highestfw.setLocalFWFile(fwfile);
                                else
                                {
                                    fwfile.delete();
                                    downloadSuccessful = false;
                                }
                            }
                            
                            if (downloadSuccessful)
                            {
                                // Only if both ReleaseNotes and FW are in place, we are ready
                                if (highestfw.getLocalFWFile() != null && highestfw.getLocalRNFile() != null)
                                {
                                    // Called on this worker thread, so mCurFWInformation and the
                                    // preferences are updated and the broadcast sent from here.
                                    mService.get().handleFWAvailable(highestfw);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A parse failure ends the loop, but the stream is still closed and the
                        // sleep below still runs before the thread exits.
                        Log.d(TAG, "XML Parsing exception");
                        e.printStackTrace();
                        mRunning = false;
                    }
                    
                    // Runs only when parsing finished or its exception was caught; an exception
                    // from the connection itself skips it.
                    in.close();
                    
                    try
                    {
                        // 30 seconds times 1000 gives a 30000 ms pause; an interrupt wakes it
                        // early and the cleared flag then ends the loop.
                        Thread.sleep(mService.get().mFWCheckInterval * 1000L);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                }
                catch (Exception e)
                {
                    // Any failure in opening the connection or in the download setup ends the
                    // loop; the finally block still disconnects.
                    Log.e(TAG, "FWCheckThread Exception");
                    e.printStackTrace();
                    mRunning = false;
                }
                finally
                {
                    if (urlConnection != null)
                    {
                        try
                        {
                            urlConnection.disconnect();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        urlConnection = null;
                    }
                }
            }
        }
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }
    
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Ignores the changed key and re-reads the URL for any preference change.
        readSharedPreference();
    }
    
    
    private void createChangeConnectivityMonitor()
    {
        // One intent object is reused for both callbacks, so availability and loss look the same
        // and the receiver must work out the state itself.
        final Intent intent = new Intent(MY_CONNECTIVITY_CHANGE);
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        
        if (connectivityManager != null)
        {
            // Without ACCESS_NETWORK_STATE no callback is registered and mNetworkCallback stays
            // null, leaving the receiver with no events on these API levels.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED)
            {
                mNetworkCallback = new ConnectivityManager.NetworkCallback()
                {
                    @Override
                    public void onAvailable(Network network)
                    {
                        sendBroadcast(intent);
                    }
                    
                    @Override
                    public void onLost(Network network)
                    {
                        sendBroadcast(intent);
                    }
                };
                
                // An empty request matches every network, so each network that comes or goes
                // triggers a broadcast.
                NetworkRequest networkRequest = new NetworkRequest.Builder().build();
                connectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
            }
        }
    }
    
    
    /**
     * Stores the information about a new firmware and announces it via local broadcast.
     *
     * @param fileinfo Information about the new firmware.
     */
    private void handleFWAvailable(FirmwareFileInformation fileinfo)
    {
        // Entries without both local files are ignored, which is how onCreate skips a stored
        // record that was never fully downloaded.
        if (fileinfo != null && fileinfo.getLocalFWFile() != null && fileinfo.getLocalRNFile() != null)
        {
            mCurFWInformation = fileinfo;
            // Persisting first lets a later onCreate re-announce this firmware through
            // createFromPreferences.
            mCurFWInformation.save(mSharedPref);
            
            Intent intent = new Intent(INTENT_FW_AVAILABLE);
            intent.putExtra(INTENT_EXTRA_FW_VERSION, mCurFWInformation.SWVersion);
            intent.putExtra(INTENT_EXTRA_FW_FILEINFO, mCurFWInformation);
            intent.putExtra(INTENT_EXTRA_FW_ACKNOWLEDGED, mCurFWInformation.isAcknowledged(mSharedPref));
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }
    
    
    private void readSharedPreference()
    {
        // The preference key is the resource entry name of pref_fwupdate_url, not the string's
        // value; if the preference is absent the default from onStartCommand is used.
        mFWUrl = mSharedPref.getString(getResources().getResourceEntryName(R.string.pref_fwupdate_url), mFwupdateUrlDefault);
    }


    private void startFWThread()
    {
        synchronized (mServiceLock)
        {
            // The old thread is only signaled, so it may still finish a download it has started
            // while the new one begins.
            stopFWThread();
            mFWCheckThread = new FWCheckThread(this, mFirmwareBaseListName);
            mFWCheckThread.start();
        }
    }

    private void stopFWThread()
    {
        synchronized (mServiceLock)
        {
            if (mFWCheckThread != null)
            {
                // Goes through the overridden interrupt, which also clears the thread's loop flag.
                mFWCheckThread.interrupt();
                mFWCheckThread = null;
            }
        }
    }

    @Override
    public void handleNetworkDisconnect()
    {
        // Stopping on disconnect means a pass in progress ends after its current step, not at
        // once.
        stopFWThread();
    }
    
    @Override
    public void handleNetworkConnect()
    {
        // Each connect event starts a fresh thread, so its first check runs immediately rather
        // than after a sleep.
        startFWThread();
    }
    
    
    /**
     * Connects to the given URL and downloads the file locally
     * @param address The URL of the file to download
     * @param targetFile The local file to save the file in
     * @return True on success, false on failure
     */
    private boolean downloadURLFile(URL address, File targetFile)
    {
        try
        {
            // Works for any URL scheme that URLConnection supports; no HTTP status is checked, so
            // an error response body is treated as the file only if the stream opens.
            URLConnection conn = address.openConnection();
            conn.connect();

            // download the file; both streams and the connection's are closed on an error too
            try (InputStream input = new BufferedInputStream(conn.getInputStream(), 8192);
                 OutputStream output = new FileOutputStream(targetFile))
            {
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1)
                    output.write(data, 0, count);

                output.flush();
            }

            // Reached only after the whole stream was copied and flushed.
            return true;
        }
        catch (Exception e)
        {
            // On failure a partial file may remain; the caller deletes targetFile when this
            // returns false.
            Log.e(TAG, "Downloading BIN file failed: " + e.getMessage());
        }
        
        return false;
    }
}
