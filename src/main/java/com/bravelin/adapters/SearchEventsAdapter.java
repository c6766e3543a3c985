/*
 * Shows search screen rows in one RecyclerView list: highlighted events, a filter button with a
 * count badge, section headers, recent searches, city autocomplete predictions and a button row.
 * getItemViewType maps each item's class to a holder TYPE constant, onCreateViewHolder inflates
 * that layout and attaches the shared click listener, and onBindViewHolder fills the holder and
 * stores either the position or the item itself as a view tag for that listener. Types not handled
 * here fall back to the base adapter. The user's music styles are read from Session when the
 * adapter is built and again in updateCurrentUserMusicStyles, and event rows use them to pick the
 * style they highlight. Removing a recent search also removes the recent searches header once no
 * search rows remain.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.autocomplete.AppicGeocoderAutocompleteAdapter;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.UITheme;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.fragment.SearchEventsFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashSet;
import java.util.Set;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class SearchEventsAdapter extends BaseRecyclerAdapter {
    private final UITheme ui;
    private final View.OnClickListener clickListener;
    private final VariablesResponse variables;
    private final String lang;
    /**
     * Screen width minus 32dp in pixels; serves as the event cover's width and as the base of its
     * 10:27 height.
     */
    private final int availableWidth;
    /**
     * 30dp radius applied only to the top corners of event cover images.
     */
    private final int eventViewRadius;
    private final StyleSpan characterStyleNormal;
    /**
     * Starts empty but is replaced in the constructor; event rows pass it to
     * getMainCommonMusicStyleTranslated on every bind.
     */
    private Set<String> userMusicStyles = new HashSet<>();

    public SearchEventsAdapter(Context context, View.OnClickListener clickListener) {
        super(context);
        ui = UITheme.buildDefault(context, false);
        this.clickListener = clickListener;
        variables = AssetsManager.getVariablesSafe();
        lang = AppLanguage.getTwoLetter();
        availableWidth = ViewHelper.getScreenWidthPx(BaseApplication.getAppContext())
                - Tools.dpToPx(32);
        eventViewRadius = Tools.dpToPx(30);
        characterStyleNormal = new StyleSpan(Typeface.NORMAL);
        userMusicStyles = Session.instance().getMusicStyles();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order and the first match wins; an item of none of these classes gets
        // the base adapter's type.
        Object item = data.get(position);
        if (item instanceof EventHighlighted) return EventViewHolder.TYPE;
        if (item instanceof Filter) return FilterViewHolder.TYPE;
        if (item instanceof SectionHeader) return SectionHeaderViewHolder.TYPE;
        if (item instanceof SearchEventVenueContract) return SearchViewHolder.TYPE;
        if (item instanceof AutocompleteCityEntry) return AutocompletePredictionViewHolder.TYPE;
        if (item instanceof ItemButton) return ButtonViewHolder.TYPE;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Most rows attach the listener to the root view; section headers get none, the button row
        // attaches it to its inner button, and recent searches attach it to both the row and its
        // remove control.
        switch (viewType) {
            case EventViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_event, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new EventViewHolder(view, inflater, clickListener, ui);

            case FilterViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_search_filter, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new FilterViewHolder(view);

            case SectionHeaderViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_search_section_header, parent, false);
                return new SectionHeaderViewHolder(view);

            case SearchViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_recent_search, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new SearchViewHolder(view, clickListener);

            case AutocompletePredictionViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_autocomplete_city, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new AutocompletePredictionViewHolder(view);

            case ButtonViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_button, parent, false);
                return new ButtonViewHolder(view, clickListener);

            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast below relies on getItemViewType having created the holder that matches the
        // item's class at this position.
        if (holder instanceof EventViewHolder) {
            EventViewHolder eventHolder = (EventViewHolder) holder;
            EventHighlighted event = (EventHighlighted) data.get(position);

            // The event row's tag is its position, so the listener receives an index rather than
            // the event.
            eventHolder.itemView.setTag(position);
            eventHolder.setData(event);
            eventHolder.setPopupUI(ui);

            // Target height uses integer division: with availableWidth 1048 px it is 10480 / 27 =
            // 388 px; the heightInAspect value that results sizes both the ImageView and the
            // Picasso resize, so image and view agree.
            event.ensureHeightInAspect(availableWidth, availableWidth * 10 / 27);
            ViewHelper.setHeightPx(eventHolder.mPhoto, event.heightInAspect);
            // The URL goes through Resizer first; the image is then resized to the exact row box,
            // center cropped and given rounded top corners with a zero margin, matching the
            // rounded top placeholder.
            RequestCreator reqCreator = Picasso.get().load(Resizer.resizeAspect1000(event.getCoverUrl()))
                    .noFade()
                    .placeholder(R.drawable.bg_placeholder_rounded_top)
                    .resize(availableWidth, event.heightInAspect)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(eventViewRadius, 0, RoundedCornersTransformation.CornerType.TOP));
            // The final false is passed through to ViewHelper.setPicasso unchanged.
            ViewHelper.setPicasso(eventHolder.mPhoto, reqCreator, false);

            // No second argument is given here, so only the event decides the badge.
            eventHolder.setBadge(event, null);

            ViewHelper.setOrHide(eventHolder.mName, event.name);
            // Heart icon comes from MainRecyclerAdapter's status lookup by event id, so it matches
            // the main list's state.
            ViewHelper.setOrHide(eventHolder.mHeart, MainRecyclerAdapter.getStatusIcon(event.getId()));

            String mainCommonMusicStyleTranslated = event.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
            // Builds "style  venue, city" with two spaces between the style and the place, e.g.
            // "Techno  Club, Berlin"; trim drops leading or trailing spaces.
            String line2 = Tools.join(
                    "  ",
                    new String[]{mainCommonMusicStyleTranslated,
                    Tools.join(", ", new String[]{event.getVenueName(), event.getCityName()})})
                    .trim();
            // Occurrences of the style name in line2 are colored with R.color.appic; the other
            // arguments are passed as given.
            ViewHelper.setTextOccurrences(eventHolder.mAddress, R.color.appic, -1, false, false, line2,
                    new String[]{mainCommonMusicStyleTranslated});

            String startEndString = event.getStartEndString();
            ViewHelper.setOrHide(eventHolder.mDate, startEndString);

        } else if (holder instanceof FilterViewHolder) {
            FilterViewHolder filterHolder = (FilterViewHolder) holder;
            Filter filter = (Filter) data.get(position);
            filterHolder.itemView.setTag(position);
            // The badge text is always set, but the next line shows it only for a count above
            // zero, so zero or a negative count hides it.
            ViewHelper.set(filterHolder.mBadge, String.valueOf(filter.count));
            ViewHelper.setVisible(filterHolder.mBadge, filter.count > 0);

        } else if (holder instanceof SectionHeaderViewHolder) {
            SectionHeader header = (SectionHeader) data.get(position);
            SectionHeaderViewHolder shHolder = (SectionHeaderViewHolder) holder;
            shHolder.itemView.setTag(position);
            ViewHelper.setOrHide(shHolder.mTitle, header.title);
            ViewHelper.setOrHide(shHolder.mSubtitle, header.subtitle);

        } else if (holder instanceof SearchViewHolder) {
            SearchEventVenueContract search = (SearchEventVenueContract) data.get(position);
            SearchViewHolder sHolder = (SearchViewHolder) holder;
            // The row tag is the search object, while the remove control's tag is the position
            // that removeSearchAt expects.
            sHolder.itemView.setTag(search);
            sHolder.mRemove.setTag(position);
            ViewHelper.setOrHide(sHolder.mName, search.getName());

        } else if (holder instanceof AutocompletePredictionViewHolder) {
            AutocompleteCityEntry predict = (AutocompleteCityEntry) data.get(position);
            AutocompletePredictionViewHolder cHolder = (AutocompletePredictionViewHolder) holder;
            // Tags the prediction itself so a click yields the chosen city entry.
            cHolder.itemView.setTag(predict);
            ViewHelper.setOrHide(cHolder.mCity, AppicGeocoderAutocompleteAdapter.getCityFirstLine(predict));
            ViewHelper.setOrHide(cHolder.mCountry, AppicGeocoderAutocompleteAdapter.getCitySecondLine(predict));

        } else if (holder instanceof ButtonViewHolder) {
            ButtonViewHolder sbHolder = (ButtonViewHolder) holder;
            // The tag goes on the button rather than itemView because the listener is attached to
            // the button.
            sbHolder.mButton.setTag(position);
        }
    }

    /**
     * Does nothing when the position holds null or an item that is not a search. The search is
     * removed from SearchesManager first, then from the list, and only after that is the header
     * checked, since removeAt shifts the positions.
     */
    public void removeSearchAt(int position) {
        Object item = getItem(position);
        if (item == null || !(item instanceof SearchEventVenueContract)) return;

        SearchEventsFragment.SearchesManager.instance().remove((SearchEventVenueContract) item);
        removeAt(position);
        removeSearchesHeaderIfNoSearches();
    }

    /**
     * Scans in list order, noting the last recent searches header seen and stopping at the first
     * search row. Example: [header, event] gives headerPos 0 and no searches, so index 0 is
     * removed; [header, search] keeps it.
     */
    private void removeSearchesHeaderIfNoSearches() {
        int headerPos = -1;
        boolean searchesFound = false;

        Object item;
        int count = data.size();
        for (int i = 0; i < count; i++) {
            item = data.get(i);
            if (item instanceof SectionHeader && ((SectionHeader) item).isRecentSearches) {
                headerPos = i;
                continue;
            }
            if (item instanceof SearchEventVenueContract) {
                searchesFound = true;
                break;
            }
        }

        if (headerPos >= 0 && !searchesFound) removeAt(headerPos);
    }

    //region Music Styles

    public void updateCurrentUserMusicStyles(boolean refresh) {
        userMusicStyles = Session.instance().getMusicStyles();

        if (data == null) return;
        int count = data.size();

        Object object;
        EventHighlighted event;
        for (int i = 0; i < count; i++) {
            object = data.get(i);
            if (object == null || !(object instanceof EventHighlighted)) continue;
            event = (EventHighlighted) object;
            if (!event.isEvent() || !event.hasMusicStyles()) continue;
            event.onUserMusicStylesChanged();
            if (refresh) notifyItemChanged(i);
        }
    }

    //endregion

    //region View Holders

    //--------  EventViewHolder ----------------------------------------------------------------------------------------

    public static class EventViewHolder extends MainRecyclerAdapter.EventViewHolder {
        /**
         * TYPE values 1 to 6 identify this adapter's rows in the switch in onCreateViewHolder, so
         * each must stay distinct from the others.
         */
        public static final int TYPE = 1;

        public EventViewHolder(View itemView, LayoutInflater inflater, View.OnClickListener clickListener, UITheme itemTheme) {
            super(itemView, inflater, clickListener, itemTheme);
        }
    }

    //--------  FilterViewHolder ---------------------------------------------------------------------------------------

    public static class Filter {
        public final int count;

        public Filter(int count) {
            this.count = count;
        }
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;
        public final TextView mText;
        public final TextView mBadge;

        public FilterViewHolder(View view) {
            super(view);
            mText = view.findViewById(R.id.filter_button_text);
            mBadge = view.findViewById(R.id.filter_badge);

            // Only the label gets the medium typeface; the badge keeps its layout font.
            FontHelper.setTypefaceMedium(mText);
        }
    }

    //--------  SectionHeaderViewHolder --------------------------------------------------------------------------------

    public static class SectionHeader {

        private final String title;
        private final String subtitle;
        private final boolean isRecentSearches;

        public SectionHeader(String title, String subtitle, boolean isRecentSearches) {
            this.title = title;
            this.subtitle = subtitle;
            this.isRecentSearches = isRecentSearches;
        }

    }

    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 3;
        public final TextView mTitle;
        public final TextView mSubtitle;

        public SectionHeaderViewHolder(View view) {
            super(view);

            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);

            FontHelper.setTypeface(view);
        }

    }

    //--------  SearchViewHolder ---------------------------------------------------------------------------------------

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 4;
        public final TextView mName;
        public final View mRemove;

        public SearchViewHolder(View view, View.OnClickListener clickListener) {
            super(view);

            mName = view.findViewById(R.id.name);
            mRemove = view.findViewById(R.id.remove_recent_search);
            // The remove control shares the row's listener; its position tag is what tells it
            // apart from the row click.
            ViewHelper.setClickListener(mRemove, clickListener);

            FontHelper.setTypeface(view);
        }

    }

    //--------  AutocompletePredictionViewHolder -----------------------------------------------------------------------

    public static class AutocompletePredictionViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 5;
        public final TextView mCity;
        public final TextView mCountry;

        public AutocompletePredictionViewHolder(View view) {
            super(view);

            mCity = view.findViewById(R.id.city);
            mCountry = view.findViewById(R.id.country);

            FontHelper.setTypeface(view);
        }

    }

    //--------  ButtonViewHolder ---------------------------------------------------------------------------------------

    public static class ItemButton {
        private String term;

        public ItemButton(String term) {
            this.term = term;
        }

        public String getTerm() {
            return term;
        }

        public void setTerm(String term) {
            this.term = term;
        }
    }

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 6;
        public final TextView mButton;

        /**
         * The listener goes on the inner button, not on the row, and the tag set when binding is
         * on that same button.
         */
        public ButtonViewHolder(View view, View.OnClickListener clickListener) {
            super(view);

            mButton = view.findViewById(R.id.button);
            ViewHelper.setClickListener(mButton, clickListener);

            FontHelper.setTypefaceMedium(mButton);
        }

    }

    //endregion

}
