/*
 * Version 1 code response with a remaining count; getRemaining turns an absent count into 0.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.win.v1.WinGameV1BaseResponse;

import java.io.Serializable;

public class WinGameV1CodeResponse extends WinGameV1BaseResponse implements Serializable {
    public Integer remaining;


    public int getRemaining() {
        return remaining == null ? 0 : remaining;
    }
}
