/*
 * Version 2 game init request with a shake duration in milliseconds and a hash.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class WinGameV2InitRequest extends BaseContract implements Serializable {
    public long shake_time_ms;
    public String shake_hash;
}
