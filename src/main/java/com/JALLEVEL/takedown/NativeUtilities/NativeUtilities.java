/*
 * Answers device and app queries for Unity through a lazily created singleton bound to Unity's
 * current activity. Most queries read from that activity's application context and return an empty
 * string or false when no activity is set. RequestAdvertisingIdentifier fetches the advertising
 * identifier on a background thread, and GetAdvertisingIdentifier reads the result later; it
 * returns "" until a fetch succeeds. Log has an empty body, so the log calls across the package
 * print nothing.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class NativeUtilities
{
    /**
     * volatile so that a value written by the fetch thread is seen by callers on other threads.
     */
    private volatile String advertisingId = "";
    private Activity      mActivity;
    private static NativeUtilities instance      = null;

    public NativeUtilities(Activity currentActivity)
    {
        if(currentActivity != null)
        {
            Log("HSHNativeUtilities", "Constructor called with currentActivity = " + currentActivity);
        }
        else
        {
            Log("HSHNativeUtilities", "Constructor called with null activity!");
        }

        mActivity = currentActivity;
    }

    /**
     * The activity is captured at the first call and kept for every later call.
     */
    public static NativeUtilities GetInstance()
    {
        if(instance == null)
        {
            instance = new NativeUtilities(UnityPlayer.currentActivity);
        }
        return instance;
    }

    // Logging is disabled.
    public static void Log(String tag, String message)
    {
    }

    /**
     * Returns the versionName alone; it is "" with no activity or when the package lookup fails.
     */
    public String GetBundleVersion()
    {
        String version = "";
        if(mActivity != null)
        {
            Context         context = mActivity.getApplicationContext();
            PackageManager  manager = context.getPackageManager();
            try
            {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            }
            catch(PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Reports false on API levels below HONEYCOMB_MR2, with no activity, or when the UI mode
     * service is unavailable.
     */
    public boolean IsTelevisionDevice()
    {
        boolean isTV = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && mActivity != null)
        {
            UiModeManager uiModeManager = (UiModeManager) mActivity.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null)
            {
                if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                    isTV = true;
                else
                    isTV = false;
            }
        }
        return isTV;
    }

    /**
     * Joins versionName and versionCode, for example "1.2 (34)"; it is "" on failure, as in
     * GetBundleVersion.
     */
    public String GetVersionInfo()
    {
        String version = "";
        if(mActivity != null)
        {
            Context         context = mActivity.getApplicationContext();
            PackageManager  manager = context.getPackageManager();
            try
            {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName + " (" + info.versionCode + ")";
            }
            catch(PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Locale.toString joins language and country with an underscore, for example "en_US".
     */
    public String GetDeviceLanguage()
    {
        return Locale.getDefault().toString();
    }

    /**
     * moveTaskToBack(true) moves the whole task back even when the activity is not the task root;
     * the result is false when there is no activity.
     */
    public boolean SendAppToBackground()
    {
        boolean result = false;
        if(mActivity != null)
        {
            result = mActivity.moveTaskToBack(true);
        }
        return result;
    }

    public int GetDeviceAPILevel()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Tells whether touch input is supported
     * */
    public boolean IsTouchInputSupported() {
        PackageManager pm;
        boolean touchSupported = false;

        if (mActivity != null) {

            Context context = mActivity.getApplicationContext();

            pm = context.getPackageManager();
            if (pm != null) {
                touchSupported = pm
                        .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            }
        }
        return touchSupported;
    }
    
    /**
     * Does nothing below KITKAT. getAdvertisingIdInfo blocks and must not run on the main thread,
     * so the fetch runs on a new thread.
     */
    public void RequestAdvertisingIdentifier()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Thread thread = new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    try 
                    {
                        // mActivity is read when the thread runs; any exception there or later is
                        // caught below and leaves the identifier unchanged.
                        Context context = mActivity.getApplicationContext();
                        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                        // The identifier is requested only when Play services report SUCCESS.
                        if(apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
                        {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            if (adInfo != null)
                            {
                                advertisingId = adInfo.getId();
                            }
                                
                        }
                    } 
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns the last fetched value, so callers have to ask again after
     * RequestAdvertisingIdentifier has had time to finish.
     */
    public String GetAdvertisingIdentifier()
    {
        return advertisingId;
    }
}
