package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising ID client, an ad service that needs a real device.
 * Like a device, it keeps one ID: a random UUID made once for the life of the process.
 */
public class AdvertisingIdClient
{
    private static final Info info = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context)
    {
        return info;
    }

    public static final class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }
}
