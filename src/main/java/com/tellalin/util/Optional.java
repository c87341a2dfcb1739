/*
 * Holds a possibly absent value, where a null value means absent. of accepts null, which is how
 * NumberParser builds an empty result. get throws NoSuchElementException when the value is absent,
 * while orElse and isPresent only test for null.
 */
package com.tellalin.util;

import java.util.NoSuchElementException;

public final class Optional<T> {

    private final T value;

    private Optional() {
        this.value = null;
    }

    private Optional(T value) {
        this.value = value;
    }


    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Optional<?> optional = (Optional<?>) object;

        // Two empty holders are equal, and hashCode gives 0 for an empty holder.
        return value != null ? value.equals(optional.value) : optional.value == null;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Optional{" +
                "value=" + value +
                '}';
    }
}
