/*
 * Holds a lighter venue record than VenueNew, with getters that turn absent wrapper values into
 * false, zero or -1, and a cached category translation.
 */
package com.bravelin.api.data;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;

import java.io.Serializable;

public class VenueNewLight extends BaseResponse implements Serializable, HasId {

    private static final long serialVersionUID = 8653392933211154818L;

    public Integer id;
    public String name;
    public String city;
    public String category;
    public String thumbnail;
    public Double distance;


    public Integer visitors_count;
    public Integer followers_count;
    public Boolean is_followed;
    public boolean has_bar_deal;
    public Boolean is_highlighted;

    public boolean isHighlighted() {
        return is_highlighted != null && is_highlighted;
    }

    public boolean isHeader;

    private String category_translated;

    @Override
    public int getId() {
        // A missing id becomes -1 and is stored.
        if (id == null) {
            id = -1;
        }

        return id;
    }


    public boolean hasBarDeal() {
        return has_bar_deal;
    }

    public boolean isFollowed() {
        return is_followed != null && is_followed;
    }

    public int getVisitorsCount() {
        return visitors_count == null ? 0 : visitors_count;
    }

    public int getFollowersCount() {
        return followers_count == null ? 0 : followers_count;
    }

    /**
     * Returns only the city.
     */
    public String getFullAddress() {
        return city;
    }

    public String getCategoryTranslated(VariablesResponse variables) {
        // Caches the translated category the same way VenueNew does.
        category_translated = getCategoryTranslated(category, variables, category_translated);

        return category_translated;
    }

    public double getDistance() {
        // A missing distance reads as 0, which cannot be told apart from a real zero distance.
        return distance == null ? 0 : distance;
    }
}
