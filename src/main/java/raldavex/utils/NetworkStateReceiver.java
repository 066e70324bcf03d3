package raldavex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener whether the device has a network connection whenever connectivity changes.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    public interface INetworkChanged
    {
        void handleNetworkConnect();
        void handleNetworkDisconnect();
    }

    private final INetworkChanged mListener;

    public NetworkStateReceiver(INetworkChanged listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as disconnected.
        NetworkInfo info = (connMgr != null) ? connMgr.getActiveNetworkInfo() : null;
        // Every broadcast gives one call, so a handler can be called again with no change of
        // state.
        if (info != null && info.isConnected())
            mListener.handleNetworkConnect();
        else
            mListener.handleNetworkDisconnect();
    }
}
