/*
 * Paged list of past events with their reviews, which the app adjusts before showing it. Lookups
 * find an event by id; addCurrentEvent inserts the event being reviewed as a current entry;
 * sanitize flags the entry with a given id as current and drops the others that have no review
 * overview; removeBlocked drops reviews by blocked profiles. All of them work on the shared
 * results list.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventNew;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.ReviewEvent;

import java.util.ArrayList;

public class ReviewsPreviousResponse extends BaseResponsePagedList<ReviewEvent> {
    public boolean is_already_reviewed;

    /**
     * Linear scan that skips null entries and entries without an event, and returns the first
     * match; eventId is unboxed for the comparison.
     */
    public ReviewEvent getEvent(Integer eventId) {
        if (eventId == null)
            return null;

        if (isEmpty())
            return null;

        for (ReviewEvent event : results) {
            if (event == null || event.event == null)
                continue;

            if (event.event.getId() == eventId)
                return event;
        }

        return null;
    }

    /**
     * Same scan as getEvent, but it returns the index, or -1 for a null id, an empty list or no
     * match.
     */
    public int getEventIndex(Integer eventId) {
        if (eventId == null)
            return -1;

        if (isEmpty())
            return -1;

        for (int i = 0, n = results.size(); i < n; i++) {
            ReviewEvent event = results.get(i);
            if (event == null || event.event == null)
                continue;

            if (event.event.getId() == eventId)
                return i;
        }

        return -1;
    }

    /**
     * Inserts a current entry before the first event that does not start after the given event's
     * min date. If there is no such event, it goes to index 0. Returns the insert index, or -1 for
     * a null event.
     */
    public int addCurrentEvent(Event event) {
        if (event == null)
            return -1;

        // Creates the list when the page had no results, so the insert below always has a list to
        // write to.
        if (results == null)
            results = new ArrayList<>();


        int position = -1;
        for (int i = 0, n = results.size(); i < n; i++) {
            ReviewEvent check = results.get(i);
            if (check == null || check.event == null)
                continue;

            if (!check.event.startsAfter(event.getMinDate())) {
                position = i;
                break;
            }
        }

        // When no entry qualifies, the new entry goes to the front rather than to the end.
        if (position == -1)
            position = 0;

        ReviewEvent reviewEvent = new ReviewEvent();
        reviewEvent.is_current = true;
        // Copies only the id, name, start and end into a new EventNew object.
        reviewEvent.event = new EventNew();
        reviewEvent.event.id = event.getId();
        reviewEvent.event.name = event.name;
        reviewEvent.event.start = event.start;
        reviewEvent.event.end = event.end;

        results.add(position, reviewEvent);

        return position;
    }

    /**
     * Walks backwards so removing index i does not shift the entries that are still to be visited.
     */
    public void sanitize(int eventId) {
        if (results != null) {
            for (int i = results.size() - 1; i >= 0; i--) {
                ReviewEvent event = results.get(i);
                if (event != null && event.event != null && event.event.getId() == eventId) {
                    // Mark as current.
                    event.is_current = true;
                } else {
                    // Remove non-current without reviews.
                    if (event == null || event.overview == null || event.overview.isEmpty())
                        results.remove(i);
                }
            }
        }
    }

    /**
     * Replaces each non-empty review list with a filtered copy that leaves out null reviews and
     * those whose profile uuid is in the blocked manager.
     */
    public void removeBlocked() {
        if (results != null && !results.isEmpty()) {
            CommunityRepository.BlockedManager blocked = CommunityRepository.BlockedManager.instance();
            for (ReviewEvent event : results) {
                if (event.reviews != null && !event.reviews.isEmpty()) {
                    ArrayList<Review> filtered = new ArrayList<>();
                    for (Review review : event.reviews)
                        if (review != null && !blocked.exists(review.getProfileUuid()))
                            filtered.add(review);
                    event.reviews = filtered;
                }
            }
        }
    }
}
