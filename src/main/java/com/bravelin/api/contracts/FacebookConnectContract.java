/*
 * Request payload holding a Facebook id, a Facebook access token and a separate token.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class FacebookConnectContract extends BaseContract implements Serializable {

    public String fb_id, fb_access_token, token;


    public FacebookConnectContract() {
        ;
    }

}
