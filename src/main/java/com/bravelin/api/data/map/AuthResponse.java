/*
 * Response that holds the websocket address, the caller as a Friend, and a friend list that starts
 * empty instead of null.
 */
package com.bravelin.api.data.map;

import java.util.ArrayList;

public class AuthResponse extends BaseContract {
    public String websocket_url;
    public Friend user;
    public ArrayList<Friend> friends = new ArrayList<>();
}
