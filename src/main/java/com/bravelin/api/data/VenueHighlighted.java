/*
 * Holds a highlighted venue with its events and a shuffle flag, and can reorder the events with a
 * random seed kept in _seed, so the order stays fixed until a forced reshuffle.
 */
package com.bravelin.api.data;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class VenueHighlighted
	extends BaseResponse
	implements Serializable, HasUuid
{
	/**
	 * Zero means no shuffle has happened yet, which is why a drawn seed of 0 is replaced.
	 */
	private static final long SeedUnset = 0;

	public Boolean lazy;
	public String uuid;
	public String name;
	public String thumbnail;
	public Address location;
	public Boolean shuffle;
	public ArrayList<EventHighlighted> events = new ArrayList<EventHighlighted>();

	public long _seed = SeedUnset;

	public boolean isLazy()
	{
		return (lazy != null) && (lazy);
	}
	public boolean hasEvents()
	{
		return ((events != null) && (!events.isEmpty()));
	}

	@Override
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * Appends without reshuffling; once a seed is set, only ensureShuffled(true) mixes the new
	 * events in.
	 */
	public void addAll(ArrayList<EventHighlighted> events_add)
	{
		if (events_add == null)
			return;

		if (events == null)
			events = new ArrayList<EventHighlighted>();

		events.addAll(events_add);
	}

	public boolean isShuffle()
	{
		return (shuffle != null) && shuffle;
	}
	public void ensureShuffled(boolean always)
	{
		ensureShuffled(always, new Random());
	}
	/**
	 * Does nothing without events or without the shuffle flag; with always false, an already set
	 * seed also skips the shuffle. The result of the inherited shuffleBySeed replaces the events
	 * list.
	 */
	public void ensureShuffled(boolean always, Random r)
	{
		if (!hasEvents())
			return;

		if (!isShuffle())
			return;

		if ((!always) && (_seed != SeedUnset))
			return;

		// retry a few times to avoid the "unset" seed value, then force a non-zero one
		_seed = r.nextLong();

		if (_seed == SeedUnset)
			_seed = r.nextLong();

		if (_seed == SeedUnset)
			_seed = r.nextLong();

		if (_seed == SeedUnset)
			_seed = 1;

		events = shuffleBySeed(events, _seed);
	}
}
