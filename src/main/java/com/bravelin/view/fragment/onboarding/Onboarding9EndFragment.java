/*
 * Builds the last onboarding screen: the user's photo sized to a quarter of the screen width, the
 * first name, an editable email field, and either the reward points or a running progress bar when
 * the reward is zero. The session object comes from the hosting activity when the view is created,
 * and each email edit is written straight back into it. getData reads the field once more before
 * the session is handed on. While resumed, the fragment listens on the activity's event manager
 * and reapplies any session event whose source is 8.
 */
package com.bravelin.view.fragment.onboarding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.UILHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.uil.SmartImageLoader;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.widget.progress.MaterialProgressBar;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

public class Onboarding9EndFragment extends OnboardingBaseFragment implements View.OnClickListener {

    /* Variables */
    private OnboardingActivity.Session mSession;
    /**
     * Loaded once from the app session and may be null; the photo and title then fall back to a
     * default image and a null name.
     */
    private LoginResponse mUser;
    private ImageView mPhotoBorder, mPhoto;
    private View mPhotoContainer;
    private TextView mTitle;
    private View mProgressContainer;
    private MaterialProgressBar mProgress;
    private View mPointsContainer;
    private TextView mPoints;
    /**
     * Pixel size of 8dp, cut from the border size so the photo sits inside its border.
     */
    private int m8dp;
    private View mEmailClearView;
    private TextView mEmail;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        /***
         * Get Data
         */
        // Activity data
        mSession = getActivityData();

        // User data
        mUser = Session.instance().get();

        // Vars
        m8dp = Tools.dpToPx(8);

        /***
         * View
         */
        // Create
        final View root = inflater.inflate(R.layout.fragment_onboarding_9_end, container, false);

        // Photo
        mPhotoContainer = root.findViewById(R.id.photo_container);
        mPhotoBorder = root.findViewById(R.id.photo_border);
        mPhoto = root.findViewById(R.id.photo);

        // Photo size
        setPhoto();

        // Title
        mTitle = root.findViewById(R.id.title);
        ViewHelper.setOrHide(mTitle, mUser == null ? null : mUser.first_name);

        // Progress
        mProgressContainer = root.findViewById(R.id.progress_container);
        mProgress = root.findViewById(R.id.progress);

        // Points
        mPointsContainer = root.findViewById(R.id.points_container);
        mPoints = root.findViewById(R.id.points);

        // Clear
        mEmailClearView = root.findViewById(R.id.email_clear);
        ViewHelper.setClickListener(mEmailClearView, this);

        // Email
        mEmail = root.findViewById(R.id.email);
        // Keeps mSession.email in step with the field on every change, so the session holds the
        // email even if getData is never called.
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Skips the write when both values are empty, so a null session email is not
                // turned into an empty string by an empty field, and skips it when the text
                // already matches.
                if((!TextUtils.isEmpty(s) || !TextUtils.isEmpty(mSession.email)) && !TextUtils.equals(mSession.email, s.toString())) {
                    mSession.email = s.toString();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        // Email clear
        mEmail.addTextChangedListener(new ClearTextWatcher(mEmailClearView));

        // Set data
        setData(mSession);

        /***
         * Return
         */
        return root;
    }

    /**
     * Needs m8dp and the photo views set first; on a 1080 px wide screen the border becomes 270 px
     * square and the photo 270 minus m8dp.
     */
    private void setPhoto() {
        // Size
        final int size =(int) (Tools.getScreenWidthPx(getContext()) * 0.25);

        // Photo & border
        mPhotoBorder.getLayoutParams().height = size;
        mPhotoBorder.getLayoutParams().width = size;
        mPhoto.getLayoutParams().height = size - m8dp;
        mPhoto.getLayoutParams().width = size - m8dp;

        // Image
        if(mUser == null || TextUtils.isEmpty(mUser.profile_photo) || mUser.profile_photo.endsWith("male.png")) {
            // With no usable profile photo, the default drawable is shown and the container is
            // made visible at once.
            ViewHelper.setPicassoFullScreen(mPhoto, R.drawable.ic_intro_appic_2);
            mPhotoContainer.setVisibility(View.VISIBLE);
        } else {
            // The remote photo is requested only after mPhoto has been laid out, and the container
            // is made visible only when loading completes, so a failed load never reveals it here.
            ViewHelper.afterLayout(mPhoto, new DoneHandler<View>() {
                @Override
                public void onDone(final View object) {
                    SmartImageLoader.getInstance().displayImage(mUser.profile_photo, mPhoto, BaseApplication.ImageDisplayOptionsCircle, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                            // The failure helper needs the view's context, so a missing view ends
                            // here.
                            if (view == null) {
                                return;
                            }
                            UILHelper.handleImageLoadingFailed(imageUri, view, failReason, view.getContext());
                        }

                        @Override
                        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                            mPhotoContainer.setVisibility(View.VISIBLE);
                        }
                    }, BaseApplication.ImageLoaderUrlAdjusterThumbsPeople);
                }

                @Override
                public void onFailure(final Throwable ex) {

                }
            });
        }
    }

    @Override
    public void onClick(final View v) {
        switch(v.getId()) {
            case R.id.email_clear:
                // Clearing the field fires the text watcher, which also clears a non-empty session
                // email.
                mEmail.setText("");
                break;
        }
    }

    @Override
    protected OnboardingActivity.Session getData() {
        // Re-reads the field so the returned session carries exactly what is on screen.
        mSession.email = ViewHelper.getText(mEmail);
        return mSession;
    }

    @Override
    public void setData(final OnboardingActivity.Session data) {
        // A null session leaves every view as it is.
        if(data != null) {
            // Points
            ViewHelper.setOrHide(mPoints, R.string.onboarding_8_end_prize_format, Price.formatPoints(data.reward, false));
            // Exactly one of the two containers is visible: a reward of 0 shows the progress bar
            // and any other value shows the points.
            ViewHelper.setVisible(mPointsContainer, data.reward != 0);
            ViewHelper.setVisible(mProgressContainer, data.reward == 0);

            // Email
            ViewHelper.setOrHide(mEmail, data.email);

            // Animation
            if(ViewHelper.anyVisible(mProgressContainer)) {
                // The progress bar is only started when its container is visible, that is when the
                // reward is 0.
                mProgress.start();
            }
        }
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means session events reach this fragment
        // only while it is resumed.
        super.onResume();

        /***
         * EventBus
         */
        OnboardingActivity.Manager.instance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        /***
         * EventBus
         */
        OnboardingActivity.Manager.instance().unregister(this);
    }

    /**
     * Otto calls this for every SessionEvent posted on the manager, so the source check below
     * filters them.
     */
    @Subscribe
    public void onDataChanged(final OnboardingActivity.SessionEvent event) {
        /***
         * Set data
         */
        // In case it is not your event, then return
        if(event == null || event.source != 8) {
            // Null events and events from any source other than 8 are ignored.
            return;
        }

        // Set data
        mSession = event.session;
        // Replaces the session reference with the event's object, so later email edits write into
        // that object.
        setData(mSession);
    }
}
