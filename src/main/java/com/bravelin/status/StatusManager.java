/*
 * Central singleton for the user's attending and interested state. Its constructor creates the
 * MainThreadBus, the StatusAPI listener, the scheduler (started right away) and the StatusState
 * preferences. register must be called before bus messages reach StatusAPI and StatusState. The
 * toggle methods write the local stores, keep attending and interested exclusive for events,
 * manage alarms for attending, and post a view update unless silent. fetchEvent and the bus-driven
 * sync both feed server state through these same toggles.
 */
package com.bravelin.status;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.StatusResponse;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.VenueNewLight;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.db.FavouritesHelper;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.session.Session;
import com.bravelin.tools.alarm.AlarmHelper;
import com.bravelin.tools.alarm.ScheduleClient;
import com.bravelin.view.activity.EventMainActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class handles event attending and interested state
 */
public class StatusManager {
	private final MainThreadBus bus;
	private final StatusAPI checker;
	/**
	 * Posts a background RequestGet on the bus from its own executor thread.
	 */
	private final StatusScheduler scheduler;
	private final StatusState state;
	
	private static StatusManager THIS;
	public static StatusManager getInstance() {
		if (THIS == null) {
			THIS = new StatusManager();
		}
		return THIS;
	}
	
	private StatusManager() {
		bus = new MainThreadBus();
		checker = new StatusAPI(bus);
		scheduler = new StatusScheduler(bus);
		scheduler.scheduleChecker();
		state = new StatusState();
	}
	
	/**
	 * Until this runs, RequestGet posts, including the scheduler's, reach no handler.
	 */
	public void register() {
		if (checker != null) getBus().register(checker);
		if (state != null) getBus().register(state);
	}
	
	public void unregister() {
		if (checker != null) getBus().unregister(checker);
		if (state != null) getBus().unregister(state);		
	}
	
	public StatusState getState() {
		return state;
	}
	
	public MainThreadBus getBus() {
		return bus;
	}
	
	/**
	 * Fetch given events status from server
	 */
	public void fetchEvent(int eventId, boolean silent) {
		// Negative ids stop here; an id of 0 gets past this check but is ignored later by the
		// toggles.
		if (eventId < 0) return;		

		// is there a user
		String token = Session.instance().getToken();
		if (TextUtils.isEmpty(token)) return;
		
		AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token, false, false, false, false);
		client.getEventStatus(eventId).enqueue(new Callback<StatusResponse.EventSingleStatusResponse>() {
			@Override
			public void onResponse(Call<StatusResponse.EventSingleStatusResponse> call, Response<StatusResponse.EventSingleStatusResponse> response) {
				// On a non-success HTTP response the error body is logged and local state is left
				// unchanged.
				if (!response.isSuccessful()) {
					String errorBody = APIFabricLoggingInterceptor.bodyToString(response);
					APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);
					return;		
				}

				StatusResponse.EventSingleStatusResponse statusResponse = response.body();
				if (statusResponse == null) return;				

				Event event = new Event();
				event.id = eventId;
				
				int userId = Session.instance().getId();
				
				// Interested is applied before attending, so if the server reports both as true,
				// attending wins: it clears interested. Both calls are silent, and a single update
				// is posted below only when the caller's silent is false.
				toggleEventInterested(eventId, userId, statusResponse.isInterested(), true);
				toggleEventAttending(BaseApplication.getAppContext(), eventId, userId, statusResponse.isAttending(), true);				
				
				// post to fire on spec status
				if (bus != null && !silent) {
					bus.post(new StatusAPI.RequestEventStatusViewUpdate());
				}
			}

			@Override
			public void onFailure(Call<StatusResponse.EventSingleStatusResponse> call, Throwable err) {
				APIFabricLoggingInterceptor.logAPIException(call.request(), err);				
			}			
		});		
	}
	
	/**
	 * Ids below 1 are ignored. Setting interested also removes the event from attending and turns
	 * its alarm off; unsetting interested leaves attending unchanged.
	 */
	public void toggleEventInterested(int eventId, int userId, boolean status, boolean silent) {
		if (eventId < 1) return;
		
		Event event = new Event();
		event.id = eventId;		
		new EventMainActivity.Helper<Event>().toggleSelect(event, userId, status);
		
		// if add to interested, then remove from attending
		if (status) {
			SelectionsHelper.toggleSelect(event, userId, false);
			// if remove from selection then remove alarm
			Context context = BaseApplication.getAppContext();
			ScheduleClient.toggleAlarm(context, AlarmHelper.getAlarm(context, event), false);			
		}
		
		
		// post to fire on spec status
		if (bus != null && !silent) {
			bus.post(new StatusAPI.RequestEventStatusViewUpdate());
		}
	}
	
	/**
	 * The selection and the alarm both follow status; setting attending also clears interested,
	 * while unsetting it leaves interested unchanged.
	 */
	public void toggleEventAttending(Context context, int eventId, int userId, boolean status, boolean silent) {
		if (eventId < 1) return;
		
		Event event = new Event();
		event.id = eventId;
		
		SelectionsHelper.toggleSelect(event, userId, status);
		
		// update notification system
		ScheduleClient.toggleAlarm(context, AlarmHelper.getAlarm(context, event), status);
		
		// if add to attending, then remove from fave
		if (status) new EventMainActivity.Helper<Event>().toggleSelect(event, userId, false);
		
		// post to fire on spec status
		if (bus != null && !silent) {
			bus.post(new StatusAPI.RequestEventStatusViewUpdate());
		}
	}
	
	/**
	 * Only the interested mark is changed, with no effect on other lists; the id is set on a
	 * VenueNewLight and ids below 1 are ignored.
	 */
	public void toggleVenueInterested(int eventId, int userId, boolean status, boolean silent) {
		if (eventId < 1) return;
		
		VenueNewLight event = new VenueNewLight();
		event.id = eventId;		
		new EventMainActivity.Helper<VenueNewLight>().toggleSelect(event, userId, status);
		
		// post to fire on spec status
		if (bus != null && !silent) {
			bus.post(new StatusAPI.RequestEventStatusViewUpdate());
		}
	}
	
	/**
	 * Same as the venue toggle, using an ArtistNew; ids below 1 are ignored.
	 */
	public void toggleArtistInterested(int eventId, int userId, boolean status, boolean silent) {
		if (eventId < 1) return;
		
		ArtistNew event = new ArtistNew();
		event.id = eventId;		
		new EventMainActivity.Helper<ArtistNew>().toggleSelect(event, userId, status);
		
		// post to fire on spec status
		if (bus != null && !silent) {
			bus.post(new StatusAPI.RequestEventStatusViewUpdate());
		}
	}
	
	public void togglePerformanceInterested(Performances.Performance event, int userId, boolean status, boolean silent) {
		// The whole Performance, not just an id, is passed to the Helper; a null event, a null id
		// or an id below 1 does nothing.
		if (event != null && event.id != null && event.id >= 1) {
			new EventMainActivity.Helper<Performances.Performance>().toggleSelect(event, userId, status);
			
			// post to fire on spec status
			if (bus != null && !silent) {
				bus.post(new StatusAPI.RequestEventStatusViewUpdate());
			}			
		}
	}
	
	/**
	 * These static checks read the local stores directly and never contact the server.
	 */
	public static boolean isEventInterested(int eventId) {
		return FavouritesHelper.isEvent(eventId);
	}
	
	public static boolean isVenueInterested(int venueId) {
		return FavouritesHelper.isVenue(venueId);
	}
	
	public static boolean isArtistInterested(int venueId) {
		return FavouritesHelper.isArtist(venueId);
	}
	
	public static boolean isPerformanceInterested(int eventId) {
		return FavouritesHelper.isPerformance(eventId);
	}
	
	public static boolean isEventAttending(int eventId) {
		return SelectionsHelper.isEventSelected(eventId);
	}
	
	/**
	 * Reset all the stored IDs
	 */
	public void clear() {
		// Only the stored last-request time is reset; selections and favourites written by the
		// toggles remain.
		getState().clear();
	}	
	
	/**
	 * Post request to API checker on update request
	 */
	public void requestGetFromServer() {
		// The RequestGet keeps background false.
		if (bus != null) {
			bus.post(new StatusAPI.RequestGet());
		}
	}
	
	/**
	 * Post request to any views to reflect changed status
	 */
	public void requestViewUpdate() {
		// Posts an update with all false.
		if (bus != null) {
			bus.post(new StatusAPI.RequestEventStatusViewUpdate());
		}
	}	
}
