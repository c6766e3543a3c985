/*
 * Shows the first onboarding step: a greeting with the user's name and photo, and five option rows
 * that act as a single choice. onCreateView binds the views, sizes and loads the photo, then
 * applies the activity's shared session through setData. A tap in onClick leaves at most one row
 * checked and calls setActivityData(0). getData turns the rows into a reason from 1 to 5, or -1
 * when none is checked. While resumed, the fragment is registered with the activity's manager and
 * reapplies session events whose source is -1.
 */
package com.bravelin.view.fragment.onboarding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.UILHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.uil.SmartImageLoader;
import com.bravelin.view.activity.OnboardingActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

public class Onboarding1WelcomeFragment extends OnboardingBaseFragment implements View.OnClickListener {

	/**
	 * Shared onboarding state taken from the activity; getData writes the chosen reason into it.
	 */
	private OnboardingActivity.Session mSession;
	private LoginResponse mUser;

	private View mPhotoContainer;
	private ImageView mPhotoBorder;
	private ImageView mPhoto;
	private TextView mTitle;

	private View mCheck1;
	private TextView mCheck1Text;
	private View mCheck1Icon;
	private View mCheck2;
	private TextView mCheck2Text;
	private View mCheck2Icon;
	private View mCheck3;
	private TextView mCheck3Text;
	private View mCheck3Icon;
	private View mCheck4;
	private TextView mCheck4Text;
	private View mCheck4Icon;
	private View mCheck5;
	private TextView mCheck5Text;
	private View mCheck5Icon;

	/**
	 * Eight dp in pixels: the inset between the photo border and the smaller photo inside it.
	 */
	private int m8dp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSession = getActivityData();
		mUser = Session.instance().get();
		m8dp = Tools.dpToPx(8);

		View view = inflater.inflate(R.layout.fragment_onboarding_1_welcome, container, false);

		// With no logged-in user the activity is closed and no views are bound, so every check
		// field stays null.
		if (mUser == null) {
			getActivity().finish();
			return view;
		}
		
		mPhotoContainer = view.findViewById(R.id.photo_container);
		mPhotoBorder = view.findViewById(R.id.photo_border);
		mPhoto = view.findViewById(R.id.photo);
		setPhoto();

		mTitle = view.findViewById(R.id.title);
		ViewHelper.setOrHide(mTitle, R.string.hi_format, mUser.first_name);

		mCheck1 = view.findViewById(R.id.check1);
		mCheck1Text = view.findViewById(R.id.check1_text);
		mCheck1Icon = view.findViewById(R.id.check1_icon);
		mCheck2 = view.findViewById(R.id.check2);
		mCheck2Text = view.findViewById(R.id.check2_text);
		mCheck2Icon = view.findViewById(R.id.check2_icon);
		mCheck3 = view.findViewById(R.id.check3);
		mCheck3Text = view.findViewById(R.id.check3_text);
		mCheck3Icon = view.findViewById(R.id.check3_icon);
		mCheck4 = view.findViewById(R.id.check4);
		mCheck4Text = view.findViewById(R.id.check4_text);
		mCheck4Icon = view.findViewById(R.id.check4_icon);
		mCheck5 = view.findViewById(R.id.check5);
		mCheck5Text = view.findViewById(R.id.check5_text);
		mCheck5Icon = view.findViewById(R.id.check5_icon);

		ViewHelper.setClickListener(this, mCheck1, mCheck2, mCheck3, mCheck4, mCheck5);

		setData(mSession);

		return view;
	}

	private void setPhoto() {
		// The border is a square a quarter of the screen width, e.g. 1080 px gives 270 px, and the
		// photo is 8dp smaller so the border shows around it.
		int size = (int)(Tools.getScreenWidthPx(getContext()) * 0.25);
		
		if (mPhotoBorder != null) {
			mPhotoBorder.getLayoutParams().height = size;
			mPhotoBorder.getLayoutParams().width = size;
		}
		
		if (mPhoto != null) {
			mPhoto.getLayoutParams().height = size - m8dp;
			mPhoto.getLayoutParams().width = size - m8dp;
		}
		
		// With no photo URL, or one ending in male.png, the built-in drawable is shown and the
		// container is made visible at once; otherwise it is made visible only when the remote
		// image finishes loading.
		if (mUser == null
				|| TextUtils.isEmpty(mUser.profile_photo)
				|| mUser.profile_photo.endsWith("male.png")) {
			
			ViewHelper.setPicassoFullScreen(mPhoto, R.drawable.ic_intro_appic_2);
			mPhotoContainer.setVisibility(View.VISIBLE);
		} else {
			
			// Loading waits until the photo view has been laid out; on a load failure the
			// container visibility is left unchanged and the error goes to UILHelper.
			ViewHelper.afterLayout(mPhoto, new DoneHandler<View>() {
				@Override
				public void onDone(View result) {
					SmartImageLoader.getInstance().displayImage(mUser.profile_photo, mPhoto,
							BaseApplication.ImageDisplayOptionsCircle, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									if (view == null)
										return;

									UILHelper.handleImageLoadingFailed(imageUri, view, failReason, view.getContext());
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									mPhotoContainer.setVisibility(View.VISIBLE);
								}
							}, BaseApplication.ImageLoaderUrlAdjusterThumbsPeople);
				}

				@Override
				public void onFailure(Throwable error) {	}	});
		}
	}

	/**
	 * The checked state lives in each row's tag; a row that was never toggled has no tag and
	 * counts as unchecked.
	 */
	private boolean isChecked(View check) {
		Boolean isChecked = (Boolean) ViewHelper.getTag(check);
		return isChecked != null && isChecked;
	}

	/**
	 * Sets one row's background, tag, text color and icon together, so what is shown and what
	 * isChecked reports stay in step.
	 */
	private void toggleCheck(View check, View checkIcon, TextView checkText, boolean toCheck) {
		ViewHelper.setBackgroundResource(check,
				toCheck ? R.drawable.bg_appic_64dp : R.drawable.bg_black_outline_64dp);

		ViewHelper.setTag(toCheck, check);

		ViewHelper.setTextColor(checkText, toCheck ? R.color.text_light : R.color.gray_22);

		ViewHelper.setVisible(checkIcon, toCheck);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.check1:
			case R.id.check2:
			case R.id.check3:
			case R.id.check4:
			case R.id.check5:
				// Rows act like radio buttons that can be cleared: only the tapped row can end up
				// checked, and only if it was unchecked. Tapping check2 while check4 is set checks
				// check2 and clears check4; tapping check2 again clears all five.
				toggleCheck(mCheck1, mCheck1Icon, mCheck1Text, mCheck1.getId() == view.getId() && !isChecked(mCheck1));
				toggleCheck(mCheck2, mCheck2Icon, mCheck2Text, mCheck2.getId() == view.getId() && !isChecked(mCheck2));
				toggleCheck(mCheck3, mCheck3Icon, mCheck3Text, mCheck3.getId() == view.getId() && !isChecked(mCheck3));
				toggleCheck(mCheck4, mCheck4Icon, mCheck4Text, mCheck4.getId() == view.getId() && !isChecked(mCheck4));
				toggleCheck(mCheck5, mCheck5Icon, mCheck5Text, mCheck5.getId() == view.getId() && !isChecked(mCheck5));

				setActivityData(0);
				break;
			default:	break;
		}
	}

	@Override
	protected OnboardingActivity.Session getData() {
		// The first checked row in order 1 to 5 gives the reason, and -1 when none is checked.
		// Every call sets reasonChangedByUser, whatever led to it.
		if (isChecked(mCheck1))
			mSession.reason = 1;
		else if (isChecked(mCheck2))
			mSession.reason = 2;
		else if (isChecked(mCheck3))
			mSession.reason = 3;
		else if (isChecked(mCheck4))
			mSession.reason = 4;
		else if (isChecked(mCheck5))
			mSession.reason = 5;
		else
			mSession.reason = -1;

		mSession.reasonChangedByUser = true;

		return mSession;
	}

	@Override
	public void setData(OnboardingActivity.Session data) {
		if (data != null) {
			toggleCheck(mCheck1, mCheck1Icon, mCheck1Text, data.reason == 1);
			toggleCheck(mCheck2, mCheck2Icon, mCheck2Text, data.reason == 2);
			toggleCheck(mCheck3, mCheck3Icon, mCheck3Text, data.reason == 3);
			toggleCheck(mCheck4, mCheck4Icon, mCheck4Text, data.reason == 4);
			toggleCheck(mCheck5, mCheck5Icon, mCheck5Text, data.reason == 5);

			// Row 3 is shown only for adults; if a minor's session already has reason 3, that row
			// is cleared after one second and the change is passed on with setActivityData(0).
			ViewHelper.setVisible(mCheck3, data.isAdult);

			if (!data.isAdult && isChecked(mCheck3)) {
				// The Handler is bound to the Looper of the thread that called setData, and the
				// clear runs one second later.
				new Handler().postDelayed(() -> {
                    toggleCheck(mCheck3, mCheck3Icon, mCheck3Text, false);
                    setActivityData(0);
                }, 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so session events reach this fragment only
		// while it is resumed.
		OnboardingActivity.Manager.instance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		OnboardingActivity.Manager.instance().unregister(this);
	}

	@Subscribe
	public void onDataChanged(OnboardingActivity.SessionEvent event) {
		// Only events with source -1 and a chosen reason are applied; the new state is then passed
		// on through setActivityData(0).
		if (event == null
				|| event.source != -1
				|| event.session.reason == -1)
			return;

		setData(event.session);
		setActivityData(0);
	}
}
