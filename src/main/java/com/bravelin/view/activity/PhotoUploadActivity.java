/*
 * Previews a local image chosen by the caller and uploads it as a photo of an event, a venue or
 * the user's profile, returning RESULT_OK on success or RESULT_CANCELED on cancel. onCreate reads
 * the image URI and the target objects from the extras and closes the screen if the URI or every
 * target is missing. It then fills the target header through setEventVenueData and setProfileData
 * and loads the preview in setCommonData. The upload button runs attemptPhotoUpload. That method
 * picks the object type and id from the same target fields, posts the file through APIClient,
 * reports progress in the status view and finishes after a successful parse. showProgress
 * crossfades between the form and the status views throughout.
 */
package com.bravelin.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.contracts.PhotoUploadContract;
import com.bravelin.api.contracts.ProfilePhotoUploadResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventVenueBase;
import com.bravelin.api.data.ProfileInfo;
import com.bravelin.api.data.Venue;
import com.bravelin.api.data.VenueNew;
import com.bravelin.session.Session;
import com.bravelin.tools.ImageUploadHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.UILHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.uil.SmartImageLoader;
import com.bravelin.view.activity.user.LoginActivity;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;

public class PhotoUploadActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Image URI parsed from the DATA extra. It is resolved to a file path twice, once for the
     * preview and once for the upload body.
     */
    private Uri mPath;

    private TextView mStatusMessageView;
    private View mFormView;
    private View mStatusView;

    private View mObjectPhotoContainer;
    private ImageView mObjectPhoto;
    private ImageView mToUploadPhoto;

    private LinearLayout mObjectNameContainer;
    private TextView mObjectName;
    /**
     * Upload targets read from the extras. After onCreate passes its checks, at least one of these
     * four is non-null.
     */
    private Event mEvent;
    private Venue mVenue;
    private VenueNew mVenueNew;
    private ProfileInfo mProfile;

    /**
     * Results come back under request code REQUEST_CODE_UPLOAD_IMAGE. A null uri launches nothing. The target objects may
     * each be null, but onCreate closes the screen unless at least one of them is set.
     */
    public static void startActivityForResult(Activity context, Uri uri, Event event, Venue venue, VenueNew venueNew, ProfileInfo profile) {
        if (uri == null) return;

        Intent intent = new Intent(context, PhotoUploadActivity.class);
        // The URI travels as a string and is parsed back with Uri.parse in onCreate.
        intent.putExtra("com.bravelin.extra.DATA", uri.toString());
        intent.putExtra("com.bravelin.extra.EVENT", event);
        intent.putExtra("com.bravelin.extra.VENUE", venue);
        intent.putExtra("com.bravelin.extra.VENUENEW", venueNew);
        intent.putExtra("com.bravelin.extra.PROFILE", profile);
        context.startActivityForResult(intent, REQUEST_CODE_UPLOAD_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_upload);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // A missing DATA extra becomes "", which the check below treats as no image.
        String uri = extras.getString("com.bravelin.extra.DATA", "");
        if (extras.containsKey("com.bravelin.extra.EVENT")) {
            mEvent = (Event) extras.getSerializable("com.bravelin.extra.EVENT");
        }
        if (extras.containsKey("com.bravelin.extra.VENUE")) {
            mVenue = (Venue) extras.getSerializable("com.bravelin.extra.VENUE");
        }
        if (extras.containsKey("com.bravelin.extra.VENUENEW")) {
            mVenueNew = (VenueNew) extras.getSerializable("com.bravelin.extra.VENUENEW");
        }
        if (extras.containsKey("com.bravelin.extra.PROFILE")) {
            mProfile = (ProfileInfo) extras.getSerializable("com.bravelin.extra.PROFILE");
        }

        // && binds tighter than ||, so the screen closes when the URI is empty or when all four
        // targets are null.
        if (TextUtils.isEmpty(uri) || mEvent == null && mVenue == null && mVenueNew == null && mProfile == null) {
            finish();
            return;
        }

        mPath = Uri.parse(uri);

        // find/cache views
        mFormView = findViewById(R.id.form);
        mStatusView = findViewById(R.id.status);
        mStatusMessageView = findViewById(R.id.status_message);

        mObjectPhotoContainer = findViewById(R.id.photo_container);
        mObjectPhoto = findViewById(R.id.photo);
        mToUploadPhoto = findViewById(R.id.photo_main);

        mObjectNameContainer = findViewById(R.id.name_container);
        mObjectName = findViewById(R.id.name);

        // Both buttons route to onClick, where cancel and upload are told apart by id.
        ViewHelper.setClickListener(this,
                findViewById(R.id.cancel_button),
                findViewById(R.id.upload_button)
        );

        // setProfileData runs after setEventVenueData. When a profile is given together with an
        // event or venue, the profile label replaces that title.
        setEventVenueData();
        setProfileData();

        setCommonData();
    }

    private void setCommonData() {
        // The URI must resolve to a readable file path. If it does not, the user is told and the
        // screen closes before anything is shown.
        String path = ImageUploadHelper.getPath(this, mPath);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "This location is not supported.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        SmartImageLoader.getInstance().displayImage("file://" + path, mToUploadPhoto, BaseApplication.ImageDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (view == null) return;
                UILHelper.handleImageLoadingFailed(imageUri, view, failReason, view.getContext());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A decoded image that fails validateBitmap closes the screen with the too-small
                // error, formatted with 300 and 300.
                if (!ImageUploadHelper.validateBitmap(loadedImage)) {
                    Toast.makeText(PhotoUploadActivity.this, getString(R.string.error_photo_too_small, 300, 300), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        },BaseApplication.ImageLoaderUrlAdjusterFullPhoto);
    }

    private void setProfileData() {
        // In profile mode the header becomes a full-width, centered label with 10dp padding, and
        // the target photo is hidden.
        if (mProfile == null) return;

        int padding = Tools.dpToPx(10);
        mObjectNameContainer.setOrientation(LinearLayout.VERTICAL);

        mObjectName.setText(R.string.action_profile);
        mObjectName.setPadding(padding, padding, padding, padding);
        mObjectName.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mObjectName.setLayoutParams(params);

        mObjectPhotoContainer.setVisibility(View.GONE);
    }

    private void setEventVenueData() {
        // For display an event wins over a venue. VenueNew is used only when both of those are
        // null.
        EventVenueBase object = mEvent != null ? mEvent : mVenue;
        String title = "";
        String photoUrl = "";
        if (object != null) {
            title = object.name;
            photoUrl = object.photo;
        }else{
            if (mVenueNew != null) {
                title = mVenueNew.name;
                photoUrl = mVenueNew.photo;
            }
        }

        // With no title, as in profile-only mode, the header views keep their layout defaults.
        if (TextUtils.isEmpty(title)) return;

        mObjectName.setText(title);
        SmartImageLoader.getInstance().displayImage(photoUrl, mObjectPhoto, BaseApplication.ImageDisplayOptions, BaseApplication.ImageLoadingListenerGeneric, BaseApplication.ImageLoaderUrlAdjusterThumbs);
    }

    private void attemptPhotoUpload() {
        final Session session = Session.instance();
        final String token = session.getToken();

        // -1 falls outside 1..100, so the status shows the plain uploading message until progress
        // arrives.
        setAsyncStatus(-1);
        showProgress(true);

        // The type is resolved by later overrides. Example: event and venue both set give "event",
        // then "venue". Only a profile gives "profile".
        String object = mEvent != null ? "event" : "profile";
        object = mVenue != null ? "venue" : object;
        object = mVenueNew != null ? "venue" : object;

        final PhotoUploadContract data = new PhotoUploadContract();
        if (!object.equals("profile")) {
            int id;
            // The id follows the same precedence as the type: VenueNew, then Venue, then Event.
            // Example: event and venue set send mVenue.id.
            if (mVenueNew != null) {
                id = mVenueNew.getId();
            }else{
                if (mVenue != null) {
                    id = mVenue.id;
                }else {
                    // This is reached only when Venue and VenueNew are null and the type is not
                    // profile, so mEvent is set here.
                    id = mEvent.id;
                }
            }
            data.id = id;
        }
        // The file path is resolved again from mPath rather than reused from the preview step.
        data.file = ImageUploadHelper.getPath(this, mPath);

        // Captured as final so the response callback can branch on it after the request returns.
        final boolean isProfile = object.equals("profile");
        APIClient.photoUpload(this, token, object, data, new APIClientResponseHandler(new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showProgress(false);
                // handleAPIErrors returning false means the status code was not handled there, so
                // a generic error is shown instead.
                if (!LoginActivity.handleAPIErrors(getActivity(), statusCode, false)) {
                    showUnknownAPIError();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Integer percent of bytes sent. Example: 512 of 2048 bytes gives 51200 / 2048 =
                // 25.
                long percent = bytesWritten * 100 / totalSize;
                setAsyncStatus(percent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The callback can arrive after the activity is gone, in which case nothing is
                // updated.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                ProfilePhotoUploadResponse response;
                try {
                    // A body that is not valid JSON is logged with the request data and shown as
                    // an unknown error. The progress view is then dropped so the form returns.
                    response = ProfilePhotoUploadResponse.fromJson(responseString, ProfilePhotoUploadResponse.class);
                } catch (JsonSyntaxException e) {
                    APIClient.logAPIException("v1/profile/photos/upload", null, data.toJson(), responseString, e);
                    showUnknownAPIError();
                    showProgress(false);
                    return;
                }

                // A parsed response can still carry errors, and these are appended to the generic
                // message.
                if (response.hasErrors()) {
                    showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                    showProgress(false);
                    return;
                }

                // Profile uploads first refresh the login status. Only after that succeeds are the
                // new photo stored in the session and the screen finished.
                if (isProfile) {
                    LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null) {
                                return;
                            }
                            Session.instance().setProfilePhoto(response.getPhoto(), true);
                            Toast.makeText(activity, R.string.event_venue_photo_upload_complete, Toast.LENGTH_LONG).show();
                            showProgress(false);

                            Intent result = new Intent();
                            // RESULT_OK goes back under REQUEST_CODE_UPLOAD_IMAGE with an empty
                            // result intent.
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        }
                    });
                }else{
                    Toast.makeText(activity, R.string.event_venue_photo_upload_complete, Toast.LENGTH_LONG).show();
                    showProgress(false);

                    Intent result = new Intent();
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        }));
    }

    private void setAsyncStatus(long percent) {
        // Only values 1 through 100 show a percentage. 0, -1 and anything above 100 show the plain
        // message.
        if (percent > 0 && percent <= 100) {
            mStatusMessageView.setText(String.format(getString(R.string.event_venue_progress_uploading_photo_format), percent));
        } else {
            mStatusMessageView.setText(R.string.event_venue_progress_uploading_photo);
        }
    }

    @Override
    public void showProgress(final boolean show) {
        super.showProgress(show);
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before fading so the crossfade is seen. When each animation
        // ends, the hidden one is set to GONE.
        mStatusView.setVisibility(View.VISIBLE);
        mStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mFormView.setVisibility(View.VISIBLE);
        mFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                Intent result = new Intent();
                // Cancel returns RESULT_CANCELED with an empty intent, without touching any upload
                // in progress.
                setResult(Activity.RESULT_CANCELED, result);
                finish();
                break;

            case R.id.upload_button:
                attemptPhotoUpload();
                break;
        }
    }
}
