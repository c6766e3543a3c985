/*
 * Waits on the points bus for a RequestGet, then calls APIClient.getShopPoints with the session
 * token and the stored last request time. On success it posts two events back on the same bus.
 * PointsState, which PointsManager subscribes to that bus, stores the balance and shop count from
 * the PointsStateChanged; views redraw from the RequestPointsViewUpdate. Malformed JSON, error
 * responses and failed requests post nothing.
 */
package com.bravelin.shop;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.shop.GetPointsCountResponse;
import com.bravelin.session.Session;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

/**
 * Fetches the loyalty points balance and the shop badge counts, and posts them on the points bus:
 * first a PointsStateChanged for the state and badges, then a RequestPointsViewUpdate carrying the
 * response for the views.
 */
public class PointsAPI {
	/**
	 * The bus that brings RequestGet here and carries the results out; PointsManager passes in its
	 * own.
	 */
	private final Bus bus;

	public PointsAPI(Bus bus) {
		this.bus = bus;
	}

	/**
	 * Does nothing without an app context or a session token. New shop items are counted from the
	 * last time the shop list was loaded.
	 */
	@Subscribe
	public void onRequestGet(RequestGet get) {
		Context context = BaseApplication.getAppContext();
		if (context == null) return;

		String token = Session.instance().getToken();
		if (TextUtils.isEmpty(token)) return;

		// Null until a last shop-list time has been stored, and passed on unchanged.
		String lastRequestDateTime = PointsManager.getState().getLastRequestDateTime();

		// The fourth argument is always false here; only the update flag differs between requests.
		APIClient.getShopPoints(context, token, lastRequestDateTime, false, get.isUpdate(), new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String json) {
				GetPointsCountResponse response;
				try {
					// fromJson throws on malformed JSON, which is logged and dropped; a null or
					// error response is dropped just below.
					response = BaseResponse.fromJson(json, GetPointsCountResponse.class);
				} catch (JsonSyntaxException e) {
					Timber.e(e);
					return;
				}
				if (response == null || response.hasErrors()) return;

				// Posted before the view update, so that when views react, PointsState already
				// holds the new balance and counts.
				bus.post(new PointsStateChanged(response.getBalance(),
						response.getShopNewProducts(),
						response.getShopNewTickets(),
						response.getShopNewBarDeals(),
						response.getShopNewOther()));
				bus.post(new RequestPointsViewUpdate(response));
			}

			// A failed request leaves the stored points as they are.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		}));
	}

	/**
	 * Request a points download from server
	 */
	public static class RequestGet {
		private final boolean update;

		public RequestGet(boolean update) {
			this.update = update;
		}

		public boolean isUpdate() {
			return update;
		}
	}

	/**
	 * Asks the views to redraw their points; response is the balance just fetched.
	 */
	public static class RequestPointsViewUpdate {
		public final GetPointsCountResponse response;

		public RequestPointsViewUpdate(GetPointsCountResponse response) {
			this.response = response;
		}
	}

	/**
	 * Subscribed to by the transaction screens; nothing posts it.
	 */
	public static class ResponsePointsCheckBeforeTransaction {
	}
}
