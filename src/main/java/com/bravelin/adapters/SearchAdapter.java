/*
 * Turns a mixed list of search items into rows of a RecyclerView, with one row kind per item
 * class: plain results, results shown as products, section headers, a report button, an invite
 * button, a strip of category filters, suggestions and a typo notice. getItemViewType picks a TYPE
 * constant from the item's class, onCreateViewHolder inflates the matching layout and wires the
 * single shared click listener, and onBindViewHolder fills the row and colours it from the current
 * UITheme. Clickable views carry their adapter position as a tag so the shared listener can find
 * the item behind a click. The theme and the server time offset are adapter state read during
 * binding, and the offset also decides whether a result becomes a product row.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchResult;
import com.bravelin.api.contracts.search.SearchSuggestion;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchAdapter extends BaseRecyclerAdapter {

    private final Context context;
    /**
     * One listener serves every row kind; it tells clicks apart by the clicked view and the
     * position stored in its tag.
     */
    private final View.OnClickListener clickListener;
    /**
     * Receives the Categories item after onCategoriesChanged; may be null, in which case nothing
     * is notified.
     */
    private final DoneHandler<Categories> categoriesChangedListener;
    private final VariablesResponse variables;
    private final String lang;
    /**
     * Photo corner radius and side length are converted from dp once, 10dp and 80dp, and reused
     * for every photo request.
     */
    private final int photoRadius;
    private final int photoSize;
    /**
     * Background of the category strip: transparent by default, the light text colour when the
     * strip sits next to a suggested filter.
     */
    private final int categoriesBackgroundDefault;
    private final int categoriesBackgroundWithFilters;
    private final int suggestionHighlightColor;
    /**
     * Read once when the adapter is built, so a later change of the session's uuid is not seen by
     * this adapter.
     */
    private final String userUuid;
    private final String txtMultipleTypes;

    /**
     * Offset passed with the current time to SearchResult.getCombined; it stays 0 until the setter
     * is called.
     */
    private int serverTimeDifference;
    /**
     * Never null once the constructor has run, because setUI replaces null with a default theme.
     */
    private UITheme ui;

    public SearchAdapter(Context context, View.OnClickListener clickListener, DoneHandler<Categories> categoriesChangedListener, VariablesResponse variables, String lang) {
        super(context);

        this.context = context;
        this.clickListener = clickListener;
        this.categoriesChangedListener = categoriesChangedListener;
        this.variables = variables;
        this.lang = lang;
        this.photoRadius = Tools.dpToPx(10);
        this.photoSize = Tools.dpToPx(80);
        this.categoriesBackgroundDefault = ContextCompat.getColor(context, android.R.color.transparent);
        this.categoriesBackgroundWithFilters = ContextCompat.getColor(context, R.color.text_light);
        this.suggestionHighlightColor = ContextCompat.getColor(context, R.color.appic);
        this.userUuid = Session.instance().getUuid();
        this.txtMultipleTypes = context.getString(R.string.shop_multiple_types);

        // this.ui is still null here, so this call installs UITheme.buildDefault as the starting
        // theme.
        setUI(this.ui); // Default
    }

    /**
     * Does not notify the adapter, so rows already bound keep their row kind and product data
     * until they are bound again.
     */
    public void setServerTimeDifference(int serverTimeDifference) {
        this.serverTimeDifference = serverTimeDifference;
    }

    public int getServerTimeDifference() {
        return serverTimeDifference;
    }

    /**
     * Passing null restores the default theme; every row is rebound so the new colours apply at
     * once.
     */
    public void setUI(UITheme ui) {
        this.ui = ui != null ? ui : UITheme.buildDefault(context, false);

        notifyDataSetChanged();
    }

    /**
     * A SearchResult becomes a product row only when _showAsProduct is set and getCombined, asked
     * with the current time and the server offset, returns a product; otherwise a product result
     * falls through to the base class. Because the current time is read on every call, the type is
     * computed afresh each time rather than stored.
     */
    public int getItemViewType(int position) {
        Object item = data.get(position);

        if (item instanceof SearchResult) {
            SearchResult result = (SearchResult) item;
            if (!result._showAsProduct) {
                return SearchResultViewHolder.TYPE;
            } else if (result.getCombined(Calendar.getInstance(), serverTimeDifference) != null) {
                return ProductViewHolder.TYPE;
            }
        } else if (item instanceof SectionHeader) {
            return SectionHeaderViewHolder.TYPE;
        } else if (item instanceof ReportButton) {
            return ReportViewHolder.TYPE;
        } else if (item instanceof InviteButton) {
            return InviteViewHolder.TYPE;
        } else if (item instanceof Categories) {
            return CategoriesViewHolder.TYPE;
        } else if (item instanceof SearchSuggestion) {
            return SuggestionViewHolder.TYPE;
        } else if (item instanceof Typo) {
            return TypoViewHolder.TYPE;
        }

        return super.getItemViewType(position);
    }

    /**
     * Result, report, invite and product rows get the listener on the whole row; category,
     * suggestion and typo holders attach it only to inner views; section headers get none. Types
     * not handled here go to the base class.
     */
    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case SearchResultViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_result, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                // The holder also keeps the listener for its heart button and attending popup.
                return new SearchResultViewHolder(view, inflater, clickListener);
            }
            case SectionHeaderViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_section_header, parent, false);
                return new SectionHeaderViewHolder(view);
            }
            case ReportViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_report, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new ReportViewHolder(view);
            }
            case InviteViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_invite_friends, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new InviteViewHolder(view);
            }
            case CategoriesViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_categories, parent, false);
                return new CategoriesViewHolder(view, clickListener);
            }
            case SuggestionViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_suggestion, parent, false);
                return new SuggestionViewHolder(view, clickListener);
            }
            case TypoViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_search_typo, parent, false);
                return new TypoViewHolder(view, clickListener);
            }
            case ProductViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_shop_product_v2, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new ProductViewHolder(view);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class and casts data.get(position) to the class that
        // getItemViewType mapped to that holder, so the two methods must keep the same mapping.
        if (holder instanceof SearchResultViewHolder) {
            SearchResultViewHolder h = (SearchResultViewHolder) holder;
            SearchResult item = (SearchResult) data.get(position);

            // Also records the event id that decides whether the heart opens the attending popup.
            h.setTag(position, item);

            // Loads the resized photo URL, cropped to an 80dp square with all corners rounded by
            // 10dp, over a grey placeholder and without a fade.
            ViewHelper.setPicasso(h.mPhoto,
                    Picasso.get()
                            .load(Resizer.resizeSquare400(item.getPhoto()))
                            .placeholder(R.drawable.bg_gray_88_transparent_04_10dp)
                            .noFade()
                            .resize(photoSize, photoSize)
                            .centerCrop()
                            .transform(new SquareRoundedCornersTransformation(photoRadius, 0, photoSize, SquareRoundedCornersTransformation.CornerType.ALL)),
                    false
            );

            ViewHelper.setOrHide(h.mName, item.name);
            ViewHelper.setTextColorInt(h.mName, ui.getBackgroundTextColor());

            // Icon choice: an event with an id shows its status icon for source_id; otherwise the
            // result is a page, and the user's own page gets the empty drawable, a followed page a
            // filled heart and any other page an outline heart.
            ViewHelper.setOrHide(h.mHeart,
                    item.isTypeEvent() && item.hasId()
                            ? MainRecyclerAdapter.getStatusIcon(item.source_id)
                            : TextUtils.equals(item.getUuid(), userUuid)
                            ? R.drawable.empty
                            : CommunityStatusManager.instance().isPageFollowed(item.getUuid())
                            ? R.drawable.ic_heart_filled
                            : R.drawable.ic_heart_outline
            );
            ViewHelper.setTintInt(h.mHeart, ui.getPrimaryColor());

            // Events show the translated music style first, two spaces apart from venue and city,
            // which are joined with a comma; the music style is then drawn in the primary colour.
            if (item.isTypeEvent()) {
                String music = BaseResponse.getMusicStyleTranslated(variables, item.main_music_style, lang);
                String address = Tools.join("  ", new String[]{music, Tools.join(", ", new String[]{item.venue, item.getCity()})}).trim();

                ViewHelper.setTextColorInt(h.mAddress, ui.getBackgroundTextColor());
                ViewHelper.setTextOccurrencesColorInt(h.mAddress, ui.getPrimaryColor(), -1, false, false, address, music);
            } else {
                // Non-event results show the display name of their page type instead of an
                // address.
                ViewHelper.setOrHide(h.mAddress, Page.getTypeDisplayName(item.type));
            }

            String date = item.getStartEndString();
            ViewHelper.setOrHide(h.mDate, date);
            ViewHelper.setTextColorInt(h.mDate, ui.getBackgroundTextColor());

        } else if (holder instanceof SectionHeaderViewHolder) {
            SectionHeader item = (SectionHeader) data.get(position);
            SectionHeaderViewHolder h = (SectionHeaderViewHolder) holder;

            // The header gets a position tag but no click listener.
            h.itemView.setTag(position);

            ViewHelper.setOrHide(h.mTitle, item.title);
            ViewHelper.setTextColorInt(h.mTitle, ui.getBackgroundTextColor());

        } else if (holder instanceof ReportViewHolder) {
            ReportViewHolder h = (ReportViewHolder) holder;

            h.itemView.setTag(position);

            // The first report text is muted; the second, with its drawable, takes the primary
            // colour.
            ViewHelper.setTextColorInt(h.mText1, ui.getBackgroundTextColorOpaque04());
            ViewHelper.setTextColorInt(h.mText2, ui.getPrimaryColor());
            ViewHelper.setDrawableTintInt(h.mText2, ui.getPrimaryColor());

        } else if (holder instanceof InviteViewHolder) {
            InviteViewHolder h = (InviteViewHolder) holder;

            h.itemView.setTag(position);

        } else if (holder instanceof CategoriesViewHolder) {
            CategoriesViewHolder h = (CategoriesViewHolder) holder;
            Categories item = (Categories) data.get(position);

            // Must come before the select calls, because select may schedule a scroll that reads
            // and marks the bound Categories item.
            h.setTag(item, position);
            ViewHelper.setBackgroundColorInt(h.itemView, item.isNextToSuggestedFilter() ? categoriesBackgroundWithFilters : categoriesBackgroundDefault);
            // A chip is selected when its key is in the item's types; the people chip uses "user"
            // and the tickets chip "tickets".
            h.select(h.mCategoryEvents, BaseResponse.collectionContains(item.types, "event"));
            h.select(h.mCategoryVenues, BaseResponse.collectionContains(item.types, "venue"));
            h.select(h.mCategoryArtists, BaseResponse.collectionContains(item.types, "artist"));
            h.select(h.mCategoryPeople, BaseResponse.collectionContains(item.types, "user"));
            h.select(h.mCategoryConcepts, BaseResponse.collectionContains(item.types, "concept"));
            h.select(h.mCategoryTickets, BaseResponse.collectionContains(item.types, "tickets"));

        } else if (holder instanceof SuggestionViewHolder) {
            SuggestionViewHolder h = (SuggestionViewHolder) holder;
            SearchSuggestion item = (SearchSuggestion) data.get(position);

            h.setTag(position);
            // Highlights the suggestion's display items inside its display text with the accent
            // colour at medium text size.
            ViewHelper.setTextOccurrencesColorInt(h.mText, suggestionHighlightColor, R.dimen.text_size_medium, false, false, item.getDisplayText(context), item.getDisplayItems());
            // Deeplink suggestions read "open", all others "apply".
            ViewHelper.set(h.mButton, item.isModeDeeplink() ? R.string.open : R.string.apply);
            ViewHelper.setVisible(h.mShadow, !item.isNextToSuggestedFilters());

        } else if (holder instanceof TypoViewHolder) {
            TypoViewHolder h = (TypoViewHolder) holder;
            Typo item = (Typo) data.get(position);

            h.setTag(position);

            ViewHelper.set(h.mTitle, item.no_query ? R.string.search_typo_subtitle : R.string.search_typo_title);
            ViewHelper.setTextColorInt(h.mTitle, ui.getBackgroundTextColor());
            // An empty query shows the plain subtitle; otherwise the trimmed query is put into the
            // subtitle format, and the result is parsed as HTML.
            ViewHelper.setOrHide(h.mSubtitle, Html.fromHtml(TextUtils.isEmpty(item.query) ? context.getString(R.string.search_typo_subtitle) : context.getString(R.string.search_typo_subtitle_format, item.query.trim())));
            ViewHelper.setTextColorInt(h.mSubtitle, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(h.mDidYouMeanTitle, ui.getBackgroundTextColor());
            ViewHelper.setOrHide(h.mDidYouMean, item.did_you_mean);
            ViewHelper.setTextColorInt(h.mDidYouMean, ui.getPrimaryColor());
            // The did-you-mean block is shown only when setOrHide left the suggestion text
            // visible.
            ViewHelper.setVisible(h.mDidYouMeanContainer, ViewHelper.anyVisible(h.mDidYouMean));

        } else if (holder instanceof ProductViewHolder) {
            ProductViewHolder h = (ProductViewHolder) holder;
            SearchResult item = (SearchResult) data.get(position);

            h.setTag(position, item);

            ViewHelper.setPicasso(h.mPhoto,
                    Picasso.get()
                            .load(Resizer.resizeSquare400(item.getPhoto()))
                            .placeholder(R.drawable.bg_gray_88_transparent_04_10dp)
                            .noFade()
                            .resize(photoSize, photoSize)
                            .centerCrop()
                            .transform(new SquareRoundedCornersTransformation(photoRadius, 0, photoSize, SquareRoundedCornersTransformation.CornerType.ALL)),
                    false
            );

            ViewHelper.setOrHide(h.mTitle, item.name);
            ViewHelper.setTextColorInt(h.mTitle, ui.getBackgroundTextColor());

            // From here to the end of this branch, the local name data hides the adapter's item
            // list.
            ProductV2 data = item.getCombined(Calendar.getInstance(), serverTimeDifference);
            // A combined product without a uuid stands for several ticket types, so its subtitle
            // shows the multiple-types text instead of a title.
            boolean multipleTypes = data != null && !data.hasUuid();
            ViewHelper.setOrHide(h.mSubtitle, data == null ? "" : !multipleTypes ? data.title : txtMultipleTypes);
            ViewHelper.setTextColorInt(h.mSubtitle, ui.getBackgroundTextColor());

            // Exactly one of the three price views is made visible: sold out wins, then multiple
            // types, then the single price. With no product, both flags are false and the
            // single-price branch runs with a null price, which hides the price view.
            boolean soldOut = data != null && data.isSoldOut();
            ViewHelper.setVisible(h.mPriceSoldOut, soldOut);
            ViewHelper.setVisible(h.mPrice, !soldOut && !multipleTypes);
            ViewHelper.setVisible(h.mPriceMore, !soldOut && multipleTypes);
            if (soldOut) {
                ViewHelper.setTextColorInt(h.mPriceSoldOut, ui.getShopColor());
                ViewHelper.setBackgroundTintInt(h.mPriceSoldOut, ui.getShopColor());
            } else if (multipleTypes) {
                ViewHelper.setTextColorInt(h.mPriceMore, ui.getShopTextColor());
                ViewHelper.setBackgroundTintInt(h.mPriceMore, ui.getShopColor());
            } else {
                PriceV2 price = data != null ? data.getAsPrice() : null;
                ViewHelper.setOrHide(h.mPrice, price == null ? null : price.format(true));
                ViewHelper.setTextColorInt(h.mPrice, ui.getShopTextColor());
                ViewHelper.setBackgroundTintInt(h.mPrice, ui.getShopColor());
            }

            String music = BaseResponse.getMusicStyleTranslated(variables, item.main_music_style, lang);
            // The music style comes first and is highlighted in the primary colour, two spaces
            // before the formatted days; with no product the days part is empty.
            String days = Tools.join("  ", new String[]{music, data != null ? data.getDaysFormatted() : ""});
            ViewHelper.setTextColorInt(h.mDays, ui.getBackgroundTextColorOpaque04());
            ViewHelper.setTextOccurrencesColorInt(h.mDays, ui.getPrimaryColor(), -1, true, false, days, music);
        }
    }

    /**
     * Rebinds the first Categories item in the list, when there is one, and then hands the item
     * returned by getItem for that index to the listener.
     */
    public void onCategoriesChanged() {
        int index = indexOfInstance(Categories.class);
        if (index >= 0) {
            notifyItemChanged(index);
        }

        Categories data = (Categories) getItem(index);
        if (categoriesChangedListener != null) {
            categoriesChangedListener.onDone(data);
        }
    }

    /**
     * Holds a plain result row together with its own attending/interested popup, which is inflated
     * once per holder and reused on every bind.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final int TYPE = 1;

        private final LayoutInflater mInflater;
        private final View.OnClickListener mListener;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mDate;
        public final ImageView mHeart;
        private View mPopupView;
        private View mPopupAttending;
        private TextView mPopupAttendingText;
        private ImageView mPopupHeart;
        private View mPopupInterested;
        private TextView mPopupInterestedText;
        private ImageView mPopupPlus;
        private PopupWindow mPopup;
        /**
         * Set by setTag; null for rows that are not events with an id, which makes the heart act
         * as a plain click.
         */
        private Integer mEventId;

        public SearchResultViewHolder(View view, LayoutInflater inflater, View.OnClickListener listener) {
            super(view);
            mInflater = inflater;
            mListener = listener;
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mAddress = view.findViewById(R.id.address);
            mDate = view.findViewById(R.id.date);
            mHeart = view.findViewById(R.id.heart);

            // Inflated without a parent, since the popup window supplies its own; the last
            // constructor argument makes the popup focusable.
            mPopupView = mInflater.inflate(R.layout.popup_attending, null);
            mPopupAttending = mPopupView.findViewById(R.id.attending);
            mPopupAttendingText = mPopupView.findViewById(R.id.attending_text);
            mPopupHeart = mPopupView.findViewById(R.id.heart);
            mPopupInterested = mPopupView.findViewById(R.id.interested);
            mPopupInterestedText = mPopupView.findViewById(R.id.interested_text);
            mPopupPlus = mPopupView.findViewById(R.id.plus);
            mPopup = new PopupWindow(mPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopup.setElevation(Tools.dpToPx(12));
            ViewHelper.setPopupDismissableInAndroidTill5(mPopup);

            // Popup buttons route through this holder's onClick, which closes the popup before
            // forwarding to the shared listener.
            ViewHelper.setClickListener(this, mPopupAttending, mPopupInterested);
            ViewHelper.setClickListener(mHeart, v -> {
                // No event id: the heart click goes straight to the shared listener instead of
                // opening the popup.
                if (mEventId == null || mEventId == 0) {
                    onClick(mHeart);
                    return;
                }

                // Icons and text colours reflect the event's status at the moment the popup opens;
                // they are not refreshed while it stays open.
                boolean interested = StatusManager.isEventInterested(mEventId);
                boolean attending = StatusManager.isEventAttending(mEventId);
                ViewHelper.setOrHide(mPopupHeart, interested ? R.drawable.ic_heart_filled_18dp : R.drawable.ic_heart_outline_18dp);
                ViewHelper.setOrHide(mPopupPlus, attending ? R.drawable.ic_accepted_18dp : R.drawable.ic_plus_18dp);

                ViewHelper.setTextColor(mPopupInterestedText, interested ? R.color.appic : R.color.text_black);
                ViewHelper.setTextColor(mPopupAttendingText, attending ? R.color.appic : R.color.text_black);

                // The popup is wider for Dutch, so it is shifted further to the left
                PopupWindowCompat.showAsDropDown(mPopup, mHeart, -Tools.dpToPx(AppLanguage.isNL() ? 202 : 172), -Tools.dpToPx(63), Gravity.TOP | Gravity.RIGHT);
            });
        }

        /**
         * The heart and both popup buttons get the same position as the row, so any of them leads
         * the listener back to this item.
         */
        public void setTag(int position, SearchResult item) {
            itemView.setTag(position);
            mHeart.setTag(position);
            mPopupAttending.setTag(position);
            mPopupInterested.setTag(position);

            mEventId = item.isTypeEvent() && item.hasId() ? item.source_id : null;
        }

        /**
         * Closes the popup first so it does not stay open over the screen the listener may show,
         * then forwards the click.
         */
        @Override
        public void onClick(View view) {
            if (mPopup != null && mPopup.isShowing()) {
                mPopup.dismiss();
            }
            if (mListener != null) {
                mListener.onClick(view);
            }
        }
    }

    /**
     * A header title shown above a group of search items.
     */
    public static class SectionHeader {
        private final String title;
        private final boolean isRecentSearches;

        public SectionHeader(String title, boolean isRecentSearches) {
            this.title = title;
            this.isRecentSearches = isRecentSearches;
        }
    }

    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;

        public final TextView mTitle;

        public SectionHeaderViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
        }
    }

    /**
     * Item that puts a report row into the list; the term can be replaced after creation.
     */
    public static class ReportButton {
        private String term;
        private final boolean isEvent;

        public ReportButton(String term, boolean isEvent) {
            this.term = term;
            this.isEvent = isEvent;
        }

        public String getTerm() {
            return term;
        }

        public boolean isEvent() {
            return isEvent;
        }

        public void setTerm(String term) {
            this.term = term;
        }

    }

    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 3;

        public final TextView mText1;
        public final TextView mText2;

        public ReportViewHolder(View view) {
            super(view);

            mText1 = view.findViewById(R.id.report_text_1);
            mText2 = view.findViewById(R.id.report_text_2);
        }
    }

    /**
     * Marker item: its presence in the list yields an invite row.
     */
    public static class InviteButton {
    }

    public static class InviteViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 4;

        public InviteViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the selected category keys for the filter strip; scrolled makes the strip auto-scroll
     * at most once per Categories object.
     */
    public static class Categories {
        private ArrayList<String> types = new ArrayList<>();
        private boolean isNextToSuggestedFilter;
        private boolean scrolled;

        /**
         * Copies the given list, so later changes to the caller's list do not affect the
         * selection; null clears it.
         */
        public void setTypes(ArrayList<String> types) {
            this.types = new ArrayList<>();
            if (types != null) {
                this.types.addAll(types);
            }
        }

        /**
         * Returns the live list, not a copy, so changes made through it change the selection.
         */
        public List<String> getSelected() {
            if (types == null) {
                types = new ArrayList<>();
            }
            return types;
        }

        /**
         * Each chip id flips its key: added when absent, removed when present. Ids not listed are
         * ignored.
         */
        public void onClick(int id) {
            switch (id) {
                case R.id.category_events:
                    BaseResponse.collectionToggle(types, "event", !BaseResponse.collectionContains(types, "event"), false);
                    break;
                case R.id.category_venues:
                    BaseResponse.collectionToggle(types, "venue", !BaseResponse.collectionContains(types, "venue"), false);
                    break;
                case R.id.category_artists:
                    BaseResponse.collectionToggle(types, "artist", !BaseResponse.collectionContains(types, "artist"), false);
                    break;
                case R.id.category_people:
                    BaseResponse.collectionToggle(types, "user", !BaseResponse.collectionContains(types, "user"), false);
                    break;
                case R.id.category_tickets:
                    BaseResponse.collectionToggle(types, "tickets", !BaseResponse.collectionContains(types, "tickets"), false);
                    break;
                case R.id.category_concepts:
                    BaseResponse.collectionToggle(types, "concept", !BaseResponse.collectionContains(types, "concept"), false);
                    break;
            }
        }

        public void setNextToSuggestedFilter(boolean nextToSuggestedFilter) {
            this.isNextToSuggestedFilter = nextToSuggestedFilter;
        }

        public boolean isNextToSuggestedFilter() {
            return isNextToSuggestedFilter;
        }
    }

    public static class CategoriesViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 5;

        public HorizontalScrollView mCategoriesContainer;
        public TextView mCategoryEvents;
        public TextView mCategoryVenues;
        public TextView mCategoryArtists;
        public TextView mCategoryPeople;
        public TextView mCategoryTickets;
        public TextView mCategoryConcepts;

        private Categories mData;

        /**
         * All six chips send clicks to the shared listener; their tags, set on bind, carry the row
         * position.
         */
        public CategoriesViewHolder(View view, View.OnClickListener listener) {
            super(view);

            mCategoriesContainer = view.findViewById(R.id.categories);
            mCategoryEvents = view.findViewById(R.id.category_events);
            mCategoryVenues = view.findViewById(R.id.category_venues);
            mCategoryArtists = view.findViewById(R.id.category_artists);
            mCategoryPeople = view.findViewById(R.id.category_people);
            mCategoryTickets = view.findViewById(R.id.category_tickets);
            mCategoryConcepts = view.findViewById(R.id.category_concepts);

            ViewHelper.setClickListener(listener,
                    mCategoryEvents,
                    mCategoryVenues,
                    mCategoryArtists,
                    mCategoryPeople,
                    mCategoryTickets,
                    mCategoryConcepts
            );
        }

        /**
         * Keeps the item so a scroll can be limited to once per Categories object, not once per
         * holder.
         */
        public void setTag(Categories item, int position) {
            mCategoryEvents.setTag(position);
            mCategoryVenues.setTag(position);
            mCategoryArtists.setTag(position);
            mCategoryPeople.setTag(position);
            mCategoryTickets.setTag(position);
            mCategoryConcepts.setTag(position);

            mData = item;
        }

        /**
         * Selected chips get the accent background with light text, others a white background with
         * dark grey text, and a selected chip may trigger the one-time scroll.
         */
        public void select(TextView view, boolean selected) {
            ViewHelper.setBackgroundResource(view, selected ? R.drawable.bg_appic_24dp : R.drawable.bg_white_64dp);
            ViewHelper.setTextColor(view, selected ? R.color.text_light : R.color.gray_22);

            if (selected) {
                scheduleSmoothScrollTo(view);
            }
        }

        /**
         * The flag lives on the data, so once any chip of this item has scrolled, further binds,
         * even in another holder, do not scroll. Since select runs in bind order, the first
         * selected chip in the order events, venues, artists, people, concepts, tickets is the
         * target.
         */
        private void scheduleSmoothScrollTo(View view) {
            if (view == null || mData == null || mData.scrolled || mCategoriesContainer == null) {
                return;
            }

            // Set before the delayed check, so the one chance is used up even when the chip turns
            // out to be fully visible.
            mData.scrolled = true;

            // Scrolls once per Categories item, after a short delay, when the selected category is not fully visible
            mCategoriesContainer.postDelayed(() -> {
                if (mCategoriesContainer != null && view != null && !ViewHelper.isViewInside(mCategoriesContainer, view, true)) {

                    // Leaves a 16dp margin to the left of the chip.
                    mCategoriesContainer.smoothScrollTo(view.getLeft() - Tools.dpToPx(16), 0);
                }
            }, 200);
        }
    }

    /**
     * The apply and close buttons share the listener and are told apart by their view ids.
     */
    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 6;

        private final TextView mText;
        private final TextView mButton;
        private final View mClose;
        private final View mShadow; // Shown when the suggestion is not next to the suggested filters.

        public SuggestionViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);

            mText = itemView.findViewById(R.id.text);
            mButton = itemView.findViewById(R.id.suggestion_apply);
            mClose = itemView.findViewById(R.id.suggestion_close);
            mShadow = itemView.findViewById(R.id.shadow);

            ViewHelper.setClickListener(listener, mButton, mClose);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, mButton, mClose);
        }
    }

    /**
     * Data for the typo row: the query typed, an optional corrected query and whether there was a
     * query at all.
     */
    public static class Typo {
        public String query;
        public String did_you_mean;
        public boolean no_query;

        public Typo() {
        }
    }

    /**
     * Only the did-you-mean text is clickable, tagged with the row position.
     */
    public static class TypoViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 7;

        public final TextView mTitle;
        public final TextView mSubtitle;
        public final View mDidYouMeanContainer;
        public final TextView mDidYouMeanTitle;
        public final TextView mDidYouMean;

        public TypoViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mDidYouMeanContainer = itemView.findViewById(R.id.did_you_mean_container);
            mDidYouMeanTitle = itemView.findViewById(R.id.did_you_mean_title);
            mDidYouMean = itemView.findViewById(R.id.did_you_mean);

            ViewHelper.setClickListener(listener, mDidYouMean);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, mDidYouMean);
        }
    }

    /**
     * The whole row is clickable; onCreateViewHolder sets the listener on it.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 8;

        public final ImageView mPhoto;
        public final TextView mTitle;
        public final TextView mSubtitle;
        public final TextView mDays;
        public final TextView mPrice;
        public final TextView mPriceSoldOut;
        public final TextView mPriceMore;
        /**
         * Public so click handling outside the holder can read it; null unless the result is an
         * event with an id.
         */
        public Integer mEventId;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);

            mPhoto = itemView.findViewById(R.id.photo);
            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mDays = itemView.findViewById(R.id.days);
            mPrice = itemView.findViewById(R.id.price);
            mPriceSoldOut = itemView.findViewById(R.id.price_sold_out);
            mPriceMore = itemView.findViewById(R.id.price_see_more);
        }

        /**
         * Stores the position on the row and derives the event id the same way as the plain result
         * holder.
         */
        public void setTag(int position, SearchResult result) {
            itemView.setTag(position);

            mEventId = result.isTypeEvent() && result.hasId() ? result.source_id : null;
        }
    }
}
