/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 was
 * built against and which Android (and so Robolectric's SDK 35) no longer ships.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
