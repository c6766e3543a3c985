/*
 * One Facebook permission as the server describes it: display title and description, permission
 * name, and enabled and required flags that read as false when absent. getTitleDefault and
 * getDescriptionDefault map known permission names to local string resources. The OrDefault
 * accessors prefer the server's text and fall back to the given value. A private unselected flag
 * holds selection state set by the caller.
 */
package com.bravelin.api.contracts;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;

import java.io.Serializable;

public class FacebookPermission implements Serializable {

    public String title, description, permission_name;
    public Boolean enabled, required;


    public boolean isEnabled() {
        return (enabled != null) && enabled;
    }

    public boolean isRequired() {
        return (required != null) && required;
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(permission_name);
    }

    public boolean isName(String value) {
        return TextUtils.equals(permission_name, value);
    }

    /**
     * Returns null without a context. Unknown names resolve to R.string.empty, and so does
     * "email", which has no description of its own.
     */
    public String getDescriptionDefault(Context context) {
        String result = null;
        if (context != null) {
            int id = R.string.empty;
            if (isName("user_birthday"))
                id = R.string.facebook_request_permissions_dialog_birthday_desc;
            else if (isName("user_gender"))
                id = R.string.facebook_request_permissions_dialog_gender_desc;
            else if (isName("user_location"))
                id = R.string.facebook_request_permissions_dialog_city_desc;
            else if (isName("user_friends"))
                id = R.string.facebook_request_permissions_dialog_friends_desc;
            else if (isName("user_likes"))
                id = R.string.facebook_request_permissions_dialog_likes_desc;
            else if (isName("email"))
                id = R.string.empty;
            result = context.getString(id);
        }
        return result;
    }

    /**
     * Uses the same name mapping as getDescriptionDefault, except that "email" gets the
     * R.string.email title. Other unknown names get R.string.empty, and a missing context gives
     * null.
     */
    public String getTitleDefault(Context context) {
        String result = null;
        if (context != null) {
            result = context.getString(isName("user_birthday") ? R.string.facebook_request_permissions_dialog_birthday_title :
                    (isName("user_gender") ? R.string.facebook_request_permissions_dialog_gender_title :
                            (isName("user_location") ? R.string.facebook_request_permissions_dialog_city_title :
                                    (isName("user_friends") ? R.string.facebook_request_permissions_dialog_friends_title :
                                            (isName("user_likes") ? R.string.facebook_request_permissions_dialog_likes_title :
                                                    (isName("email") ? R.string.email : R.string.empty))))));
        }
        return result;
    }

    /**
     * An empty or null title counts as missing, so defaultValue is returned.
     */
    public String getTitleOrDefault(String defaultValue) {
        return TextUtils.isEmpty(title) ? defaultValue : title;
    }

    public String getDescriptionOrDefault(String defaultValue) {
        return TextUtils.isEmpty(description) ? defaultValue : description;
    }

    /**
     * Read and written only through isUnselected and setUnselected. It defaults to false.
     */
    private boolean _unselected;

    public boolean isUnselected() {
        return _unselected;
    }

    public void setUnselected(boolean value) {
        _unselected = value;
    }

}
