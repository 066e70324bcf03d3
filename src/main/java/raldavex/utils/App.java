package raldavex.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application; hands its context to code that has none of its own.
 */
public class App extends Application
{
    private static Context mContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Null until onCreate has run; static so getContext needs no instance.
        mContext = getApplicationContext();
    }

    public static Context getContext()
    {
        return mContext;
    }
}
