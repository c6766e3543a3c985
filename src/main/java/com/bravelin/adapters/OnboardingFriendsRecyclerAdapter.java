/*
 * Backs the friends step of onboarding as one RecyclerView list: a header at position 0, a search
 * form at position 1, then a progress row, a no-results row or profile rows from position 2 on.
 * The list holds plain objects, and the class of each object picks its view type and holder. The
 * search holder writes name, distance and gender edits straight into the shared session's
 * friendsFilter, and it calls the refresh handler only when the name changes. Taps on buttons,
 * photos and follow views go to one click listener, which finds the row through the position tag
 * set at bind time. clear, addAll and clearAfter change the list without notifying the adapter,
 * while the progress and empty helpers notify it themselves.
 */
package com.bravelin.adapters;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.NewVenueVisitorsRequest;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Profile;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.fragment.SearchProfilesFragment;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the header and search rows at fixed indexes (HeaderViewHolder.INDEX 0,
 * SearchViewHolder.INDEX 1), so the helpers that work on index 2 assume both rows were added
 * first.
 */
public class OnboardingFriendsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Holds the search holder last created by onCreateViewHolder, so outside code can reach its
     * fields; it stays null until the search row is first laid out.
     */
    public SearchViewHolder mSearch ;

    private final OnboardingActivity.Session session ;
    private final View.OnClickListener listener ;
    private final DoneHandler<OnboardingActivity.Session> refreshHandler ;
    private final TextWatcher clearLocationTextWatcher ;
    private final AppicGeocoderAutocompleteCity autocompleteCity ;
    /**
     * Mixed list of Header, Search, Progress, Empty and Profile objects; the class of each entry
     * decides its row type.
     */
    private final ArrayList<Object> mData = new ArrayList<> ();
    private final VariablesResponse variables ;

    public OnboardingFriendsRecyclerAdapter (OnboardingActivity.Session session, View.OnClickListener listener, DoneHandler<OnboardingActivity.Session> refreshHandler
                                             , TextWatcher clearLocationTextWatcher, AppicGeocoderAutocompleteCity autocompleteCity)
    {
        this.session = session ;
        this.listener = listener ;
        this.refreshHandler = refreshHandler ;
        this.clearLocationTextWatcher = clearLocationTextWatcher ;
        this.autocompleteCity = autocompleteCity ;
        this.variables = AssetsManager.getVariablesSafe (BaseApplication.getAppContext ()) ;

        // The Facebook button and its info text start visible; setFacebook changes this later and
        // refreshes only the header.
        facebook = true ;
    }

    @Override
    public int getItemViewType (int position)
    {
        // getItem returns null for out-of-range positions, which falls through every check to the
        // blank EmptyViewHolder type; Empty items map to NoResultsViewHolder, not to
        // EmptyViewHolder.
        Object item = getItem (position) ;
        if (item instanceof Profile)
            return ProfileViewHolder.TYPE ;
        if (item instanceof Header)
            return HeaderViewHolder.TYPE ;
        if (item instanceof Search)
            return SearchViewHolder.TYPE ;
        if (item instanceof Progress)
            return ProgressViewHolder.TYPE ;
        if (item instanceof Empty)
            return NoResultsViewHolder.TYPE ;
        return EmptyViewHolder.TYPE ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        // create a new view
        View view ;

        // Each case matches a type returned by getItemViewType, so the TYPE constants of the
        // holders must stay distinct.
        switch (viewType)
        {
            case HeaderViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_header_onboarding_friends, parent, false) ;
                ViewHelper.setClickListener (view, listener) ;
                return new HeaderViewHolder (view, listener) ;

            case SearchViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_header_onboarding_friends_search, parent, false) ;
                ViewHelper.setClickListener (view, listener) ;
                // The holder is stored as well as returned, giving callers a handle on the live
                // search form.
                return mSearch = new SearchViewHolder (session, view, listener, refreshHandler, clearLocationTextWatcher, autocompleteCity) ;

            case NoResultsViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.empty_onboarding_7_friends, parent, false) ;
                return new NoResultsViewHolder (view) ;

            case ProgressViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_row_onboarding_friends_progress, parent, false) ;
                return new ProgressViewHolder (view) ;

            case ProfileViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_row_search_results_artist, parent, false) ;
                ViewHelper.setClickListener (view, listener) ;
                return new ProfileViewHolder (view, listener) ;

            case EmptyViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_row_empty, parent, false) ;
                return new EmptyViewHolder (view) ;
        }

        return null ;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder (final RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof HeaderViewHolder)
        {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder ;
            Header item = (Header) mData.get (position) ;

            // Tagging views with their position lets the shared click listener recover the row
            // through getPosition or getItem(View).
            viewHolder.itemView.setTag (position) ;

            viewHolder.mFacebook.setTag (position) ;
            ViewHelper.setVisible (viewHolder.mFacebook, facebook) ;
            ViewHelper.setVisible (viewHolder.mFacebookInfo, facebook) ;
        }
        else if (holder instanceof SearchViewHolder)
        {
            SearchViewHolder viewHolder = (SearchViewHolder) holder ;
            Search item = (Search) mData.get (position) ;

            viewHolder.itemView.setTag (position) ;

            viewHolder.mName.setTag (position) ;
            // The name is set with the flag raised, so the holder's TextWatcher skips this change
            // instead of writing it back to the filter and firing a refresh.
            viewHolder.ignoreTextChange = true ;
            ViewHelper.set (viewHolder.mName, session.friendsFilter.name, "") ;
            viewHolder.ignoreTextChange = false ;

            ViewHelper.set (viewHolder.mCityView, session.friendsFilter.getCity (), "") ;
            viewHolder.mCityView.clearFocus () ;
            // Setting progress can fire the seek bar's change listener, which recomputes distance
            // and the range label from the new progress.
            viewHolder.mRangeSeekBar.setProgress (SearchProfilesFragment.getRangeProgress (session.friendsFilter.distance)) ;
            viewHolder.setGender (session.friendsFilter.gender) ;
        }
        else if (holder instanceof ProfileViewHolder)
        {
            ProfileViewHolder viewHolder = (ProfileViewHolder) holder ;
            Profile item = (Profile) mData.get (position) ;
            int age = item.getAge () ;

            viewHolder.itemView.setTag (position) ;

            viewHolder.mPhoto.setTag (position) ;
            viewHolder.mFollow.setTag (position) ;
            viewHolder.mFollowing.setTag (position) ;

            ViewHelper.set (viewHolder.mPhoto, item.thumbnail, false) ;

            ViewHelper.setOrHide (viewHolder.mName, item.getFullName ()) ;
            // Exactly one of the following and follow views shows, chosen by the profile's
            // followed state.
            ViewHelper.setVisible (viewHolder.mFollowing, item.isFollowed ()) ;
            ViewHelper.setVisible (viewHolder.mFollow, !item.isFollowed ()) ;
        }
        else if (holder instanceof NoResultsViewHolder)
        {
            NoResultsViewHolder viewHolder = (NoResultsViewHolder) holder ;
            Empty item = (Empty) mData.get (position) ;

            ViewHelper.set (viewHolder.mTitle, item.title, "-") ;
        }
        else if (holder instanceof EmptyViewHolder)
        {
            // Do nothing
        }
    }

    /**
     * Read only by the header binding; the constructor sets it before any bind.
     */
    private boolean facebook ;

    // Primitive functions
    @Override
    public int getItemCount ()
    {
        return mData.size ();
    }

    public int getPosition (View view)
    {
        // Positions come from the tags set in onBindViewHolder; a view without a tag yields -1,
        // which getItem turns into null.
        Integer position = (Integer) ViewHelper.getTag (view) ;
        return (position == null) ? -1 : position ;
    }

    public Object getItem (View view)
    {
        return getItem (getPosition (view)) ;
    }

    public Object getItem (int position)
    {
        // Out-of-range positions, including -1 from an untagged view, return null instead of
        // throwing.
        if (position < 0 || mData.size () <= position)
            return null ;
        return mData.get (position) ;
    }

    /**
     * Like addAll and clearAfter, this does not notify the adapter, so the caller must call a
     * notify method afterward.
     */
    public void clear ()
    {
        mData.clear () ;
    }

    public void addAll (Collection<Object> items)
    {
        // Null items are skipped, so the list never holds null entries.
        if (items == null || items.isEmpty ())
            return ;

        for (Object item : items)
        {
            if (item == null)
                continue ;
            mData.add (item) ;
        }
    }

    /**
     * Removes every entry after position, walking from the end so the indexes still to visit do
     * not shift; for a list of 5 and position 1 it removes indexes 4, 3 and 2 and returns 3.
     * Nothing is notified.
     */
    public int clearAfter (int position)
    {
        if (mData == null)
            return position ;
        int count = 0 ;

        for (int i = mData.size () - 1 ; i > position ; --i)
        {
            mData.remove (i) ;
            ++count ;
        }

        return count ;
    }

    public void addProgress ()
    {
        // Progress, Empty and the first result share index 2, right after the search row; a
        // progress row already there makes this a no-op, and an empty row is removed first so the
        // two never show together.
        if (mData.size () > SearchViewHolder.INDEX + 1 &&
                mData.get (SearchViewHolder.INDEX + 1) instanceof Progress)
            return ;
        removeEmpty () ;
        mData.add (SearchViewHolder.INDEX + 1, new Progress ()) ;
        notifyItemInserted (SearchViewHolder.INDEX + 1) ;
    }

    public void removeProgress ()
    {
        if (mData.size () > SearchViewHolder.INDEX + 1 &&
                mData.get (SearchViewHolder.INDEX + 1) instanceof Progress)
        {
            mData.remove (SearchViewHolder.INDEX + 1) ;
            notifyItemRemoved (SearchViewHolder.INDEX + 1) ;
        }
    }


    public void addEmpty (String title)
    {
        // Any progress row is dropped first, so index 2 is then checked against the results
        // themselves.
        removeProgress () ;
        if (mData.size () > SearchViewHolder.INDEX + 1)
        {
            Object item = mData.get (SearchViewHolder.INDEX + 1) ;
            // An existing empty row is reused by changing its title and refreshing it in place,
            // rather than stacking a second one.
            if (item instanceof Empty)
            {
                ((Empty) item).title = title ;
                notifyItemChanged (SearchViewHolder.INDEX + 1) ;
                return ;
            }
        }

        mData.add (SearchViewHolder.INDEX + 1, new Empty (title)) ;
        notifyItemInserted (SearchViewHolder.INDEX + 1) ;
    }

    public void removeEmpty ()
    {
        // Removes only when index 2 is actually an Empty, so profile rows there are untouched.
        if (mData.size () > SearchViewHolder.INDEX + 1 &&
                mData.get (SearchViewHolder.INDEX + 1) instanceof Empty)
        {
            mData.remove (SearchViewHolder.INDEX + 1) ;
            notifyItemRemoved (SearchViewHolder.INDEX + 1) ;
        }
    }

    public void setFacebook (boolean facebook)
    {
        // Nothing is refreshed when the value is unchanged; otherwise only the header is rebound,
        // since it is the only row reading this flag.
        if (this.facebook == facebook)
            return ;
        this.facebook = facebook ;
        notifyItemChanged (HeaderViewHolder.INDEX) ;
    }

    public void refreshSearch ()
    {
        // Rebinds the search form from the session filter, which resets the name, city, range and
        // gender controls to the filter's values.
        notifyItemChanged (SearchViewHolder.INDEX) ;
    }

    // Data class
    public static class Header
    {
    }

    /**
     * Like Header and Progress, carries no data; its class alone selects the row.
     */
    public static class Search
    {
    }

    public static class Progress
    {
    }

    /**
     * Row data shown when a search yields nothing; the title is mutable so addEmpty can relabel an
     * existing row in place.
     */
    public static class Empty
    {
        public String title ;

        public Empty (String title)
        {
            this.title = title ;
        }
    }

    /**
     * Only its length is read here, setting the seek bar maximum to 12 so progress runs from 0 to
     * 12.
     */
    private static final double[] DISTANCES = {-1.0, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 15.0, 25.0, 50.0, 100.0, 250.0} ;


    // ViewHolder
    public static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * TYPE identifies the view type, and INDEX is the fixed list position of the header row.
         */
        public static final int TYPE = 0 ;
        public static final int INDEX = 0 ;

        public final TextView mTitle ;
        public final View mFacebook ;
        public final View mFacebookInfo ;

        public HeaderViewHolder (View itemView, View.OnClickListener listener)
        {
            super (itemView) ;

            mTitle = itemView.findViewById (R.id.title) ;
            mFacebook = itemView.findViewById (R.id.facebook_button) ;
            mFacebookInfo = itemView.findViewById (R.id.facebook_info) ;

            // Only the Facebook button gets the listener here; the row itself is wired in
            // onCreateViewHolder.
            ViewHelper.setClickListener (listener, mFacebook) ;
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder
    {
        public final EditText mName ;
        public final View mLocateButton ;
        public final AutoCompleteTextView mCityView ;
        public final TextView mRangeView ;
        public final SeekBar mRangeSeekBar ;
        public final SegmentedButtonGroup mGender ;
        public final View mSearchButton ;

        public final View mDetails ;
        public final View mExpand ;

        /**
         * Raised by onBindViewHolder while it writes the filter's name into mName, so the watcher
         * ignores that change.
         */
        public boolean ignoreTextChange = false ;

        public SearchViewHolder (final OnboardingActivity.Session session, View itemView, View.OnClickListener listener, DoneHandler<OnboardingActivity.Session> refreshHandler
                                 , TextWatcher clearLocationTextWatcher, AppicGeocoderAutocompleteCity autocompleteCity)
        {
            super (itemView) ;

            mName = itemView.findViewById (R.id.name) ;
            // On finger-up the tap is forwarded to the shared listener; returning false lets the
            // EditText still handle the touch itself.
            mName.setOnTouchListener ((v, event) ->
                    {
                        int action = event.getAction () ;
                        if (action == MotionEvent.ACTION_UP)
                            listener.onClick (v) ;
                        return false ;
                    }
            ) ;
            mName.addTextChangedListener (new TextWatcher ()
            {
                public void afterTextChanged (Editable s)
                {
                }

                public void beforeTextChanged (CharSequence s, int start, int count, int after)
                {
                }

                // This is where we are looking for a change of value
                public void onTextChanged (CharSequence s, int start, int before, int count)
                {
                    if (ignoreTextChange)
                        return ;

                    // When both the field and the stored name are empty nothing happens, which
                    // avoids a refresh for a change from empty to empty.
                    if (!TextUtils.isEmpty (s) || !TextUtils.isEmpty (session.friendsFilter.name)) // Ignore still empty values
                    {
                        // Example: with filter name "ann" and new text "anna", the name is
                        // updated, recommendations turn off and the handler refreshes; clearing
                        // the text back to "" turns recommendations on again.
                        if (!TextUtils.equals (session.friendsFilter.name, s.toString ())) // Compare with new value, in case nothing really changed
                        {
                            session.friendsFilter.name = s.toString () ;
                            session.friendsFilter.show_recommendations = TextUtils.isEmpty (session.friendsFilter.name) ;
                            if (refreshHandler != null)
                                refreshHandler.onDone (session) ;
                        }
                    }
                }
            }) ;
            mName.setOnEditorActionListener ((v, actionId, event) ->
                    {
                        // Either the IME search action or an Enter key event hides the keyboard
                        // and passes the view to the listener like a tap; returning true consumes
                        // the action.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode () == KeyEvent.KEYCODE_ENTER))
                        {
                            BaseActivity.hideKeyboard (ViewHelper.getActivity (v)) ;
                            if (listener != null)
                                listener.onClick (v) ;
                            return true ;
                        }
                        return false ;
                    }
            ) ;

            mLocateButton = itemView.findViewById (R.id.locate_button) ;

            mCityView = itemView.findViewById (R.id.city) ;
            // The city field carries the caller's watcher and is linked to the city autocomplete
            // helper.
            mCityView.addTextChangedListener (clearLocationTextWatcher) ;
            autocompleteCity.connect (mCityView) ;

            mRangeView = itemView.findViewById (R.id.range_text) ; ;
            mRangeSeekBar = itemView.findViewById (R.id.range) ;
            // The bar works in steps from 0 to DISTANCES.length - 1, and getRange turns a step
            // into the filter distance.
            mRangeSeekBar.setMax (DISTANCES.length - 1) ;
            mRangeSeekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
            {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Runs for user drags and for programmatic progress changes alike, so the
                    // filter and the label follow the bar.
                    session.friendsFilter.distance = SearchProfilesFragment.getRange (progress) ;
                    mRangeView.setText (session.friendsFilter.getDistanceDisplay()) ;
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar)
                {
                }
            }) ;

            mGender = itemView.findViewById (R.id.gender) ;
            // Each segment change writes the mapped API gender value into the filter at once, with
            // no refresh.
            mGender.setOnPositionChangedListener (position -> session.friendsFilter.gender = getGender ()) ;

            mSearchButton = itemView.findViewById (R.id.search_button) ;

            mDetails = itemView.findViewById (R.id.details) ;
            mExpand = itemView.findViewById (R.id.expand) ;
            // Tapping expand toggles the details section between shown and hidden.
            ViewHelper.setClickListener (mExpand, v -> ViewHelper.setVisible (mDetails, !ViewHelper.anyVisible (mDetails))) ;

            // Name, locate and search taps all go to the shared listener, which tells them apart
            // by view.
            ViewHelper.setClickListener (listener, mName, mLocateButton, mSearchButton) ;
        }


        /**
         * Segment positions in mGender, distinct from the API gender values.
         */
        private static final int GenderMale = 0 ;
        private static final int GenderFemale = 1 ;
        private static final int GenderBoth = 2 ;

        public void setGender (Integer value)
        {
            int gender ;

            // API value 1 maps to segment 0 and 2 maps to segment 1; GENDER_BOTH, null or any
            // other value selects segment 2.
            if (NewVenueVisitorsRequest.isGender (value, Integer.valueOf (1)))
                gender = GenderMale ;
            else if (NewVenueVisitorsRequest.isGender (value, Integer.valueOf (2)))
                gender = GenderFemale ;
            else if (NewVenueVisitorsRequest.isGender (value, NewVenueVisitorsRequest.GENDER_BOTH))
                gender = GenderBoth ;
            else
                gender = GenderBoth ;

            if (mGender != null)
                mGender.setPosition (gender, false) ;
        }

        public Integer getGender ()
        {
            // Inverse of setGender: segment 0 gives 1, segment 1 gives 2, and segment 2, any other
            // position or a missing group gives GENDER_BOTH.
            switch (mGender == null ? GenderBoth : mGender.getPosition ())
            {
                case GenderMale:
                    return 1 ;
                case GenderFemale:
                    return 2 ;
                case GenderBoth:
                    return NewVenueVisitorsRequest.GENDER_BOTH ;
            }
            return NewVenueVisitorsRequest.GENDER_BOTH ;
        }

        /**
         * The search row sits right after the header at position 1, and progress and empty rows go
         * at INDEX + 1.
         */
        public static final int INDEX = HeaderViewHolder.INDEX + 1 ;
        public static final int TYPE = 1 ;
    }

    /**
     * Layout-only holder for the row that addProgress inserts at index 2.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        public ProgressViewHolder (View itemView)
        {
            super (itemView) ;
        }

        public static final int TYPE = 3 ;
    }

    /**
     * Shows the title of an Empty item.
     */
    public static class NoResultsViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView mTitle ;

        public NoResultsViewHolder (View itemView)
        {
            super (itemView) ;

            mTitle = itemView.findViewById (R.id.empty_title) ;
        }

        public static final int TYPE = 2 ;
    }

    /**
     * Blank row for positions whose item matches no known class.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public EmptyViewHolder (View itemView)
        {
            super (itemView) ;
        }

        public static final int TYPE = 5 ;
    }

    /**
     * Row for one Profile; its follow, following and photo views report taps through the shared
     * listener, which uses their position tags.
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder
    {
        public final ImageView mPhoto ;
        public final TextView mName ;
        public final View mFollowing ;
        public final View mFollow ;

        public ProfileViewHolder (View itemView, View.OnClickListener listener)
        {
            super (itemView) ;

            mPhoto = itemView.findViewById (R.id.photo) ;
            mName = itemView.findViewById (R.id.name) ;
            mFollowing = itemView.findViewById (R.id.following) ;
            mFollow = itemView.findViewById (R.id.follow) ;

            ViewHelper.setClickListener (listener, mFollow, mFollowing, mPhoto) ;
        }

        public static final int TYPE = 4 ;
    }
}
