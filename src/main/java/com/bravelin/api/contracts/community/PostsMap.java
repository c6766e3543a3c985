/*
 * Holds one value of type B for each of seven post categories: media, music, events, tickets,
 * travel, community and news. The helpers set all seven at once, test whether any of them equals a
 * value, or test a single category either against a given value or with a predicate. any compares
 * with equals, while the value overloads of isX compare with ==, so the two can give different
 * answers for equal but distinct objects.
 */
package com.bravelin.api.contracts.community;

import java.io.Serializable;

public class PostsMap<B> implements Serializable {
    public B media, music, events, tickets, travel, community, news;

    /**
     * One-argument function type used by the predicate overloads of the isX methods.
     */
    public interface Func<T, TResult> {
        TResult invoke(T arg1);
    }

    public static class Functions {

        /**
         * Ready-made predicates: GreaterThanZero is false for null, and NullOrFalse is true for
         * null or false.
         */
        public static Func<Integer, Boolean> GreaterThanZero = a -> a != null && a > 0;
        public static Func<Boolean, Boolean> NullOrFalse =  a -> a == null || !a;
    }

    /**
     * A null target gives false. Otherwise it is true if any category equals the target, so
     * any(true) is true when only news holds true.
     */
    public boolean any(B target) {

        if (target == null)
            return false;

        return target.equals(this.media) ||
                target.equals(this.music) ||
                target.equals(this.events) ||
                target.equals(this.tickets) ||
                target.equals(this.travel) ||
                target.equals(this.community)||
                target.equals(this.news);
    }

    /**
     * Assigns the same reference to all seven categories, and null is accepted.
     */
    public void setAll(B target) {

        this.media = target;
        this.music = target;
        this.events = target;
        this.tickets = target;
        this.travel = target;
        this.community = target;
        this.news = target;
    }

    /**
     * Compares by reference with ==, not equals, and is false when the category is null; the other
     * value overloads work the same way.
     */
    public boolean isMedia(B match) {
        return this.media != null && this.media == match;
    }

    public boolean isMusic(B match) {
        return this.music != null && this.music == match;
    }

    public boolean isEvents(B match) {
        return this.events != null && this.events == match;
    }

    public boolean isTickets(B match) {
        return this.tickets != null && this.tickets == match;
    }

    public boolean isTravel(B match) {
        return this.travel != null && this.travel == match;
    }

    public boolean isCommunity(B match) {
        return this.community != null && this.community == match;
    }

    public boolean isNews(B match) {
        return this.news != null && this.news == match;
    }

    /**
     * Passes the raw category value to the predicate, even when it is null; a null match throws
     * NullPointerException. The other predicate overloads work the same way.
     */
    public boolean isMedia(Func<B, Boolean> match) {
        return match.invoke(this.media);
    }

    public boolean isMusic(Func<B, Boolean> match) {
        return match.invoke(this.music);
    }

    public boolean isEvents(Func<B, Boolean> match) {
        return match.invoke(this.events);
    }

    public boolean isTickets(Func<B, Boolean> match) {
        return match.invoke(this.tickets);
    }

    public boolean isTravel(Func<B, Boolean> match) {
        return match.invoke(this.travel);
    }

    public boolean isCommunity(Func<B, Boolean> match) {
        return match.invoke(this.community);
    }

    public boolean isNews(Func<B, Boolean> match) {
        return match.invoke(this.news);
    }
}
