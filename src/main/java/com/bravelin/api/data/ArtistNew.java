/*
 * Compact artist model with id, name, thumbnail, category, follow state and music styles. Music
 * styles come from the music_styles set, or from main_music_style when the set is empty. The
 * translated category and the common and uncommon style lists are computed by superclass helpers
 * that take a VariablesResponse.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Model for artist.
 */
public class ArtistNew extends BaseResponse implements Serializable, HasId {

    public Integer id;

    @Override
    public int getId() {
        // A missing id reads as 0, unlike Album, which uses -1.
        if(id == null) return 0;
        return id;
    }

    public boolean hidden;
    public String name;
    public String thumbnail;
    public String category;

    public String main_music_style;

    private String category_translated;
    /**
     * The previously cached value is passed to the helper, and whatever it returns replaces the
     * cache.
     */
    public String getCategoryTranslated(VariablesResponse variables) {
        category_translated = getCategoryTranslated(category, variables, category_translated);
        return category_translated;
    }

    public Integer followers_count;

    public int getFollowersCount() {
        if(followers_count == null) return 0;
        return followers_count;
    }

    public Boolean is_followed;

    public boolean isFollowed() {
        if(is_followed == null) return false;
        return is_followed;
    }

    public boolean last;

    public HashSet<String> music_styles = new HashSet<>();

    public Collection<String> getMusicStyles() {
        // Recreates the set if deserialization left it null, so callers always get a non-null
        // collection.
        if(music_styles == null)
            music_styles = new HashSet<>();

        // Example: an empty set with main_music_style "x" becomes {"x"}. This changes music_styles
        // itself, so the fallback is stored, not only returned.
        if(music_styles.size() == 0 && !TextUtils.isEmpty(main_music_style))
            music_styles.add(main_music_style);

        return music_styles;
    }

    public ArrayList<String> getMusicStylesTranslatedCommon(VariablesResponse variables, String currentLanguage, Set<String> filters) {
        // Goes through getMusicStyles so the main-style fallback applies; filters is passed on
        // unchanged.
        return getMusicStylesTranslatedCommon(variables, currentLanguage, this.getMusicStyles(), filters);
    }

    public ArrayList<String> getMusicStylesTranslatedUncommon(VariablesResponse variables, String currentLanguage, Set<String> filters) {
        return getMusicStylesTranslatedUncommon(variables, currentLanguage, this.getMusicStyles(), filters);
    }

    /**
     * Also true when only main_music_style is set, because getMusicStyles adds it to the set.
     */
    public boolean hasMusicStyles() {
        return !getMusicStyles().isEmpty();
    }


}
