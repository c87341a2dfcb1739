/*
 * Forwards content-change notifications to a listener only when the changed URI's last segment
 * names the speaker or headphone music volume setting, ignoring case.
 */
package com.tellalin.sdk.listeners;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.tellalin.sdk.debugging.Logger;

public class VolumeChangeObserver extends ContentObserver {

    private OnVolumeChangeListener listener=null;

    public VolumeChangeObserver(Handler handler, OnVolumeChangeListener listener) {
        super(handler);
        this.listener=listener;
    }

    public interface OnVolumeChangeListener {
        void onVolumeChanged();    }

    @Override
    public void onChange(boolean selfChange) {
        // Delegates with a null URI, which the filter below rejects, so changes reported without a
        // URI never reach the listener.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.d("Audio Change called "+selfChange+" URI : "+uri);

        // A null listener is allowed, and matching changes are then only logged.
        if (uri!=null && ("volume_music_speaker".equalsIgnoreCase(uri.getLastPathSegment()) || "volume_music_headphone".equalsIgnoreCase(uri.getLastPathSegment()))) {
            if (listener!=null){
                listener.onVolumeChanged();
            }
        }
    }
}
