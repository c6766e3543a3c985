/*
 * Runs a multi-page form for composing a community post: a fragment pager adapter whose list of
 * pages depends on the chosen category and subcategory. The class initializer builds static tables
 * once. They map category and subcategory string resource ids to their option lists, post type
 * strings, player strings and icons, and to ordered arrays of step ids. The adapter's current
 * category and subcategory pick one of those arrays, whether set directly or taken from a PostAdd
 * event received through Otto. getCount, getStepId and getItem all read that array, and getItem
 * turns each step id into a configured fragment. Changing either value calls notifyDataSetChanged,
 * and getItemPosition then lets the pager rebuild every page except the category and subcategory
 * pages.
 */
package com.bravelin.adapters;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravelin.R;
import com.bravelin.adapters.PostCategoryRecyclerAdapter.PostCategory;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.session.Session;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.community.PostAdd01CategoryFragment;
import com.bravelin.view.fragment.community.PostAdd02SubcategoryFragment;
import com.bravelin.view.fragment.community.PostAdd03EventFragment;
import com.bravelin.view.fragment.community.PostAdd04TextFragment;
import com.bravelin.view.fragment.community.PostAdd05DaysFragment;
import com.bravelin.view.fragment.community.PostAdd06QuantityFragment;
import com.bravelin.view.fragment.community.PostAdd07PriceFragment;
import com.bravelin.view.fragment.community.PostAdd08DescriptionFragment;
import com.bravelin.view.fragment.community.PostAdd09LocationFragment;
import com.bravelin.view.fragment.community.PostAdd10TimeFragment;
import com.bravelin.view.fragment.community.PostAdd11PhotoFragment;
import com.bravelin.view.fragment.community.PostAdd12ExternalFragment;
import com.bravelin.view.fragment.community.PostAdd13AnswersFragment;
import com.bravelin.view.fragment.community.PostAdd14DateRangeFragment;
import com.bravelin.view.fragment.community.PostAdd15DestinationFragment;
import com.bravelin.view.fragment.community.PostAddBaseFragment;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Each adapter instance holds only the selected category and subcategory. All lookup tables are
 * static and shared by every instance.
 */
public class PostAddTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {
	/**
	 * Step ids are plain int constants so they can be case labels in getItem and stored in the
	 * Integer arrays of PATHS. getItem dispatches on the value alone, so each id used there must
	 * be unique. Related steps share a range: 200-207 for quantity, 300-303 for price, 400-419 for
	 * description. Category, subcategory, event and text steps use single digits. Unknown appears
	 * in no path; getStepId returns it for an out-of-range position.
	 */
	public static final class Steps {
		public static final int Unknown = -1;
		public static final int Category = 1;
		public static final int Subcategory = 2;
		public static final int Event = 3;
		public static final int Days = 100;
		public static final int QuantityTicketSell = 200;
		public static final int QuantityTicketBuy = 201;
		public static final int QuantityCouchSurfingOffer = 202;
		public static final int QuantityCouchSurfingFind = 203;
		public static final int QuantityAirbnb = 204;
		public static final int QuantityBus = 205;
		public static final int QuantityCarpoolOffer = 206;
		public static final int QuantityCarpoolFind = 207;
		public static final int EventTicketSell = 250;
		public static final int PriceTicketSell = 300;
		public static final int PriceTicketBuy = 301;
		public static final int PriceBus = 302;
		public static final int PriceAirbnb = 303;
		public static final int TextKindTicketSell = 4;
		public static final int TextKindTicketBuy = 5;
		public static final int TextTravelSolo = 6;
		public static final int TextNewsCompose = 7;
		public static final int TextQuestion = 8;
		public static final int TextPrivate = 9;
		public static final int DescriptionTicketBuy = 400;
		public static final int DescriptionTicketSell = 401;
		public static final int DescriptionCarpoolOffer = 402;
		public static final int DescriptionCarpoolFind = 403;
		public static final int DescriptionCouchSurfingOffer = 404;
		public static final int DescriptionCouchSurfingFind = 405;
		public static final int DescriptionAirbnb = 406;
		public static final int DescriptionQuestion = 407;
		public static final int DescriptionPrivate = 408;
		public static final int DescriptionPoll = 409;
		public static final int DescriptionBus = 410;
		public static final int DescriptionTravelSolo = 411;
		public static final int DescriptionYouTube = 412;
		public static final int DescriptionSpotify = 413;
		public static final int DescriptionSoundCloud = 414;
		public static final int DescriptionMixcloud = 415;
		public static final int DescriptionPhotos = 416;
		public static final int DescriptionNewsCompose = 417;
		public static final int DescriptionNewsLink = 418;
		public static final int DescriptionInstagram = 419;
		public static final int LocationBus = 500;
		public static final int LocationCarpoolOffer = 501;
		public static final int LocationCarpoolFind = 502;
		public static final int LocationCouchSurfingOffer = 503;
		public static final int LocationAirbnb = 504;
		public static final int LocationCouchSurfingFind = 505;
		public static final int TimeBus = 600;
		public static final int TimeCarpool = 601;
		public static final int Photos = 700;
		public static final int PhotosNews = 701;
		public static final int PhotosPoll = 702;
		public static final int ExternalYouTube = 800;
		public static final int ExternalSpotify = 801;
		public static final int ExternalSoundCloud = 802;
		public static final int ExternalMixcloud = 803;
		public static final int ExternalNewsLink = 804;
		public static final int ExternalInstagram = 805;
		public static final int AnswersPoll = 900;
		public static final int DateRangePoll = 1000;
		public static final int Destinations = 1100;
	}

	/**
	 * category and subcategory start at 0, which getPath treats as unset, so a new adapter shows
	 * only the category page until a category is set.
	 */
	public PostAddTabsPagerAdapter(final FragmentManager fm) {
		super(fm);
	}

	// Data

	public static class TransitionRequest {
		/**
		 * Immutable value holding a page offset and whether the move should animate; neither field
		 * changes after construction.
		 */
		private final int increment;
		private final boolean animate;

		/**
		 * Delegates to the two-argument constructor with animate set to true.
		 */
		public TransitionRequest(final int increment) {
			this(increment, true);
		}

		public TransitionRequest(final int increment, final boolean animate) {
			this.increment = increment;
			this.animate = animate;
		}

		public int getIncrement() {
			return increment;
		}

		public boolean animate() {
			return animate;
		}
	}

	public static class ButtonTextRequest {
		/**
		 * String resource id for a button label, read back through getTextResId.
		 */
		private final int text;

		public ButtonTextRequest(final int text) {
			this.text = text;
		}

		public int getTextResId() {
			return text;
		}
	}

	public static class ButtonProgressRequest {
		/**
		 * Immutable flag saying whether a button should show progress.
		 */
		private final boolean showProgress;

		public ButtonProgressRequest(final boolean showProgress) {
			this.showProgress = showProgress;
		}

		public boolean isProgressVisible() {
			return showProgress;
		}
	}

	// Data

	private static final List<PostCategory> CATEGORIES;
	/**
	 * Keyed by a top-level category's string resource id. Each value is that category's ordered
	 * subcategory list, built with Arrays.asList and therefore fixed-size.
	 */
	private static final HashMap<Integer, List<PostCategory>> SUBCATEGORIES;
	/**
	 * Subcategory string id to post type string; several ids may share one type.
	 */
	private static final HashMap<Integer, String> TYPES;
	/**
	 * Post type string to drawable id. A null value is stored on purpose for some types.
	 */
	private static final HashMap<String, Integer> TYPE_ICONS;
	/**
	 * Subcategory string id to a player name, or an explicit null for subcategories without one.
	 */
	private static final HashMap<Integer, String> PLAYER_TYPES;
	/**
	 * Subcategory string id to the ordered step ids of its form. Array order is page order.
	 */
	private static final HashMap<Integer, Integer[]> PATHS;
	private static final Integer[] PATH_CATEGORY;
	private static final Integer[] PATH_SUBCATEGORY;
	/**
	 * Holds a category string resource id once set. getPath reads any value below 1 as "no
	 * category chosen".
	 */
	private int category;
	private int subcategory;

	/**
	 * Returns null for a category id with no entry; otherwise returns the shared fixed-size list
	 * itself.
	 */
	public static Collection<PostCategory> getSubcategories(final int cat) {
		return SUBCATEGORIES.get(cat);
	}

	public static Collection<PostCategory> getCategories() {
		return CATEGORIES;
	}

	/**
	 * Linear scan that returns the first non-null entry whose name equals the given id. It yields
	 * null for a null or empty list, or when nothing matches. name is compared as an int resource
	 * id, not as text.
	 */
	private static PostCategory getCategory(final List<PostCategory> categories, final int name) {
		PostCategory m;
		if ((categories != null) && (!categories.isEmpty())) {
			final int count = categories.size();
			for (int i = 0; i < count; i++) {
				m = categories.get(i);
				if ((m != null) && (m.name == name)) {
					return m;
				}
			}
		}
		return null;
	}


	/**
	 * Searches only the six top-level categories.
	 */
	public static PostCategory getCategory(final int name) {
		return getCategory(CATEGORIES, name);
	}

	/**
	 * Looks up the list for cat first, so an unknown cat gives a null list and thus a null result.
	 */
	public static PostCategory getSubcategory(final int cat, final int name) {
		return getCategory(SUBCATEGORIES.get(cat), name);
	}

	/**
	 * The argument is used as a subcategory string id. For example, the SC_TRAVEL_CARPOOLING_OFFER
	 * id gives "carpooling_offer", while the SC_MUSIC_SPOTIFY, SC_MUSIC_SOUNDCLOUD and
	 * SC_MUSIC_MIXCLOUD ids all give "music". Ids with no entry give null.
	 */
	public static String getPostType(final int category) {
		return TYPES.get(category);
	}

	/**
	 * Only the three audio subcategories and SC_MUSIC_XPR map to a string. Every other subcategory
	 * maps explicitly to null, and unknown ids also give null, so a null result can't tell those
	 * cases apart.
	 */
	public static String getPlayerType(final int category) {
		return PLAYER_TYPES.get(category);
	}

	/**
	 * Searches subcategory entries only, since top-level categories carry no type, and returns the
	 * first match. Lists are visited in HashMap order, which is unspecified. For "youtube", which
	 * appears in both the media and music lists, either entry may be returned; both are built with
	 * the same id, icon and type. For "news", both entries are in one list, so the compose entry,
	 * listed first, wins.
	 */
	public static PostCategory getCategoryByPostType(final String type) {
		if (TextUtils.isEmpty(type)) {
			return null;
		}
		for (final List<PostCategory> list : SUBCATEGORIES.values()) {
			for (final PostCategory category : list) {
				if ((category != null) && (TextUtils.equals(category.type, type))) {
					return category;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a null or empty type and for an unknown type. It also returns null for
	 * "videos" and "music", which are stored with null icons, so callers must handle null even for
	 * known types.
	 */
	public static Integer getTypeIconByType(final String type) {
		if (TextUtils.isEmpty(type)) {
			return null;
		}
		return TYPE_ICONS.get(type);
	}

	/**
	 * Does nothing when the value is unchanged, so repeated events don't force a refresh. On a
	 * change, notifyDataSetChanged makes the pager re-read getCount and getItemPosition. Setting a
	 * category while subcategory is still 0 grows the path from one page to two.
	 */
	public void setCategory(final int category) {
		if (this.category == category) {
			return;
		}
		this.category = category;
		notifyDataSetChanged();
	}

	/**
	 * Same change-only rule as setCategory. Once set, the value selects the full path from PATHS.
	 */
	public void setSubcategory(final int subcategory) {
		if (this.subcategory == subcategory) {
			return;
		}
		this.subcategory = subcategory;
		notifyDataSetChanged();
	}

	/**
	 * Returns the shared static map itself, not a copy, so a caller that changes it changes it for
	 * every adapter.
	 */
	public HashMap<Integer, Integer[]> getPaths() {
		return PATHS;
	}

	/**
	 * Picks the page list from the two fields. With category 0 it returns [Category]. With a
	 * category but subcategory 0 it returns [Category, Subcategory]. Otherwise it returns the
	 * PATHS entry. A subcategory id that isn't a key of PATHS gives null here, and getCount and
	 * getStepId read its length, so a set subcategory must be one of the ids registered in PATHS.
	 */
	public Integer[] getPath() {
		if (category < 1) {
			return PATH_CATEGORY;
		}
		if (subcategory < 1) {
			return PATH_SUBCATEGORY;
		}
		return getPaths().get(subcategory);
	}

	/**
	 * Maps a pager position to a step id, with Unknown for negative positions and for positions at
	 * or past the end of the current path. For example, with only a category chosen, position 1
	 * gives Subcategory and position 2 gives Unknown.
	 */
	public int getStepId(final int position) {
		if (position < 0) {
			return Steps.Unknown;
		}
		final Integer[] path = getPath();
		if (position >= path.length) {
			return Steps.Unknown;
		}
		return path[position];
	}

	// Category/Subcategory

	@Subscribe
	public void onData(final PostAdd request) {
		// Otto delivers PostAdd events here. The category is applied before the subcategory, and
		// each call may trigger its own notifyDataSetChanged, so one event can refresh the pager
		// up to twice.
		setCategory(request._category);
		setSubcategory(request._subcategory);
	}

	/**
	 * Combines the subcategory id with the step id, so the same position yields a different id
	 * once the subcategory changes. With no subcategory chosen, position 0 gives 0 * 100 + 1 = 1.
	 */
	@Override
	public long getItemId(final int position) {
		return subcategory * 100 + getStepId(position);
	}

	// Fragments

	@Override
	public Fragment getItem(final int index) {
		// Builds a new fragment on every call from the step at index. Each family of step ids
		// shares one fragment class, configured with string resource ids that default to
		// R.string.empty. An index past the current path gives an EmptyFragment. For example,
		// index 2 while only the category is chosen gives one, because that path has length 1.
		final Integer[] path = getPath();
		if (path.length <= index) {
			return new EmptyFragment();
		}
		final int step = path[index];
		switch (step) {
			case Steps.Category:
				return PostAdd01CategoryFragment.instance();
			case Steps.Subcategory:
				return PostAdd02SubcategoryFragment.instance();
			case Steps.Event:
			case Steps.EventTicketSell: {
				int text = R.string.empty;
				int highlight = R.string.empty;
				// Only the selling flavour of the event step passes a warning text and its
				// highlighted part; plain Event passes two empty strings.
				if (step == Steps.EventTicketSell) {
					text = R.string.post_add_ticket_sell_event_warning;
					highlight = R.string.post_add_ticket_sell_event_warning_highlight;
				}
				return PostAdd03EventFragment.instance(text, highlight);
			}
			case Steps.Days:
				return PostAdd05DaysFragment.instance();
			case Steps.LocationAirbnb:
			case Steps.LocationBus:
			case Steps.LocationCarpoolFind:
			case Steps.LocationCouchSurfingFind:
			case Steps.LocationCouchSurfingOffer:
			case Steps.LocationCarpoolOffer: {
				// Mode defaults to City; only LocationBus switches it to POI. Every one of the six
				// location steps has its own arm, so neither string is left as R.string.empty.
				int mode = PostAdd09LocationFragment.Mode.City;
				int text = R.string.empty;
				int title = R.string.empty;
				switch (step) {
					case Steps.LocationBus:
						mode = PostAdd09LocationFragment.Mode.POI;
						text = R.string.post_add_bus_location_title;
						title = R.string.post_add_bus_location_hint;
						break;
					case Steps.LocationAirbnb:
						text = R.string.post_add_airbnb_location_title;
						title = R.string.post_add_airbnb_location_hint;
						break;
					case Steps.LocationCarpoolOffer:
						text = R.string.post_add_carpool_offer_location_title;
						title = R.string.post_add_carpool_location_hint;
						break;
					case Steps.LocationCarpoolFind:
						text = R.string.post_add_carpool_find_location_title;
						title = R.string.post_add_carpool_location_hint;
						break;
					case Steps.LocationCouchSurfingOffer:
						text = R.string.post_add_couchsurfing_offer_location_title;
						title = R.string.post_add_couchsurfing_offer_location_hint;
						break;
					case Steps.LocationCouchSurfingFind:
						text = R.string.post_add_couchsurfing_find_location_title;
						title = R.string.post_add_couchsurfing_find_location_hint;
						break;
				}
				return PostAdd09LocationFragment.instance(text, title, mode);
			}
			case Steps.TimeBus:
			case Steps.TimeCarpool: {
				// Only the label differs between the bus and carpool time steps.
				int text = R.string.empty;
				switch (step) {
					case Steps.TimeBus:
						text = R.string.post_add_bus_time_title;
						break;
					case Steps.TimeCarpool:
						text = R.string.post_add_carpool_time_title;
						break;
				}
				return PostAdd10TimeFragment.instance(text);
			}
			case Steps.QuantityTicketBuy:
			case Steps.QuantityTicketSell:
			case Steps.QuantityBus:
			case Steps.QuantityAirbnb:
			case Steps.QuantityCouchSurfingFind:
			case Steps.QuantityCouchSurfingOffer:
			case Steps.QuantityCarpoolOffer:
			case Steps.QuantityCarpoolFind: {
				// All eight quantity steps share one fragment class and differ only in the title
				// resource.
				int text = R.string.empty;
				switch (step) {
					case Steps.QuantityTicketBuy:
						text = R.string.post_add_tickets_buy_quantity_title;
						break;
					case Steps.QuantityTicketSell:
						text = R.string.post_add_tickets_sell_quantity_title;
						break;
					case Steps.QuantityCouchSurfingOffer:
						text = R.string.post_add_couchsurfing_offer_quantity_title;
						break;
					case Steps.QuantityCouchSurfingFind:
						text = R.string.post_add_couchsurfing_find_quantity_title;
						break;
					case Steps.QuantityAirbnb:
						text = R.string.post_add_airbnb_quantity_title;
						break;
					case Steps.QuantityBus:
						text = R.string.post_add_bus_quantity_title;
						break;
					case Steps.QuantityCarpoolOffer:
						text = R.string.post_add_carpool_offer_quantity_title;
						break;
					case Steps.QuantityCarpoolFind:
						text = R.string.post_add_carpool_find_quantity_title;
						break;
				}
				return PostAdd06QuantityFragment.instance(text);
			}
			case Steps.TextKindTicketSell:
			case Steps.TextKindTicketBuy:
			case Steps.TextNewsCompose:
			case Steps.TextPrivate:
			case Steps.TextQuestion:
			case Steps.TextTravelSolo: {
				// Each text step sets both a title and a hint. The two ticket steps share the same
				// hint resource.
				int text = R.string.empty;
				int title = R.string.empty;
				switch (step) {
					case Steps.TextKindTicketBuy:
						text = R.string.post_add_ticket_find_text_title;
						title = R.string.post_add_ticket_text_hint;
						break;
					case Steps.TextKindTicketSell:
						text = R.string.post_add_ticket_sell_text_title;
						title = R.string.post_add_ticket_text_hint;
						break;
					case Steps.TextNewsCompose:
						text = R.string.post_add_news_compose_text_title;
						title = R.string.post_add_news_compose_text_hint;
						break;
					case Steps.TextPrivate:
						text = R.string.post_add_private_text_title;
						title = R.string.post_add_private_text_hint;
						break;
					case Steps.TextQuestion:
						text = R.string.post_add_question_text_title;
						title = R.string.post_add_question_text_hint;
						break;
					case Steps.TextTravelSolo:
						text = R.string.post_add_travel_solo_text_title;
						title = R.string.post_add_travel_solo_text_hint;
						break;
				}
				return PostAdd04TextFragment.instance(text, title);
			}
			case Steps.PriceTicketSell:
			case Steps.PriceTicketBuy:
			case Steps.PriceBus:
			case Steps.PriceAirbnb: {
				// The second string is set only for the two ticket steps; the Airbnb and bus price
				// pages pass R.string.empty for it.
				int text = R.string.empty;
				int title = R.string.empty;
				switch (step) {
					case Steps.PriceAirbnb:
						text = R.string.post_add_airbnb_price_title;
						break;
					case Steps.PriceBus:
						text = R.string.post_add_bus_price_title;
						break;
					case Steps.PriceTicketBuy:
						text = R.string.post_add_tickets_buy_price_title;
						title = R.string.post_add_tickets_buy_check_text;
						break;
					case Steps.PriceTicketSell:
						text = R.string.post_add_tickets_sell_price_title;
						title = R.string.post_add_tickets_sell_check_text;
						break;
				}
				return PostAdd07PriceFragment.instance(text, title);
			}
			case Steps.DescriptionAirbnb:
			case Steps.DescriptionBus:
			case Steps.DescriptionCarpoolFind:
			case Steps.DescriptionCarpoolOffer:
			case Steps.DescriptionCouchSurfingFind:
			case Steps.DescriptionCouchSurfingOffer:
			case Steps.DescriptionTicketBuy:
			case Steps.DescriptionTicketSell:
			case Steps.DescriptionQuestion:
			case Steps.DescriptionPoll:
			case Steps.DescriptionPrivate:
			case Steps.DescriptionTravelSolo:
			case Steps.DescriptionYouTube:
			case Steps.DescriptionSpotify:
			case Steps.DescriptionSoundCloud:
			case Steps.DescriptionMixcloud:
			case Steps.DescriptionPhotos:
			case Steps.DescriptionNewsCompose:
			case Steps.DescriptionNewsLink:
			case Steps.DescriptionInstagram: {
				// Defaults for the description page: second is true, length1 is Integer.MAX_VALUE,
				// and text2, hint2 and text3 are empty. Only the Airbnb, bus and two ticket steps
				// fill text2 and hint2. Only question, private, poll and travel-solo set second to
				// false.
				boolean second = true;
				int text1 = R.string.empty;
				int hint1 = R.string.empty;
				int text2 = R.string.empty;
				int hint2 = R.string.empty;
				int length1 = Integer.MAX_VALUE;
				int text3 = R.string.empty;
				switch (step) {
					case Steps.DescriptionAirbnb:
						text1 = R.string.post_add_airbnb_description_title_1;
						hint1 = R.string.post_add_airbnb_description_hint_1;
						text2 = R.string.post_add_airbnb_description_title_2;
						hint2 = R.string.post_add_airbnb_description_hint_2;
						break;
					case Steps.DescriptionBus:
						text1 = R.string.post_add_bus_description_title_1;
						hint1 = R.string.post_add_bus_description_hint_1;
						text2 = R.string.post_add_bus_description_title_2;
						hint2 = R.string.post_add_bus_description_hint_2;
						break;
					case Steps.DescriptionCarpoolFind:
						text1 = R.string.post_add_carpool_find_description_title_1;
						hint1 = R.string.post_add_carpool_find_description_hint_1;
						break;
					case Steps.DescriptionCarpoolOffer:
						text1 = R.string.post_add_carpool_offer_description_title_1;
						hint1 = R.string.post_add_carpool_offer_description_hint_1;
						break;
					case Steps.DescriptionCouchSurfingFind:
						text1 = R.string.post_add_couchsurfing_find_description_title_1;
						hint1 = R.string.post_add_couchsurfing_find_description_hint_1;
						break;
					case Steps.DescriptionCouchSurfingOffer:
						text1 = R.string.post_add_couchsurfing_offer_description_title_1;
						hint1 = R.string.post_add_couchsurfing_offer_description_hint_1;
						break;
					case Steps.DescriptionTicketBuy:
						text1 = R.string.post_add_tickets_buy_description_title_1;
						hint1 = R.string.post_add_tickets_buy_description_hint_1;
						text2 = R.string.post_add_tickets_buy_description_title_2;
						hint2 = R.string.post_add_tickets_buy_description_hint_2;
						break;
					case Steps.DescriptionTicketSell:
						text1 = R.string.post_add_tickets_sell_description_title_1;
						hint1 = R.string.post_add_tickets_sell_description_hint_1;
						text2 = R.string.post_add_tickets_sell_description_title_2;
						hint2 = R.string.post_add_tickets_sell_description_hint_2;
						break;
					case Steps.DescriptionQuestion:
						text1 = R.string.post_add_question_description_title_1;
						hint1 = R.string.post_add_question_description_hint_1;
						second = false;
						text3 = R.string.post_add_interaction_title;
						break;
					// These four external-media description steps share the same title and hint
					// resources.
					case Steps.DescriptionYouTube:
					case Steps.DescriptionSpotify:
					case Steps.DescriptionSoundCloud:
					case Steps.DescriptionMixcloud:
						text1 = R.string.post_add_external_description_title_1;
						hint1 = R.string.post_add_external_description_hint_1;
						break;
					case Steps.DescriptionPrivate:
						text1 = R.string.post_add_private_description_title_1;
						hint1 = R.string.post_add_private_description_hint_1;
						second = false;
						text3 = R.string.post_add_interaction_title;
						break;
					case Steps.DescriptionPoll:
						text1 = R.string.post_add_poll_description_title_1;
						hint1 = R.string.post_add_poll_description_hint_1;
						second = false;
						// Poll is the only step that sets length1 to something other than
						// Integer.MAX_VALUE.
						length1 = 255;
						text3 = R.string.post_add_interaction_title;
						break;
					case Steps.DescriptionTravelSolo:
						text1 = R.string.post_add_travel_solo_description_title_1;
						hint1 = R.string.post_add_travel_solo_description_hint_1;
						second = false;
						text3 = R.string.empty;
						break;
					case Steps.DescriptionPhotos:
						text1 = R.string.post_add_photo_description_title_1;
						hint1 = R.string.post_add_photo_description_hint_1;
						second = true;
						text3 = R.string.post_add_interaction_title;
						break;
					case Steps.DescriptionNewsLink:
						text1 = R.string.post_add_news_link_description_title_1;
						hint1 = R.string.post_add_news_link_description_hint_1;
						break;
					case Steps.DescriptionNewsCompose:
						text1 = R.string.post_add_news_compose_description_title_1;
						hint1 = R.string.post_add_news_compose_description_hint_1;
						break;
					case Steps.DescriptionInstagram:
						text1 = R.string.post_add_instagram_description_title_1;
						hint1 = R.string.post_add_instagram_description_hint_1;
						break;
				}
				// The seventh and eighth arguments are the same (true and Integer.MAX_VALUE) for
				// every description step; only the first six and text3 vary.
				return PostAdd08DescriptionFragment.instance(text1, hint1, second, length1, text2, hint2, true, Integer.MAX_VALUE, text3);
			}
			case Steps.Destinations: {
				return PostAdd15DestinationFragment.instance();
			}
			case Steps.PhotosNews:
			case Steps.Photos:
			case Steps.PhotosPoll: {
				// A bound that a step doesn't set is passed as null. Photos sets min 1 and no max,
				// PhotosNews sets 0 to 1, and PhotosPoll sets min 0 and no max.
				Integer min = null;
				Integer max = null;
				switch (step) {
					case Steps.Photos:
						min = 1;
						break;
					case Steps.PhotosNews:
						min = 0;
						max = 1;
						break;
					case Steps.PhotosPoll:
						min = 0;
						break;
				}
				return PostAdd11PhotoFragment.instance(min, max);
			}
			case Steps.ExternalMixcloud:
			case Steps.ExternalNewsLink:
			case Steps.ExternalSoundCloud:
			case Steps.ExternalSpotify:
			case Steps.ExternalInstagram:
			case Steps.ExternalYouTube: {
				int text = R.string.empty;
				int hint = R.string.empty;
				// ExternalNewsLink leaves player null. Each of the other five passes a lowercase
				// service name string.
				String player = null;
				switch (step) {
					case Steps.ExternalMixcloud:
						text = R.string.post_add_mixcloud_external_title;
						hint = R.string.post_add_mixcloud_external_hint;
						player = "mixcloud";
						break;
					case Steps.ExternalNewsLink:
						text = R.string.post_add_news_external_title;
						hint = R.string.post_add_news_external_hint;
						break;
					case Steps.ExternalSoundCloud:
						text = R.string.post_add_soundcloud_external_title;
						hint = R.string.post_add_soundcloud_external_hint;
						player = "soundcloud";
						break;
					case Steps.ExternalSpotify:
						text = R.string.post_add_spotify_external_title;
						hint = R.string.post_add_spotify_external_hint;
						player = "spotify";
						break;
					case Steps.ExternalYouTube:
						text = R.string.post_add_youtube_external_title;
						hint = R.string.post_add_youtube_external_hint;
						player = "youtube";
						break;
					case Steps.ExternalInstagram:
						text = R.string.post_add_instagram_external_title;
						hint = R.string.post_add_instagram_external_hint;
						player = "instagram";
						break;

				}
				return PostAdd12ExternalFragment.instance(text, hint, player);
			}
			case Steps.AnswersPoll: {
				Integer min = null;
				Integer max = null;
				int text = R.string.empty;
				// The inner switch has only one arm. The answer count bounds come from the PostAdd
				// constants, not from literals here.
				switch (step) {
					case Steps.AnswersPoll:
						text = R.string.post_add_poll_answers_title;
						min = PostAdd.POLL_ANSWERS_MIN;
						max = PostAdd.POLL_ANSWERS_MAX;
						break;
				}
				return PostAdd13AnswersFragment.instance(text, min, max);
			}
			case Steps.DateRangePoll: {
				int tStart = R.string.empty;
				int tEnd = R.string.empty;
				switch (step) {
					case Steps.DateRangePoll:
						// Admin status is read when the fragment is created, so non-admins get
						// R.string.empty as the start title. A later change in status shows only
						// after the page is rebuilt.
						if (Session.instance().isAdmin()) {
							tStart = R.string.post_add_poll_range_start_title;
						}
						tEnd = R.string.post_add_poll_range_end_title;
						break;
				}
				return PostAdd14DateRangeFragment.instance(tStart, tEnd);
			}
		}
		// Reached for any step id without a case above, such as Unknown.
		return new EmptyFragment();
	}

	@Override
	public int getCount() {
		// The page count follows the current path: 1 with no category, 2 with a category but no
		// subcategory, and 5 to 10 for the full paths in PATHS.
		return getPath().length;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		// After the base class detaches the page, the fragment is also removed in a separate
		// transaction through its own FragmentManager. This is skipped when that manager is null.
		// commit schedules the removal rather than running it at once.
		super.destroyItem(container, position, object);
		if (position <= getCount()) {
			final Fragment f = (Fragment) object;
			final FragmentManager fm = f.getFragmentManager();
			if (fm != null) {
				final FragmentTransaction trans = fm.beginTransaction();
				trans.remove(f);
				trans.commit();
			}
		}
	}

	// Category and subcategory pages keep fixed positions; every other page is recreated
	@Override
	public int getItemPosition(final Object object) {
		// This works because every path in PATH_CATEGORY, PATH_SUBCATEGORY and PATHS puts Category
		// at index 0 and Subcategory at index 1. Those two fragments therefore survive
		// notifyDataSetChanged, while pages built for a previous subcategory are dropped.
		if (object instanceof PostAdd01CategoryFragment) {
			return 0;
		}
		if (object instanceof PostAdd02SubcategoryFragment) {
			return 1;
		}
		return POSITION_NONE;
	}

	/**
	 * Looks up the live page through the base class's getFragment. It returns null when no
	 * fragment is held at that position or when the page is not a PostAddBaseFragment.
	 */
	public PostAddBaseFragment getBaseFragment(final int position) {
		final Fragment f = getFragment(position);
		if (f == null) {
			return null;
		}
		if (!(f instanceof PostAddBaseFragment)) {
			return null;
		}
		return (PostAddBaseFragment) f;
	}

	// Static

	static {
		// The first argument of each entry is its string resource id. That id serves both as the
		// category's identity and as its key in SUBCATEGORIES.
		CATEGORIES = Arrays.asList(
				new PostCategory(R.string.post_category_media, R.drawable.ic_post_category_media),
				new PostCategory(R.string.post_category_travel, R.drawable.ic_post_category_travel),
				new PostCategory(R.string.post_category_music, R.drawable.ic_post_category_music),
				new PostCategory(R.string.post_category_ticket, R.drawable.ic_post_category_ticket),
				new PostCategory(R.string.post_category_people, R.drawable.ic_post_category_people),
				new PostCategory(R.string.post_category_news, R.drawable.ic_post_category_news)
		);
		SUBCATEGORIES = new HashMap<>();

		// The SC_ locals alias string resource ids. Each subcategory's id is its key in TYPES,
		// PLAYER_TYPES and PATHS. SC_MEDIA_VIDEOS equals the media category id, so it is the key
		// for the media subcategory list.
		final int SC_MEDIA_VIDEOS = R.string.post_category_media;
		final int SC_TRAVEL_CARPOOLING_OFFER = R.string.post_category_carpool_offer;
		final int SC_TRAVEL_CARPOOLING_FIND = R.string.post_category_carpool_find;
		final int SC_PEOPLE_QUESTIONS = R.string.post_category_questions;
		final int SC_MUSIC_SPOTIFY = R.string.post_category_spotify;
		final int SC_TRAVEL_COUCHSURFING_OFFER = R.string.post_category_couchsurfing_offer;
		final int SC_TRAVEL_COUCHSURFING_FIND = R.string.post_category_couchsurfing_find;
		final int SC_PEOPLE_PRIVATE = R.string.post_category_private;

		final int SC_TRAVEL_KEEP_FIT = R.string.post_category_bus;
		final int SC_MUSIC_MIXCLOUD = R.string.post_category_mixcloud;
		final int SC_MEDIA_PHOTOS = R.string.post_category_photos;
		final int SC_PEOPLE_TRAVEL_SOLO = R.string.post_category_travel_solo;
		final int SC_MUSIC_SOUNDCLOUD = R.string.post_category_soundcloud;
		final int SC_MUSIC_XPR = R.string.post_category_youtube;
		final int SC_TICKET_FIND = R.string.post_category_tickets_find;
		final int SC_TICKET_OFFER = R.string.post_category_tickets_offer;
		final int SC_MEDIA_INSTAGRAM = R.string.post_category_instagram;
		final int SC_TRAVEL_AIRBNB = R.string.post_category_airbnb;

		final int SC_PEOPLE_POLL = R.string.post_category_poll;
		final int SC_NEWS_COMPOSE = R.string.post_category_news_compose;
		final int SC_NEWS_LINK = R.string.post_category_news_link;

		// SC_MUSIC_XPR appears here and again in the music list, so choosing it from either
		// category leads to the same path, type and player.
		SUBCATEGORIES.put(SC_MEDIA_VIDEOS, Arrays.asList(
				new PostCategory(SC_MUSIC_XPR, R.drawable.ic_post_category_youtube, "youtube"),
				new PostCategory(SC_MEDIA_PHOTOS, R.drawable.ic_post_category_photos, "photos"),
				new PostCategory(SC_MEDIA_INSTAGRAM, R.drawable.ic_post_category_instagram, "instagram")
		));
		SUBCATEGORIES.put(R.string.post_category_travel, Arrays.asList(
				new PostCategory(SC_TRAVEL_CARPOOLING_OFFER, R.drawable.ic_post_category_carpool_offer, "carpooling_offer"),
				new PostCategory(SC_TRAVEL_CARPOOLING_FIND, R.drawable.ic_post_category_carpool_find, "carpooling_request"),
				new PostCategory(SC_TRAVEL_KEEP_FIT, R.drawable.ic_post_category_bus, "partybus"),
				new PostCategory(SC_TRAVEL_COUCHSURFING_OFFER, R.drawable.ic_post_category_couchsurfing_offer, "couchsurfing_offer"),
				new PostCategory(SC_TRAVEL_COUCHSURFING_FIND, R.drawable.ic_post_category_couchsurfing_find, "couchsurfing_request"),
				new PostCategory(SC_TRAVEL_AIRBNB, R.drawable.ic_post_category_airbnb, "airbnb")
		));
		SUBCATEGORIES.put(R.string.post_category_music, Arrays.asList(
				new PostCategory(SC_MUSIC_SPOTIFY, R.drawable.ic_post_category_spotify, "spotify"),
				new PostCategory(SC_MUSIC_SOUNDCLOUD, R.drawable.ic_post_category_soundcloud, "soundcloud"),
				new PostCategory(SC_MUSIC_MIXCLOUD, R.drawable.ic_post_category_mixcloud, "mixcloud"),
				new PostCategory(SC_MUSIC_XPR, R.drawable.ic_post_category_youtube, "youtube")
		));
		SUBCATEGORIES.put(R.string.post_category_ticket, Arrays.asList(
				new PostCategory(SC_TICKET_FIND, R.drawable.ic_post_category_tickets_find, "ticket_sought"),
				new PostCategory(SC_TICKET_OFFER, R.drawable.ic_post_category_tickets_offer, "sell_ticket")
		));
		SUBCATEGORIES.put(R.string.post_category_people, Arrays.asList(
				new PostCategory(SC_PEOPLE_TRAVEL_SOLO, R.drawable.ic_post_category_travel_solo, "solo_traveller"),
				new PostCategory(SC_PEOPLE_QUESTIONS, R.drawable.ic_post_category_question, "text"),
				new PostCategory(SC_PEOPLE_POLL, R.drawable.ic_post_category_poll, "poll")
		));
		// Both news entries carry the type "news"; they are told apart only by their ids, which
		// select different paths.
		SUBCATEGORIES.put(R.string.post_category_news, Arrays.asList(
				new PostCategory(SC_NEWS_COMPOSE, R.drawable.ic_post_category_news_compose, R.drawable.ic_post_category_news_compose, "news"),
				new PostCategory(SC_NEWS_LINK, R.drawable.ic_post_category_news_link, R.drawable.ic_post_category_news_link, "news")
		));
		// Post types keyed by subcategory id. The three audio subcategories collapse to "music"
		// and SC_MUSIC_XPR to "videos", unlike the per-service type strings carried by the
		// PostCategory entries.
		TYPES = new HashMap<>();
		TYPES.put(SC_TRAVEL_CARPOOLING_OFFER, "carpooling_offer");
		TYPES.put(SC_TRAVEL_CARPOOLING_FIND, "carpooling_request");
		TYPES.put(SC_TRAVEL_COUCHSURFING_OFFER, "couchsurfing_offer");
		TYPES.put(SC_TRAVEL_COUCHSURFING_FIND, "couchsurfing_request");
		TYPES.put(SC_MUSIC_MIXCLOUD, "music");
		TYPES.put(SC_TRAVEL_KEEP_FIT, "partybus");
		TYPES.put(SC_MEDIA_PHOTOS, "photos");
		TYPES.put(SC_PEOPLE_PRIVATE, "private");
		TYPES.put(SC_PEOPLE_TRAVEL_SOLO, "solo_traveller");
		TYPES.put(SC_MUSIC_SOUNDCLOUD, "music");
		TYPES.put(SC_MUSIC_SPOTIFY, "music");
		TYPES.put(SC_PEOPLE_QUESTIONS, "text");
		TYPES.put(SC_TICKET_FIND, "ticket_sought");
		TYPES.put(SC_TICKET_OFFER, "sell_ticket");
		TYPES.put(SC_MUSIC_XPR, "videos");
		TYPES.put(SC_TRAVEL_AIRBNB, "airbnb");
		TYPES.put(SC_NEWS_COMPOSE, "news");
		TYPES.put(SC_NEWS_LINK, "news");
		TYPES.put(SC_MEDIA_INSTAGRAM, "instagram");
		TYPES.put(SC_PEOPLE_POLL, "poll");

		// "videos" and "music" are stored with null icons, so getTypeIconByType returns null for
		// them just as for an unknown type.
		TYPE_ICONS = new HashMap<>();
		TYPE_ICONS.put("carpooling_offer", R.drawable.ic_post_category_carpool_offer);
		TYPE_ICONS.put("carpooling_request", R.drawable.ic_post_category_carpool_find);
		TYPE_ICONS.put("couchsurfing_offer", R.drawable.ic_post_category_couchsurfing_offer);
		TYPE_ICONS.put("couchsurfing_request", R.drawable.ic_post_category_couchsurfing_find);
		TYPE_ICONS.put("partybus", R.drawable.ic_post_category_bus);
		TYPE_ICONS.put("photos", R.drawable.ic_post_category_photos);
		TYPE_ICONS.put("private", R.drawable.ic_post_category_private);
		TYPE_ICONS.put("solo_traveller", R.drawable.ic_post_category_travel_solo);
		TYPE_ICONS.put("text", R.drawable.ic_post_category_question);
		TYPE_ICONS.put("poll", R.drawable.ic_post_category_poll);
		TYPE_ICONS.put("ticket_sought", R.drawable.ic_post_category_tickets_find);
		TYPE_ICONS.put("sell_ticket", R.drawable.ic_post_category_tickets_offer);
		TYPE_ICONS.put("videos", null);
		TYPE_ICONS.put("music", null);
		TYPE_ICONS.put("airbnb", R.drawable.ic_post_category_airbnb);
		TYPE_ICONS.put("news", R.drawable.ic_post_category_news);
		TYPE_ICONS.put("instagram", R.drawable.ic_post_category_instagram);
		TYPE_ICONS.put("mixcloud", R.drawable.ic_post_category_mixcloud);
		TYPE_ICONS.put("soundcloud", R.drawable.ic_post_category_soundcloud);
		TYPE_ICONS.put("spotify", R.drawable.ic_post_category_spotify);
		TYPE_ICONS.put("youtube", R.drawable.ic_post_category_youtube);

		// Non-null only for the four media-player subcategories. The explicit null entries return
		// the same result from get as a missing key.
		PLAYER_TYPES = new HashMap<>();
		PLAYER_TYPES.put(SC_TRAVEL_CARPOOLING_OFFER, null);
		PLAYER_TYPES.put(SC_TRAVEL_CARPOOLING_FIND, null);
		PLAYER_TYPES.put(SC_TRAVEL_COUCHSURFING_OFFER, null);
		PLAYER_TYPES.put(SC_TRAVEL_COUCHSURFING_FIND, null);
		PLAYER_TYPES.put(SC_MUSIC_MIXCLOUD, "mixcloud");
		PLAYER_TYPES.put(SC_TRAVEL_KEEP_FIT, null);
		PLAYER_TYPES.put(SC_MEDIA_PHOTOS, null);
		PLAYER_TYPES.put(SC_PEOPLE_PRIVATE, null);
		PLAYER_TYPES.put(SC_PEOPLE_TRAVEL_SOLO, null);
		PLAYER_TYPES.put(SC_MUSIC_SOUNDCLOUD, "soundcloud");
		PLAYER_TYPES.put(SC_MUSIC_SPOTIFY, "spotify");
		PLAYER_TYPES.put(SC_PEOPLE_QUESTIONS, null);
		PLAYER_TYPES.put(SC_PEOPLE_POLL, null);
		PLAYER_TYPES.put(SC_TICKET_FIND, null);
		PLAYER_TYPES.put(SC_TICKET_OFFER, null);
		PLAYER_TYPES.put(SC_MUSIC_XPR, "youtube");
		PLAYER_TYPES.put(SC_TRAVEL_AIRBNB, null);
		PLAYER_TYPES.put(SC_NEWS_COMPOSE, null);
		PLAYER_TYPES.put(SC_NEWS_LINK, null);
		PLAYER_TYPES.put(SC_MEDIA_INSTAGRAM, null);

		// These are the prefixes shown before a choice is complete. Every full path in PATHS
		// repeats them as its first one or two steps.
		PATH_CATEGORY = new Integer[] {
				Steps.Category,
		};
		PATH_SUBCATEGORY = new Integer[] {
				Steps.Category,
				Steps.Subcategory
		};
		// Each array lists the pages in order, and every array ends with Destinations. For
		// example, in the SC_TICKET_OFFER path, position 2 is EventTicketSell, which getItem turns
		// into an event page with the sell warning.
		PATHS = new HashMap<>();
		PATHS.put(SC_MUSIC_XPR, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.ExternalYouTube,
				Steps.DescriptionYouTube,
				Steps.Destinations
		});
		PATHS.put(SC_MEDIA_PHOTOS, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Photos,
				Steps.DescriptionPhotos,
				Steps.Destinations
		});
		PATHS.put(SC_MEDIA_INSTAGRAM, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.ExternalInstagram,
				Steps.DescriptionInstagram,
				Steps.Destinations
		});
		// Nine pages. Position 4 is LocationCarpoolOffer, so getItem builds a location page in
		// City mode with the carpool-offer title.
		PATHS.put(SC_TRAVEL_CARPOOLING_OFFER, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.Days,
				Steps.LocationCarpoolOffer,
				Steps.TimeCarpool,
				Steps.QuantityCarpoolOffer,
				Steps.DescriptionCarpoolOffer,
				Steps.Destinations
		});
		PATHS.put(SC_TRAVEL_CARPOOLING_FIND, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.Days,
				Steps.LocationCarpoolFind,
				Steps.TimeCarpool,
				Steps.QuantityCarpoolFind,
				Steps.DescriptionCarpoolFind,
				Steps.Destinations
		});
		// At ten pages this is the longest path, and the only one with both a time step and a
		// price step.
		PATHS.put(SC_TRAVEL_KEEP_FIT, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.Days,
				Steps.LocationBus,
				Steps.TimeBus,
				Steps.QuantityBus,
				Steps.PriceBus,
				Steps.DescriptionBus,
				Steps.Destinations
		});
		PATHS.put(SC_TRAVEL_COUCHSURFING_OFFER, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.Days,
				Steps.LocationCouchSurfingOffer,
				Steps.QuantityCouchSurfingOffer,
				Steps.DescriptionCouchSurfingOffer,
				Steps.Destinations
		});
		PATHS.put(SC_TRAVEL_COUCHSURFING_FIND, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.Days,
				Steps.LocationCouchSurfingFind,
				Steps.QuantityCouchSurfingFind,
				Steps.DescriptionCouchSurfingFind,
				Steps.Destinations
		});
		// Here the price step comes before the quantity step, the reverse of the bus path.
		PATHS.put(SC_TRAVEL_AIRBNB, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.Days,
				Steps.LocationAirbnb,
				Steps.PriceAirbnb,
				Steps.QuantityAirbnb,
				Steps.DescriptionAirbnb,
				Steps.Destinations
		});
		PATHS.put(SC_MUSIC_SPOTIFY, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.ExternalSpotify,
				Steps.DescriptionSpotify,
				Steps.Destinations
		});
		PATHS.put(SC_MUSIC_SOUNDCLOUD, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.ExternalSoundCloud,
				Steps.DescriptionSoundCloud,
				Steps.Destinations
		});
		PATHS.put(SC_MUSIC_MIXCLOUD, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.ExternalMixcloud,
				Steps.DescriptionMixcloud,
				Steps.Destinations
		});
		// In both ticket paths the text step comes right after the event step and before Days.
		PATHS.put(SC_TICKET_FIND, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.Event,
				Steps.TextKindTicketBuy,
				Steps.Days,
				Steps.QuantityTicketBuy,
				Steps.PriceTicketBuy,
				Steps.DescriptionTicketBuy,
				Steps.Destinations
		});
		// Differs from the ticket-find path in using EventTicketSell and the sell variants of each
		// later step.
		PATHS.put(SC_TICKET_OFFER, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.EventTicketSell,
				Steps.TextKindTicketSell,
				Steps.Days,
				Steps.QuantityTicketSell,
				Steps.PriceTicketSell,
				Steps.DescriptionTicketSell,
				Steps.Destinations
		});
		PATHS.put(SC_PEOPLE_TRAVEL_SOLO, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.TextTravelSolo,
				Steps.DescriptionTravelSolo,
				Steps.Destinations
		});
		PATHS.put(SC_PEOPLE_QUESTIONS, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.TextQuestion,
				Steps.DescriptionQuestion,
				Steps.Destinations
		});
		PATHS.put(SC_PEOPLE_PRIVATE, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.TextPrivate,
				Steps.DescriptionPrivate,
				Steps.Destinations
		});
		// Seven pages. Unlike other paths, the description comes first, followed by photos
		// (minimum 0), answers and the date range.
		PATHS.put(SC_PEOPLE_POLL, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.DescriptionPoll,
				Steps.PhotosPoll,
				Steps.AnswersPoll,
				Steps.DateRangePoll,
				Steps.Destinations
		});
		// Text comes before photos here; PhotosNews allows at most one photo.
		PATHS.put(SC_NEWS_COMPOSE, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.TextNewsCompose,
				Steps.PhotosNews,
				Steps.DescriptionNewsCompose,
				Steps.Destinations
		});
		PATHS.put(SC_NEWS_LINK, new Integer[] {
				Steps.Category,
				Steps.Subcategory,
				Steps.ExternalNewsLink,
				Steps.DescriptionNewsLink,
				Steps.Destinations
		});
	}
}
