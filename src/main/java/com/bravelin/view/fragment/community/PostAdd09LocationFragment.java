/*
 * Lets the user pick a location for a new community post: text typed in the search box is sent,
 * after a short pause, to one of two autocomplete services chosen by the mode argument, and the
 * results fill a list. Tapping a result copies its coordinates and first line into the
 * lat/lon/name fields and the text box, and the clear button resets all three. accept() succeeds
 * only when all three are set, then writes them into the shared PostAdd activity data and posts
 * that data plus a transition request on the community bus. A keyboard listener, attached in
 * onResume and detached in onPause, hides the title and footer while the keyboard is up.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravelin.R;
import com.bravelin.adapters.PostAddLocationAutocompleteRecyclerAdapter;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.adapters.autocomplete.AppicGeocoderAutocompleteAdapter;
import com.bravelin.adapters.autocomplete.TomTomAutocompleteAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.api.tomtom.contracts.SearchResponse;
import com.bravelin.api.tomtom.data.Place;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.apigeocoder.contracts.AutocompleteCityResponse;
import com.bravelin.session.Session;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostAdd09LocationFragment extends PostAddBaseFragment implements View.OnClickListener {
	public static class Mode {
		public static int City = 0;
		public static int POI = 1;
	}

	private View root;
	private LocationBase mLocation;

	private RecyclerViewWithEmpty mRecycler;
	private PostAddLocationAutocompleteRecyclerAdapter mAdapter;

	private KeyboardLayoutListener mKeyboardListener;
	private TomTomAutocompleteAdapter mAPITomTom;
	private AppicGeocoderAutocompleteAdapter mAPIAppicGeocoder;

	private TextView mTitle;
	private View mFooterContainer;
	private View mClear;
	private EditText mText;
	private View mProgress;
	private ClearTextWatcher mNameClearTextWatcher;
	private DelayedTextWatcher mNameTextWatcher;

	private Double location_lat;
	private Double location_lon;
	private String location_name;

	private int title;
	private int hint;
	private int mode;

	private PostAdd post;

	/**
	 * title and hint are string resource ids and mode is a Mode value; onCreateView reads them
	 * back under the same keys, defaulting to an empty string and City.
	 */
	public static PostAdd09LocationFragment instance(int title, int hint, int mode) {
		PostAdd09LocationFragment page = new PostAdd09LocationFragment();
		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.TITLE", title);
		args.putInt("com.bravelin.extra.TEXT1", hint);
		args.putInt("com.bravelin.extra.MODE", mode);
		page.setArguments(args);
		return page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();

		root = inflater.inflate(R.layout.fragment_post_add_09_location, container, false);
		// On either early return no field but root is set, so mKeyboardListener stays null, which
		// is why onResume and onPause null-check it.
		if (activity == null) return root;

		Bundle arguments = getArguments();
		if (arguments == null) return root;

		title = arguments.getInt("com.bravelin.extra.TITLE", R.string.empty);
		hint = arguments.getInt("com.bravelin.extra.TEXT1", R.string.empty);
		mode = arguments.getInt("com.bravelin.extra.MODE", Mode.City);

		mLocation = Session.instance().getHomeLocation();

		mAPITomTom = new TomTomAutocompleteAdapter(activity);
		mAPIAppicGeocoder = new AppicGeocoderAutocompleteAdapter(activity);

		FontHelper.setTypeface(root);

		// Get location
		post = getActivityData();
		// Starts from whatever location an earlier visit stored, so validate() can pass without a
		// new search.
		location_name = post._location_name;
		location_lon = post._location_lon;
		location_lat = post._location_lat;

		// Title
		mTitle = root.findViewById(R.id.title);
		ViewHelper.setOrHide(mTitle, title);

		// Clear
		mClear = root.findViewById(R.id.text_clear);
		ViewHelper.setClickListener(mClear, this);

		// Progress
		mProgress = root.findViewById(R.id.text_progress);

		// Name
		mText = root.findViewById(R.id.text);
		mText.setHint(hint);
		// Keeps the clear button hidden while the progress indicator is showing, so the two never
		// appear together.
		mText.addTextChangedListener(mNameClearTextWatcher = new ClearTextWatcher(mClear) {
			@Override
			public void onVisibilityChanged(boolean visible) {
				if (ViewHelper.anyVisible(mProgress)) {
					ViewHelper.setVisible(mClear, false);
				}
			}
		});
		// afterTextChanged shows the progress indicator on every keystroke with non-empty text,
		// and the search itself runs only after typing pauses for 500 ms.
		mText.addTextChangedListener(mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
			@Override
			public void afterTextChangedDelayed() {
				onRefresh();
			}

			@Override
			public void afterTextChanged() {
				showTextProgress(!TextUtils.isEmpty(mText.getText()));
			}
		});
		mText.setOnEditorActionListener((v, actionId, event) ->  {
			// Only a real Enter key event searches at once; other editor actions have a null
			// event, return false and keep their default handling.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				clearFocus();
				onRefresh();
				return true;
			}
			return false;
		});
		// The delayed watcher is detached for this call, so restoring the saved name does not
		// start a search.
		setText(location_name, true);

		// Recycler
		mAdapter = new PostAddLocationAutocompleteRecyclerAdapter(activity, this);
		mAdapter.setMode(mode);
		mRecycler = root.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(false);
		mRecycler.setLayoutManager(new LinearLayoutManager(activity));
		mRecycler.setAdapter(mAdapter);
		mRecycler.setEmptyDelay(100);
		mRecycler.setEmptyView(root.findViewById(R.id.dummy));
		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		// Footer
		mFooterContainer = root.findViewById(R.id.footer);

		// Keyboard Listener
		mKeyboardListener = new KeyboardLayoutListener(root) {
			protected void onKeyboardShown(int height) {
				toggleKeyboardVisible(true);
			}

			protected void onKeyboardHidden() {
				toggleKeyboardVisible(false);
			}

			private void toggleKeyboardVisible(boolean keyboardVisible) {
				// Acts only when the title's visibility matches the keyboard state and so must
				// flip; repeated shown or hidden callbacks do nothing.
				if (ViewHelper.anyVisible(mTitle) != keyboardVisible) return;

				ViewHelper.setVisible(mTitle, !keyboardVisible);
				ViewHelper.setVisible(mFooterContainer, !keyboardVisible);
				toggleFooter(!keyboardVisible);
			}
		};

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mKeyboardListener != null) {
			mKeyboardListener.attach();
		}
	}

	@Override
	public void onPause() {
		if (mKeyboardListener != null) {
			mKeyboardListener.detach();
		}
		super.onPause();
	}

	@Override
	public boolean isFooterVisible() {
		return true;
	}

	/**
	 * Progress and clear are mutually exclusive, and clear reappears only if its watcher still
	 * considers it visible.
	 */
	private void showTextProgress(boolean show) {
		ViewHelper.setVisible(mProgress, show);
		ViewHelper.setVisible(mClear, !show && mNameClearTextWatcher.isVisible());
	}

	private void onRefresh() {
		updateValidationLayout();

		String text = getText();
		// Empty text empties the list and stops the progress indicator without sending a request.
		if (TextUtils.isEmpty(text)) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			showTextProgress(false);
			return;
		}

		showTextProgress(true);

		if (mode == Mode.POI) {
			String types = (mode == Mode.POI) ? "POI,PAD,Addr,Geo,Str" : "Geo";
			// Requests up to 10 TomTom matches across the listed result types.
			mAPITomTom.getAutocompleteTask(text, types, 10).enqueue(new Callback<SearchResponse>() {
				@Override
				public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
					// Each callback first stops the progress indicator. A successful response with
					// a body replaces the list, an error or null body leaves the previous results
					// in place, and onFailure empties the list.
					showTextProgress(false);
					if (response.isSuccessful()) {
						SearchResponse body = response.body();
						if (body != null) {
							ArrayList<Place> results = body.results;
							if (mode == Mode.City) {
								results = TomTomAutocompleteAdapter.filterCity(results);
							}

							if (mAdapter != null) {
								mAdapter.clear();
								mAdapter.addAll(results);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				public void onFailure(Call<SearchResponse> call, Throwable t) {
					showTextProgress(false);
					if (mAdapter != null) {
						mAdapter.clear();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			// City mode queries the geocoder, and its results are reduced by filterCity before
			// being shown.
			mAPIAppicGeocoder.getAutocompleteTask(text).enqueue(new Callback<AutocompleteCityResponse>() {
				@Override
				public void onResponse(Call<AutocompleteCityResponse> call, Response<AutocompleteCityResponse> response) {
					showTextProgress(false);
					if (response.isSuccessful()) {
						AutocompleteCityResponse body = response.body();
						if (body != null) {
							ArrayList<AutocompleteCityEntry> results = body.data;
							if (mode == Mode.City) {
								results = AppicGeocoderAutocompleteAdapter.filterCity(results);
							}

							if (mAdapter != null) {
								mAdapter.clear();
								mAdapter.addAll(results);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				public void onFailure(Call<AutocompleteCityResponse> call, Throwable t) {
					showTextProgress(false);
					if (mAdapter != null) {
						mAdapter.clear();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.text_clear) {
			// With the watcher left attached, the emptied text later reaches onRefresh and clears
			// the result list.
			setText("", false);
			location_lat = null;
			location_lon = null;
			location_name = null;
			updateValidationLayout();
			clearFocus();
		} else if (id == R.id.item) {
			Object obj = mAdapter.getItem(v);
			if (obj != null) {
				if (obj instanceof Place) {
					Place city = (Place)obj;
					// A Place without a position leaves lat and lon null, so validate() fails
					// until another result is picked.
					location_lat = (city.position == null) ? null : city.position.lat;
					location_lon = (city.position == null) ? null : city.position.lon;
					location_name = TomTomAutocompleteAdapter.getCityFirstLine(city);
				} else if (obj instanceof AutocompleteCityEntry) {
					AutocompleteCityEntry city = (AutocompleteCityEntry)obj;
					location_lat = city.lat;
					location_lon = city.lon;
					location_name = AppicGeocoderAutocompleteAdapter.getCityFirstLine(city);
				}

				// The chosen name is written with the watcher detached so it does not start a new
				// search, and the list is emptied and hidden.
				setText(location_name, true);
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
				ViewHelper.setVisible(mRecycler, false);
				updateValidationLayout();
				clearFocus();
			}
		}
	}

	@Override
	public boolean validate() {
		// Text typed but never picked from the list does not count; all three values must come
		// from a selected result, the restored post data or both.
		if (location_lat == null) return false;
		if (location_lon == null) return false;
		if (TextUtils.isEmpty(location_name)) return false;
		return true;
	}

	@Override
	public boolean accept() {
		if (!validate()) {
			ViewHelper.shake(root);
			return false;
		}

		PostAdd bundle = getActivityData();
		bundle._location_lat = location_lat;
		bundle._location_lon = location_lon;
		bundle._location_name = location_name;
		setActivityData(bundle);

		// The same PostAdd object just written back is posted on the bus, followed by a
		// TransitionRequest with argument 1.
		CommunityRepository.instance().getBus().post(bundle);
		CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

		return true;
	}

	private void setText(String text, boolean unlatch) {
		// With unlatch true the delayed watcher is detached around setText, so the change triggers
		// no search; the clear watcher stays attached either way.
		if (unlatch) mText.removeTextChangedListener(mNameTextWatcher);
		mText.setText(text);
		if (unlatch) mText.addTextChangedListener(mNameTextWatcher);
	}

	private String getText() {
		// Returns null rather than throwing when the view or its text is absent, which onRefresh
		// treats the same as empty text.
		return (mText == null) ? null : (mText.getText() == null) ? null : mText.getText().toString();
	}

	private void clearFocus() {
		mText.clearFocus();
		BaseActivity.hideKeyboard(getActivity());
	}
}
