/*
 * Shows the invite screen: a toolbar, a background image loaded after a delay, descriptions, an
 * info text in a web view, and the user's promo code with copy and share actions. The code is
 * first read through InviteActivity.getPromoCode. If that is empty it is fetched with
 * attemptGetPromoCode, and the hosting activity is finished when the fetch fails. While mCode is
 * empty, a refreshing progress view stands in for the code. API errors from the APIActivity
 * callbacks are shown as short toasts.
 */
package com.bravelin.view.fragment.shop;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.shop.InviteActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.widget.swiperefresh.AppSwipeRefreshProgressLayout;

public class InviteFragment extends BaseFragment implements APIActivity, View.OnClickListener {

    /* Variables */
    private Toolbar mTopToolbar;
    private AppSwipeRefreshProgressLayout mProgressView;
    private WebView mWebView;
    private String mToken;
    private TextView mTitle, mSubtitle, mDesc1, mDesc2, mCodeView, mInfoTitleFirst, mInfoTitleSecond;
    /**
     * Empty until loaded; every visibility decision for the code and the progress view is made
     * from this value.
     */
    private String mCode;
    private View mShareButton;

    /**
     * @param bundle unused
     * @return InviteFragment
     */
    public static InviteFragment instance(final Bundle bundle) {
        // Create instance
        final InviteFragment fragment = new InviteFragment();

        // Return
        return fragment;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Create view
        final View root = inflater.inflate(R.layout.fragment_invite, container, false);

        // Activity
        if(getActivity() == null) {
            // A detached fragment returns the bare layout with no views bound, and the promo code
            // is not loaded.
            return root;
        }

        // Vars
        mToken = Session.instance().getToken();

        // Top bar
        mTopToolbar = root.findViewById(R.id.toolbar_top);
        if(mTopToolbar != null) {
            // The host must be a BaseActivity, since the toolbar is installed as its action bar
            // and drawer toggle.
            final BaseActivity activity = (BaseActivity) getActivity();
            activity.setSupportActionBar(mTopToolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            activity.setDrawerToggle(mTopToolbar);
        }

        // Bg image
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(root == null) {
                    return;
                }
                // Loaded one second after the view is created.
                ViewHelper.setPicassoFullScreen((ImageView) root.findViewById(R.id.bg_image), R.drawable.bg_blured);
            }
        }, 1000);

        // Title & desc1
        mTitle = root.findViewById(R.id.title);
        mSubtitle = root.findViewById(R.id.subtitle);
        mDesc1 = root.findViewById(R.id.description);
        ViewHelper.setOrHide(mDesc1, R.string.shop_invite_desc1, 2500, 500);

        // Progress view
        mProgressView = root.findViewById(R.id.progress);
        mProgressView.setProgressViewOffset(true, Tools.dpToPx(-40), 0);

        // Code & share
        mCodeView = root.findViewById(R.id.code);
        mShareButton = root.findViewById(R.id.share_button);

        // Code info setup
        mWebView = root.findViewById(R.id.webview);
        // setupWebView runs first, then setWebView loads the info string with the text and accent
        // colours converted to hex.
        WebViewHelper.setupWebView(mWebView);
        WebViewHelper.setWebView(mWebView, getString(R.string.shop_invite_info_desc_second), Tools.dpToPx(4),
                Tools.dpToPx(0), WebViewHelper.colorResIdToHex(getContext(), R.color.text),
                WebViewHelper.colorResIdToHex(getContext(), R.color.twoxpr_color));

        // Click listeners
        ViewHelper.setClickListener(this, mCodeView, mShareButton);

        // Fonts
        FontHelper.setTypeface(root);

        // Set data
        setData();

        // Get code
        ensureCode();

        // Return
        return root;
    }

    /**
     * With an empty code, the code view is hidden and the progress view is shown and refreshing;
     * once a code exists, both are reversed.
     */
    private void setCodeData() {
        ViewHelper.setOrHide(mCodeView, mCode);
        ViewHelper.setVisible(mProgressView, TextUtils.isEmpty(mCode));
        mProgressView.postRefreshing(TextUtils.isEmpty(mCode));
    }

    private void ensureCode() {
        // Activity
        final Context context = getContext();
        if(context == null) {
            return;
        }

        // Get code
        mCode = InviteActivity.getPromoCode(context, false);
        // A code already available skips the network request.
        if(!TextUtils.isEmpty(mCode)) {
            setCodeData();
            return;
        }

        // Show progress
        showProgress(true);

        // Get code
        InviteActivity.attemptGetPromoCode(context, new DoneHandler<String>() {
            // mCode is assigned before showProgress, because showProgress redraws from mCode; a
            // null or empty result leaves the progress view spinning.
            @Override
            public void onDone(final String object) {
                // Save code
                mCode = object;

                // Hide progress
                showProgress(false);

                // Set code data
                setCodeData();
            }
            // Without a code the screen has nothing to offer, so after the error toast the hosting
            // activity is closed.
            @Override
            public void onFailure(final Throwable ex) {
                // Hide progress
                showProgress(false);

                // Show error
                showUnknownAPIError();

                // Finish
                final FragmentActivity activity = getActivity();
                if(activity != null) {
                    activity.finish();
                }
            }
        });

    }

    @Override
    public void setProgressText(final int resId) {
        // @todo : set text
    }

    /**
     * The flag is ignored and the state is derived from mCode, so showProgress(false) with a
     * still-empty code keeps the progress visible.
     */
    @Override
    public void showProgress(final boolean shown) {
        // Set code
        setCodeData();
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * Errors arriving after the fragment is detached are dropped, since no context is available
     * for the toast.
     */
    @Override
    public void showAPIError(final String message) {
        // Activity
        final Context context = getContext();
        if(context == null) {
            return;
        }

        // Toast
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(final int messageResId) {
        // Activity
        final Context context = getContext();
        if(context == null) {
            return;
        }

        // Toast
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both resource ids are resolved to strings and joined with a single space, so "Error" and
     * "Try again" become one toast reading "Error Try again".
     */
    @Override
    public void showAPIError(int titleResId, int messageResId) {
        showAPIError(getString(titleResId), getString(messageResId));
    }

    @Override
    public void showAPIError(final String title, final String message) {
        showAPIError(Tools.join(" ", new String[]{title, message}));
    }

    /**
     * Clicks after the fragment has been detached from its activity are ignored.
     */
    @Override
    public void onClick(final View v) {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        switch(v.getId()) {
            case R.id.code:
                // Copy to clipboard
                Tools.copyToClipboard(getContext(), mCodeView.getText());
                Toast.makeText(getContext(), R.string.code_copied, Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_button:
                // Code exists
                if(TextUtils.isEmpty(mCode)) {
                    return;
                }

                // Show invite dialog
                final InviteDialog inviteDialog = new InviteDialog(activity);
                inviteDialog.setSharingContext("invite_new_member");
                // The current user's id is set as the object id of the shared invite.
                inviteDialog.setObjectId(Session.instance().getId());

                // Share
                inviteDialog.inviteFriendByAndroid();
                break;
        }
    }

    private void setData() {

    }
}
