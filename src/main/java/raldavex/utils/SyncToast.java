package raldavex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread by posting it to the main thread.
 */
public class SyncToast
{
    public static void showToast(final Context context, final CharSequence text, final int duration)
    {
        // Posted even when called on the main thread, so the toast appears only after the caller
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
}
