/*
 * Response holding blocked user strings, initialised as an empty list.
 */
package com.bravelin.api.contracts;

import java.util.ArrayList;

public class PagesBlockedResponse extends BaseResponse {
    public ArrayList<String> blocked_users = new ArrayList<>();
}
