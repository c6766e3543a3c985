/*
 * Renders a mixed list of section headers, recent searches, grouped page results, single pages and
 * typo suggestions, picking a row layout from each item's runtime class. getItemViewType maps the
 * class to a holder TYPE constant, onCreateViewHolder inflates the matching layout and wires the
 * one shared click listener, and onBindViewHolder casts the item back and fills the holder. While
 * binding, the position or the item itself is stored as a tag on the views that listener is
 * attached to. One Settings instance supplies the photo size and corner radius for every photo
 * load. removeSearchAt deletes a recent search from SearchesManager and from the list, then drops
 * the recent-searches header once no search is left.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.community.Search;
import com.bravelin.api.contracts.community.SearchSuggestions;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.fragment.SearchPagesFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class SearchPagesAdapter extends BaseRecyclerAdapter<Object> {

    /**
     * Shared by every row type: attached to the whole row for pages and recent searches, and to
     * inner views (remove button, group items, More, suggestion, report) in the holder
     * constructors.
     */
    private final View.OnClickListener clickListener;
    /**
     * Built once per adapter so the dp-to-pixel conversions are not repeated on every bind.
     */
    private final Settings settings;

    public SearchPagesAdapter(Context context, View.OnClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        this.settings = new Settings();
    }

    /**
     * Checks run in order and the first matching class wins; any other item, Filter included,
     * falls back to the base adapter's view type.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = data.get(position);
        if (item instanceof Page) {
            return PageViewHolder.TYPE;
        } else if (item instanceof Search.Group) {
            return SearchGroupViewHolder.TYPE;
        } else if (item instanceof SectionHeader) {
            return SectionHeaderViewHolder.TYPE;
        } else if (item instanceof SearchEventVenueContract) {
            return SearchViewHolder.TYPE;
        } else if (item instanceof SearchSuggestions) {
            return SearchSuggestionsViewHolder.TYPE;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Only the page and recent-search rows get the listener on the whole row here; the other
     * holders attach it to their own inner views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case PageViewHolder.TYPE:
                View viewPage = inflater.inflate(R.layout.list_view_row_page, viewGroup, false);
                ViewHelper.setClickListener(viewPage, clickListener);
                return new PageViewHolder(viewPage, this.clickListener);
            case SearchGroupViewHolder.TYPE:
                View viewGroupSearch = inflater.inflate(R.layout.list_view_row_community_search_result, viewGroup, false);
                return new SearchGroupViewHolder(viewGroupSearch, this.clickListener);
            case SectionHeaderViewHolder.TYPE:
                View viewHeader = inflater.inflate(R.layout.list_view_row_main_search_section_header, viewGroup, false);
                return new SectionHeaderViewHolder(viewHeader);
            case SearchViewHolder.TYPE:
                View viewNormal = inflater.inflate(R.layout.list_view_row_main_highlighted_recent_search, viewGroup, false);
                ViewHelper.setClickListener(viewNormal, clickListener);
                return new SearchViewHolder(viewNormal, this.clickListener);
            case SearchSuggestionsViewHolder.TYPE:
                View viewSearchSuggestions = inflater.inflate(R.layout.list_view_row_community_search_typo, viewGroup, false);
                return new SearchSuggestionsViewHolder(viewSearchSuggestions, this.clickListener);
            default:
                // Types this adapter does not know are created by the base adapter.
                return super.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof SectionHeaderViewHolder) {
            SectionHeader header = (SectionHeader) data.get(position);
            SectionHeaderViewHolder headerViewHolder = (SectionHeaderViewHolder) viewHolder;
            // Header rows are tagged with their position.
            headerViewHolder.itemView.setTag(position);
            ViewHelper.setOrHide(headerViewHolder.mTitle, header.title);
            ViewHelper.setOrHide(headerViewHolder.mSubtitle, header.subtitle);
        } else if (viewHolder instanceof SearchViewHolder) {
            SearchEventVenueContract search = (SearchEventVenueContract) data.get(position);
            SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;
            // The row carries the search object while the remove button carries the position,
            // which is the int that removeSearchAt expects.
            searchViewHolder.itemView.setTag(search);
            searchViewHolder.mRemove.setTag(position);
            ViewHelper.setOrHide(searchViewHolder.mName, search.getName());
        } else if (viewHolder instanceof SearchGroupViewHolder) {
            Search.Group group = (Search.Group) data.get(position);
            SearchGroupViewHolder groupViewHolder = (SearchGroupViewHolder) viewHolder;
            groupViewHolder.setTag(position);
            // A throwaway Page is built only to reuse its type-to-plural-name mapping for the
            // group's page_type.
            Page page = new Page();
            page.type = group.page_type;
            ViewHelper.setOrHide(groupViewHolder.mTitle, page.getTypeDisplayNamePlural());

            // Fills up to three slots; a slot with no page gets null and setItem hides its
            // container. A group of two pages shows slots 1 and 2 and hides slot 3.
            groupViewHolder.setItem(settings, group.getOrNull(0),
                    groupViewHolder.mItem1Container,
                    groupViewHolder.mItem1PhotoContainer,
                    groupViewHolder.mItem1Photo,
                    groupViewHolder.mItem1Badge,
                    groupViewHolder.mItem1BadgeIcon,
                    groupViewHolder.mItem1Name,
                    groupViewHolder.mItem1Address);

            groupViewHolder.setItem(settings, group.getOrNull(1),
                    groupViewHolder.mItem2Container,
                    groupViewHolder.mItem2PhotoContainer,
                    groupViewHolder.mItem2Photo,
                    groupViewHolder.mItem2Badge,
                    groupViewHolder.mItem2BadgeIcon,
                    groupViewHolder.mItem2Name,
                    groupViewHolder.mItem2Address);

            groupViewHolder.setItem(settings, group.getOrNull(2),
                    groupViewHolder.mItem3Container,
                    groupViewHolder.mItem3PhotoContainer,
                    groupViewHolder.mItem3Photo,
                    groupViewHolder.mItem3Badge,
                    groupViewHolder.mItem3BadgeIcon,
                    groupViewHolder.mItem3Name,
                    groupViewHolder.mItem3Address);

            // Must run after the three setItem calls because it reads the visibility they set.
            // Separator 1 follows slot 2, separator 2 needs slots 2 and 3, separator 3 needs any
            // slot. With two pages: separator 1 shown, separator 2 hidden, separator 3 shown.
            ViewHelper.setVisible(groupViewHolder.mSeparator1, ViewHelper.allVisible(groupViewHolder.mItem2Container));
            ViewHelper.setVisible(groupViewHolder.mSeparator2, ViewHelper.allVisible(groupViewHolder.mItem2Container, groupViewHolder.mItem3Container));
            ViewHelper.setVisible(groupViewHolder.mSeparator3, ViewHelper.anyVisible(groupViewHolder.mItem1Container, groupViewHolder.mItem2Container, groupViewHolder.mItem3Container));

        } else if (viewHolder instanceof PageViewHolder) {
            Page item = (Page) data.get(position);
            final PageViewHolder inHolder = (PageViewHolder) viewHolder;
            inHolder.setTag(position);

            String profilePhoto = item.getProfilePhoto();
            // Without a photo the placeholder is set explicitly, so a recycled holder does not
            // keep the previous row's image; a failed load falls back to the same placeholder.
            if (!TextUtils.isEmpty(profilePhoto)) {
                // The photo is drawn into a square of settings.width pixels (50 dp),
                // center-cropped, with all corners rounded by settings.radius (25 dp, half the
                // side).
                ViewHelper.setPicasso(inHolder.mPhoto,
                        Picasso.get()
                                .load(Resizer.resizeSquare250(profilePhoto))
                                .noFade()
                                .resize(settings.width, settings.width)
                                .centerCrop()
                                .transform(new SquareRoundedCornersTransformation(settings.radius, 0, settings.width, SquareRoundedCornersTransformation.CornerType.ALL)),
                        false, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                ViewHelper.setImageResource(inHolder.mPhoto, R.drawable.empty);
                            }
                        });
            } else {
                ViewHelper.setImageResource(inHolder.mPhoto, R.drawable.empty);
            }

            ViewHelper.setOrHide(inHolder.mName, item.name);
            // The address field shows the page's type name here, not an address.
            ViewHelper.setOrHide(inHolder.mAddress, item.getTypeDisplayName());

        } else if (viewHolder instanceof SearchSuggestionsViewHolder) {
            SearchSuggestions item = (SearchSuggestions) data.get(position);
            SearchSuggestionsViewHolder suggestionsHolder = (SearchSuggestionsViewHolder) viewHolder;
            suggestionsHolder.setTag(position);
            suggestionsHolder.setItem(item);
        }
    }

    /**
     * Does nothing when the position holds no recent search, for example when the index is out of
     * date. The header check must run after removeAt so the deleted search is no longer counted.
     */
    public void removeSearchAt(int position) {
        Object o = getItem(position);
        if (o == null || !(o instanceof SearchEventVenueContract)) {
            return;
        }
        SearchPagesFragment.SearchesManager.instance().remove((SearchEventVenueContract) o);
        removeAt(position);
        removeSearchesHeaderIfNoSearches();
    }

    /**
     * Scans from the top, remembering a recent-searches header and stopping at the first search
     * found. For [header, page] the header sits at 0 with no search, so index 0 is removed; for
     * [header, search] the loop breaks and the header stays.
     */
    private void removeSearchesHeaderIfNoSearches() {

        boolean anySearches = false;
        int headerPosition = -1;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Object o = data.get(i);
            if (o instanceof SectionHeader && ((SectionHeader) o).isRecentSearches) {
                headerPosition = i;
            } else if (o instanceof SearchEventVenueContract) {
                anySearches = true;
                break;
            }
        }

        if (headerPosition >= 0 && !anySearches) {
            removeAt(headerPosition);
        }
    }

    /**
     * Holds only a count; getItemViewType has no branch for it.
     */
    public static class Filter {
        public final int count;

        public Filter(int count) {
            this.count = count;
        }
    }

    /**
     * isRecentSearches marks the one header kind that removeSearchesHeaderIfNoSearches may delete.
     */
    public static class SectionHeader {
        public final String title;
        public final String subtitle;
        public final boolean isRecentSearches;

        public SectionHeader(String title, String subtitle, boolean isRecentSearches) {
            this.title = title;
            this.subtitle = subtitle;
            this.isRecentSearches = isRecentSearches;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * The TYPE values 1 to 5 across the holders must stay distinct, since getItemViewType and
         * onCreateViewHolder switch on them.
         */
        public static final int TYPE = 1;

        public final TextView mTitle;
        public final TextView mSubtitle;

        public SectionHeaderViewHolder(@NonNull View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
            // Applies the app font to the whole header row.
            FontHelper.setTypeface(view);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 2;

        public final TextView mName;
        public final View mRemove;

        public SearchViewHolder(@NonNull View view, View.OnClickListener listener) {
            super(view);
            mName = view.findViewById(R.id.name);
            mRemove = view.findViewById(R.id.remove_recent_search);
            // The remove button gets its position tag in onBindViewHolder.
            ViewHelper.setClickListener(mRemove, listener);
            FontHelper.setTypeface(mName);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class SearchGroupViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 3;

        public final TextView mTitle;

        public final View mItem1Container;
        public final View mItem2Container;
        public final View mItem3Container;

        public final View mItem1PhotoContainer;
        public final View mItem2PhotoContainer;
        public final View mItem3PhotoContainer;

        public final ImageView mItem1Photo;
        public final ImageView mItem2Photo;
        public final ImageView mItem3Photo;

        public final View mItem1Badge;
        public final View mItem2Badge;
        public final View mItem3Badge;

        public final ImageView mItem1BadgeIcon;
        public final ImageView mItem2BadgeIcon;
        public final ImageView mItem3BadgeIcon;

        public final TextView mItem1Name;
        public final TextView mItem2Name;
        public final TextView mItem3Name;

        public final TextView mItem1Address;
        public final TextView mItem2Address;
        public final TextView mItem3Address;

        public final View mSeparator1;
        public final View mSeparator2;
        public final View mSeparator3;

        public final View mMore;

        public SearchGroupViewHolder(@NonNull View view, View.OnClickListener listener) {
            super(view);

            mTitle = view.findViewById(R.id.title);

            mItem1Container = view.findViewById(R.id.item1);
            mItem2Container = view.findViewById(R.id.item2);
            mItem3Container = view.findViewById(R.id.item3);

            // Each slot's subviews are looked up inside its own container because all three slots
            // use the same ids; a lookup from the row root would return the first slot's view
            // every time.
            mItem1PhotoContainer = mItem1Container.findViewById(R.id.photo_container);
            mItem2PhotoContainer = mItem2Container.findViewById(R.id.photo_container);
            mItem3PhotoContainer = mItem3Container.findViewById(R.id.photo_container);

            mItem1Photo = mItem1Container.findViewById(R.id.photo);
            mItem2Photo = mItem2Container.findViewById(R.id.photo);
            mItem3Photo = mItem3Container.findViewById(R.id.photo);

            mItem1Badge = mItem1Container.findViewById(R.id.badge);
            mItem2Badge = mItem2Container.findViewById(R.id.badge);
            mItem3Badge = mItem3Container.findViewById(R.id.badge);

            mItem1BadgeIcon = mItem1Container.findViewById(R.id.badge_icon);
            mItem2BadgeIcon = mItem2Container.findViewById(R.id.badge_icon);
            mItem3BadgeIcon = mItem3Container.findViewById(R.id.badge_icon);

            mItem1Name = mItem1Container.findViewById(R.id.name);
            mItem2Name = mItem2Container.findViewById(R.id.name);
            mItem3Name = mItem3Container.findViewById(R.id.name);

            mItem1Address = mItem1Container.findViewById(R.id.address);
            mItem2Address = mItem2Container.findViewById(R.id.address);
            mItem3Address = mItem3Container.findViewById(R.id.address);

            mSeparator1 = view.findViewById(R.id.separator1);
            mSeparator2 = view.findViewById(R.id.separator2);
            mSeparator3 = view.findViewById(R.id.separator3);

            mMore = view.findViewById(R.id.more);

            // Item containers carry their Page as tag and More carries the row position, so the
            // listener can tell them apart.
            ViewHelper.setClickListener(listener, mItem1Container, mItem2Container, mItem3Container, mMore);
            FontHelper.setTypeface(view);
            FontHelper.setTypefaceMedium(mItem1Name);
            FontHelper.setTypefaceMedium(mItem2Name);
            FontHelper.setTypefaceMedium(mItem3Name);
        }

        /**
         * The row and its More button both carry the position.
         */
        public void setTag(int position) {
            itemView.setTag(position);
            mMore.setTag(position);
        }


        /**
         * Binds one slot. A null page hides the container and clears its tag, so a recycled slot
         * keeps no stale Page. The photo container starts visible only when a photo URL exists,
         * and the load callbacks then show or hide it by the outcome. The badge is always hidden.
         */
        public void setItem(@NonNull Settings settings, @Nullable Page page,
                            @NonNull View container, @NonNull View photoContainer, @NonNull ImageView photo, @NonNull View badge, @NonNull ImageView badgeIcon, @NonNull TextView name, @NonNull TextView address) {

            ViewHelper.setVisible(container, page != null);
            container.setTag(page);
            if (page == null) {
                return;
            }

            String profilePhoto = page.getProfilePhoto();
            ViewHelper.setVisible(photoContainer, !TextUtils.isEmpty(profilePhoto));

            ViewHelper.setPicasso(photo, Picasso.get()
                    .load(Resizer.resizeSquare250(profilePhoto))
                    .noFade()
                    .resize(settings.width, settings.width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(settings.radius, 0, settings.width, SquareRoundedCornersTransformation.CornerType.ALL)),
                    false,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            // A successful load shows the container even if it was hidden above.
                            ViewHelper.setVisible(photoContainer, true);
                        }

                        @Override
                        public void onError(Exception e) {
                            ViewHelper.setVisible(photoContainer, false);
                        }
                    });

            //badge
            ViewHelper.setVisible(badge, false);

            //title
            ViewHelper.setOrHide(name, page.name);

            //type
            ViewHelper.setOrHide(address, page.getTypeDisplayName());
        }
    }


    /**
     * Fields are private but the enclosing adapter reads them directly, which nested classes
     * allow.
     */
    public static class Settings {

        /**
         * Side of the square photo in pixels, from 50 dp.
         */
        private final int width;
        /**
         * Corner radius in pixels, from 25 dp.
         */
        private final int radius;

        public Settings() {
            width = Tools.dpToPx(50);
            radius = Tools.dpToPx(25);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class SearchSuggestionsViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 5;

        public final TextView mSubtitle;
        public final TextView mSuggestion;
        public final View mReport;

        public SearchSuggestionsViewHolder(@NonNull View view, View.OnClickListener listener) {
            super(view);
            mSubtitle = view.findViewById(R.id.subtitle);
            mSuggestion = view.findViewById(R.id.suggestion);
            mReport = view.findViewById(R.id.report_missing_page);

            // Only the suggestion and the report link are clickable; setTag gives them and the row
            // the same position.
            ViewHelper.setClickListener(listener,
                    mSuggestion,
                    mReport);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, itemView, mSuggestion, mReport);
        }

        /**
         * A null or empty suggestion set hides the whole row and skips filling the text.
         */
        public void setItem(SearchSuggestions item) {

            boolean empty = item == null || item.isEmpty();
            ViewHelper.setVisible(itemView, !empty);
            if (empty) {
                return;
            }

            // The subtitle is built from a format string with item.name; the suggestion line shows
            // only the first suggestion.
            ViewHelper.setOrHide(mSubtitle, R.string.search_pages_typo_subtitle_format, item.name);
            ViewHelper.setOrHide(mSuggestion, item.getFirst());
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class PageViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 4;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;

        public PageViewHolder(@NonNull View view, View.OnClickListener listener) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mAddress = view.findViewById(R.id.address);
        }

        /**
         * Unlike the group holder, only the row itself is tagged.
         */
        public void setTag(int position) {
            itemView.setTag(position);
        }
    }
}
