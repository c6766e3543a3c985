/*
 * Works as a screenless hand-off activity that opens other screens from intents. Each static
 * builder puts a mode string into an Intent aimed at this activity, plus that mode's extras and
 * usually the caller's class name. onCreate reads the mode and copies the extras into the shared
 * Temp and TempStack singletons. It then starts the destination screen and finishes. In event and
 * page modes, a permalink is first resolved through the API, and the destination is started and
 * this activity finished only in the Retrofit callback. Temp also keeps a static stack of
 * deep-link URIs, separate from its per-instance fields.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.BaseHasId;
import com.bravelin.api.data.BaseHasUuid;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.shopv2.ProductsOldActivity;

import java.util.Stack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntentStarterActivity extends BaseActivity {
    /**
     * eventId is unboxed with intValue, so passing a null eventId throws NullPointerException
     * here. The permalink, when non-empty, wins over the id in onCreate.
     */
    public static Intent getEventStartIntent(Context context, Integer eventId, String eventPermalink, Event event, int performanceId, int step, int index, boolean setAttending, boolean setInterested, boolean details, String joinGroupId, String mapZoomType) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        // The caller's class name goes under the plain key "activity"; onCreate copies it into
        // TempStack.previousActivityClassNameEvent.
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "event");
        intent.putExtra("com.bravelin.extra.EVENTID", eventId.intValue());
        intent.putExtra("com.bravelin.extra.PERMALINK", eventPermalink);
        intent.putExtra("com.bravelin.extra.EVENT", event);
        intent.putExtra("com.bravelin.extra.PERFORMANCEID", performanceId);
        intent.putExtra("com.bravelin.extra.STEP", step);
        intent.putExtra("com.bravelin.extra.INDEX", index);
        intent.putExtra("com.bravelin.extra.SET_ATTENDING", setAttending);
        intent.putExtra("com.bravelin.extra.SET_INTERESTED", setInterested);
        intent.putExtra("com.bravelin.extra.DETAILS", details);
        intent.putExtra("com.bravelin.extra.JOIN_GROUP_ID", joinGroupId);
        intent.putExtra("com.bravelin.extra.ZOOM_TYPE", mapZoomType);
        return intent;
    }

    /**
     * venueId is unboxed, so a null venueId throws NullPointerException while the intent is being
     * built.
     */
    public static Intent getVenueStartIntent(Context context, Integer venueId, String venueTitle, VenueNew venue, String step, Integer albumId) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "venue");
        intent.putExtra("com.bravelin.extra.VENUEID", venueId.intValue());
        intent.putExtra("com.bravelin.extra.VENUE", venue);
        intent.putExtra("com.bravelin.extra.TITLE", venueTitle);
        intent.putExtra("com.bravelin.extra.STEP", step);
        // The conditional has type int, so a null albumId becomes 0 instead of failing on
        // unboxing, and the extra is always stored as an int.
        intent.putExtra("com.bravelin.extra.ALBUMID", albumId == null ? 0 : albumId);
        return intent;
    }

    /**
     * The four booleans are positional; onCreate maps them in order to Temp.withInvite, withUsers,
     * fromInvite and fromMatch.
     */
    public static Intent getChatStartIntent(Context context, String chat, boolean extraBoolean1, boolean extraBoolean2, boolean extraBoolean3, boolean extraBoolean4) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "chat");
        intent.putExtra("com.bravelin.extra.CHAT", chat);
        intent.putExtra("com.bravelin.extra.EXTRA_BOOLEAN1", extraBoolean1);
        intent.putExtra("com.bravelin.extra.EXTRA_BOOLEAN2", extraBoolean2);
        intent.putExtra("com.bravelin.extra.EXTRA_BOOLEAN3", extraBoolean3);
        intent.putExtra("com.bravelin.extra.EXTRA_BOOLEAN4", extraBoolean4);
        return intent;
    }

    /**
     * sanitizeShop changes the caller's own filter object before it is serialized into the intent.
     * A null filter is allowed and is stored as a null extra.
     */
    public static Intent getShopStartIntent(Context context, SearchFilter searchFilter, String productId) {
        if (searchFilter != null) {
            searchFilter.sanitizeShop();
        }
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "shop");
        intent.putExtra("com.bravelin.extra.FILTER", searchFilter);
        // productId is stored as a String, which is why onCreate reads this key both as an int and
        // as a string.
        intent.putExtra("com.bravelin.extra.PRODUCT_ID", productId);
        return intent;
    }

    /**
     * When pagePermalink is non-empty, onCreate resolves it and ignores pageId for navigation.
     */
    public static Intent getPageStartIntent(Context context, String pageId, String postId, boolean showHighlight, String commentId, boolean scrollFollowers, boolean scrollPhotos, String pagePermalink, boolean showFollow) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "page");
        intent.putExtra("com.bravelin.extra.PAGE", pageId);
        intent.putExtra("com.bravelin.extra.POST", postId);
        intent.putExtra("com.bravelin.extra.POST_HIGHLIGHT", showHighlight);
        intent.putExtra("com.bravelin.extra.COMMENT", commentId);
        intent.putExtra("com.bravelin.extra.FOLLOWERS", scrollFollowers);
        intent.putExtra("com.bravelin.extra.TAP_FOLLOW", showFollow);
        intent.putExtra("com.bravelin.extra.PHOTO", scrollPhotos);
        intent.putExtra("com.bravelin.extra.PERMALINK", pagePermalink);
        return intent;
    }

    public static Intent getPrivacyStartIntent(Context context, boolean remove) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "privacy");
        intent.putExtra("com.bravelin.extra.REMOVE", remove);
        return intent;
    }

    /**
     * Unlike most builders, this one records no caller class name, and the "action" branch in
     * onCreate does not read one.
     */
    public static Intent getNotificationActionIntent(Context context, int notificationId, String action, int deliveryStatusId) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("com.bravelin.extra.MODE", "action");
        intent.putExtra("com.bravelin.extra.ID", notificationId);
        intent.putExtra("com.bravelin.extra.KEY", action);
        intent.putExtra("com.bravelin.extra.DELIVERY_STATUS_ID", deliveryStatusId);
        return intent;
    }

    public static Intent getTicketCodeIntent(Context context, int type, String code) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("com.bravelin.extra.MODE", "ticket");
        intent.putExtra("com.bravelin.extra.TYPE", type);
        intent.putExtra("com.bravelin.extra.DATA", code);
        return intent;
    }

    /**
     * An Integer argument selects the Serializable putExtra overload. Bundle.getInt still reads it
     * back, and a null ticketId comes back as the default 0.
     */
    public static Intent getTicketsIntent(Context context, Integer ticketId) {
        Intent intent = new Intent(context, IntentStarterActivity.class);
        intent.putExtra("activity", context.getClass().getName());
        intent.putExtra("com.bravelin.extra.MODE", "tickets");
        intent.putExtra("com.bravelin.extra.PRIZE", ticketId);
        return intent;
    }


    @Override
    protected boolean isChangesDisabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent with no extras cannot carry a mode, so the activity closes without opening
        // anything.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String mode = bundle.getString("com.bravelin.extra.MODE");
        // A missing or empty mode ends here. A non-empty but unknown mode falls through every
        // branch to the final finish without starting a screen.
        if (TextUtils.isEmpty(mode)) {
            finish();
            return;
        }
        if (mode.equals("event")) {
            String permalink = bundle.getString("com.bravelin.extra.PERMALINK");
            // These Temp fields are written before any network call, so they are in place
            // whichever path later starts the event screen.
            Temp.getInstance().performanceId = bundle.getInt("com.bravelin.extra.PERFORMANCEID", 0);
            // The int STEP extra is stored as submoduleTitle.
            Temp.getInstance().submoduleTitle = bundle.getInt("com.bravelin.extra.STEP", 0);
            Temp.getInstance().visitorsTabIndex = bundle.getInt("com.bravelin.extra.INDEX", 0);
            Temp.getInstance().setAttending = bundle.getBoolean("com.bravelin.extra.SET_ATTENDING", false);
            Temp.getInstance().setInterested = bundle.getBoolean("com.bravelin.extra.SET_INTERESTED", false);
            Temp.getInstance().joinGroupId = bundle.getString("com.bravelin.extra.JOIN_GROUP_ID", null);
            Temp.getInstance().mapZoomType = bundle.getString("com.bravelin.extra.ZOOM_TYPE", null);
            // Assigned directly rather than through setEvent, so the empty-name and event-prefix
            // filtering does not apply to this value.
            TempStack.getInstance().previousActivityClassNameEvent = bundle.getString("activity");
            if (!TextUtils.isEmpty(permalink)) {
                // Resolve the permalink to an event id first; this activity finishes in the callback
                AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).getEventIdByPermalink(permalink, AppLanguage.getTwoLetter()).enqueue(new Callback<BaseHasId>() {
                    @Override
                    public void onResponse(Call<BaseHasId> call, Response<BaseHasId> response) {
                        // If getActivity() yields null when the response arrives, no screen is
                        // opened and this activity just finishes.
                        Activity activity = getActivity();
                        if (activity == null) {
                            IntentStarterActivity.this.finish();
                            return;
                        }
                        // A response with no body, such as an unsuccessful HTTP status, gives null
                        // here and ends without navigating.
                        BaseHasId id = response.body();
                        if (id == null) {
                            IntentStarterActivity.this.finish();
                            return;
                        }
                        // Only the resolved id is passed. The performance, step and flag values
                        // reach the event screen only through the Temp fields set above.
                        EventMainActivity.startActivity(activity, id.getId(), null, null);
                        IntentStarterActivity.this.finish();
                    }

                    @Override
                    public void onFailure(Call<BaseHasId> call, Throwable t) {
                        // Network or conversion failures show the generic API error, then close
                        // this activity.
                        showUnknownAPIError();
                        IntentStarterActivity.this.finish();
                    }
                });
                // Returning skips the finish() at the end of onCreate, so this activity stays
                // alive until one of the callbacks finishes it.
                return;
            } else {
                // Without a permalink, EVENTID (0 if absent) and the serialized Event, which may
                // be null, are passed straight to the event screen.
                EventMainActivity.startActivity(this, bundle.getInt("com.bravelin.extra.EVENTID", 0), null, (Event) bundle.getSerializable("com.bravelin.extra.EVENT"));
            }
        } else if (mode.equals("chat")) {
            // startActivity only queues the launch, and the new activity is created after this
            // method returns. That is why setting the Temp fields afterwards still happens before
            // ChatActivity can read them.
            ChatActivity.startActivity(this, bundle.getString("com.bravelin.extra.CHAT"));
            Temp.getInstance().withInvite = bundle.getBoolean("com.bravelin.extra.EXTRA_BOOLEAN1", false);
            Temp.getInstance().withUsers = bundle.getBoolean("com.bravelin.extra.EXTRA_BOOLEAN2", false);
            Temp.getInstance().fromInvite = bundle.getBoolean("com.bravelin.extra.EXTRA_BOOLEAN3", false);
            Temp.getInstance().fromMatch = bundle.getBoolean("com.bravelin.extra.EXTRA_BOOLEAN4", false);
            TempStack.getInstance().previousActivityClassNameChat = bundle.getString("activity");
        } else if (mode.equals("venue")) {
            // A venue opens as a page screen by numeric id with the type string "venue".
            PageActivity.startActivity(this, bundle.getInt("com.bravelin.extra.VENUEID", 0), "venue");
            TempStack.getInstance().previousActivityClassNameVenue = bundle.getString("activity");
        } else if (mode.equals("shop")) {
            // PRODUCT_ID holds a String, so Bundle.getInt finds the wrong type and returns the
            // default 0. For example, a product id of "abc" gives productId 0 and productUuid
            // "abc".
            Temp.getInstance().productId = bundle.getInt("com.bravelin.extra.PRODUCT_ID", 0);
            Temp.getInstance().productUuid = bundle.getString("com.bravelin.extra.PRODUCT_ID");
            // containsKey is true even when a null filter was stored, and casting that null still
            // yields null.
            Temp.getInstance().searchShopContract = bundle.containsKey("com.bravelin.extra.FILTER") ? (SearchFilter) bundle.getSerializable("com.bravelin.extra.FILTER") : null;
            TempStack.getInstance().previousActivityClassNameShop = bundle.getString("activity");
            // A filter naming exactly one event goes to ProductsOldActivity. Every other case,
            // including no filter, goes to ProductsActivity.
            if (Temp.getInstance().searchShopContract != null && Temp.getInstance().searchShopContract.hasSingleEventId()) {
                ProductsOldActivity.startActivity(this);
            } else {
                ProductsActivity.startActivity(this);
            }
        } else if (mode.equals("page")) {
            String pagePermalink = bundle.getString("com.bravelin.extra.PERMALINK");

            // pageUuid is kept only when there is no permalink. With a permalink it is cleared to
            // null, and the resolved uuid is handed directly to PageActivity instead.
            Temp.getInstance().pageUuid = TextUtils.isEmpty(pagePermalink) ? bundle.getString("com.bravelin.extra.PAGE") : null;
            Temp.getInstance().postUuid = bundle.getString("com.bravelin.extra.POST");
            Temp.getInstance().commentUuid = bundle.getString("com.bravelin.extra.COMMENT");
            Temp.getInstance().followers = bundle.getBoolean("com.bravelin.extra.FOLLOWERS", false);
            Temp.getInstance().tapFollow = bundle.getBoolean("com.bravelin.extra.TAP_FOLLOW", false);
            Temp.getInstance().photos = bundle.getBoolean("com.bravelin.extra.PHOTO", false);
            Temp.getInstance().postHighlight = bundle.getBoolean("com.bravelin.extra.POST_HIGHLIGHT", false);
            if (!TextUtils.isEmpty(pagePermalink)) {
                // Resolve the permalink to a page uuid first; this activity finishes in the callback
                AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).pageGetIdByPermalink(pagePermalink).enqueue(new Callback<BaseHasUuid>() {
                    @Override
                    public void onResponse(Call<BaseHasUuid> call, Response<BaseHasUuid> response) {
                        // As in the event branch, a null activity or an empty body ends this
                        // activity without opening the page.
                        Activity activity = getActivity();
                        if (activity == null) {
                            IntentStarterActivity.this.finish();
                            return;
                        }
                        BaseHasUuid uuid = response.body();
                        if (uuid == null) {
                            IntentStarterActivity.this.finish();
                            return;
                        }
                        // Post, comment and scroll or follow flags reach the page screen only
                        // through the Temp fields set before the request.
                        PageActivity.startActivity(activity, uuid.getUuid());
                        IntentStarterActivity.this.finish();
                    }

                    @Override
                    public void onFailure(Call<BaseHasUuid> call, Throwable t) {
                        showUnknownAPIError();
                        IntentStarterActivity.this.finish();
                    }
                });
                // Same as in the event branch: finish() is deferred to the callbacks.
                return;
            } else {
                PageActivity.startActivity(this, bundle.getString("com.bravelin.extra.PAGE"));
            }
        } else if (mode.equals("action")) {
            // The notification id, action key and delivery status are left in Temp for the
            // notifications screen to pick up.
            NotificationsActivity.startActivity(this);
            Temp.getInstance().notificationId = bundle.getInt("com.bravelin.extra.ID", 0);
            Temp.getInstance().actionKey = bundle.getString("com.bravelin.extra.KEY");
            Temp.getInstance().deliveryStatusId = bundle.getInt("com.bravelin.extra.DELIVERY_STATUS_ID", 0);
        } else if (mode.equals("ticket")) {
            // The "ticket" and "tickets" modes both open the prizes screen. One fills the add-code
            // fields and the other fills ticketId.
            PrizesActivity.startActivity(this);
            Temp.getInstance().ticketAddCode = bundle.getString("com.bravelin.extra.DATA");
            Temp.getInstance().ticketAddType = bundle.getInt("com.bravelin.extra.TYPE", 0);
        } else if (mode.equals("tickets")) {
            PrizesActivity.startActivity(this);
            Temp.getInstance().ticketId = bundle.getInt("com.bravelin.extra.PRIZE", 0);
        } else if (mode.equals("privacy")) {
            PrivacyActivity.startActivity(this);
            Temp.getInstance().remove = bundle.getBoolean("com.bravelin.extra.REMOVE", false);
        }
        // Every synchronous path, including unknown modes, ends here, so this activity never stays
        // on screen.
        finish();
    }

    /**
     * Lazily created process-wide holder of navigation arguments passed between screens. clean()
     * drops the instance, so the next getInstance() starts from Java defaults: false, 0 and null.
     */
    public static class Temp {
        /**
         * The deep-link stack is static, not an instance field, so clean() leaves it intact; only
         * clearDeeplinks() empties it.
         */
        private static final Stack<Uri> deeplinks = new Stack<>();
        public String commentUuid;
        public String actionKey;
        public boolean postHighlight;
        public boolean tapFollow;
        public String pageUuid;
        public String postUuid;
        public boolean showShareInfo;
        public boolean fromMatch;
        public boolean fromInvite;
        public boolean withUsers;
        public boolean withInvite;
        public boolean remove;
        public boolean details;
        public int submoduleTitle;
        public String submoduleName;
        public boolean setInterested;
        public boolean setAttending;
        public int performanceId;
        public boolean showFacebookGameRequest;
        public int visitorsTabIndex;
        public boolean visitorsShare;
        public boolean followers;
        public boolean photos;
        public boolean doNotOpenEventMapImmediately;
        public int albumId;
        public SearchFilter searchShopContract;
        public String productUuid;
        public int productId;
        public int ticketId;
        public boolean ticketAddShowDialog;
        public int ticketAddType;
        public String ticketAddCode;
        public int deliveryStatusId;
        public int notificationId;
        public String joinGroupId;
        public String mapZoomType;
        private static Temp temp;

        /**
         * Returns null on an empty stack instead of throwing EmptyStackException, and leaves the
         * top entry in place.
         */
        public static Uri peekDeeplink() {
            return deeplinks.isEmpty() ? null : deeplinks.peek();
        }

        /**
         * Removes and returns the most recently pushed link, or null when none is queued.
         */
        public static Uri popDeeplink() {
            return deeplinks.isEmpty() ? null : deeplinks.pop();
        }

        /**
         * Null and duplicate URIs are ignored, using Uri equality. Pushing A, B, A leaves [A, B]
         * with B on top, because the second A is dropped rather than moved up.
         */
        public static void pushDeeplink(Uri deeplink) {
            if (deeplink != null && !deeplinks.contains(deeplink)) {
                deeplinks.push(deeplink);
            }
        }

        public static void clearDeeplinks() {
            deeplinks.clear();
        }

        /**
         * Created on first use; all callers then share this same instance until clean() is called.
         */
        public static Temp getInstance() {
            if (temp == null) {
                temp = new Temp();
            }
            return temp;
        }

        public static void clean() {
            temp = null;
        }
    }

    /**
     * Separate lazily created singleton that remembers the caller class name for each destination
     * kind. onCreate fills it from the "activity" extra, and Temp.clean() does not reset it.
     */
    public static class TempStack {
        public String previousActivityClassNameVenue;
        public String previousActivityClassNameShop;
        public String previousActivityClassNameChat;
        public String previousActivityClassNameEvent;
        private static TempStack temp;

        public static TempStack getInstance() {
            if (temp == null) {
                temp = new TempStack();
            }
            return temp;
        }

        public static void clean() {
            temp = null;
        }

        /**
         * Empty names and names starting with the event activity prefix, such as
         * com.bravelin.view.activity.EventMainActivity, are ignored. This keeps the previous name
         * for events from ever pointing at an event screen.
         */
        public void setEvent(String to) {
            if (TextUtils.isEmpty(to)) {
                return;
            }
            // A plain prefix test, so any class in that package whose simple name begins with
            // Event is rejected, not only EventMainActivity.
            if (to.startsWith("com.bravelin.view.activity.Event")) {
                return;
            }
            previousActivityClassNameEvent = to;
        }
    }
}
