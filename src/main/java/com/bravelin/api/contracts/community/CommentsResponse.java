/*
 * Paged list of comments plus an optional admin permission flag.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.community.Comment;

import java.io.Serializable;

public class CommentsResponse
        extends BaseResponsePagedList<Comment>
        implements Serializable {

    public Boolean admin_permission;
    /**
     * A missing admin_permission reads as false, so callers need no null check.
     */
    public boolean isAdmin() { return admin_permission == null ? false : admin_permission; }
}
