/*
 * Hides and shows the system bars by writing visibility flags to an anchor view, then mirrors
 * whatever the platform reports back into the action bar, the window's fullscreen flag and the
 * visibility listener. The constructor turns bits of mFlags into three masks: one to show, one to
 * hide, and one to test a reported state. setup() must run first to register the callback, because
 * only the callback changes mVisible. hide() and show() only request a change. The callback
 * applies the side effects once the system confirms them.
 */
package raldavex.utils;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class SystemUiHiderHoneycomb extends SystemUiHiderBase
{
    /**
     * Changed only inside the callback, so isVisible() gives the last state the system confirmed,
     * not the last hide() or show() call.
     */
    private boolean mVisible = true;

    /**
     * A listener to receive notifications when the system UI has been
     * shown or hidden.
     */
    private final View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(final int vis) {
           // Any bit of the test mask counts as hidden. With hide-navigation in the mask, either a
           // low-profile or a hidden navigation bar is enough.
           if ((vis & mTestFlags) != 0)
            {
                mActivity.getSupportActionBar().hide();
                mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mOnVisibilityChangeListener.onVisibilityChange(false);
                mVisible = false;
            } else
            {
                // Re-applies the show mask, so the layout flags stay set when the bars come back
                // on their own.
                mAnchorView.setSystemUiVisibility(mShowFlags);
                mActivity.getSupportActionBar().show();
                mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mOnVisibilityChangeListener.onVisibilityChange(true);
                mVisible = true;
            }
        }
    };

    /**
     * These are read only when the callback fires, so declaring them after the listener is fine.
     */
    private int mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
    private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected SystemUiHiderHoneycomb(AppCompatActivity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);

        // mFlags 2 also passes the next test, since 2 & 6 is 2. mFlags 4 passes only the next
        // test.
        if ((mFlags & 2) != 0)
        {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((mFlags & 6) != 0)
        {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // Adding hide-navigation here lets the callback report hidden when only the navigation
            // bar has gone.
            mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    /**
     * Without this registration, the action bar, the fullscreen flag, the listener and mVisible
     * never follow system changes.
     */
    @Override
    public void setup()
    {
        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }

    @Override
    public void hide()
    {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }

    @Override
    public void show()
    {
        mAnchorView.setSystemUiVisibility(mShowFlags);
    }

    @Override
    public boolean isVisible()
    {
        return mVisible;
    }
}
