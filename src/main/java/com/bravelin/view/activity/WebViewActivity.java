/*
 * Shows one URL in an in-app WebView with a themed header, pull-to-refresh and back navigation
 * through the page history. Callers go through startActivity, which packs the URL and a user-agent
 * flag into intent extras. onCreate reads them back and closes at once if the URL is missing or
 * empty. For each navigation, the WebViewClient keeps the URL in the WebView, routes it to
 * BaseActivity deep-link handling, or hands it to another app through ACTION_VIEW. The
 * SwipeRefreshLayout doubles as the loading indicator: the chrome client's progress callbacks
 * switch it on and off, and a swipe reloads the current page.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.WebViewHelper;

import timber.log.Timber;

public class WebViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    //region Constants
    private static final String CUSTOM_USER_AGENT = "Appic/10.2.3";
    //endregion

    //region Variables
    private View mRoot;
    private ImageView mPrev, mLogo;
    /**
     * Serves both as the pull-to-refresh control and as the loading spinner set by showProgress.
     */
    private SwipeRefreshLayout mSwipe;
    private WebView mWebView;
    //endregion

    //region Methods

    public static void startActivity(Context context, Uri uri) {
        // Passing false keeps the WebView's own default user agent.
        startActivity(context, uri, false);
    }

    public static void startActivity(Context context, Uri uri, boolean useAppicAgent) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        // These keys must match the ones read in onCreate. The URI travels as a string and goes to
        // loadUrl unchanged.
        intent.putExtra("com.bravelin.extra.URL", uri.toString());
        // True makes onCreate use CUSTOM_USER_AGENT instead of the default agent.
        intent.putExtra("com.bravelin.extra.DATA", useAppicAgent);
        context.startActivity(intent);
    }

    //endregion

    //region Overrides

    @Override //AppCompatActivity
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is no URL to show, so the activity closes before any layout is
        // inflated.
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        final String url = bundle.getString("com.bravelin.extra.URL", null);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        final boolean useAppicAgent = bundle.getBoolean("com.bravelin.extra.DATA", false);

        setContentView(R.layout.activity_webview);

        // The theme follows the current dark-mode state. Its colors go to the status bar, the root
        // background and both header icons.
        final UITheme theme = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));
        // The second argument is true only when the theme is not dark.
        BaseActivity.setStatusBarColor(theme.getBackgroundColor(), !theme.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt((mRoot = findViewById(R.id.root)), theme.getBackgroundColor());
        ViewHelper.setTintInt((mPrev = findViewById(R.id.back)), theme.getBackgroundTextColor());
        ViewHelper.setClickListener(this, mPrev);
        ViewHelper.setTintInt((mLogo = findViewById(R.id.logo)), theme.getBackgroundTextColor());

        (mSwipe = findViewById(R.id.swipe)).setColorSchemeColors(theme.getPrimaryColor(), Color.BLACK);
        mSwipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.appic_toolbar_bg));

        mSwipe.setOnRefreshListener(this);

        (mWebView = findViewById(R.id.webview)).setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress reaches 100 when loading completes. The spinner shows for 0 to 99 and
                // hides at 100.
                showProgress(progress != 100);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Timber.i("Uri: %s", url);

                final Activity context = WebViewActivity.this;
                if (context == null) return super.shouldOverrideUrlLoading(view, url);

                // Empty URLs and URLs without a scheme get the default WebView handling.
                if (TextUtils.isEmpty(url)) return super.shouldOverrideUrlLoading(view, url);
                final Uri uri = Uri.parse(url);
                final String scheme = uri.getScheme();
                if (TextUtils.isEmpty(scheme)) return super.shouldOverrideUrlLoading(view, url);
                // The host is lower-cased once, or is empty when the URI has none, so the
                // social-host substring test below ignores case.
                final String tolower = (uri.getHost() == null ? "" : uri.getHost()).toLowerCase();

                // bravelin and beappic links go to BaseActivity.startActivityFromUri. If it returns
                // false or throws, control falls through and the WebView loads the URL.
                if ("bravelin".equalsIgnoreCase(scheme) || "beappic".equalsIgnoreCase(scheme)) {
                    //handle only bravelin & beappic links
                    try {
                        if (BaseActivity.startActivityFromUri(context, uri)) return true;
                    } catch (Throwable e) {
                        Timber.e(e);
                    }
                } else {
                    final boolean isHttp = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);

                    boolean hasSocial = false;
                    // Only http and https hosts are checked. A host containing any listed fragment
                    // anywhere in it, for example one with "fb.com" inside, marks the link as
                    // social.
                    if (isHttp)
                        for (final String social : new String[] {"twitter", "facebook", "fb.com"}) {
                            if (tolower.contains(social)) {
                                hasSocial = true;
                                break;
                            }
                        }

                    // Non-web schemes, for example mailto or tel, and social web links are sent to
                    // an external app and consumed.
                    if (!isHttp || hasSocial) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            return true;
                        } catch (ActivityNotFoundException ignored) {
                            // If no app handles a web link, it falls through and loads in the
                            // WebView instead. For any other scheme, a toast is shown and the URL
                            // is consumed.
                            if (!isHttp) {
                                Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        } catch (Throwable e) {
                            Timber.e(e);
                        }
                    }
                }

                // Reached for ordinary web links and for every fallback. It turns the spinner on
                // before the chrome client's first progress update; super then returns false so
                // the WebView loads the URL itself.
                mSwipe.setRefreshing(true);
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Null resets the user agent to the WebView default.
        mWebView.getSettings().setUserAgentString(useAppicAgent ? CUSTOM_USER_AGENT : null);

        WebViewHelper.setDarkModeIfEnabled(mWebView, this);
        mWebView.loadUrl(url);
    }

    @Override //AppCompatActivity
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first walks back through the WebView history and closes the activity only when
        // there is no history. Returning true consumes the key, so the default back handling does
        // not also run.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    //endregion

    public void showProgress(final boolean show) {
        mSwipe.setRefreshing(show);
    }

    @Override
    public void onRefresh() {
        // Reloads whatever page is currently shown, which can differ from the starting URL after
        // in-page navigation.
        mWebView.loadUrl(mWebView.getUrl());
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
