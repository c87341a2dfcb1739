/*
 * Plain JUnit tests for the package's own NumberParser, Duration and Optional. They cover lenient
 * string-to-number parsing with defaults, duration arithmetic that throws on long overflow, and an
 * Optional whose of(null) is empty.
 */
package com.tellalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class NumberRulesTest {

    @Test
    public void parserAcceptsSignedTrimmedNumbersAndFallsBackOtherwise() {
        assertEquals(Integer.valueOf(7), NumberParser.integerOrDefault("+7", 0));
        // A leading sign and surrounding whitespace are accepted.
        assertEquals(Long.valueOf(-42), NumberParser.longOrDefault(" -42 ", 0L));
        assertEquals(Double.valueOf(0.5), NumberParser.doubleOrDefault(".5", 1.0));
        assertEquals(Double.valueOf(3), NumberParser.doubleOrDefault("3", 1.0));
        // A trailing dot ("5.") is rejected and yields the default, while a leading dot (".5")
        // parses.
        assertEquals(Double.valueOf(1.0), NumberParser.doubleOrDefault("5.", 1.0));
        assertEquals(Integer.valueOf(9), NumberParser.integerOrDefault("1.5", 9));
        assertEquals(Integer.valueOf(9), NumberParser.integerOrDefault("", 9));
        // Null gives an empty result instead of throwing.
        assertFalse(NumberParser.optionalLong(null).isPresent());
        try {
            // 99999999999 exceeds the int maximum of 2147483647. optionalInteger throws for it
            // rather than returning empty.
            NumberParser.optionalInteger("99999999999");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void durationConvertsAndRefusesOverflow() {
        // 2 h = 7200 s, plus 180 s, plus 4 s gives 7384 s, or 7384000 ms.
        Duration duration = Duration.fromHours(2L).plusMinutes(3L).plusSeconds(4L);
        assertEquals(7384, duration.getSeconds());
        assertEquals(7384000, duration.toMillis());
        assertEquals(Duration.fromHours(0L), Duration.ZERO);
        try {
            // Long.MIN_VALUE times -1 is 2^63, one past Long.MAX_VALUE.
            Duration.multiplyExact(Long.MIN_VALUE, -1);
            fail();
        } catch (ArithmeticException expected) {
        }
        try {
            // 2562047788015215 hours still fit as seconds, but multiplying by 1000 for
            // milliseconds overflows.
            Duration.fromHours(Long.MAX_VALUE / 3600).toMillis();
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void optionalOfNullIsEmpty() {
        // Unlike java.util.Optional, of(null) yields an empty value instead of throwing.
        Optional<String> empty = Optional.of(null);
        assertEquals("x", empty.orElse("x"));
        // Empty instances are equal to each other and hash to 0.
        assertEquals(Optional.of(null), empty);
        assertEquals(0, empty.hashCode());
        try {
            empty.get();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }
}
