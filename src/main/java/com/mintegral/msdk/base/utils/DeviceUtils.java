/*
 * Classifies the active network into the small integer codes stored in report rows and maps a code
 * to its label. getNetworkType asks ConnectivityManager for the active network and returns Wi-Fi,
 * or unknown for other non-mobile types; for mobile it sorts the radio subtype into a generation.
 * getNetworkTypeName turns that code into the string stored next to it.
 */
package com.mintegral.msdk.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's current network as the report rows give it: 0 none or unknown, 2, 3 or 4 for the
 * mobile generation, 9 for Wi-Fi.
 */
public class DeviceUtils {

    public static final int NETWORK_UNKNOWN = 0;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_WIFI = 9;

    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // With no active network, or one that is not connected, the result is 0, the same code
            // as an unrecognised type.
            if (info == null || !info.isConnected()) {
                return NETWORK_UNKNOWN;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_UNKNOWN;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_2G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NETWORK_4G;
                // Any mobile subtype not listed above, including UMTS, HSPA and unknown subtypes,
                // counts as 3G.
                default:
                    return NETWORK_3G;
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException from a missing network-state permission, is
            // logged and treated as no network instead of reaching the reporter.
            SdkLog.error("DeviceUtils", "network state unavailable: " + e.getMessage());
            return NETWORK_UNKNOWN;
        }
    }

    public static String getNetworkTypeName(Context context, int networkType) {
        switch (networkType) {
            case NETWORK_WIFI:
                return "wifi";
            case NETWORK_2G:
                return "2g";
            case NETWORK_3G:
                return "3g";
            case NETWORK_4G:
                return "4g";
            default:
                return "unknown";
        }
    }
}
