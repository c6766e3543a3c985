/*
 * Token-bearing body that switches ghost mode on or off, with two separate long timestamps.
 */
package com.bravelin.api.data.map;

public class PutGhostModeRequest extends BaseAuthContract {
    public boolean on;
    public long timestamp;
    public long request_timestamp;
}
