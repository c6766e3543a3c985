/*
 * Shows a summary of a shared link that was opened. The ShareLinkClickResponse comes from
 * FirebaseDynamicLinksManager in onCreate and onResume, or later from an Otto bus event. Both
 * paths store it in mData and call bind. bind needs mUI, which setUI builds first, to tint the
 * screen for dark or light mode, load a rounded photo and fill a sentence template. If no data is
 * available the screen closes, at once when offline or after 2000 ms when online. The next button
 * leaves for the main activity carrying a login intent.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bravelin.R;
import com.bravelin.api.contracts.ShareLinkClickResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.bus.BusProvider;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.user.LoginAccountExplanationActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ShareInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Returns null for a null context, so callers must check the result.
	 */
	public static Intent getIntent(Context context) {

		if (context == null) {
			return null;
		}

		return new Intent(context, ShareInfoActivity.class);
	}

	public static void startActivity(Context context) {

		if (context == null) {
			return;
		}

		// When called from this activity itself, nothing starts, which avoids stacking a second
		// copy.
		if (context instanceof ShareInfoActivity) {
			return;
		}

		Intent intent = getIntent(context);
		if (intent == null) {
			return;
		}

		context.startActivity(intent);
		TransitionsHelper.setNone(context);
	}

	/**
	 * The same subscriber instance is kept here so the bus can register and unregister exactly
	 * this object.
	 */
	private Object mListener;
	private ShareLinkClickResponse mData;

	private View mRoot;
	private ImageView mLogo;
	private ImageView mPhotoBackground;
	private ImageView mPhoto;
	private TextView mText;
	private TextView mAccountExplanation;
	private TextView mNext;

	private int mPhotoSizePx;
	private int mPhotoRadiusPx;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (getActivity() == null) {
			finish();
			return;
		}

		// Otto calls onData for each posted ShareLinkClickResponse while the subscriber is
		// registered. Null posts are ignored.
		mListener = new Object() {
			@Subscribe
			public void onData(ShareLinkClickResponse data) {
				if (data == null) {
					return;
				}
				mData = data;
				bind();
			}
		};

		// fetch may already close the screen or call performNext. Binding waits for onResume,
		// after setUI has produced mUI.
		mData = fetch();

		// The photo is a 160 dp square. Corners of half that size (80 dp) round it into a circle.
		mPhotoSizePx = Tools.dpToPx(160);
		mPhotoRadiusPx = Tools.dpToPx(160 / 2);

		setTitle(R.string.app_name);
		setContentView(R.layout.activity_share_info);

		mRoot = findViewById(R.id.root);

		mLogo = findViewById(R.id.logo);

		mPhotoBackground = findViewById(R.id.photo_background);
		mPhoto = findViewById(R.id.photo);

		mText = findViewById(R.id.text);

		mAccountExplanation = findViewById(R.id.account_explanation);
		mNext = findViewById(R.id.next);

		ViewHelper.setClickListener(this, mAccountExplanation, mNext);

		setUI();
	}

	private void setUI() {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		UITheme ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

		// Colors are reapplied only on the first call or when dark mode changed. Later onResume
		// calls with the same mode return early.
		boolean changed = mUI == null || mUI.isDark() != ui.isDark();

		mUI = ui;

		if (!changed) {
			return;
		}

		BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

		ViewHelper.setBackgroundColorInt(mRoot, ui.getBackgroundColor());
		ViewHelper.setTintInt(mLogo, ui.getBackgroundTextColor());
		ViewHelper.setImageResource(mPhotoBackground, mUI.isDark() ?
				R.drawable.bg_share_link_photo_dark : R.drawable.bg_share_link_photo_light);

		ViewHelper.setTextColorInt(mText, mUI.getBackgroundTextColor());
		ViewHelper.setTextColorInt(mAccountExplanation, mUI.getBackgroundTextColor());

		ViewHelper.setBackgroundTintInt(mNext, mUI.getPrimaryColor());
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The subscriber is registered in onResume and unregistered in onPause, so bus data only
		// arrives while the screen is in front.
		BusProvider.instance().register(mListener);

		// setUI must run before bind, because bind returns early while mUI is null.
		setUI();

		mData = fetch();
		bind();
	}

	@Override
	protected void onPause() {
		BusProvider.instance().unregister(mListener);
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.account_explanation:
				LoginAccountExplanationActivity.startActivity(activity);
				break;

			case R.id.next:
				performNext(activity);
				break;
		}
	}

	private void performNext(Activity activity) {

		if (activity == null) {
			return;
		}

		// The login intent is passed to getMainActivityIntent. finishAffinity then closes this
		// activity and those below it in its affinity, so back does not return here.
		Intent intent = BaseActivity.getMainActivityIntent(activity, true, false,
				LoginFacebookActivity.getIntent(activity));
		activity.startActivity(intent);

		ActivityCompat.finishAffinity(this);

		TransitionsHelper.setNone(activity);
	}

	@Override
	public void finish() {
		super.finish();
		TransitionsHelper.setNone(this);
	}

	/**
	 * There are three outcomes. No data returns null: when offline the screen finishes now,
	 * otherwise a 2000 ms check on the current thread's looper finishes it if mData is still null.
	 * Data without text calls performNext and returns null. Otherwise the data is returned. Each
	 * call from onCreate and onResume can post its own timer.
	 */
	private ShareLinkClickResponse fetch() {

		ShareLinkClickResponse data = FirebaseDynamicLinksManager.getClickResponse();

		if (data == null) {

			Activity activity = getActivity();
			if (activity == null) {
				return null;
			}

			if (!Connectivity.hasAny(activity)) {
				finish();
			} else {

				// close the screen if no link data has arrived in time
				new Handler().postDelayed(() -> {
					if (mData != null || activity == null || activity.isFinishing()) {
						return;
					}
					finish();
				}, 2000);
			}

			return data;
		}

		if (!data.hasText()) {
			performNext(getActivity());
			return null;
		}

		return data;
	}

	private void bind() {

		if (mData == null || mUI == null || getActivity() == null) {
			return;
		}

		// A thumbnail is resized through Resizer, then cropped to 160 dp and rounded, with a
		// placeholder while it loads. Without one, a local drawable is chosen by
		// isContextPartyBus.
		if (mData.hasThumbnail()) {

			RequestCreator creator = Picasso.get()
					.load(Resizer.resizeSquare1000(mData.thumbnail))
					.noFade()
					.placeholder(R.drawable.bg_white_80dp)
					.resize(mPhotoSizePx, mPhotoSizePx)
					.centerCrop()
					.transform(new RoundedCornersTransformation(mPhotoRadiusPx, 0, RoundedCornersTransformation.CornerType.ALL));

			ViewHelper.setPicasso(mPhoto, creator, false);

		} else {

			RequestCreator creator = Picasso.get()
					.load(mData.isContextPartyBus() ? R.drawable.ic_share_info_empty_partybus : R.drawable.bg_white_80dp)
					.noFade()
					.resize(mPhotoSizePx, mPhotoSizePx)
					.centerCrop()
					.transform(new RoundedCornersTransformation(mPhotoRadiusPx, 0, RoundedCornersTransformation.CornerType.ALL));

			ViewHelper.setPicasso(mPhoto, creator, false);
		}

		// A missing text object or empty verb hides mText. setVisible's result decides whether the
		// text is built.
		String verb = mData.text == null ? null : mData.text.verb;

		if (ViewHelper.setVisible(mText, !TextUtils.isEmpty(verb))) {

			String actor = mData.text == null ? null : mData.text.actor;
			// Empty pieces become "", which removes their placeholders. For example, verb "{actor}
			// shared {target}" with actor " Team " and target "Jazz" gives "Team shared Jazz".
			String actorText = TextUtils.isEmpty(actor) ? "" : actor.trim();

			String target = mData.text == null ? null : mData.text.target;
			String targetText = TextUtils.isEmpty(target) ? "" : target.trim();

			String actionObject = mData.text == null ? null : mData.text.action_object;
			String actionObjectText = TextUtils.isEmpty(actionObject) ? "" : actionObject.trim();

			String finalText = verb
					.replace("{actor}", actorText)
					.replace("{target}", targetText)
					.replace("{action_object}", actionObjectText);

			// Passes the full text, the three substituted pieces, the primary color and
			// R.dimen.text_size_semi_xlarge to ViewHelper.setTextOccurrencesColorInt.
			ViewHelper.setTextOccurrencesColorInt(mText, mUI.getPrimaryColor(), R.dimen.text_size_semi_xlarge,
					true, true, finalText, actorText, targetText, actionObjectText);
		}
	}

	@Override
	public String getStatEventName() {
		return "Share info";
	}

	@Override
	protected boolean isChangesDisabled() {
		return true;
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

}
