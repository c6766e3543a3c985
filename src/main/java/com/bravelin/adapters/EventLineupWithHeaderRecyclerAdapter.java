/*
 * Adds sticky area headers and per-area collapsing to the lineup adapter. A performance's header
 * id is its area number, or -1 when there is no performance, no area, or the area is not in the
 * visible set. Two sets drive this: visible areas, which only grow through addAreaVisible, mostly
 * from updatePerformanceVisibility, and collapsed areas, which toggleAreaCollapsed flips.
 * clearAreasVisible has to precede a fresh visibility pass, or stale areas keep their headers.
 * Header views carry their area in their tag and are drawn outlined when collapsed.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;

import java.util.HashSet;

public class EventLineupWithHeaderRecyclerAdapter extends EventLineupRecyclerAdapter implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;
    /**
     * The parent's theme field is private, so this class keeps its own copy, kept in step by the
     * setUI override.
     */
    private UITheme mUI;

    private HashSet<Integer> mVisibleAreas = new HashSet<Integer>();
    private HashSet<Integer> mCollapsedAreas = new HashSet<Integer>();

    public EventLineupWithHeaderRecyclerAdapter(Context context, final View.OnClickListener listener) {
        super(context, listener);
        mInflater = LayoutInflater.from(context);
        setUI(null);
    }

    @Override
    public long getHeaderId(int position) {
        Performances.Performance item = getPerformance(position);
        if (item == null) return -1;
        // if area is no longer visible, not draw header
        return (item.area != null && isAreaVisible(item.area)) ? item.area : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_view_row_event_performance_area_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewhHolder, int position) {
        HeaderViewHolder holder = (HeaderViewHolder) viewhHolder;
        Performances.Performance item = getPerformance(position);

        // The tag is -1 when there is no performance or it has no area.
        holder.itemView.setTag(Integer.valueOf((item != null && item.area != null) ? item.area : -1));
        ViewHelper.setOrHide(holder.mTitle, item == null ? null : item.getAreaName());

        // A missing area is never treated as collapsed.
        boolean isCollapsed = isAreaCollapsed(item != null && item.area != null ? item.area : null);
        toggleAreaUICollapsed(holder.mTitle, isCollapsed);
    }

    public void toggleAreaUICollapsed(TextView mLabel, boolean isCollapsed) {
        // With the default theme, a collapsed header has primary-colored text over the outline
        // drawable, and an expanded one has primary text color over the filled drawable. A custom
        // theme uses black or white text on a black tint instead.
        ViewHelper.setTextColorInt(mLabel, mUI.isDefault() ? (isCollapsed ? mUI.getPrimaryColor() : mUI.getPrimaryTextColor()) : (isCollapsed ? Color.BLACK : Color.WHITE));
        ViewHelper.setBackgroundTintInt(mLabel, mUI.isDefault() ? mUI.getPrimaryColor() : Color.BLACK);
        ViewHelper.setBackgroundResource(mLabel, isCollapsed ? R.drawable.bg_appic_22dp_outline : R.drawable.bg_appic_22dp);
    }

    public void clearAreasVisible() {
        mVisibleAreas.clear();
    }

    public boolean isAreaVisible(Integer area) {
        if(area == null) return true;
        // Compares int values one by one, so a null area is answered before the loop.
        for (Integer area_ : mVisibleAreas) {
            if(area_.intValue() == area.intValue()) return true;
        }
        return false;
    }

    public void addAreaVisible(Integer area) {
        if(area == null) return;
        mVisibleAreas.add(area);
    }

    public void clearAreasCollapsed() {
        mCollapsedAreas.clear();
    }

    public boolean isAreaCollapsed(Integer area) {
        if(area == null) return false;

        for (Integer area_ : mCollapsedAreas) {
            if(area_.intValue() == area.intValue()) return true;
        }
        return false;
    }

    public void addAreaCollapsed(Integer area) {
        if(area == null) return;
        mCollapsedAreas.add(area);
    }

    /**
     * Flips the area's membership in the collapsed set and returns the new state, where true means
     * it is now collapsed.
     */
    public boolean toggleAreaCollapsed(int area) {
        if(isAreaCollapsed(area)) {
            mCollapsedAreas.remove(area);
            return false;
        }
        mCollapsedAreas.add(area);
        return true;
    }

    public void updatePerformanceVisibility(Performances.Performance item, boolean onlyMine) {
        boolean isVisible = true;
        // A performance is visible only if it is selected (when onlyMine is set) and its area is
        // not collapsed. For example, an unselected item with onlyMine true is hidden, and an item
        // in a collapsed area is hidden even if selected.
        isVisible &= (onlyMine ? item.isSelected : true);
        isVisible &= (isAreaCollapsed(item.area) ? false : true);
        // The net effect is hidden = !isVisible, but the field is written only when the value
        // actually changes.
        if(item.hidden == isVisible) {
            item.hidden = !isVisible;
        }
        // The area is marked visible regardless of collapse, so a collapsed area keeps its header.
        // With onlyMine, only areas holding a selected performance get a header.
        if(onlyMine) {
            if(item.isSelected) addAreaVisible(item.area);
        } else {
            addAreaVisible(item.area);
        }
    }

    @Override
    public void setUI(UITheme ui) {
        super.setUI(ui);
        // The parent's setUI has already notified, so a theme change here rebinds twice.
        mUI = ui == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : ui;
        notifyDataSetChanged();
    }
}
