/*
 * Shows one event by hosting a fragment built from the launch extras, and bundles a generic follow
 * helper used for events, venues, artists, profiles and performances. Launching goes through
 * getStartIntent, which stores the event id and permalink. onCreate finishes at once when the id
 * is absent or zero; otherwise it adds the fragment or, after recreation, finds the restored one.
 * Result callbacks and the stats event are routed through that same fragment and id.
 * Helper.attemptSetFollow updates local favourites and the object itself first, then queues a
 * background follow job, so the screen reflects the change before the server answers.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.FollowContract;
import com.bravelin.api.data.Artist;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.EventNew;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.ProfileInfo;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.Venue;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.VenueNewLight;
import com.bravelin.db.FavouritesHelper;
import com.bravelin.job.FollowJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.fragment.EventMainFragment;

public class EventMainActivity extends BaseActivity {

    /**
     * Writes a flag into a process-wide singleton shared with EventMapActivity, which sets it to
     * true whenever the map is closed; the value outlives this activity instance.
     */
    public static void setDoNotOpenMapImmediately(boolean doNotOpenMapImmediately) {
        IntentStarterActivity.Temp.getInstance().doNotOpenEventMapImmediately = doNotOpenMapImmediately;
    }

    @Override
    public String getStatEventName() {
        return "Event";
    }

    @Override
    public String getChangesScreen() {
        return "event main";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    /**
     * Tags the base stats event with the current event id; if the base returns null nothing is
     * tagged, and before onCreate reads the extras mId is still 0.
     */
    @Override
    public StatViewEvent getStatEvent() {
        StatViewEvent event = super.getStatEvent();
        if(event!=null) {
            event.setId(mId);
        }
        return event;
    }

    /**
     * Event id read from the launch extras; zero stands for missing, and onCreate then finishes
     * without building the screen.
     */
    private int mId;
    /**
     * Kept so result callbacks can be forwarded; assigned either when the fragment is first added
     * or when it is found again in the fragment manager after recreation.
     */
    private EventMainFragment mFragment;
    private View mRoot;


    public static Intent getStartIntent(@NonNull Context context, @Nullable Integer eventId,
                                        @Nullable String permalink,
                                        @Nullable Event event) {

        Intent intent = new Intent(context, EventMainActivity.class);
        // A null eventId leaves the id extra out, so onCreate reads the default 0 and finishes
        // immediately.
        if (eventId != null) {
            intent.putExtra("com.bravelin.extra.EVENTID", eventId.intValue());
        }
        intent.putExtra("com.bravelin.extra.PERMALINK", permalink);
        // With CLEAR_TOP, if this activity is already in the task, the activities above it are
        // removed rather than a second copy being pushed on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Records the launching context's class name in a shared singleton while the intent is
        // built, so it is stored even if the caller never starts the intent.
        IntentStarterActivity.TempStack.getInstance().setEvent(context.getClass().getName());

        return intent;
    }
    public static void startActivity(@NonNull Context context, @Nullable Integer eventId,
                                     @Nullable String permalink,
                                     @Nullable Event event) {

        context.startActivity(getStartIntent(context, eventId, permalink, event));
        TransitionsHelper.setNone(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWhiteActionBar();
        setContentView(R.layout.activity_event_new);

        hideTopToolbar();
        toggleBottomToolbar(false);

        // A missing bundle and a missing or zero id both end the activity before any view is
        // looked up or the fragment is added.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mId = bundle.getInt("com.bravelin.extra.EVENTID", 0);

        if (mId == 0) {
            finish();
            return;
        }

        mRoot = findViewById(R.id.frame);

        FirebaseCrashlyticsHelper.logId(mId);

        FragmentManager fm = getSupportFragmentManager();
        // Only a fresh start creates a new fragment from the same extras. After a configuration
        // change or a process restore, the fragment manager has already re-added it, so creating
        // another would stack a duplicate.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.form, mFragment= EventMainFragment.instance(bundle))
                    .commit();
        } else {
            mFragment = (EventMainFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionsHelper.setNone(this);
    }

    /**
     * Forwards the result code to the fragment when one exists and otherwise falls back to the
     * base handling; onFailure follows the same rule.
     */
    @Override
    public void onSuccess(int code) {
        EventMainFragment fragment = mFragment;
        if (fragment != null) {
            fragment.onSuccess(code);
            return;
        }
        super.onSuccess(code);
    }

    @Override
    public void onFailure(int code) {
        EventMainFragment fragment = mFragment;
        if (fragment != null) {
            fragment.onFailure(code);
            return;
        }
        super.onFailure(code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null always selects the default theme built from the current dark-mode setting,
        // so the colours follow any mode change made while the screen was paused.
        setUI(null);
    }

    /**
     * Prefers a theme carried by the event and otherwise builds the default one. The status bar
     * and the root background both take the theme's background colour, and the second status-bar
     * argument is true when the theme is not dark.
     */
    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity,
                ViewHelper.isDarkMode(activity, false));
        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt(mRoot, mUI.getBackgroundColor());
    }



        /**
         * Generic over the followed object's type; every method dispatches with instanceof checks,
         * and an object of an unlisted type passes through without error, getting only default
         * values.
         */
        public static class Helper<T> {

            /**
             * Order matters here: favourites and the object's own fields are updated, and
             * doneHandler is called, before the job is queued, so callers can redraw right away. A
             * null context or a null object makes the whole call a no-op.
             */
            public void attemptSetFollow(final Context context, final T fromObject, final boolean showToast,
                                         final boolean isUnfollow, final Integer unfollowReason,
                                         final DoneHandler<T> doneHandler) {
                if (context == null || fromObject == null) {
                    return;
                }

                final String token = Session.instance().getToken();
                final int userId = Session.instance().getId();
                final FollowContract followContract = getFollowContract(fromObject);

                // The target state is the inverse of isUnfollow: false selects and marks as
                // followed, true deselects and marks as unfollowed.
                toggleSelect(fromObject, userId, !isUnfollow);
                updateObject(fromObject, !isUnfollow);

                if (doneHandler != null) {
                    doneHandler.onDone(fromObject);
                }

                // The contract built by getFollowContract carries only the id and the type.
                // Direction, session token and the optional reason are filled in here before the
                // contract is handed to the job.
                followContract.unfollow = isUnfollow;
                followContract.token = token;
                followContract.reason = unfollowReason;

                JobManagerProvider.getInstance()
                        .provide()
                        .addJobInBackground(new FollowJob(followContract));

                // Following an event also updates its attending status through StatusManager;
                // unfollowing, following any other type, or a missing id skips this step.
                if (!followContract.unfollow && followContract.isType("event")
                        && followContract.object_id != null) {
                    StatusManager.getInstance().toggleEventAttending(context, followContract.object_id, userId, false, false);
                }

                // The toast text reflects the requested direction, not the result of the
                // background job.
                if (showToast) {
                    Toast.makeText(context,
                            isUnfollow ? R.string.stopped_following : R.string.started_following,
                            Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Toggles by passing the current state as isUnfollow: an object reported as followed
             * is unfollowed, and anything else, including unknown types, is followed. The unfollow
             * reason is always null.
             */
            public void attemptToggleFollow(Context context, T object, boolean showToast,
                                            DoneHandler<T> doneHandler) {
                if (object == null) {
                    return;
                }
                attemptSetFollow(context, object, showToast, isFollowed(object), null, doneHandler);
            }

            /**
             * Sets the follow flag on the object in place; for artist types and ProfileInfo it
             * also adjusts the follower count, and Performance uses isSelected as its flag.
             */
            protected void updateObject(T object, boolean is_followed) {
                if (object instanceof Event) {
                    ((Event) object).is_followed = is_followed;
                } else if (object instanceof EventHighlighted) {
                    // highlighted events keep no follow state
                } else if (object instanceof Venue) {
                    ((Venue) object).is_followed = is_followed;
                } else if (object instanceof VenueNew) {
                    ((VenueNew) object).setIsFollowed(is_followed);
                } else if (object instanceof VenueNewLight) {
                    ((VenueNewLight) object).is_followed = is_followed;
                } else if (object instanceof Artist) {
                    Artist artist = (Artist) object;
                    artist.is_followed = is_followed;
                    if(artist.is_followed) {
                        // A null count is read as 0, so following gives 1; a count of 7 becomes 8.
                        artist.followers = (artist.followers!=null? artist.followers : 0) + 1;
                    } else {
                        // Unfollowing never goes below zero: null or 0 is read as 1 and becomes 0,
                        // while 5 becomes 4. ArtistNew below uses the same rule.
                        artist.followers = (artist.followers!=null && artist.followers!=0? artist.followers : 1) - 1;
                    }
                } else if (object instanceof ArtistNew) {
                    ArtistNew profile = (ArtistNew) object;
                    profile.is_followed = is_followed;
                    if(profile.is_followed) {
                        profile.followers_count = (profile.followers_count!=null? profile.followers_count : 0) + 1;
                    } else {
                        profile.followers_count = (profile.followers_count!=null && profile.followers_count!=0? profile.followers_count : 1) - 1;
                    }
                } else if (object instanceof Profile) {
                    ((Profile) object).is_followed = is_followed;
                } else if (object instanceof ProfileInfo) {
                    ProfileInfo profile = (ProfileInfo)object;
                    profile.is_followed = is_followed;
                    if(profile.is_followed) {
                        profile.followers_count++;
                    } else {
                        // At 0 the count stays 0 (0 is read as 1, then 1 is subtracted); any other
                        // value drops by one.
                        profile.followers_count = (profile.followers_count==0? 1 : profile.followers_count) - 1;
                    }
                } else if (object instanceof Performances.Performance) {
                    ((Performances.Performance) object).isSelected = is_followed;
                }
            }

            /**
             * Events are checked by id against StatusManager's interested state rather than a
             * field on the object; other types read their own flag. A null flag, EventHighlighted
             * or any unlisted type gives false.
             */
            public boolean isFollowed(T object) {
                Boolean res = null;
                if (object instanceof Event) {
                    res = StatusManager.isEventInterested(((Event) object).getId());
                } else if (object instanceof EventNew) {
                    res = StatusManager.isEventInterested(((EventNew) object).getId());
                } else if (object instanceof Venue) {
                    res = ((Venue) object).is_followed;
                } else if (object instanceof VenueNew) {
                    res = ((VenueNew) object).isFollowed();
                } else if (object instanceof VenueNewLight) {
                    res = ((VenueNewLight) object).is_followed;
                } else if (object instanceof Artist) {
                    res = ((Artist) object).is_followed;
                } else if (object instanceof ArtistNew) {
                    res = ((ArtistNew) object).is_followed;
                } else if (object instanceof Profile) {
                    res = ((Profile) object).is_followed;
                } else if (object instanceof ProfileInfo) {
                    res = ((ProfileInfo) object).is_followed;
                } else if (object instanceof Performances.Performance) {
                    res = ((Performances.Performance) object).isSelected;
                }
                return res != null ? res : false;
            }

            private String getName(T object) {
                if (object instanceof Event) {
                    return ((Event) object).name;
                } else if (object instanceof Venue) {
                    return ((Venue) object).name;
                } else if (object instanceof VenueNew) {
                    return ((VenueNew) object).name;
                } else if (object instanceof VenueNewLight) {
                    return ((VenueNewLight) object).name;
                } else if (object instanceof Artist) {
                    return ((Artist) object).getFullName();
                } else if (object instanceof ArtistNew) {
                    return ((ArtistNew) object).name;
                } else if (object instanceof Profile) {
                    return ((Profile) object).getFullName();
                } else if (object instanceof ProfileInfo) {
                    return ((ProfileInfo) object).getFullName();
                } else if (object instanceof Performances.Performance) {
                    return ((Performances.Performance) object).name;
                }
                return "";
            }

            /**
             * Maps each supported type to one of "event", "venue", "artist", "profile" or
             * "performance"; for any other type object_type stays unset.
             */
            private FollowContract getFollowContract(T object) {
                FollowContract res = new FollowContract();
                res.object_id = getId(object);
                if (object instanceof Event) {
                    res.object_type = "event";
                } else if (object instanceof EventHighlighted) {
                    res.object_type = "event";
                } else if (object instanceof Venue) {
                    res.object_type = "venue";
                } else if (object instanceof VenueNew) {
                    res.object_type = "venue";
                } else if (object instanceof VenueNewLight) {
                    res.object_type = "venue";
                } else if (object instanceof Artist) {
                    res.object_type = "artist";
                } else if (object instanceof ArtistNew) {
                    res.object_type = "artist";
                } else if (object instanceof Profile) {
                    res.object_type = "profile";
                } else if (object instanceof ProfileInfo) {
                    res.object_type = "profile";
                } else if (object instanceof Performances.Performance) {
                    res.object_type = "performance";
                }

                return res;
            }

            /**
             * Types not listed, such as EventNew, give null, so a contract built for them carries
             * no object id.
             */
            private Integer getId(T object) {
                Integer res = null;
                if (object instanceof Event) {
                    res = ((Event) object).id;
                } else if (object instanceof EventHighlighted) {
                    res = ((EventHighlighted) object).id;
                } else if (object instanceof Venue) {
                    res = ((Venue) object).id;
                } else if (object instanceof VenueNew) {
                    res = ((VenueNew) object).getId();
                } else if (object instanceof VenueNewLight) {
                    res = ((VenueNewLight) object).getId();
                } else if (object instanceof Artist) {
                    res = ((Artist) object).id;
                } else if (object instanceof ArtistNew) {
                    res = ((ArtistNew) object).id;
                } else if (object instanceof Profile) {
                    res = ((Profile) object).id;
                } else if (object instanceof ProfileInfo) {
                    res = ((ProfileInfo) object).id;
                } else if (object instanceof Performances.Performance) {
                    res = ((Performances.Performance) object).id;
                }
                return res;
            }

            /**
             * Writes the selection for the given user into local favourites through the
             * FavouritesHelper overload for each type; unlisted types are ignored.
             */
            public void toggleSelect(T object, int userId, boolean value) {
                if (object instanceof Event) {
                    FavouritesHelper.toggleSelect((Event) object, userId, value);
                } else if (object instanceof EventHighlighted) {
                    FavouritesHelper.toggleSelect((EventHighlighted) object, userId, value);
                } else if (object instanceof Venue) {
                    FavouritesHelper.toggleSelect((Venue) object, userId, value);
                } else if (object instanceof VenueNew) {
                    FavouritesHelper.toggleSelect((VenueNew) object, userId, value);
                } else if (object instanceof VenueNewLight) {
                    FavouritesHelper.toggleSelect((VenueNewLight) object, userId, value);
                } else if (object instanceof Artist) {
                    FavouritesHelper.toggleSelect((Artist) object, userId, value);
                } else if (object instanceof ArtistNew) {
                    FavouritesHelper.toggleSelect((ArtistNew) object, userId, value);
                } else if (object instanceof Profile) {
                    FavouritesHelper.toggleSelect((Profile) object, userId, value);
                } else if (object instanceof ProfileInfo) {
                    FavouritesHelper.toggleSelect((ProfileInfo) object, userId, value);
                } else if (object instanceof Performances.Performance) {
                    FavouritesHelper.toggleSelect((Performances.Performance) object, userId, value);
                }
            }

            /**
             * Acts only on artists and profiles, and only when the link's set-status parameter
             * contains the character "2" and a session exists. It always follows and never
             * unfollows, with no toast and no callback.
             */
            public void attemptHandleDeeplink(final Context context, final T object,
                                              final DeepLinkHelper.DeepLinkInfo deepLinkInfo) {
                if (deepLinkInfo == null || TextUtils.isEmpty(deepLinkInfo.queryParameterSetStatus)) {
                    return;
                }
                if(object instanceof Artist) {
                    if (deepLinkInfo.queryParameterSetStatus.toLowerCase().contains("2")
                            && Session.instance().exists()
                            ) {
                        attemptSetFollow(context, object, false, false, null, null);
                        return;
                    }
                } else if(object instanceof Profile) {
                    // Profiles also require that the profile id differs from the signed-in user's
                    // id, so a link to one's own profile does nothing.
                    if (deepLinkInfo.queryParameterSetStatus.toLowerCase().contains("2")
                            && Session.instance().exists()
                            && Session.instance().getId() != ((Profile) object).getId()
                            ) {
                        attemptSetFollow(context, object, false, false, null, null);
                        return;
                    }
                }
            }
        }
}
