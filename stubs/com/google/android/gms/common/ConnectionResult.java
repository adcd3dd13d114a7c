package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result codes: only the one that the plug-in reads.
 */
public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
