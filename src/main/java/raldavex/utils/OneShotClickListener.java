package raldavex.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to onClicked and ignores further clicks for the given milliseconds.
 */
public abstract class OneShotClickListener implements View.OnClickListener
{
    private final long mBlockMillis;
    private long mLastClick = 0;

    public OneShotClickListener(long blockMillis)
    {
        mBlockMillis = blockMillis;
    }

    public abstract void onClicked(View v);

    @Override
    public final void onClick(View v)
    {
        long now = SystemClock.elapsedRealtime();
        // 0 marks no click yet, so the first click always passes. elapsedRealtime is not moved by
        // wall-clock changes.
        if (mLastClick != 0 && now - mLastClick < mBlockMillis)
            return;
        mLastClick = now;
        onClicked(v);
    }
}
