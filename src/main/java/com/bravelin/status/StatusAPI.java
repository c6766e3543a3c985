/*
 * Pulls the user's attending and interested status changes from the server and applies them
 * locally. onRequestGet runs when a RequestGet is posted on the bus it is registered with. It
 * fetches changes since the stored last-request time and hands the JSON to GetAsync. GetAsync
 * parses it off the main thread, applies deletions and then creations for events, venues, artists
 * and performances through StatusManager with silent set, saves the server's last_update as the
 * next marker, and posts a single full view refresh. RequestGet and RequestEventStatusViewUpdate
 * are the bus messages.
 */
package com.bravelin.status;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.StatusResponse;
import com.bravelin.api.data.Performances;
import com.bravelin.session.Session;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

/**
 * This class retrieves status updates from server and gives notifications to views via event bus subscribers
 */
public class StatusAPI {
	private final Bus bus;
	
	public StatusAPI(Bus bus) {
		this.bus = bus;
	}

	/**
	 * No request is made without an application context or a session token.
	 */
	@Subscribe
	public void onRequestGet(RequestGet get) {
		Context context = BaseApplication.getAppContext();
		if (context == null) return;
		
		String token = Session.instance().getToken();
		if (TextUtils.isEmpty(token)) return;
		
		// Null on the first sync or after StatusManager.clear; the value is passed to APIClient as
		// it is.
		String lastRequestDateTime = StatusManager.getInstance().getState().getLastRequestDateTime();
		
		// The background flag comes from the request; the scheduler sets it, while
		// requestGetFromServer leaves it false.
		APIClient.getStatuses(context, token, lastRequestDateTime, get.isBackground(), new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String json) {
				// Parsing and the database writes run in an AsyncTask instead of in the response
				// callback.
				GetAsync async = new GetAsync();
				async.execute(json);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {					
			}			
		}));
	}
    
	private static class GetAsync extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... jsons) {
			String json = jsons[0];
			Context context = BaseApplication.getAppContext();
			if (context == null) return null;
			
			StatusResponse response;
			try {
				// Malformed JSON, a null response or a response with errors all return here
				// without storing anything or moving the marker, so the next request uses the same
				// marker again.
				response = StatusResponse.fromJson(json, StatusResponse.class);
			} catch (JsonSyntaxException e) {
				return null;
			}
			
			if (response == null) {
				return null;
			}
			if (response.hasErrors()) {
				return null;
			}
			
			// there are some events
			if (response.events != null) {
				// store attenting events
				storeEvents(context, true, response.events.attending);
				// store interested events
				storeEvents(context, false, response.events.interested);
			}
			
			// there are some venues
			if (response.venues != null) {
				storeVenues(context, response.venues.interested);
			}
			
			// there are some artists
			if (response.artists != null) {
				storeArtists(context, response.artists.interested);
			}
			
			// there are some performances
			if (response.performances != null) {
				storePerformances(context, response.performances.interested);
			}
			
			// The marker is saved only after every store step has run.
			StatusManager.getInstance().getState().setLastRequestDateTime(response.last_update);			
			
			// trigger a refresh
			StatusManager.getInstance().getBus().post(new RequestEventStatusViewUpdate(true));
			return null;
		}
		
		/**
		 * Attending is stored before interested. Setting interested clears attending and setting
		 * attending clears interested, so an event id found in both created lists ends up
		 * interested only.
		 */
		private void storeEvents(Context context, boolean attending, StatusResponse.CreatedDeleted events) {
			if (context == null || events == null) return;
			// Every toggle is applied to the currently logged-in user's id.
			int currentUserId = Session.instance().getId();
		
			// delete first
			if (events.deleted != null) {
				for (Integer id : events.deleted) {
					if (id != null) {
						if (attending) {
							// Passing silent=true suppresses a view update per item; one refresh
							// is posted after all store steps finish.
							StatusManager.getInstance().toggleEventAttending(context, id, currentUserId, false, true);
						} else {
							StatusManager.getInstance().toggleEventInterested(id, currentUserId, false, true);
						}
					}
				}
			}
			
			// then create
			if (events.created != null) {
				for (Integer id : events.created) {
					if (id != null) {
						if (attending) {
							StatusManager.getInstance().toggleEventAttending(context, id, currentUserId, true, true);
						} else {
							StatusManager.getInstance().toggleEventInterested(id, currentUserId, true, true);
						}					
					}
				}				
			}
		}
		
		// parse all venues
		private void storeVenues(Context context, StatusResponse.CreatedDeleted venues) {
			if (context == null || venues == null) return;
			int currentUserId = Session.instance().getId();
		
			// delete first
			if (venues.deleted != null) {
				for (Integer id : venues.deleted) {
					if (id != null) {
						StatusManager.getInstance().toggleVenueInterested(id, currentUserId, false, true);
					}
				}
			}
			
			// then create
			if (venues.created != null) {
				for (Integer id : venues.created) {
					if (id != null) {
						StatusManager.getInstance().toggleVenueInterested(id, currentUserId, true, true);		
					}
				}				
			}
		}
		
		// parse all artists
		private void storeArtists(Context context, StatusResponse.CreatedDeleted artists) {
			if (context == null || artists == null) return;
			int currentUserId = Session.instance().getId();
			
			// delete first
			if (artists.deleted != null) {
				for (Integer id : artists.deleted) {
					if (id != null) {
						StatusManager.getInstance().toggleArtistInterested(id, currentUserId, false, true);
					}
				}
			}
			
			// then create
			if (artists.created != null) {
				for (Integer id : artists.created) {
					if (id != null) {
						StatusManager.getInstance().toggleArtistInterested(id, currentUserId, true, true);		
					}
				}				
			}
		}
		
		// parse all performances
		private void storePerformances(Context context, StatusResponse.PerformancesCreatedDeleted performances) {
			if (context == null || performances == null) return;
			int currentUserId = Session.instance().getId();
			
			// delete first
			if (performances.deleted != null) {
				for (Integer eventId : performances.deleted) {
					if (eventId != null) {
						// Deletion needs only the id, so a bare Performance carrying just the id
						// is built.
						Performances.Performance event = new Performances.Performance();
						event.id = eventId;
						StatusManager.getInstance().togglePerformanceInterested(event, currentUserId, false, true);
					}
				}
			}
			
			// then create
			if (performances.created != null) {
				for (StatusResponse.PerformancesCreatedDeleted.PerformanceCreatedDeleted e : performances.created) {
					if (e != null) {
						// If converting or storing one created performance fails, the error is
						// logged and the remaining ones are still processed.
						try {
							Performances.Performance event = e.toPerformance();
							StatusManager.getInstance().togglePerformanceInterested(event, currentUserId, true, true);
						} catch (Throwable err) {
							Timber.e(err);
						}
					}
				}				
			}
		}
	}
	
	/**
	 * Request an event download from server
	 */
	public static class RequestGet {
		/**
		 * Defaults to false; the hourly scheduler sets it to true.
		 */
		private boolean background;
		
		public boolean isBackground() {
			return background;
		}

		public void setBackground(boolean background) {
			this.background = background;
		}
	}
	
	/**
	 * Request all view to refresh their content, value could be all or only being changed
	 */
	public static class RequestEventStatusViewUpdate {
		/**
		 * The sync posts true; StatusManager's own posts use the no-argument constructor, which
		 * means false.
		 */
		private final boolean all;
		
		public RequestEventStatusViewUpdate(boolean all) {
			this.all = all;
		}
		
		public RequestEventStatusViewUpdate() {
			this(false);
		}

		public boolean isAll() {
			return all;
		}
	}
}
