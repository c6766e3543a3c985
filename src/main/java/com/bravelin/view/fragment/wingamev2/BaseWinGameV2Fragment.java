/*
 * Base screen logic for the win-game flow: it reads game and session identifiers from the fragment
 * arguments, loads the game session from the API, and fills in game and event data through two
 * abstract hooks that subclasses implement. Subclasses must call onCreateViewHelper while creating
 * their view, before the fragment resumes, because it builds the API client and the bus subscriber
 * that onResume and onPause use. A session fetch runs through handleSessionResponse, which filters
 * errors and the fraud and under-age screens before the result is stored and the UI is filled.
 * When mCheckSession is set, the session's deep link is compared with the hosting activity, which
 * is replaced if they differ; mCheckingState throttles these checks for five seconds after each
 * request. Static helpers build Picasso requests for photos, prizes and card decks, preload them,
 * start a game after login and open the invite dialog.
 */
package com.bravelin.view.fragment.wingamev2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.WinGameV2Error;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.win.v2.WinGameV2;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.api.data.win.v2.WinGameV2Prize;
import com.bravelin.api.data.win.v2.WinGameV2Session;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIServerTimeInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.SelectionManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginsActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.activity.wingamev2.WinGameV2EndActivity;
import com.bravelin.view.dialog.GameFraudDialog;
import com.bravelin.view.dialog.GameUnderAgeDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.NoConnectionDialog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess, unused")
public abstract class BaseWinGameV2Fragment extends Fragment {
    /**
     * Length of the throttle window: after a session request starts, mCheckingState stays true for
     * 5000 ms, and non-forced screen checks inside that window are skipped.
     */
    private static final long DELAY_BETWEEN_CHECKING_STATE = 5000L;
    /**
     * Preferences key under which the SelectionManager keeps the game uuids the user gave
     * newsletter consent for.
     */
    private static final String KEY_NEWSLETTER_CONSENTS = "KEY_NEWSLETTER_CONSENTS";
    /**
     * Shared by all instances; used as the Picasso placeholder and error image for photo requests,
     * and shown directly when no photo URL can be found.
     */
    private static int placeholder = R.drawable.bg_comment_10dp;
    /**
     * Read by setGameDataInternal and by the session fetch callback, so it should be set before
     * the fragment resumes for the first load to honour it.
     */
    private boolean mCheckSession; // check session and make sure we are displaying correct fragment
    /**
     * When true, setGameDataInternal asks the repository for the game's event while mEvent is
     * still null; the answer comes back through the bus subscriber in mObject.
     */
    private boolean mNeedsEvent; // set to true to receive event events
    protected AppicClient mService;
    protected WinGameV2Session mSession;
    protected WinGameV2Colors mColors;
    protected Event mEvent;
    /**
     * Bus subscriber built in onCreateViewHelper; registered in onResume and unregistered in
     * onPause, so it must exist before the fragment first resumes.
     */
    private Object mObject;
    /**
     * Set when a session request starts and cleared by a delayed post on the root view; while set,
     * attemptRefreshSessionAndEnforceCorrectScreen skips unless forced.
     */
    private boolean mCheckingState = false;
    protected String mGameUuid;
    protected String mSessionUuid;
    /**
     * Created lazily on first read or write because it needs a Context, which is only available
     * while attached.
     */
    private SelectionManager mNewsletterConsents;
    protected ViewGroup mRoot;
    protected TextView mEventTitle;
    protected ImageView mEventPhoto;
    protected SwipeRefreshLayout mPullRefreshView;

    /**
     * Only stores the flag; it takes effect on the next setGameDataInternal or session fetch
     * result.
     */
    public void setCheckSession(boolean sessionUuid) {
        mCheckSession = sessionUuid;
    }

    public void setNeedsEvent(boolean needs) {
        mNeedsEvent = needs;
    }

    /**
     * Copies just the game id, session id and serialized session extras into a fresh arguments
     * bundle, with the ids defaulting to empty strings. With no extras on the intent it returns
     * null and leaves the fragment untouched; otherwise it returns the same fragment that was
     * passed in.
     */
    public static BaseWinGameV2Fragment instance(Intent intent, BaseWinGameV2Fragment fragment) {
        final Bundle bundleRequest = intent.getExtras();
        if (bundleRequest == null) {
            return null;
        }

        final Bundle bundleResponse = new Bundle();
        bundleResponse.putString("com.bravelin.extra.ID", bundleRequest.getString("com.bravelin.extra.ID", ""));
        bundleResponse.putString("com.bravelin.extra.SESSIONID", bundleRequest.getString("com.bravelin.extra.SESSIONID", ""));
        bundleResponse.putSerializable("com.bravelin.extra.SESSION", bundleRequest.getSerializable("com.bravelin.extra.SESSION"));
        fragment.setArguments(bundleResponse);
        return fragment;
    }

    /**
     * Default does not consume the back press; subclasses override it and return true when they
     * handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns false when there is no activity, and finishes the activity when the arguments are
     * missing or no game uuid can be resolved. The uuid comes from the arguments, or else from the
     * serialized session: for example, an empty ID extra with a session whose game uuid is "g1"
     * gives mGameUuid "g1". It then loads cached colors, builds the authenticated client, binds
     * the title and icon views and creates the bus subscriber.
     */
    public boolean onCreateViewHelper(View view) {
        final Activity activity = getActivity();
        if (activity == null) {
            return false; // Exit immediately
        }

        final Bundle bundle = getArguments();
        if (bundle == null) {
            activity.finish();
            return false;
        }

        mGameUuid = bundle.getString("com.bravelin.extra.ID", "");
        mSessionUuid = bundle.getString("com.bravelin.extra.SESSIONID", "");
        // The containsKey check makes a missing extra yield null; the cast assumes any stored
        // value is a WinGameV2Session.
        mSession = bundle.containsKey("com.bravelin.extra.SESSION")
                ? (WinGameV2Session)bundle.getSerializable("com.bravelin.extra.SESSION") : null;
        if (TextUtils.isEmpty(mGameUuid)) {
            if (mSession != null) {
                mGameUuid = mSession.getGameUuid();
            }
        }

        if (TextUtils.isEmpty(mGameUuid)) {
            activity.finish();
            return false;
        }

        // Colors are cached per game uuid in the repository and applied below only when they are
        // not the default palette.
        mColors = EventsRepository.GameColorsManager.instance().get(mGameUuid);
        // Built with the token current at view creation, and used by every later session request
        // of this fragment.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken(), true, false, false, true);

        mRoot = (ViewGroup)view;
        mEventTitle = view.findViewById(R.id.event_title);
        mEventPhoto = view.findViewById(R.id.event_icon);
        mObject = new Object() {
                    @SuppressWarnings("unused")
                    @Subscribe
                    public void onData(EventsRepository.EventDataChangedRequest request) {
                        // Ignores events for other ids, and any event arriving before the session
                        // and its game are known, since there is then no event id to match.
                        if (mSession == null || mSession.game == null || request.id != mSession.game.getEventId()) {
                            return;
                        }
                        mEvent = request.result;
                        setEventDataInternal();
                    }
                };

        if (mColors != null && !mColors.isDefault()) {
            setColors(mColors);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume so the subscriber only receives event updates while
        // the fragment is resumed.
        EventsRepository.instance().getBus().unregister(mObject);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventsRepository.instance().getBus().register(mObject);
        // A session that already carries game data, such as one passed in the arguments, fills the
        // UI at once; otherwise the session is fetched first and the UI is filled from its
        // callback.
        if (mSession != null && mSession.game != null) {
            setGameDataInternal();
        } else {
            attemptGetSession();
        }
    }

    /**
     * Called at the end of every setGameDataInternal run, after the uuids are synced and any event
     * request or screen check has started.
     */
    protected abstract void setGameData();
    /**
     * Called from setEventDataInternal after the base title and photo are set, so subclasses can
     * draw on top of them.
     */
    protected abstract void setEventData();
    /**
     * The title falls back to "-" when neither a sponsor name nor an event name exists. The photo
     * follows the getPhotoUrl chain; when no URL results, the placeholder drawable is shown
     * through setOrHide instead of a Picasso load.
     */
    protected void setEventDataInternal() {
        ViewHelper.set(mEventTitle, getEventTitle(mSession == null ? null : mSession.game, mEvent), "-");
        final String url = getPhotoUrl(mSession, mSession == null ? null : mSession.game, mEvent);
        final RequestCreator request = getPhotoRequest(getContext(), url);
        if (request == null) {
            ViewHelper.setOrHide(mEventPhoto, placeholder);
        } else {
            ViewHelper.setPicasso(mEventPhoto, request, false);
        }
        setEventData();
    }

    /**
     * The sponsor name wins over the event name: a sponsor named "X" with event "Y" gives "X",
     * while a sponsor with an empty name falls back to "Y".
     */
    private String getEventTitle(WinGameV2 game, Event event) {
        String title = game == null || !game.hasSponsor() ? null : game.sponsor.name;
        if (TextUtils.isEmpty(title)) {
            title = event == null ? null : event.name;
        }
        return title;
    }
    /**
     * The order here is the reverse of part of getPhotoUrl: the event photo comes first and the
     * game's custom photo is only the fallback.
     */
    protected String getTicketPhoto(WinGameV2 game, Event event) {
        String url = event == null ? null : event.photo;
        if (TextUtils.isEmpty(url)) {
            url = game == null ? null : game.custom_photo;
        }
        return url;
    }

    /**
     * The uuids are refreshed from the session before the subclass hook runs, so setGameData reads
     * current ids. The event request and the screen check only start asynchronous work, and their
     * results arrive later through the bus or the network callback.
     */
    protected void setGameDataInternal() {
        if (mSession != null) {
            mSessionUuid = mSession.getUuid();
            mGameUuid = mSession.getGameUuid();
        }
        if (mNeedsEvent) {
            if (mSession != null && mSession.game != null && mSession.game.hasEventId() && mEvent == null) {
                EventsRepository.instance().requestEvent(mSession.game.getEventId(), false);
            }
        }
        if (mCheckSession) {
            attemptRefreshSessionAndEnforceCorrectScreen(false);
        }
        setGameData();
        if (mSession != null && mSession.game != null && mSession.game.hasColorsCustom()) {
            // setColors runs only when the colors manager's add call returns true; the palette is
            // taken from the session's game, or the default palette when the game has none.
            if (EventsRepository.GameColorsManager.instance().add(mSession.game)) {
                setColors(mSession != null && mSession.game != null && mSession.game.colors != null ? mSession.game.colors : WinGameV2Colors.buildDefault(getContext()));
            }
        }
    }

    protected void attemptGetSession() {
        attemptGetSession(null);
    }

    /**
     * Returns silently with no activity or game uuid, and shows the no-connection dialog when
     * offline. The checking flag is set first so a screen check triggered by this load does not
     * send a second request. The response passes through handleSessionResponse; onDone stores the
     * session, may swap the activity, fills the UI and only then calls the caller's handler.
     */
    protected void attemptGetSession(final SuccessHandler handler) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final String uuid = getGameUuid();
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        if (!Connectivity.hasAny(activity)) {
            final NoConnectionDialog dialog = new NoConnectionDialog(activity);
            dialog.show();
            return;
        }

        mCheckingState = true;
        delayResetCheckingState();
        final DoneHandler<WinGameV2Session> handler2 = new DoneHandler<WinGameV2Session>() {
            @Override
            public void onDone(final WinGameV2Session result) {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                mSession = result;
                // transitionIfNeeded casts the activity to BaseWinGameV2Activity, hence the
                // instanceof guard.
                if (mCheckSession && activity instanceof BaseWinGameV2Activity) {
                    transitionIfNeeded(activity, result);
                }
                setGameDataInternal();
                if (handler != null) {
                    handler.onSuccess();
                }
            }
            @Override
            public void onFailure(final Throwable error) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Any failed load, including an error response or an empty body, closes the
                // hosting activity; handleSessionResponse or handleSessionFailure also reports the
                // error to the user.
                activity.finish();
            }
        };
        mService.gameSessionGet(uuid)
                .enqueue(new Callback<WinGameV2Session>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<WinGameV2Session> call, @NonNull Response<WinGameV2Session> response) {
                        handleSessionResponse(response, handler2);
                    }

                    @Override
                    public void onFailure(@NonNull retrofit2.Call<WinGameV2Session> call, @NonNull Throwable t) {
                        handleSessionFailure(call, t, handler2);
                    }
                });
    }

    /**
     * Null and default palettes are ignored, so once a custom palette is stored it stays until
     * another non-default one arrives.
     */
    protected void setColors(final WinGameV2Colors colors) {
        if (colors != null && !colors.isDefault()) {
            mColors = colors;
        }
    }

    public WinGameV2Session getGame() {
        return mSession;
    }

    /**
     * Prefers the stored uuid and falls back to the session's game uuid; returns null when neither
     * exists.
     */
    private String getGameUuid() {
        String uuid = mGameUuid;
        if (TextUtils.isEmpty(uuid)) {
            uuid = mSession == null ? null : mSession.getGameUuid();
        }
        return uuid;
    }

    /**
     * Lightweight check that only compares the server's current deep link with the hosting
     * activity and swaps screens if needed; it does not update mSession or the UI. force bypasses
     * the five-second throttle. It only runs inside a BaseWinGameV2Activity.
     */
    protected void attemptRefreshSessionAndEnforceCorrectScreen(final boolean force) {
        if (mCheckingState && !force) {
            return;
        }
        final String uuid = getGameUuid();
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof BaseWinGameV2Activity)) {
            return;
        }

        mCheckingState = true;
        delayResetCheckingState();
        mService.gameSessionGet(uuid)
                .enqueue(new Callback<WinGameV2Session>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<WinGameV2Session> call, @NonNull Response<WinGameV2Session> response) {
                        // Error responses and failures are ignored here, so the current screen
                        // simply stays as it is.
                        if (response == null || !response.isSuccessful()) {
                            return;
                        }
                        final WinGameV2Session result = response.body();
                        if (result != null) {
                            transitionIfNeeded(activity, result);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<WinGameV2Session> call, Throwable t) {
                    }
                });
    }

    /**
     * When the session's deep link belongs to a different screen, it opens that screen, finishes
     * this one, and sets no transition animation so the swap is not animated. Callers check that
     * the activity is a BaseWinGameV2Activity before calling, which makes the cast hold.
     */
    private static void transitionIfNeeded(final Activity activity, final WinGameV2Session result) {
        if (activity == null || result == null) {
            return;
        }
        final Uri uri = result.getDeeplink();
        if (!((BaseWinGameV2Activity)activity).isDeeplinkForCurrentActivity(uri)) {
            BaseActivity.startActivityFromUri(activity, uri);
            activity.finish();
            TransitionsHelper.setNone(activity);
        }
    }

    /**
     * Uses the root view's message queue, so the reset runs on the main thread after five seconds;
     * when no view exists yet, nothing is posted.
     */
    private void delayResetCheckingState() {
        final View root = mRoot == null ? getView() : mRoot;
        if (root == null) {
            return;
        }
        root.postDelayed(() -> mCheckingState = false, DELAY_BETWEEN_CHECKING_STATE);
    }

    /**
     * Needs a session with a game uuid; the sharing context is "wingame_won_v2" for a won result
     * and "wingame_lost" otherwise, and the game uuid is the shared object id.
     */
    public static void performInviteFriends(final Activity activity, final WinGameV2Session session) {
        if (activity == null || session == null || !session.hasGameUuid()) {
            return;
        }
        final InviteDialog dialog = new InviteDialog(activity);
        dialog.setSharingContext(session.isResultWon() ? "wingame_won_v2" : "wingame_lost");
        dialog.setObjectId(session.getGameUuid());
        dialog.show();
    }

    /**
     * Overload that resolves the uuid from the game; a null game returns without calling the
     * handler.
     */
    public static void performStartGame(final Activity activity, final WinGameV2 game, final DoneHandler<Void> handler) {
        if (activity == null || game == null) {
            return;
        }
        performStartGame(activity, game.getUuid(), handler);
    }

    /**
     * An empty uuid reports onFailure(null) at once. Otherwise the user is authorized first, then
     * the session is fetched. On success the handler gets onDone(null) before the images are
     * preloaded and the deep-linked screen opens with a slide-from-bottom transition. An error
     * response shows a toast through the static handleError, and a network failure logs the call
     * and passes the throwable on.
     */
    public static void performStartGame(final Activity activity, final String uuid, final DoneHandler<Void> handler) {
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(uuid)) {
            if (handler != null) {
                handler.onFailure(null);
            }
            return;
        }
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) {
                    if (handler != null) {
                        handler.onFailure(null);
                    }
                    return;
                }
                // The client is created inside the authorization callback so it uses the token
                // present after login.
                final AppicClient service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
                service.gameSessionGet(uuid)
                        .enqueue(new Callback<WinGameV2Session>() {
                            @Override
                            public void onResponse(@NonNull retrofit2.Call<WinGameV2Session> call, @NonNull Response<WinGameV2Session> response) {
                                if (activity == null) {
                                    if (handler != null) {
                                        handler.onFailure(null);
                                    }
                                    return;
                                }
                                if (response == null) {
                                    if (handler != null) {
                                        handler.onFailure(null);
                                    }
                                    return;
                                }
                                if (!response.isSuccessful()) {
                                    final String error = APIFabricLoggingInterceptor.bodyToString(response);
                                    handleError(activity, error);
                                    if (handler != null) {
                                        handler.onFailure(null);
                                    }
                                    return;
                                }
                                final WinGameV2Session result = response.body();
                                if (result != null) {
                                    if (handler != null) {
                                        // The handler is notified before the next screen is
                                        // started, so callers can stop their own progress
                                        // indicator first.
                                        handler.onDone(null);
                                    }
                                    preload(activity, result.game, null);
                                    BaseActivity.startActivityFromUri(activity, result.getDeeplink());
                                    TransitionsHelper.setSlideFromBottom(activity);
                                } else {
                                    if (handler != null) {
                                        handler.onFailure(null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull retrofit2.Call<WinGameV2Session> call, @NonNull Throwable t) {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                if (handler != null) {
                                    handler.onFailure(t);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Picks the first non-empty source: the game-over image on the end screen, the sponsor photo,
     * the event's secondary photo or a square resize of its main photo, and finally the game's
     * custom photo. For example, a session on a screen not mapped to the end activity, a game
     * without a sponsor and an event with an empty secondary photo and photo P gives
     * Resizer.resizeSquare1000(P).
     */
    public static String getPhotoUrl(final WinGameV2Session session, final WinGameV2 game, final Event event) {
        // First, game over image when on the end screen
        String url = null;
        final String currentScreen = session == null || TextUtils.isEmpty(session.current_screen) ? null : session.current_screen;
        // ScreenMap maps a screen name to its activity class; an unknown or empty name gives null,
        // which skips the game-over image.
        final Class clazz = currentScreen == null ? null : BaseWinGameV2Activity.ScreenMap.get(currentScreen);
        if (clazz != null && clazz.equals(WinGameV2EndActivity.class)) {
            url = session.getGameOverImage();
        }
        // Second, sponsor photo
        if (TextUtils.isEmpty(url) && game != null && game.hasSponsor()) {
            url = game.sponsor.getPhoto();
        }
        // Third, event photo resized to square
        if (TextUtils.isEmpty(url)) {
            if (event != null) {
                url = TextUtils.isEmpty(event.secondary_photo) ? Resizer.resizeSquare1000(event.photo) : event.secondary_photo;
            }
        }
        // If all else fails, use custom photo from game info.
        if (TextUtils.isEmpty(url) && game != null && !TextUtils.isEmpty(game.custom_photo)) {
            url = game.custom_photo;
        }
        return url;
    }

    public static RequestCreator getPhotoRequest(final Context context, final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The square side is 40% of the screen width: a 1080 px wide screen gives (int)(432.0f) =
        // 432 px. The corner radius is 10 dp in pixels. centerCrop fills the whole square before
        // the corners are rounded.
        final int sizePx = (int)(Tools.getScreenWidthPx(context) * .40f);
        final int sizePx2 = Tools.dpToPx(10);
        return Picasso
                .get()
                .load(url)
                .noFade()
                .resize(sizePx, sizePx)
                .centerCrop()
                .placeholder(placeholder)
                .error(placeholder)
                .transform(new SquareRoundedCornersTransformation(sizePx2, 0, sizePx, SquareRoundedCornersTransformation.CornerType.ALL));
    }

    /**
     * Prize images fit a 134 dp box; centerInside keeps the aspect ratio without cropping. Returns
     * null for an empty URL.
     */
    public static RequestCreator getPrizeImageRequest(final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final int sizePx = Tools.dpToPx(134);
        return Picasso
                .get()
                .load(url)
                .noFade()
                .resize(sizePx, sizePx)
                .centerInside();
    }

    /**
     * Returns null without a game or without a card image; otherwise a 140 dp box scaled with
     * centerInside.
     */
    public static RequestCreator getCardDeckImageRequest(final WinGameV2 game) {
        if (game == null) {
            return null;
        }
        if (!game.hasCardImage()) {
            return null;
        }
        final int sizePx = Tools.dpToPx(140);
        return Picasso
                .get()
                .load(game.getCardImage())
                .noFade()
                .resize(sizePx, sizePx)
                .centerInside();
    }

    /**
     * Warms the Picasso cache with the same request builders the screens use later, so cached
     * entries match those loads. getPhotoUrl gets a null session here, so the game-over image is
     * not chosen and the sponsor, event or custom photo is preloaded instead.
     */
    public static void preload(final Activity activity, final WinGameV2 game, final Event event) {
        if (game == null) {
            return;
        }
        // Preload prize images
        if (game.hasPrizes()) {
            for (final WinGameV2Prize prize : game.prizes) {
                if (prize == null) {
                    continue;
                }
                // Prizes with no image URL are skipped rather than handed to Picasso with an empty
                // path.
                if (TextUtils.isEmpty(prize.prize_image)) {
                    continue;
                }
                final RequestCreator request = getPrizeImageRequest(prize.prize_image);
                if (request == null) {
                    continue;
                }
                ViewHelper.cachePicasso(request, null);
            }
        }

        // Preload card deck image
        ViewHelper.cachePicasso(getCardDeckImageRequest(game), null);

        // Preload photo in case we fall back to it
        ViewHelper.cachePicasso(getPhotoRequest(activity, getPhotoUrl(null, game, event)), null);
    }

    // Handle response to gameSessionGet API
    protected void handleSessionResponse(final Response<WinGameV2Session> response, final DoneHandler<WinGameV2Session> handler) {
        // The spinner stops whatever the outcome; if the fragment is detached nothing else happens
        // and the handler is not called.
        toggleProgress(false);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (response == null) {
            if (handler != null) {
                handler.onFailure(null);
            }
            handleError(null);
            return;
        }
        if (!response.isSuccessful()) {
            final String error = APIFabricLoggingInterceptor.bodyToString(response);
            handleError(error);
            if (handler != null) {
                handler.onFailure(null);
            }
            return;
        }
        final WinGameV2Session result = response.body();
        if (result == null) {
            if (handler != null) {
                handler.onFailure(null);
            }
            handleError(null);
            return;
        }
        // The server time that APIServerTimeInterceptor reads from the response is stored on the
        // session before any screen logic sees it.
        result.setServerTime(APIServerTimeInterceptor.getServerTime(response));
        // A fraud-suspect session shows a dialog instead of reaching onDone, so the handler is not
        // notified. The ok button opens the logins screen, the support button opens an email draft
        // to the contact address, and dismissing the dialog finishes the activity.
        if (result.isCurrentScreen("wingame_fraud_suspect")) {
            final GameFraudDialog dialog = new GameFraudDialog(activity);
            dialog.setOnCreatedListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    dialog.setTextGravity(Gravity.CENTER_HORIZONTAL);
                }
            });
            dialog.setListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (activity == null) {
                        return;
                    }
                    final int option = dialog.getOption();
                    if (option == R.id.ok_button) {
                        LoginsActivity.startActivity(activity);
                        activity.finish();
                    } else if (option == R.id.support_button) {
                        EmailHelper.startActivity(activity, activity.getString(R.string.contact_email), activity.getString(R.string.game_complaint_subject), "");
                    }
                }
            });
            dialog.setOnDismissListener((final DialogInterface dialogInterface) -> {
                if (activity == null) {
                    return;
                }
                activity.finish();
            });
            dialog.show();
            return;
        }
        if (result.isCurrentScreen("wingame_under_age")) {
            // Uses 18 only when the session has no game; otherwise the session's own minimum age.
            // Dismissing this dialog also finishes the activity without notifying the handler.
            final int age = result.game == null ? 18 : result.getMinAge();
            final GameUnderAgeDialog dialog = new GameUnderAgeDialog(activity, age);
            dialog.setOnCreatedListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    dialog.setTextGravity(Gravity.CENTER_HORIZONTAL);
                }
            });
            dialog.setOnDismissListener((final DialogInterface dialogInterface) -> {
                if (activity == null) {
                    return;
                }
                activity.finish();
            });
            dialog.show();
            return;
        }
        // Only a successful, non-empty session that is not on the fraud or under-age screen
        // reaches the handler.
        if (handler != null) {
            handler.onDone(result);
        }
    }

    /**
     * Covers network-level failures where no response exists: it stops the spinner, logs the
     * request with the throwable, shows the generic error and passes the throwable on.
     */
    protected void handleSessionFailure(final Call<WinGameV2Session> call, final Throwable t, final DoneHandler<WinGameV2Session> handler) {
        toggleProgress(false);
        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
        handleError(null);
        if (handler != null) {
            handler.onFailure(t);
        }
    }

    /**
     * Passing true does nothing here; passing false stops the pull-to-refresh spinner when one is
     * attached.
     */
    protected void toggleProgress(final boolean active) {
        if (active) {
            return;
        }
        if (mPullRefreshView != null) {
            mPullRefreshView.setRefreshing(active);
        }
    }

    protected boolean isProgress() {
        if (mPullRefreshView != null) {
            return mPullRefreshView.isRefreshing();
        }
        return false;
    }

    /**
     * Offline, it shows the no-connection dialog instead of a toast. Otherwise it parses the error
     * body as JSON into WinGameV2Error and shows its message; an empty body, a failed parse or an
     * empty message gives the generic unknown-error string in a long toast.
     */
    private static void handleError(final Activity activity, final String error) {
        if (activity == null) {
            return;
        }

        // Handle network errors
        if (!Connectivity.hasAny(activity)) {
            final NoConnectionDialog dialog = new NoConnectionDialog(activity);
            dialog.show();
            return;
        }

        // Parse any errors
        String toast = null;
        if (!TextUtils.isEmpty(error)) {
            final WinGameV2Error response = WinGameV2Error.fromJsonSafe(error, WinGameV2Error.class);
            toast = response == null ? null : response.message;
        }

        // Notify
        Toast.makeText(activity, TextUtils.isEmpty(toast) ? activity.getString(R.string.error_api_unknown) : toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the activity at call time, so nothing is shown once the fragment is detached.
     */
    protected void handleError(final String error) {
        final Activity activity = getActivity();
        handleError(activity, error);
    }

    /**
     * Consent is kept per game uuid under KEY_NEWSLETTER_CONSENTS; returns false without a session
     * or context.
     */
    protected boolean hasNewsletterConsent() {
        if (mSession == null) {
            return false;
        }
        final Context context = getContext();
        if (context == null) {
            return false;
        }
        if (mNewsletterConsents == null) {
            mNewsletterConsents = new SelectionManager(context, KEY_NEWSLETTER_CONSENTS);
        }
        return mNewsletterConsents.isSelected(mSession.getGameUuid());
    }

    /**
     * True selects and false unselects the current game's uuid; nothing is stored without a
     * session or context.
     */
    protected void setNewsletterConsent(final boolean consent) {
        if (mSession == null) {
            return;
        }
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (mNewsletterConsents == null) {
            mNewsletterConsents = new SelectionManager(context, KEY_NEWSLETTER_CONSENTS);
        }
        if (consent) {
            mNewsletterConsents.select(mSession.getGameUuid());
        } else {
            mNewsletterConsents.unselect(mSession.getGameUuid());
        }
    }
}
