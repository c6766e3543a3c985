/*
 * Owns one bus shared by the points fetcher, the stored points state and any views, all built on
 * the first getInstance(). register() must run before getFromAPI, or the RequestGet posted there
 * has no PointsAPI subscriber to handle it. Results flow back on the same bus as a
 * PointsStateChanged, which PointsState stores, and a RequestPointsViewUpdate for the views.
 */
package com.bravelin.shop;

import com.bravelin.bus.MainThreadBus;

/**
 * Lazily created singleton that connects the points fetcher and state to their own bus. Views
 * subscribe through register(Object) and unregister(Object).
 */
public class PointsManager {

	private static PointsManager THIS;

	public static PointsManager getInstance() {
		if (THIS == null) {
			THIS = new PointsManager();
		}
		return THIS;
	}

	private final MainThreadBus bus;
	private final PointsAPI checker;
	private final PointsState state;

	private PointsManager() {
		bus = new MainThreadBus();
		checker = new PointsAPI(bus);
		// PointsState reads preferences through the application context, so the first
		// getInstance() must come after that context exists.
		state = new PointsState();
	}

	/**
	 * Subscribes the fetcher and the state; done once by the application.
	 */
	public void register() {
		getBus().register(checker);
		getBus().register(state);
	}

	public void unregister() {
		getBus().unregister(checker);
		getBus().unregister(state);
	}

	public static void register(Object subscriber) {
		getInstance().getBus().register(subscriber);
	}

	public static void unregister(Object subscriber) {
		getInstance().getBus().unregister(subscriber);
	}

	public static PointsState getState() {
		return getInstance().state;
	}

	public MainThreadBus getBus() {
		return bus;
	}

	public void getFromAPI() {
		getFromAPI(false);
	}

	/**
	 * @param update passed on to APIClient.getShopPoints as its update flag
	 */
	public void getFromAPI(boolean update) {
		getBus().post(new PointsAPI.RequestGet(update));
	}

	/**
	 * Sets the shop badge, keeping the balance; the split per shop category is not known here.
	 */
	public void setShopCount(int count) {
		// For a count of 3, this posts the stored balance, 3 as the shop count and zeros for the
		// three category counts.
		getBus().post(new PointsStateChanged(getState().getTotalCount(), count, 0, 0, 0));
	}

	/**
	 * Zeroes the balance and badge for the views, then forgets the stored state.
	 */
	public static void clear() {
		// When PointsState is registered, it first stores these zeros through its subscriber;
		// getState().clear() then removes all three keys, so the getters fall back to 0, 0 and
		// null.
		getInstance().getBus().post(new PointsStateChanged(0, 0, 0, 0, 0));
		getState().clear();
	}
}
