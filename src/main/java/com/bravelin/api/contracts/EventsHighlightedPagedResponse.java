/*
 * Paged list of highlighted events with a title and an optional shuffle flag. The chosen seed is
 * kept so that the order stays put between calls.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventHighlighted;

import java.util.Random;

public class EventsHighlightedPagedResponse extends BaseResponsePagedList<EventHighlighted> {

    public String title;
    public Boolean shuffle;

    private static final long SeedUnset = 0L;
    public long _seed = SeedUnset;


    public boolean isShuffle() {
        return (shuffle != null) && shuffle;
    }

    public void ensureShuffled(boolean reshuffle) {
        ensureShuffled(reshuffle, new Random());
    }

    /**
     * Runs only when the list is non-empty and flagged shuffle, and only when reshuffle is
     * requested or no seed is stored yet. Because 0 means unset, up to three draws are tried, with
     * 1 as the final fallback. This always leaves a nonzero seed, so a later call with reshuffle
     * false changes nothing.
     */
    public void ensureShuffled(boolean reshuffle, Random random) {
        if (!isEmpty() && isShuffle() && (reshuffle || (_seed == SeedUnset))) {
            _seed = random.nextLong();
            if (_seed == SeedUnset)
                _seed = random.nextLong();
            if (_seed == SeedUnset)
                _seed = random.nextLong();
            if (_seed == SeedUnset)
                _seed = 1L;
            results = shuffleBySeed(results, _seed);
        }
    }

}
