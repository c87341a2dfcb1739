package com.tellalin.sdk.utils;

import android.os.CountDownTimer;

/**
 * A countdown on the main thread that ticks at a fixed interval, then finishes; cancel stops it.
 */
public abstract class TickTimer extends CountDownTimer {

    /**
     * Both values are in milliseconds; subclasses supply onTick and onFinish.
     */
    public TickTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
