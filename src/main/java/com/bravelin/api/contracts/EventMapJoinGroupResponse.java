/*
 * Error codes a group join reply may carry, with no fields of its own.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class EventMapJoinGroupResponse extends BaseResponse implements Serializable {
    public static final String ERROR_GROUP_DOES_NOT_EXIST = "group_does_not_exist";
    public static final String ERROR_CONFIRMATION_REQUIRED = "confirmation_required";
}
