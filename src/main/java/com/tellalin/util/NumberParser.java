/*
 * Parses text into the package's Optional, returning an empty Optional when the trimmed text is
 * empty or fails the number pattern. The OrDefault methods then swap in the caller's default
 * value.
 */
package com.tellalin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberParser {

    /**
     * An optional sign followed by digits, matched against the whole trimmed string: "+42" passes,
     * while "4.2" and "1e3" fail.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[-+]?\\d+");
    /**
     * Needs a dot followed by at least one digit: ".5" and "-3.25" pass, while "3." fails.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[-+]?\\d*\\.\\d+");

    public static Optional<Integer> optionalInteger(String value) {
        if (StringHelper.isEmpty(value)) {
            return Optional.of(null);
        }

        if (INTEGER_PATTERN.matcher(value.trim()).matches()){
            // A digit string beyond int range, such as 3000000000, still matches the pattern, so
            // parseInt throws NumberFormatException.
            return Optional.of(Integer.parseInt(value.trim()));
        } else {
            return Optional.of(null);
        }
    }

    public static Double doubleOrDefault(String value, Double defaultValue) {
        return optionalDouble(value).orElse(defaultValue);
    }
    public static Integer integerOrDefault(String value, Integer defaultValue) {
        return optionalInteger(value).orElse(defaultValue);
    }
    public static Long longOrDefault(String value, Long defaultValue) {
        return optionalLong(value).orElse(defaultValue);
    }

    public static Optional<Long> optionalLong(String value) {
        if (StringHelper.isEmpty(value)) {
            return Optional.of(null);
        }

        if (INTEGER_PATTERN.matcher(value.trim()).matches()){
            return Optional.of(Long.parseLong(value.trim()));
        } else {
            return Optional.of(null);
        }
    }

    public static Optional<Double> optionalDouble(String value) {
        if (StringHelper.isEmpty(value)) {
            return Optional.of(null);
        }

        Matcher matcher = INTEGER_PATTERN.matcher(value.trim());
        Matcher decimalMatcher = DECIMAL_PATTERN.matcher(value.trim());
        // Plain integers are accepted too, so "7" parses to 7.0.
        if (matcher.matches() || decimalMatcher.matches()){
            return Optional.of(Double.parseDouble(value.trim()));
        } else {
            return Optional.of(null);
        }
    }


}
