/*
 * Parses an incoming uri into a win game v2 target made of a screen name, a game uuid and an
 * optional session uuid, and exposes them through read-only getters. fromUri walks the
 * DeepLinkHelper info one level at a time, and Screens holds the screen names that callers compare
 * against with isScreen.
 */
package com.bravelin.api.data.win.v2;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.tools.DeepLinkHelper;

public class WinGameV2Deeplink {
    private final String screen;
    private final String gameUuid;
    private final String sessionUuid;

    public WinGameV2Deeplink(String screen, String gameUuid, String sessionUuid) {
        this.screen = screen;
        this.gameUuid = gameUuid;
        this.sessionUuid = sessionUuid;
    }

    public boolean hasScreen() {
        return!TextUtils.isEmpty(screen);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so isScreen(null) is true when no screen was
     * parsed.
     */
    public boolean isScreen(String screen) {
        return TextUtils.equals(screen, this.screen);
    }

    public String getScreen() {
        return screen;
    }

    public String getGameUuid() {
        return gameUuid;
    }

    public boolean hasGameUuid() {
        return !TextUtils.isEmpty(gameUuid);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    /**
     * Returns null only for a null uri. Any other uri yields an instance, with all three fields
     * null when the module is not "v2" or the parameter is not "win".
     */
    public static WinGameV2Deeplink fromUri(Uri uri) {
        if (null == uri) { return null; }

        String game_uuid = null;
        String session_uuid = null;
        String screen = null;

        DeepLinkHelper.DeepLinkInfo deep_link = DeepLinkHelper.getInfo(uri);

        // The branches are tried in order and stop at the first match. The third condition assigns
        // game_uuid as a side effect, so a non-empty game uuid is kept even when no subparameter
        // follows it.
        if (!deep_link.hasModule() || !deep_link.is("v2")) {
            // Not a win game v2 intent

        } else if (!deep_link.hasParameter() || !deep_link.isParameter("win")) {
            // Not a win game v2 intent

        } else if (!TextUtils.isEmpty(game_uuid = deep_link.getSubmoduleAsString()) && deep_link.hasSubparameter()) {

            // A subparameter other than "session" is taken directly as the screen name. With
            // "session", the next level gives the session uuid and the level after that gives the
            // screen. A "session" subparameter with no following submodule leaves both the session
            // uuid and the screen null.
            if (!deep_link.isSubparameter("session")) {
                screen = deep_link.getSubparameterAsString();

            } else if (!deep_link.hasSubsubmodule()) {
                // No session uuid given

            } else {
                session_uuid = deep_link.getSubsubmoduleAsString();

                screen = deep_link.getSubsubparameterAsString();
            }
        }

        WinGameV2Deeplink deeplink = new WinGameV2Deeplink(screen, game_uuid, session_uuid);

        return deeplink;
    }

    /**
     * Screen names compared by isScreen and by WinGameV2Session.isCurrentScreen. They are grouped
     * into information screens, end states, card steps and error screens.
     */
    public static class Screens {
        public static final String Info = "wingame_prizes_information";
        public static final String InfoSponsor = "wingame_prizes_information_sponsor";
        public static final String InfoBefore = "wingame_state_before";
        public static final String InfoAfter = "wingame_state_after";

        public static final String EndWon = "wingame_status_won";
        public static final String EndWonAccepted = "wingame_status_won_accepted";
        public static final String EndWonAcceptedPoints = "wingame_status_won_appic_points_accepted";
        public static final String EndWonAcceptedPointsEnd = "wingame_status_won_appic_points_accepted_end";
        public static final String EndWonPrizesSend = "wingame_status_won_prizes_send";

        public static final String EndClaimedTryTomorrow = "wingame_status_won_play_tomorrow";

        public static final String EndLostTryTomorrow = "wingame_status_lost_play_tomorrow";
        public static final String EndLostAfter = "wingame_status_lost_ended";

        public static final String EndDeclined = "wingame_status_declined";
        public static final String EndExpired = "wingame_status_expired";

        public static final String CardsShuffle = "wingame_cards_shuffle";
        public static final String CardsDealt = "wingame_cards_dealt";
        public static final String CardsWon = "wingame_show_cards_won";
        public static final String CardsLost = "wingame_show_cards_lost";
        public static final String CardsPlayAgain = "wingame_show_cards_play_again";

        public static final String ErrorUnderAge = "wingame_under_age";
        public static final String ErrorFraud = "wingame_fraud_suspect";
    }
}
