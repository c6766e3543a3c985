/*
 * Builds, parses and uploads referral strings made of tilde-separated parts. parse splits a raw
 * referral and lets detectSetStatuses turn each part carrying a status prefix into a
 * ReferralSetStatus entry. It then assigns the remaining parts to source, promo code, wingame code
 * or sharing uuid, by part count and by length. send reads the codes saved by ReferrerReceiver and
 * posts each one to the API with the session token. A code is removed from storage only after a
 * successful response, so failed posts stay saved for a later call.
 */
package com.bravelin.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.BaseContract;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.PostReferrerContract;
import com.bravelin.api.data.HasId;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.Tools;
import com.bravelin.view.activity.shop.InviteActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ReferralManager
{
    /**
     * Joins parts in create and splits them in parse; String.split treats it as a regex, where a
     * tilde has no special meaning.
     */
    public static final String REFERRAL_SEPARATOR = "~";

    /**
     * Status prefixes matched by detectSetStatuses. For the event, artist and profile prefixes the
     * rest of the part is parsed as an int id; for space and ticket it is kept as a uuid or code
     * string.
     */
    public static final String REFERRAL_ARTIST_FOLLOWING_PREFIX = "a2_";
    public static final String REFERRAL_EVENT_ATTENDING_PREFIX = "e1_";
    public static final String REFERRAL_EVENT_INTERESTED_PREFIX = "e2_";
    public static final String REFERRAL_PROFILE_FOLLOWING_PREFIX = "p2_";
    public static final String REFERRAL_SPACE_FOLLOWING_PREFIX = "s2_";
    public static final String REFERRAL_TICKET_CODE_PREFIX = "t0_";

    /**
     * Values passed as the action argument of create, which parse reads back as source from the
     * first part.
     */
    public static final String REFERRAL_SOURCE_VENUE = "sv";
    public static final String REFERRAL_SOURCE_PRODUCT = "ps";
    public static final String REFERRAL_SOURCE_EVENT = "se";
    public static final String REFERRAL_SOURCE_EVENT_MAP = "em";
    public static final String REFERRAL_SOURCE_INVITE_NEW_MEMBER = "inm";
    public static final String REFERRAL_SOURCE_WIN_GAME_WON = "wgw";
    public static final String REFERRAL_SOURCE_WIN_GAME_UPCOMING = "wgu";
    public static final String REFERRAL_SOURCE_WIN_GAME_ACTIVE = "wga";
    public static final String REFERRAL_SOURCE_EXCLUSIVE_WIN_GAME_UPCOMING = "ewgu";
    public static final String REFERRAL_SOURCE_EXCLUSIVE_WIN_GAME_ACTIVE = "ewga";

    /**
     * Uploads every stored code. A null or empty token returns at once and leaves the codes saved.
     * Empty entries are skipped, and each code is sent by its own call, so one failure does not
     * stop the others.
     */
    public static void send(Context context, String token)
    {
        if (TextUtils.isEmpty(token))
            return;

        Set<String> referrals = ReferrerReceiver.getPromoCode(context);
        if (referrals == null)
            return;

        for (String referralCode : referrals)
        {
            if (TextUtils.isEmpty(referralCode))
                continue;
            send(token, referralCode);
        }
    }

    /**
     * Builds a client authorized with the token and queues the post; the call is asynchronous, so
     * this method returns before the outcome is known. Any exception while building or queueing is
     * logged and swallowed. Removal happens only on a successful HTTP response. After an HTTP
     * error or onFailure the code stays stored and is sent again on the next send, and the removal
     * uses the application context because the caller's context is not kept.
     */
    private static void send(String token, final String referral)
    {
        try {
            AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
            client
                    .sendReferral(new PostReferrerContract(referral, BaseApplication.getDeviceIdInternal()))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            if (!response.isSuccessful())
                                return;

                            ReferrerReceiver.remove(BaseApplication.getAppContext(), referral);
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                        }
                    });
        } catch (Throwable e) {
            Timber.e(e, "Sending referral link to api");
        }
    }

    /**
     * Pairs the action with the current user's promo code from InviteActivity.
     */
    public static String create(String action)
    {
        String promoCode = InviteActivity.getPromoCode(BaseApplication.getAppContext(), true);
        return Tools.join(REFERRAL_SEPARATOR, new String[] { action, promoCode });
    }

    /**
     * Same shape, but the caller supplies the wingame code instead of the promo code.
     */
    public static String create(String action, String wingameCode)
    {
        return Tools.join(REFERRAL_SEPARATOR, new String[] { action, wingameCode });
    }

    /**
     * Returns, in their original order, the parts that carry none of the status prefixes, and adds
     * a ReferralSetStatus to result for each part that does. Empty parts are kept, so they still
     * count toward the part count that parse uses.
     */
    private static String[] detectSetStatuses(String[] parts, ReferralResult result)
    {
        List<String> clean = new ArrayList<>();
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            if (TextUtils.isEmpty(part)) {
                clean.add(part);
                continue;
            }

            // Matching uses a lowercased, trimmed copy and contains, so a prefix anywhere in the
            // part counts and the first prefix checked in this order wins. For example, "E1_42"
            // becomes "e1_42" and then an event attending status with id 42.
            part = part.toLowerCase().trim();
            if (part.contains(REFERRAL_EVENT_ATTENDING_PREFIX)) {
                // A non-numeric remainder makes parseInt throw; the error is logged and the part
                // is still dropped, because continue follows the catch.
                try {
                    ReferralResult.ReferralSetStatus status = new ReferralResult.ReferralSetStatus();
                    status.id = Integer.parseInt(part.replace(REFERRAL_EVENT_ATTENDING_PREFIX, ""));
                    status.type = "event";
                    status.action = "attending";
                    result.setStatuses.add(status);
                } catch (Throwable e) {
                    Timber.e(e);
                }
                continue;
            }

            if (part.contains(REFERRAL_EVENT_INTERESTED_PREFIX)) {
                try {
                    ReferralResult.ReferralSetStatus status = new ReferralResult.ReferralSetStatus();
                    status.id = Integer.parseInt(part.replace(REFERRAL_EVENT_INTERESTED_PREFIX, ""));
                    status.type = "event";
                    status.action = "interested";
                    result.setStatuses.add(status);
                } catch (Throwable e) {
                    Timber.e(e);
                }
                continue;
            }

            if (part.contains(REFERRAL_ARTIST_FOLLOWING_PREFIX)) {
                try {
                    ReferralResult.ReferralSetStatus status = new ReferralResult.ReferralSetStatus();
                    status.id = Integer.parseInt(part.replace(REFERRAL_ARTIST_FOLLOWING_PREFIX, ""));
                    status.type = "artist";
                    status.action = "following";
                    result.setStatuses.add(status);
                } catch (Throwable e) {
                    Timber.e(e);
                }
                continue;
            }

            if (part.contains(REFERRAL_PROFILE_FOLLOWING_PREFIX)) {
                try {
                    ReferralResult.ReferralSetStatus status = new ReferralResult.ReferralSetStatus();
                    status.id = Integer.parseInt(part.replace(REFERRAL_PROFILE_FOLLOWING_PREFIX, ""));
                    status.type = "profile";
                    status.action = "following";
                    result.setStatuses.add(status);
                } catch (Throwable e) {
                    Timber.e(e);
                }
                continue;
            }

            if (part.contains(REFERRAL_SPACE_FOLLOWING_PREFIX)) {
                try {
                    ReferralResult.ReferralSetStatus status = new ReferralResult.ReferralSetStatus();
                    status.uuid = part.replace(REFERRAL_SPACE_FOLLOWING_PREFIX, "");
                    status.type = "space";
                    status.action = "following";
                    result.setStatuses.add(status);
                } catch (Throwable e) {
                    Timber.e(e);
                }
                continue;
            }

            if (part.contains(REFERRAL_TICKET_CODE_PREFIX)) {
                try {
                    ReferralResult.ReferralSetStatus status = new ReferralResult.ReferralSetStatus();
                    status.code = part.replace(REFERRAL_TICKET_CODE_PREFIX, "");
                    status.type = "ticket";
                    status.action = "apply";
                    result.setStatuses.add(status);
                } catch (Throwable e) {
                    Timber.e(e);
                }
                continue;
            }

            // Keeps the original part, not the lowercased copy.
            clean.add(parts[i]);
        }

        return clean.toArray(new String[0]);
    }

    /**
     * Returns null for empty input or for any string containing "utm_". Example: "se~abcdefg~e1_5"
     * splits into three parts, and the e1_ part becomes a status. The two parts left give source
     * "se" and promo code "abcdefg", which has seven characters.
     */
    public static ReferralResult parse(String rawReferral)
    {
        if (TextUtils.isEmpty(rawReferral))
            return null;

        if (TextUtils.indexOf(rawReferral, "utm_") != -1)
            return null;

        ReferralResult result = new ReferralResult();

        String[] parts = rawReferral.split(REFERRAL_SEPARATOR);

        parts = detectSetStatuses(parts, result);

        // Three or more parts are taken by position, with no length checks; any parts after the
        // third are ignored.
        if (parts.length > 2) {
            result.source = parts[0];
            result.promo_code = parts[1];
            result.wingame_code = parts[2];

        } else if (parts.length > 1) {
            result.source = parts[0];
            if (ReferralResult.isPromoCode(parts[1])) {
                result.promo_code = parts[1];
            } else {
                if (ReferralResult.isWinGameCode(parts[1])) {
                    result.wingame_code = parts[1];
                } else {
                    result.sharing_uuid = parts[1];
                }
            }

        } else
            if (parts.length > 0) {
                result.sharing_uuid = parts[0];
            }

        return result;
    }

    /**
     * Parsed form of a referral. Any string field may stay null, and setStatuses starts as an
     * empty list.
     */
    public static class ReferralResult extends BaseContract
    {
        public String source;
        public String promo_code;
        public String wingame_code;
        public String sharing_uuid;
        public ArrayList<ReferralSetStatus> setStatuses = new ArrayList<>();

        /**
         * One status action taken from a referral. id is set for the event, artist and profile
         * types, uuid for space and code for ticket; the other fields keep their defaults of 0 or
         * null.
         */
        public static class ReferralSetStatus implements Serializable, HasId, HasUuid {
            public int id;
            public String uuid;
            public String code;
            public String type;
            public String action;

            public boolean isType(String type) {
                return TextUtils.equals(this.type, type);
            }

            public boolean isAction(String action) {
                return TextUtils.equals(this.action, action);
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public String getUuid() {
                return uuid;
            }
        }

        public boolean isWinGameCode() {
            return isWinGameCode(wingame_code);
        }

        public boolean isPromoCode() {
            return isPromoCode(promo_code);
        }

        /**
         * Both checks go by length alone, six characters for a wingame code and seven for a promo
         * code, and never look at the characters themselves.
         */
        public static boolean isWinGameCode(String code) {
            return (!TextUtils.isEmpty(code) && (code.length() == 6));
        }

        public static boolean isPromoCode(String code)
        {
            return (!TextUtils.isEmpty(code) && (code.length() == 7));
        }

        public boolean isSharingUuid() {
            return !TextUtils.isEmpty(sharing_uuid);
        }
    }

    /**
     * Stores the link's reference id through ReferrerReceiver.store, which parses and saves it. It
     * then uploads all stored codes at once with the current session token, and without a token
     * the codes simply stay stored.
     */
    public static void handleDeeplink(Context context, DeepLinkHelper.DeepLinkInfo info)
    {
        if (context == null || info == null)
            return;

        ReferrerReceiver.store(context, info.queryParameterReferenceId);
        send(context, Session.instance().getToken());
    }
}
