/*
 * Immutable request to like or unlike one target, whose kind is chosen by a mode code from 0 to 3:
 * photo, movie, post or comment.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class LikeGenericContract extends BaseContract implements Serializable {
    public static final int MODE_PHOTO = 0;
    public static final int MODE_MOVIE = 1;
    public static final int MODE_POST = 2;
    public static final int MODE_COMMENT = 3;

    public final String token;
    public final int id;
    public final String uuid;
    public final boolean like;
    public final int mode;

    /**
     * Identifies the target by integer id; uuid is set to null.
     */
    public LikeGenericContract(String token, int id, boolean like, int mode) {
        this.token = token;
        this.id = id;
        this.uuid = null;
        this.like = like;
        this.mode = mode;
    }

    /**
     * Identifies the target by uuid string; id is set to 0, so only one identifier is ever filled.
     */
    public LikeGenericContract(String token, String uuid, boolean like, int mode) {
        this.token = token;
        this.id = 0;
        this.uuid = uuid;
        this.like = like;
        this.mode = mode;
    }
}
