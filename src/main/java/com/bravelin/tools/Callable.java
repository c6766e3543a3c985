/*
 * Generic no-argument callback that returns a value of type V and declares no checked exception.
 */
package com.bravelin.tools;

public interface Callable<V> {

    V call();
}
