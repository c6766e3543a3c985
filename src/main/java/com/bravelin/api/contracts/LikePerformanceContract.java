/*
 * Immutable request to like or unlike one performance, identified by both its event id and its
 * performance id, together with the caller's token.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

/**
 * Like a specific performance in an event
 */
public class LikePerformanceContract extends BaseContract implements Serializable {
    public final String token;
    public final int idEvent;
    public final int idPerformance;
    public final boolean like;

    public LikePerformanceContract(String token, int idEvent, int idPerformance, boolean like) {
        this.token = token;
        this.idEvent = idEvent;
        this.idPerformance = idPerformance;
        this.like = like;
    }
}
