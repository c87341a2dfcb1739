/*
 * Holds a duration as a whole number of seconds in one long, with overflow-checked conversion to
 * milliseconds. Instances come only from ZERO, fromHours and the plus methods, and each of those
 * methods returns a new Duration rather than changing the receiver.
 */
package com.tellalin.util;

import java.io.Serializable;

public final class Duration implements Serializable {

    long seconds = 0;


    public static final Duration ZERO = new Duration();

    private Duration(){

    }

    private Duration(long seconds) {
        this.seconds = seconds;
    }

    /**
     * Returns a*b, or throws ArithmeticException when the product does not fit in a long. When
     * both magnitudes are below 2^31, the product always fits, so the division check is skipped.
     * Example: toMillis on 5 seconds multiplies 5 by 1000 and returns 5000 without checking.
     */
    public static long multiplyExact(final long a, final long b) {
        final long result = a * b;
        final long ax = Math.abs(a);
        final long bx = Math.abs(b);
        if ((ax | bx) >>> 31 != 0) {

            if (((b != 0) && (result / b != a)) || ((a == Long.MIN_VALUE) && (b == -1))) {
                throw new ArithmeticException("long overflow");
            }
        }
        return result;
    }

    /**
     * Example: fromHours(2) gives 7200 seconds; this multiplication has no overflow check.
     */
    public static Duration fromHours(Long hours) {
        return new Duration(hours*60*60);
    }

    public long getSeconds() {
        return seconds;
    }

    public long toMillis() {
        return multiplyExact(seconds,1000);
    }

    public Duration plusMinutes(Long minutes) {
        return new Duration(seconds+((minutes) *60));

    }

    public Duration plusSeconds(Long seconds) {
        return new Duration(this.seconds+(long)seconds);
    }

    @Override
    public boolean equals(Object object){
        if(this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Duration that = (Duration) object;

        return seconds == that.seconds;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does, so equal seconds give
        // equal hashes.
        return (int) (seconds ^ (seconds >>> 32));
    }

    @Override
    public String toString() {
        return "Duration{" +
                "durationInSec=" + seconds +
                '}';
    }
}
