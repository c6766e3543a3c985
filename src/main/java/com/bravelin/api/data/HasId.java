/*
 * Contract for objects that expose an int id, which HasIdComparator orders by.
 */
package com.bravelin.api.data;

public interface HasId {
    public int getId();
}
