/*
 * Request to follow or unfollow an object given by a type string and id, with an optional reason;
 * isType compares types null-safely through TextUtils.equals.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import java.io.Serializable;

public class FollowContract extends BaseContract implements Serializable {
    public String token;
    public String object_type;
    public Integer object_id;
    public Integer reason;
    public boolean unfollow;

    public boolean isType(String typeStr) {
        return TextUtils.equals(typeStr, object_type);
    }
}
