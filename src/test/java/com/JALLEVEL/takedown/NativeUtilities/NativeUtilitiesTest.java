package com.JALLEVEL.takedown.NativeUtilities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilitiesTest
{
    @Test
    public void unityReachesVersionInfoFromTheManifest()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("1.2 (3)", NativeUtilities.GetInstance().GetVersionInfo());
    }
}
