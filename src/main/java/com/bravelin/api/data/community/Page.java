/*
 * Holds one community page (a user, artist, event, venue, concept or music style) and turns its
 * nullable boxed fields into plain values: a missing Boolean reads as false and a missing Integer
 * as 0. The type string is compared with the TYPE_ constants to pick string resources and to
 * decide which sections a viewer may see. The start and end dates are parsed only when first asked
 * for, then kept. The nested MusicStyles list translates its entries' names from a variables
 * response and builds a cached summary of up to three names, putting the ones the user shares
 * first.
 */
package com.bravelin.api.data.community;

import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.community.PageNotificationsContract;
import com.bravelin.api.contracts.community.PostsMap;
import com.bravelin.api.data.Address;
import com.bravelin.api.data.BaseVariable;
import com.bravelin.api.data.HasId;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.Variable;
import com.bravelin.tools.Flags;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class Page extends BaseResponse implements Serializable, HasUuid, HasId {

    /**
     * Types are matched with TextUtils.equals, so matching is exact and case-sensitive;
     * TYPE_PROFILE and TYPE_TICKET are not checked by any is* helper in this class.
     */
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_MUSIC_STYLE = "category";
    public static final String TYPE_ARTIST = "artist";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_VENUE = "venue";
    public static final String TYPE_CONCEPT = "concept";

    public static final String TYPE_TICKET = "tickets";

    public static final String TYPE_USER = "user";

    private static final String STATUS_FOLLOWING = "following";

    /**
     * Transient, so Java serialization skips it and a deserialized copy reads false.
     */
    public transient boolean _is_from_session;

    /**
     * Private: callers reach it only through getId, which prefers source_id over it.
     */
    private Integer id;
    public String uuid;
    public String type;
    public String name;
    public String description;
    public Photo profile_photo;
    public String photo;
    public String thumbnail;
    public Address address;
    public String city;
    public String country;
    public String start;
    public String end;
    public Boolean is_followed;
    public Boolean is_private;
    public Boolean is_owned;
    public Boolean is_friend;
    public Boolean disable_followers;
    public Boolean show_followers;
    public Boolean show_following;
    /**
     * Starts non-null, but hasMusicStyles still checks for null because the public field can be
     * reassigned.
     */
    public MusicStyles music_styles = new MusicStyles();
    public String status;
    public String role;
    public Boolean posting_allowed;
    public Categories feed_posts = new Categories();
    public PageNotificationsContract settings;
    public Integer age;
    public Integer source_id;
    public Integer followers_count;
    public String  web_page;
    public String facebook;
    public String twitter;
    public String instagram;
    public String soundcloud;
    public String youtube;
    public String snapchat;
    public String spotify;
    public String tiktok;
    public String partyflock;

    public static class Categories extends PostsMap<Integer> {}

    /**
     * These four Calendar caches are not transient, so a serialized Page carries them along. Once
     * filled, they do not change if start or end is edited later.
     */
    private Calendar start_date = null;
    private Calendar end_date = null;

    private Calendar min_date = null;
    private Calendar max_date = null;

    public boolean isFollowersDisabledByUser() {
        return disable_followers!=null && disable_followers;
    }

    private boolean isShowFollowers() {
        return show_followers!=null && show_followers;
    }

    private boolean isShowFollowing() {
        return show_following!=null && show_following;
    }

    /**
     * The order of checks matters. An owner always sees followers, even on a private page. For
     * anyone else, followers are hidden unless show_followers is true. For example, a public page
     * that is not owned, with disable_followers and show_followers both null, returns true.
     */
    public boolean isFollowersDisabled() {
        if (isOwned())
            return false; // always show to owner
        if (isPrivate())
            return true; // this page is private
        if (isFollowersDisabledByUser())
            return true; // user decided to disable followers
        return isShowFollowers() == false; // hidden unless the user chose to show them
    }

    public boolean isFollowingDisabled() {
        if (isOwned())
            return false; // always show to owner
        return isShowFollowing() == false;
    }

    public boolean shouldExpandInfo() {
        return isArtist();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a page with a null type matches isType(null).
     */
    private static boolean isType(String type, String otherType) {
        return TextUtils.equals(type, otherType);
    }

    public boolean isType(String typeToCheck) {
        return Page.isType(typeToCheck, this.type);
    }

    public boolean hasType() {
        return !TextUtils.isEmpty(type);
    }

    public boolean isArtist() {
        return isType(TYPE_ARTIST);
    }

    public boolean isVenue() {
        return isType(TYPE_VENUE);
    }

    public boolean isEvent() {
        return isType(TYPE_EVENT);
    }

    public boolean isConcept() {
        return isType(TYPE_CONCEPT);
    }

    public boolean isMusicStyle() {
        return isType(TYPE_MUSIC_STYLE);
    }

    public boolean isUser() {
        return isType(TYPE_USER);
    }

    public boolean isPostingAllowed() {
        return posting_allowed==null?false:posting_allowed;
    }

    public boolean isPrivate() {
        return is_private == null ? false : is_private;
    }

    public boolean isRole(String role_name) {
        return TextUtils.equals(this.role, role_name);
    }

    public static class Roles {
        public static final String Organizer = "organizer";
        public static final String Host = "host";
    }

    /**
     * Organizer and host roles take precedence; otherwise it falls back to the type label, which
     * may be R.string.empty.
     */
    public int getRoleTranslation() {
        if (isRole(Roles.Organizer))
            return R.string.page_role_organizer;
        else if (isRole(Roles.Host))
            return R.string.page_role_host;
        else
            return getTypeDisplayName();
    }

    public int getSourceId() {
        return source_id == null ? 0 : source_id;
    }

    public int getTypeDisplayName() {
        return getTypeDisplayName(type);
    }

    /**
     * For example, "user" gives R.string.profile. "profile", "tickets", null and any unknown type
     * give R.string.empty.
     */
    public static int getTypeDisplayName(String type){
        if (isType(type, TYPE_EVENT))
            return R.string.event;
        else if (isType(type, TYPE_USER))
            return R.string.profile;
        else if (isType(type, TYPE_ARTIST))
            return R.string.artist;
        else if (isType(type, TYPE_VENUE))
            return R.string.venue;
        else if (isType(type, TYPE_CONCEPT))
            return R.string.concept;
        else if (isType(type, TYPE_MUSIC_STYLE))
            return R.string.music_style;
        return R.string.empty;
    }

    public int getTypeDisplayNamePlural() {
        if (isEvent())
            return R.string.search_categories_events;
        else if (isUser())
            return R.string.search_categories_people;
        else if (isArtist())
            return R.string.search_categories_artists;
        else if (isVenue())
            return R.string.search_categories_venues;
        else if (isConcept())
            return R.string.search_categories_concepts;
        else if (isMusicStyle())
            return R.string.music_styles;
        return R.string.empty;
    }

    public int getDescriptionDisplayName() {
        return isUser() || isArtist() ? R.string.biography : R.string.description;
    }

    /**
     * source_id wins whenever it is present. For example, source_id 42 with id 7 gives 42;
     * source_id null with id 7 gives 7; both null gives 0.
     */
    @Override
    public int getId() {
        if (source_id == null)
            return id == null ? 0 : id.intValue();
        return source_id.intValue();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public boolean uuidEquals(String uuid) {
        return TextUtils.equals(this.uuid, uuid);
    }

    public boolean uuidEquals(Page page) {
        // A null page is compared as a null uuid, so it matches a page whose own uuid is null.
        return TextUtils.equals(uuid, page == null ? null : page.getUuid());
    }

    public boolean isFriend() {
        return is_friend==null?false:is_friend;
    }

    public boolean isOwned() {
        return is_owned==null?false:is_owned;
    }

    private boolean isStatus(String status_name) {
        return TextUtils.equals(this.status, status_name);
    }

    public boolean isStatusFollowing() {
        return isStatus(STATUS_FOLLOWING);
    }

    public boolean hasProfilePhotoThumbnail() {
        return this.profile_photo != null && this.profile_photo.hasThumbnail();
    }

    public String getProfilePhoto() {
        // Candidates are passed in order of preference: first the profile_photo thumbnail, only
        // when hasThumbnail says one exists, then the thumbnail field, then the photo field.
        return Tools.getFirstNotEmpty(hasProfilePhotoThumbnail() ? profile_photo.getThumbnail() : null, thumbnail, photo);
    }

    public boolean hasProfilePhotoPlaceholder() {
        // This is not simply the negation of hasProfilePhotoThumbnail: a photo with a thumbnail
        // but an id of 0 or less still counts as a placeholder.
        return this.profile_photo == null || profile_photo.getId() <= 0 || TextUtils.isEmpty(profile_photo.getThumbnail());
    }

    public boolean hasAddress() {
        return address != null;
    }

    public boolean hasMusicStyles() {
        return this.music_styles != null && !this.music_styles.isEmpty();
    }

    public boolean hasAge() {
        return getAge() > 0;
    }

    public int getAge() {
        return age != null ? age.intValue() : 0;
    }

    public int getFollowersCount() {
        return followers_count == null ? 0 : followers_count.intValue();
    }

    public boolean isFollowed() {
        return this.is_followed == null ? false : this.is_followed;
    }

    /**
     * The cache is null at this point, so the second argument passed is null. If parsing yields
     * null, the string is parsed again on every call.
     */
    private Calendar getStartDate() {
        if (start_date == null)
            start_date = BaseResponse.getDate(start, start_date);
        return start_date;
    }

    private Calendar getEndDate() {
        if (end_date == null)
            end_date = BaseResponse.getDate(end, end_date);
        return end_date;
    }

    /**
     * Computed from both parsed dates and cached once non-null. The earlier of start and end can
     * therefore come from either field.
     */
    public Calendar getMinDate() {
        if (min_date == null)
            min_date = BaseResponse.getMinDate(getStartDate(), getEndDate());
        return min_date;
    }

    public Calendar getMaxDate() {
        if (max_date == null)
            max_date = BaseResponse.getMaxDate(getStartDate(), getEndDate());
        return max_date;
    }

    public String getCountryFlagEmoji() {
        return Flags.getEmoji(this.country);
    }

    public boolean hasFacebook() {
        return !TextUtils.isEmpty(this.facebook);
    }

    public boolean hasTwitter() {
        return !TextUtils.isEmpty(this.twitter);
    }

    public boolean hasInstagram() {
        return !TextUtils.isEmpty(this.instagram);
    }

    public boolean hasSoundcloud() {
        return !TextUtils.isEmpty(this.soundcloud);
    }

    public boolean hasYoutube() {
        return !TextUtils.isEmpty(this.youtube);
    }

    public boolean hasSnapchat() {
        return !TextUtils.isEmpty(this.snapchat);
    }

    public boolean hasSpotify() {
        return !TextUtils.isEmpty(this.spotify);
    }

    public boolean hasTiktok() {
        return !TextUtils.isEmpty(this.tiktok);
    }

    public boolean hasPartyflock() {
        return !TextUtils.isEmpty(this.partyflock);
    }

    public String getFacebook() {
        return this.facebook;
    }

    public String getTwitter() {
        return this.twitter;
    }

    public String getInstagram() {
        return this.instagram;
    }

    public String getSoundcloud() {
        return this.soundcloud;
    }

    public String getYoutube() {
        return this.youtube;
    }

    public String getSnapchat() {
        return this.snapchat;
    }

    public String getSpotify() {
        return this.spotify;
    }

    public String getTiktok() {
        return this.tiktok;
    }

    public String getPartyflock() {
        return this.partyflock;
    }

    public boolean hasSettings() {
        return this.settings != null;
    }

    public boolean hasAnyNotification() {
        // True when upcoming-event notifications are on, or when post settings exist and
        // anyPosts(true) reports some. With no settings at all, it is always false.
        return hasSettings() && (settings.isUpcomingEvents() || (settings.hasPosts() && settings.anyPosts(true)));
    }

    /**
     * translationLanguage and the top-three cache are both state on the list itself. They are
     * serialized along with it, because neither field is transient.
     */
    public static class MusicStyles extends ArrayList<MusicStyle> implements Serializable {
        private String translationLanguage;
        private String top3CommonMusicStylesTranslated = null;

        public void ensureTranslated(VariablesResponse vr, String language) {
            if (vr == null) return;
            if (vr.variables == null || vr.variables.isEmpty())
                return;
            if (TextUtils.isEmpty(language))
                return; // don't modify anything
            // A repeat call with the same language returns at once. The language is recorded only
            // when the music-style variable is found, so a failed lookup leaves the list eligible
            // for a later attempt.
            if (TextUtils.equals(translationLanguage, language))
                return; // already translated, or original language

            // fix translation
            Variable options = vr.variables.getVariable("variable_music_style");

            if (options != null) {
                // Set before the loop runs, so entries without a matching option keep their
                // current name and are not retried for this language.
                translationLanguage = language; // mark as translated when possible
                for (MusicStyle page_music_style : this) {
                    if (page_music_style == null)
                        continue;
                    BaseVariable variable = options.getOption(page_music_style.key);
                    if (variable == null)
                        continue;

                    String translation = variable.getTranslation(language);
                    // The name is overwritten in place. Lookups always go by key, so a later call
                    // with a different language still finds its options.
                    page_music_style.name = translation;
                }
            }
        }

        // get existing common (!)
        public ArrayList<MusicStyle> getCommon(Set<String> user_music_styles) {
            // Keeps the list's own order and matches on key, not on the display name.
            ArrayList<MusicStyle> common = new ArrayList<MusicStyle>();
            if (this.isEmpty() || user_music_styles==null || user_music_styles.isEmpty())
                return common;
            for (MusicStyle page_music_style : this) {
                if (!user_music_styles.contains(page_music_style.key))
                    continue; // skip this one
                common.add(page_music_style);
            }
            return common;
        }

        public ArrayList<MusicStyle> getUncommon(Set<String> user_music_styles) {
            ArrayList<MusicStyle> uncommon = new ArrayList<MusicStyle>();
            if (this.isEmpty())
                return uncommon;
            for (MusicStyle page_music_style : this) {
                // With no user styles, every entry counts as uncommon. getCommon and getUncommon
                // together therefore return each entry exactly once.
                if (user_music_styles == null || user_music_styles.isEmpty()) {
                    // no music styles set
                    uncommon.add(page_music_style);
                } else {
                    if (user_music_styles.contains(page_music_style.key))
                        continue; // skip common element
                    uncommon.add(page_music_style);
                }
            }
            return uncommon;
        }

        public String getTop3TranslatedCommonThenUncommon(VariablesResponse vr, String language, Set<String> user_music_styles) {
            // The cached string is not tied to the language or the user's styles.
            // clearMainCommonMusicStylesTranslated must be called before the result can reflect
            // new inputs.
            if (top3CommonMusicStylesTranslated == null) {
                ensureTranslated(vr, language);
                ArrayList<MusicStyle> top = new ArrayList<MusicStyle>();
                top.addAll(getCommon(user_music_styles)); // get common
                top.addAll(getUncommon(user_music_styles)); // get uncommon
                int top_size = top.size();
                // For example, common [Techno] and uncommon [House, Trance, Disco] give Techno,
                // House, Trance. With fewer than three styles, the remaining slots are null.
                String[] items = new String[] {
                        top_size > 0 ? top.get(0).name : null, // top 1st
                        top_size > 1 ? top.get(1).name : null, // top 2nd
                        top_size > 2 ? top.get(2).name : null, // top 3rd
                };
                top3CommonMusicStylesTranslated = Tools.join(", ", items); // cache
            }
            return top3CommonMusicStylesTranslated;
        }

        public void clearMainCommonMusicStylesTranslated() {
            top3CommonMusicStylesTranslated = null;
        }

    }

    /**
     * key is what translation lookup and the common/uncommon matching use; name is the text that
     * gets shown and overwritten by translation.
     */
    public static class MusicStyle implements Serializable, HasUuid {
        public String key;
        public String name;
        public String uuid;

        public MusicStyle() {

        }

        public MusicStyle(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getUuid() {
            return uuid;
        }

        public boolean hasUuid() {
            return !TextUtils.isEmpty(this.uuid);
        }

    }

}
