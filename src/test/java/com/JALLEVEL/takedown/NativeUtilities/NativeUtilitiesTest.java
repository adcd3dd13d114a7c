/*
 * Checks NativeUtilities' device queries under Robolectric by changing the shadowed state each
 * call reads (UI mode, package features, default locale) and comparing the answers. One instance
 * built from a set-up activity serves most tests. The version test reaches the object through
 * GetInstance after setting UnityPlayer.currentActivity, and the last test builds an instance with
 * a null activity.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilitiesTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NativeUtilities utilities = new NativeUtilities(activity);

    @Test
    public void unityReachesTheVersionFromTheManifest()
    {
        // currentActivity is set before GetInstance is called; the expected strings are the
        // version name, then the name with the version code in parentheses.
        UnityPlayer.currentActivity = activity;
        assertEquals("1.2", NativeUtilities.GetInstance().GetBundleVersion());
        assertEquals("1.2 (3)", NativeUtilities.GetInstance().GetVersionInfo());
    }

    @Test
    public void televisionFollowsTheUiMode()
    {
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // Both mode types are set in turn, so the answer must follow the current UI mode rather
        // than a value read only once.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(utilities.IsTelevisionDevice());
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        assertFalse(utilities.IsTelevisionDevice());
    }

    @Test
    public void languageIsTheDefaultLocale()
    {
        // Locale.toString joins language and country with an underscore, hence fr_FR.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", utilities.GetDeviceLanguage());
    }

    @Test
    public void apiLevelIsTheDevicesSdk()
    {
        // 35 is the SDK level this Robolectric run is expected to emulate.
        assertEquals(35, utilities.GetDeviceAPILevel());
    }

    @Test
    public void touchFollowsTheTouchscreenFeature()
    {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertTrue(utilities.IsTouchInputSupported());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertFalse(utilities.IsTouchInputSupported());
    }

    @Test
    public void sendAppToBackgroundMovesTheTaskBack()
    {
        assertTrue(utilities.SendAppToBackground());
        // The Activity shadow records moveTaskToBack, so the true result must match an actual move
        // of the task.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void advertisingIdArrivesAfterTheRequest() throws Exception
    {
        // The identifier is empty until it has been requested.
        assertEquals("", utilities.GetAdvertisingIdentifier());
        utilities.RequestAdvertisingIdentifier();
        // The request completes on another thread, so the test polls up to 50 times at 100 ms,
        // about five seconds, before comparing with the client's ID.
        for(int i = 0; i < 50 && utilities.GetAdvertisingIdentifier().isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), utilities.GetAdvertisingIdentifier());
    }

    @Test
    public void withoutAnActivityTheCallsAnswerEmptyOrFalse()
    {
        // A null activity must not throw; each call that needs the activity answers with an empty
        // string or false.
        NativeUtilities none = new NativeUtilities(null);
        assertEquals("", none.GetBundleVersion());
        assertEquals("", none.GetVersionInfo());
        assertFalse(none.IsTelevisionDevice());
        assertFalse(none.IsTouchInputSupported());
        assertFalse(none.SendAppToBackground());
    }
}
