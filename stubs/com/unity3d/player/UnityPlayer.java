package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the game brings: only what the plug-in calls.
 * Whoever plays Unity's part sets currentActivity; UnitySendMessage prints what it was sent.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
