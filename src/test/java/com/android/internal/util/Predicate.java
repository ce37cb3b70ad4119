package com.android.internal.util;

/** Fresco 1.5.0 loads this platform interface, which SDK 28+ no longer has (test classpath only). */
public interface Predicate<T> {
    /**
     * The package, name and method must stay as they are for Fresco to load it.
     */
    boolean apply(T t);
}
