/*
 * Holds an invited person's profile photo and invite status string. Three checks compare that
 * status against fixed values, and a setter marks the person as invited.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

public class PersonInvite extends Profile {
    private static final String STATUS_JOINED = "joined";
    private static final String STATUS_INVITED = "invited";
    private static final String STATUS_NOT_INVITED = "not_invited";

    public String invite_status;
    public String profile_photo;

    /**
     * The comparison treats null safely, so a null invite_status matches none of the three
     * statuses and every check returns false.
     */
    private boolean isInviteStatus(String status){
        return TextUtils.equals(this.invite_status, status);
    }

    public boolean isInviteStatusJoined(){
        return isInviteStatus(STATUS_JOINED);
    }

    public boolean isInviteStatusInvited(){
        return isInviteStatus(STATUS_INVITED);
    }

    public boolean isInviteStatusNotInvited(){
        return isInviteStatus(STATUS_NOT_INVITED);
    }

    public String getProfilePhoto(){
        return this.profile_photo;
    }

    public void setInvited(){
        this.invite_status = STATUS_INVITED;
    }
}
