package raldavex.utils;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the system UI hiders: holds the activity, the anchor view, the flags and the visibility
 * listener.
 */
public abstract class SystemUiHiderBase
{
    public interface OnVisibilityChangeListener
    {
        void onVisibilityChange(boolean visible);
    }

    protected final AppCompatActivity mActivity;
    protected final View mAnchorView;
    /**
     * Passed through unchanged; each subclass decides what the flags mean.
     */
    protected final int mFlags;
    /**
     * A no-op default lets subclasses call the listener without a null check.
     */
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = visible -> { };

    protected SystemUiHiderBase(AppCompatActivity activity, View anchorView, int flags)
    {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public abstract void setup();

    public abstract void hide();

    public abstract void show();

    public abstract boolean isVisible();
}
