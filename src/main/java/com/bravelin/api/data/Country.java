/*
 * A serialisable pair of public fields, with no accessors, checks or defaults.
 */
package com.bravelin.api.data;

import java.io.Serializable;

/**
 * One entry of the countries list: its code and its display name.
 */
public class Country implements Serializable {
    public String code;
    public String name;
}
