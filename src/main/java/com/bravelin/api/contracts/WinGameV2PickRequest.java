/*
 * Version 2 game request giving the index of the chosen card.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class WinGameV2PickRequest extends BaseContract implements Serializable {
    public int card_index;
}
