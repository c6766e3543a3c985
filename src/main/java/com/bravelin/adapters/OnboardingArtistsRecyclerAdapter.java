/*
 * A RecyclerView adapter for an onboarding artist list that holds header, search, placeholder and
 * artist rows in one list of plain objects. getItemViewType picks a view type from each entry's
 * class, onCreateViewHolder inflates the matching layout and attaches the shared click listener,
 * and onBindViewHolder fills the row. Each bound row and its clickable children are tagged with
 * their position, so the listener can map a click back to an entry through getItem(View). Some
 * methods treat fixed positions specially: setReason redraws index 0, refreshSearch redraws index
 * 1, and the progress and no-results placeholders always go at index 2.
 */
package com.bravelin.adapters;

import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.OnboardingActivity;

import java.util.ArrayList;
import java.util.Collection;

public class OnboardingArtistsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries of any class; an entry's class alone decides which row type it is drawn as.
     */
    private final ArrayList<Object> mData = new ArrayList<>();
    private final OnboardingActivity.Session session;
    private final View.OnClickListener listener;
    private final TextWatcher searchTextWatcher;
    private final VariablesResponse variables;
    /**
     * Chooses the header description: 2 or 4 select the alternate text, and any other value,
     * including the default 0, selects the default text.
     */
    private int reason;

    public OnboardingArtistsRecyclerAdapter(OnboardingActivity.Session session, View.OnClickListener listener, TextWatcher searchTextWatcher) {
        this.session = session;
        this.listener = listener;
        this.searchTextWatcher = searchTextWatcher;
        this.variables = AssetsManager.getVariablesSafe(BaseApplication.getAppContext());
    }

    public void setReason(int reason) {
        this.reason = reason;
        // Only position 0 is redrawn, which assumes the header sits there; an empty list has
        // nothing to redraw.
        if (getItemCount() > 0) {
            notifyItemChanged(0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof ArtistNew) {
            return ProfileViewHolder.TYPE;
        }
        if (item instanceof Header) {
            return HeaderViewHolder.TYPE;
        }
        if (item instanceof Search) {
            return SearchViewHolder.TYPE;
        }
        if (item instanceof Progress) {
            return ProgressViewHolder.TYPE;
        }
        if (item instanceof Empty) {
            return NoResultsViewHolder.TYPE;
        }
        // Any object that is not one of the five known classes is drawn as a blank row with type
        // 5.
        return EmptyViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case HeaderViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_header_onboarding_artists, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new HeaderViewHolder(view);
            }
            case SearchViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_header_onboarding_artists_search, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new SearchViewHolder(view, listener, searchTextWatcher);
            }
            case NoResultsViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_onboarding_3_artists, parent, false);
                return new NoResultsViewHolder(view);
            }
            case ProgressViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_onboarding_artists_progress, parent, false);
                return new ProgressViewHolder(view);
            }
            case EmptyViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            case ProfileViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_search_results_artist, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new ProfileViewHolder(view, listener);
            }
        }
        // Every type that getItemViewType returns is handled above, so this is reached only for a
        // type this adapter never produces.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) vh;
            // The tag records the row's position so that getPosition can later resolve a click on
            // this view to its entry.
            ViewHelper.setTag(position, holder.itemView);
            Header item = (Header) mData.get(position);
            // For example, reason 4 gives the alternate description and reason 3 gives the default
            // one.
            ViewHelper.setOrHide(holder.mDesc, (reason == 2 || reason == 4) ? R.string.onboarding_3_artists_desc1_wga_wgw : R.string.onboarding_3_artists_desc1_default);
        } else if (vh instanceof SearchViewHolder) {
            SearchViewHolder holder = (SearchViewHolder) vh;
            ViewHelper.setTag(position, holder.itemView, holder.mSearch);
            Search item = (Search) mData.get(position);
            // detach the watcher so that restoring the filter text doesn't trigger a search
            holder.mSearch.removeTextChangedListener(searchTextWatcher);
            ViewHelper.set(holder.mSearch, session.artistsFilter.name, "");
            // Re-adding after the removal leaves exactly one registration of the watcher,
            // including the one the SearchViewHolder constructor added, so user typing still
            // reaches it.
            holder.mSearch.addTextChangedListener(searchTextWatcher);
        } else if (vh instanceof ProfileViewHolder) {
            ProfileViewHolder holder = (ProfileViewHolder) vh;
            // The photo and both follow buttons get the same tag, so a click on any of them
            // resolves to this artist.
            ViewHelper.setTag(position, holder.itemView, holder.mPhoto, holder.mFollow, holder.mFollowing);
            ArtistNew item = (ArtistNew) mData.get(position);
            ViewHelper.set(holder.mPhoto, item.thumbnail, false);
            ViewHelper.setOrHide(holder.mName, item.name);
            // Exactly one of the two follow states is shown, depending on isFollowed.
            ViewHelper.setVisible(holder.mFollowing, item.isFollowed());
            ViewHelper.setVisible(holder.mFollow, !item.isFollowed());
        } else if (vh instanceof NoResultsViewHolder) {
            NoResultsViewHolder holder = (NoResultsViewHolder) vh;
            Empty item = (Empty) mData.get(position);
            // "-" is passed as the fallback text for the title.
            ViewHelper.set(holder.mTitle, item.title, "-");
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // helpers

    public int getPosition(View view) {
        // A view with no tag yields -1, which getItem(int) then turns into null.
        Integer tag = (Integer) view.getTag();
        return tag == null ? -1 : tag;
    }

    public Object getItem(View view) {
        return getItem(getPosition(view));
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing; with 5 entries, both -1 and 5
        // return null.
        return position >= 0 && mData.size() > position ? mData.get(position) : null;
    }

    // data

    public void clear() {
        // clear, addAll and clearAfter change the data without any notify call, so the caller must
        // refresh the list afterwards.
        mData.clear();
    }

    public void addAll(Collection<Object> collection) {
        if (collection != null && !collection.isEmpty()) {
            for (Object object : collection) {
                // Null entries are dropped, so a null item never reaches getItemViewType.
                if (object == null) {
                    continue;
                }
                mData.add(object);
            }
        }
    }

    /**
     * Keeps entries 0 through position and removes every later one, working from the end so
     * indexes don't shift. With 6 entries and position 2, it removes 5, 4 and 3 and returns 3.
     * Position -1 empties the list.
     */
    public int clearAfter(int position) {
        if (mData == null) {
            return position;
        }
        int count = 0;
        for (int i = mData.size() - 1; i > position; i--) {
            mData.remove(i);
            count++;
        }
        return count;
    }

    // UI

    public void addProgress() {
        // Index 2 is the first slot after the header and search rows; a progress row already there
        // makes this a no-op.
        if (mData.size() > 2 && (mData.get(2) instanceof Progress)) {
            return;
        }
        // A no-results row at index 2 is removed first, so only one placeholder occupies that
        // slot.
        removeEmpty();
        // Inserting at 2 requires at least two entries already in the list.
        mData.add(2, new Progress());
        notifyItemInserted(2);
    }

    public void removeProgress() {
        if (mData.size() > 2 && (mData.get(2) instanceof Progress)) {
            mData.remove(2);
            notifyItemRemoved(2);
        }
    }

    public void addEmpty(String title) {
        // An existing progress row is removed, and an existing no-results row is reused with its
        // title replaced and redrawn, instead of inserting a second one.
        if (mData.size() > 2) {
            removeProgress();
            Object object = mData.size() > 2 ? mData.get(2) : null;
            if (object instanceof Empty) {
                ((Empty) object).title = title;
                notifyItemChanged(2);
                return;
            }
        }
        // Reached when the list has two or fewer entries or index 2 holds something else; it needs
        // at least two entries to insert at 2.
        mData.add(2, new Empty(title));
        notifyItemInserted(2);
    }

    public void removeEmpty() {
        if (mData.size() > 2 && mData.get(2) instanceof Empty) {
            mData.remove(2);
            notifyItemRemoved(2);
        }
    }

    public void refreshSearch() {
        // Redraws the search row at index 1, which reloads the field from
        // session.artistsFilter.name.
        notifyItemChanged(1);
    }

    // classes

    public static class Header {
    }

    public static class Search {
    }

    public static class Empty {
        public String title;

        public Empty(String title) {
            this.title = title;
        }
    }

    public static class Progress {
    }

    // holders

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final TextView mTitle, mDesc;

        public HeaderViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mDesc = view.findViewById(R.id.desc);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        /**
         * INDEX matches the position that refreshSearch redraws.
         */
        public static final int TYPE = 1, INDEX = 1;
        public final EditText mSearch;
        public final View mSearchClearView;

        public SearchViewHolder(View view, View.OnClickListener listener, TextWatcher textWatcher) {
            super(view);
            mSearchClearView = view.findViewById(R.id.search_clear);
            mSearch = view.findViewById(R.id.search);
            // notify the listener when the search field is tapped
            mSearch.setOnTouchListener((v, event) -> {
                // A finished tap on the field is forwarded to the shared click listener.
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onClick(v);
                }
                // Returning false lets the EditText still handle the touch itself, including focus
                // and cursor placement.
                return false;
            });
            mSearch.addTextChangedListener(textWatcher);
            mSearch.addTextChangedListener(new ClearTextWatcher(mSearchClearView));
            mSearch.setOnEditorActionListener((v, actionId, event) -> {
                // Either the keyboard's search action or an Enter key event counts as submitting.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    BaseActivity.hideKeyboard(ViewHelper.getActivity(v));
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    // Returning true consumes the action; any other action returns false and keeps
                    // the default editor handling.
                    return true;
                }
                return false;
            });
            // The clear button and the field itself also send clicks to the shared listener.
            ViewHelper.setClickListener(listener, mSearchClearView, mSearch);
        }
    }

    public static class NoResultsViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;
        public final TextView mTitle;

        public NoResultsViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.empty_title);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 3;

        public ProgressViewHolder(View view) {
            super(view);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        /**
         * The type values 0 to 5 are all distinct, and 5 is the fallback for unrecognised entries.
         */
        public static final int TYPE = 5;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 4;
        public final ImageView mPhoto;
        public final TextView mName;
        public final View mFollowing, mFollow;

        public ProfileViewHolder(View view, View.OnClickListener listener) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mFollowing = view.findViewById(R.id.following);
            mFollow = view.findViewById(R.id.follow);
            // Only these three children get the listener here; the row itself gets it in
            // onCreateViewHolder.
            ViewHelper.setClickListener(listener, mFollow, mFollowing, mPhoto);
        }
    }
}
