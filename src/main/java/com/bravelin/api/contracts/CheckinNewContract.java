/*
 * Serializable request body carrying a single day string.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class CheckinNewContract extends BaseContract implements Serializable {
    public String day;
}
