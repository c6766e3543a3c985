/*
 * Keeps the user's recently viewed highlighted events in a SlidingBuffer built with TOP (20) and a
 * HasIdComparator. The buffer is persisted through PreferenceCustom and written back in full after
 * every change. It is a lazily created singleton whose buffer is restored once, when it is
 * constructed.
 */
package com.bravelin.status;

import com.bravelin.BaseApplication;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasIdComparator;
import com.bravelin.tools.SlidingBuffer;
import com.bravelin.tools.preferences.PreferenceCustom;

import java.util.Collection;

public class ViewedManager {
	private static final String KEY = "com.bravelin.viewed.events.v1";
	private static final int TOP = 20;
	private static ViewedManager THIS;
	private final PreferenceCustom<ViewedEvents> pref;
	private ViewedEvents list;
	
	public static ViewedManager instance() {
		if (THIS == null) {
			THIS = new ViewedManager();
		}
		return THIS;
	}
	
	private ViewedManager() {
		pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, ViewedEvents.class);
		list = pref.get();
		// Nothing stored yet (null) starts an empty buffer.
		if (list == null) list = new ViewedEvents();		
	}
	
	public void add(EventHighlighted e) {
		// Any entry that removeIfExists matches is dropped before the event is added again, then
		// the whole buffer is saved.
		list.removeIfExists(e);
		list.add(e);
		pref.set(list);
	}
	
	public void clear() {
		// A fresh buffer replaces the list both in memory and in storage.
		list = new ViewedEvents();
		pref.set(list);
	}
	
	public Collection<EventHighlighted> get() {
		return list.get();
	}
	
	public static class ViewedEvents extends SlidingBuffer<EventHighlighted> {
		ViewedEvents() {
			super(TOP, new HasIdComparator<>());
		}
	}
}
