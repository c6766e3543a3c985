/*
 * Request body that carries a token, an event id, the current coordinates and a ghost-mode flag,
 * serialised through BaseContract.
 */
package com.bravelin.api.data.map;

public class AuthRequest extends BaseContract {
    public String token;
    public int event_id;
    public double latitude;
    public double longitude;
    public boolean ghost_mode;
}
