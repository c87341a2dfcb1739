package com.tellalin.nexagemraid.feature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tellalin.sdk.utils.DeviceInfo;

/**
 * The MRAID features this device supports: calls and SMS need telephony, storing a picture needs
 * shared storage access, and the calendar is always there.
 */
public class AdSettings {

    private final boolean telephony;
    private final boolean storage;

    public AdSettings(Context context) {
        // Both features are read once here, and the fields are final.
        telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // From Android 10 (Q) on, storing a picture counts as supported without the write
        // permission; below that it needs WRITE_EXTERNAL_STORAGE.
        storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceInfo.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public boolean isTelSupported() {
        return telephony;
    }

    public boolean isSmsSupported() {
        return telephony;
    }

    public boolean isCalendarSupported() {
        return true;
    }

    public boolean isStorePictureSupported() {
        return storage;
    }
}
