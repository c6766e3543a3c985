/*
 * Feed that also carries the user's own page and a session id.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.data.community.Page;

import java.io.Serializable;

public class FeedMain extends Feed implements Serializable {

    public Page user_page;
    public String session_id;
}
