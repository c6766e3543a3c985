package com.bravelin.view.activity.wingamev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.data.win.v2.WinGameV2;
import com.bravelin.api.data.win.v2.WinGameV2Deeplink;
import com.bravelin.api.data.win.v2.WinGameV2Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.wingamev2.BaseWinGameV2Fragment;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Base class for v2 WinGame related screens
 */

public abstract class BaseWinGameV2Activity extends BaseActivity {
    /**
     * Maps a deeplink screen name to the activity that displays it, and several names share one
     * activity. isDeeplinkForCurrentActivity returns false for any screen missing here.
     */
    public static HashMap<String, Class<?>> ScreenMap;
    static
    {
        ScreenMap = new HashMap<>();
        ScreenMap.put("wingame_prizes_information", WinGameV2InfoActivity.class); // game information page
        ScreenMap.put("wingame_prizes_information_sponsor", WinGameV2InfoActivity.class); // sponsored_by information page

        ScreenMap.put("wingame_cards_shuffle", WinGameV2CardsActivity.class); // cards shuffle page
        ScreenMap.put("wingame_cards_dealt", WinGameV2CardsActivity.class); // cards dealt page
        ScreenMap.put("wingame_show_cards_play_again", WinGameV2CardsActivity.class); // player lost, show drawn cards and play again

        ScreenMap.put("wingame_show_cards_won", WinGameV2WonClaimActivity.class); // player just drawn and won, show drawn cards and claim prizes

        ScreenMap.put("wingame_status_won_accepted", WinGameV2WonShareActivity.class); // player won game and accepted share
        ScreenMap.put("wingame_status_won_appic_points_accepted", WinGameV2EndActivity.class); // player won game and accepted points
        ScreenMap.put("wingame_status_won_appic_points_accepted_end", WinGameV2EndActivity.class); // player won game and accepted points
        ScreenMap.put("wingame_status_lost_play_tomorrow", WinGameV2EndActivity.class); // player lost game, but can play again tomorrow
        ScreenMap.put("wingame_status_lost_ended", WinGameV2EndActivity.class); // player lost, game ended
        ScreenMap.put("wingame_status_expired", WinGameV2EndActivity.class); // game expired
        ScreenMap.put("wingame_status_declined", WinGameV2EndActivity.class); // player declined
        ScreenMap.put("wingame_status_won_play_tomorrow", WinGameV2EndActivity.class); // player won, but can play again tomorrow
        ScreenMap.put("wingame_status_won_prizes_send", WinGameV2EndActivity.class); // player won prizes and they were sent

        ScreenMap.put("wingame_state_before", WinGameV2EndActivity.class); // game is not available yet
        ScreenMap.put("wingame_state_after", WinGameV2EndActivity.class); // game is not available anymore

        ScreenMap.put("wingame_fraud_suspect", WinGameV2ErrorActivity.class); // suspected fraud
        ScreenMap.put("wingame_under_age", WinGameV2ErrorActivity.class); // player is under age
    }

    /**
     * Back presses go to this fragment first. Subclasses set it in onCreate.
     */
    protected BaseWinGameV2Fragment mFragment;

    /**
     * Carries only the game id. No session extra is set.
     */
    public static Intent getStartIntent(final Context context, final Class<?> c, final String id)
    {
        Intent intent = new Intent(context, c);
        intent.putExtra("com.bravelin.extra.ID", id);

        return intent;
    }

    public static Intent getStartIntent(final Context context, final Class<?> c, final String id, final String sessionId)
    {
        Intent intent = new Intent(context, c);
        intent.putExtra("com.bravelin.extra.ID", id);
        intent.putExtra("com.bravelin.extra.SESSIONID", sessionId);

        return intent;
    }

    /**
     * Start activity from other activity
     */
    public static void startActivity(final Activity activity, final Class<?> c, final String id)
    {
        // The screen opens only after authorization succeeds. If it does not, nothing starts.
        LoginActivity.authorize(activity, new SuccessHandler(){
            @Override
            public void onSuccess() {
                if (activity == null)
                    return;

                Intent intent = getStartIntent(activity, c, id);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Start activity from other activity
     */
    public static void startActivity(final Activity activity, final Class<?> c, final String id, final String sessionId)
    {
        LoginActivity.authorize(activity, new SuccessHandler(){
            @Override
            public void onSuccess() {
                if (activity == null)
                    return;

                Intent intent = getStartIntent(activity, c, id, sessionId);
                activity.startActivity(intent);

                // Only the session variant applies this after starting. The id-only variant leaves
                // the default transition.
                TransitionsHelper.setNone(activity);
            }
        });
    }

    /**
     * Exits the screen, opening the game's close deeplink if it has one.
     */
    public static void finish(final Activity activity, final WinGameV2Session session) {
        // A null session becomes a null game, which just finishes the activity.
        finish(activity, session == null ? null : session.game);
    }
    public static void finish(final Activity activity, final WinGameV2 game) {
        if (activity == null)
            return;

        // With a null game or an empty close_deeplink, the screen simply finishes. Otherwise the
        // deeplink target is started before this activity finishes.
        if (game!= null && !TextUtils.isEmpty(game.close_deeplink)) {
            startActivityFromUri(activity, game.close_deeplink);
            TransitionsHelper.setNone(activity);
        }
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView provides R.id.form, which subclasses use right after calling
        // super.onCreate.
        hideTopToolbar();
        setContentView(R.layout.activity_win_game_v2);
        toggleBottomToolbar(false);
    }

    @Override
    public void onBackPressed()
    {
        // A fragment returning true has consumed the press, and the activity stays open.
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    /**
     * Returns true if game is correct for currently open screen.
     */
    public boolean isDeeplinkForCurrentActivity(final Uri uri) {
        // With no uri there is nothing to redirect to, so the current screen counts as correct.
        if (uri == null)
            return true;

        final WinGameV2Deeplink deeplink = WinGameV2Deeplink.fromUri(uri);
        // A link that cannot be parsed or names no screen never matches.
        if (deeplink == null || !deeplink.hasScreen())
            return false;

        final String screen = deeplink.getScreen();
        final Class<?> screenClass = ScreenMap.get(screen);
        if (screenClass == null)
            return false;

        Timber.i("Checking game state:\n%s\n%s\n%s", uri, screen, screenClass.getName());
        // Class names are compared exactly, so a subclass does not match. For example,
        // "wingame_cards_dealt" returns true only inside WinGameV2CardsActivity.
        return TextUtils.equals(screenClass.getName(), getClass().getName());
    }

    @Override
    public String getChangesScreen() {
        return "wingame";
    }
}
