package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Facts about the device and the app that requests and filters use.
 */
public class DeviceInfo {

    /**
     * "" when versionName is null or the package is not found.
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The SIM's country, else the network's, else the locale's, upper case; "Unknown" when none
     * is known.
     */
    public static String getCountryCode(Context context) {
        String country = "";
        // Null on devices without telephony; then only the locale is used.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // A lower-case ISO code such as "de", upper-cased on return.
            country = telephony.getSimCountryIso();
            if (country == null || country.length() == 0) {
                country = telephony.getNetworkCountryIso();
            }
        }
        if (country == null || country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.ENGLISH keeps upper-casing free of the default locale's rules, such as the
        // Turkish dotless i.
        return country == null || country.length() == 0 ? "Unknown" : country.toUpperCase(Locale.ENGLISH);
    }

    /**
     * "TABLET" from a smallest screen width of 600 dp, else "PHONE".
     */
    public static String getDeviceType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The smallest width does not change with rotation, so the result stays the same in
        // landscape.
        return configuration.smallestScreenWidthDp >= 600 ? "TABLET" : "PHONE";
    }

    public static boolean hasPermission(Context context, String permission) {
        // During an IPC call this checks the calling process; otherwise it checks this app itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
