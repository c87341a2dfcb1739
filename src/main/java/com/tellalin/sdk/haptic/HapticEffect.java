package com.tellalin.sdk.haptic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.tellalin.sdk.debugging.Logger;

/**
 * Plays a campaign's haptic effect, a repeating vibration pattern written as comma-separated
 * milliseconds ("0,200,100,200": wait, vibrate, wait, vibrate), while the ad's timer runs. With a
 * player attached, it vibrates only while the player plays.
 */
public class HapticEffect {

    private final String name;
    private final long[] pattern;
    private Vibrator vibrator;
    private MediaPlayer player;

    public HapticEffect(String name, Context context, String effect) {
        this.name = name;
        // Spaces around numbers are trimmed, so " 0, 200 ,100" parses to 0, 200, 100.
        String[] parts = effect.split(",");
        long[] parsed = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                parsed[i] = Long.parseLong(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            Logger.e(name + ": invalid haptic effect " + effect);
            parsed = new long[0];
        }
        this.pattern = parsed;
    }

    public void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void attachPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void start() {
        // No vibration before init, with fewer than two entries, or while an attached player is
        // not playing.
        if (vibrator == null || pattern.length < 2 || (player != null && !player.isPlaying())) {
            return;
        }
        Logger.d(name + " vibrating");
        // Repeat index 0 loops the whole pattern until stop cancels it. For example,
        // "0,200,100,200" gives on 200 ms, off 100 ms, on 200 ms, then starts over.
        vibrator.vibrate(pattern, 0);
    }

    public void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public void release() {
        stop();
        // After release, init has to run again before start vibrates.
        vibrator = null;
        player = null;
    }
}
