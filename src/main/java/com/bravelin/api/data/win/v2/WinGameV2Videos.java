/*
 * Serializable Videos subtype that adds no members of its own.
 */
package com.bravelin.api.data.win.v2;

import com.bravelin.api.data.Videos;

import java.io.Serializable;

public class WinGameV2Videos extends Videos implements Serializable {
}
