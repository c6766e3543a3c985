/*
 * Request body that sends a permissions token, with rsvp_event on by default.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class PutFacebookPermissions extends BaseContract implements Serializable {
    public String token;
    public boolean rsvp_event = true;
}
