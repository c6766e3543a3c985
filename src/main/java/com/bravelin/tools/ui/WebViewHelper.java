package com.bravelin.tools.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.tools.HtmlHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;

import timber.log.Timber;

/**
 * Static helpers for WebViews that show local HTML templates, route link clicks and report the
 * content height back to the layout.
 */
public class WebViewHelper {
    private static final CharSequence HTML_NEW_LINE_V1 = "<br />";
    private static final CharSequence HTML_NEW_LINE_V2 = "<br/>";
    private static final CharSequence HTML_NEW_LINE_V3 = "<br>";

    /**
     * Initialise une vue WEB pour gérer les clics puis les tailles (si un handler est défini).
     *
     * @param webView       Vue.
     * @param resizedHandler Handler pour la taille de la vue.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    public static void setupWebView(WebView webView, DoneHandler<Integer> resizedHandler) {
        if (webView == null) {
            return;
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            /**
             * Permet de gérer les URLs en mettant une implémentation perso.
             *
             * @param webView Vue WEB.
             * @param url     Adresses web.
             * @return Vrai si l'URL est traitée ici.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Activity activity = webView.getContext() instanceof Activity ? (Activity) webView.getContext() : null;
                if (activity == null) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // A null or empty url, or one without a scheme, is left to the default WebView
                // handling.
                if (TextUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (TextUtils.isEmpty(scheme)) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // Lower-cased so that upper-case forms of the app schemes take the same branch.
                scheme = scheme.toLowerCase();
                // The app schemes go to in-app navigation. If that reports false or throws, the
                // WebView falls back to its default loading.
                if (TextUtils.equals(scheme, "bravelin") || TextUtils.equals(scheme, "beappic")) {
                    try {
                        if (BaseActivity.startActivityFromUri(activity, uri)) {
                            return true;
                        }
                    } catch (Throwable t) {
                        Timber.e(t);
                    }
                } else {
                    try {
                        // Any other scheme is opened outside the WebView. If no app can handle it,
                        // the WebView loads the url itself.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    } catch (ActivityNotFoundException ignored) {
                    } catch (Throwable t) {
                        Timber.e(t);
                    }
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            // The delay lets the page finish layout before its height is measured. MyApp.resize
            // calls the interface registered below under the name "MyApp".
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Décale le lancement de resize de 500 ms
                webView.loadUrl("javascript:" +
                        "setTimeout(function () { " +
                        "MyApp.resize(document.body.getBoundingClientRect().height); " +
                        "}, 500)");
                super.onPageFinished(webView, url);
            }
        });
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript must stay on for the resize script injected in onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);

        // Réduit la taille du texte affiché.
        webView.getSettings().setTextZoom(85);
        // The name "MyApp" must match the object used by the script in onPageFinished.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void resize(final float heightDp) {
                Activity activity = webView.getContext() instanceof Activity ? (Activity) webView.getContext() : null;
                if (activity == null) {
                    return;
                }
                // JavascriptInterface methods run off the UI thread, so view changes are posted to
                // the UI thread.
                activity.runOnUiThread(() -> {
                    // The float height is truncated before conversion, so 120.7 becomes 120 dp.
                    // Both the view and the handler get the result in pixels.
                    int height = Tools.dpToPx((int) heightDp);
                    ViewHelper.setHeightPx(webView, height);
                    if (resizedHandler != null) {
                        resizedHandler.onDone(height);
                    }
                });
            }
        }, "MyApp");
    }

    /**
     * Initialise une vue WEB pour gérer les clics puis les tailles.
     *
     * @param webView Vue.
     */
    public static void setupWebView(WebView webView) {
        setupWebView(webView, (DoneHandler<Integer>) null);
    }

    /**
     * Initalise une vue WEB pour affichage HTML et redimensionnement de la sous vue (la view).
     *
     * @param webView  Pour afficher le HTML.
     * @param viewMove Pour redimensionner la vue.
     */
    public static void setupWebView(WebView webView, View viewMove) {
        // The value received is already in pixels and is applied as is. A null or zero height
        // leaves viewMove unchanged.
        setupWebView(webView, new DoneHandler<Integer>() {
            @Override
            public void onDone(Integer heightDp) {
                if (heightDp != null && heightDp > 0) {
                    if (viewMove != null) {
                        ViewHelper.setHeightPx(viewMove, heightDp);
                        viewMove.requestLayout();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /**
     * Alimentation de la vue WEB avec code HTML.
     *
     * @param webView Vue WEB.
     * @param html HTML qui doit etre affiché dans la vue WEB (idéalement remplacement les sauts de ligne par des balises de sauts de ligne 'br')
     * @see WebViewHelper#newLinesToBr(String)
     */
    public static void setWebView(WebView webView, String html, int paddingTopPx, int paddingPx) {
        Context context = webView.getContext();
        if (context == null) {
            return;
        }
        // Text colour comes from R.color.text and link colour from R.color.twoxpr_color, both
        // without alpha.
        setWebView(webView, html, paddingTopPx, paddingPx, colorResIdToHex(context, R.color.text), colorResIdToHex(context, R.color.twoxpr_color));
    }

    /**
     * Alimentation de la vue WEB avec code HTML.
     *
     * @param webView   Vue WEB.
     * @param html      HTML qui doit etre affiché dans la vue WEB (idéalement remplacement les sauts de ligne par des balises de sauts de ligne 'br').
     * @see WebViewHelper#newLinesToBr(String)
     */
    public static void setWebView(WebView webView, String html, int paddingTopPx, int paddingPx, String textColor) {
        // Links use the same colour as the text.
        setWebView(webView, html, paddingTopPx, paddingPx, textColor, textColor);
    }

    /**
     * Alimentation de la vue WEB avec code HTML.
     *
     * @param webView   Vue WEB.
     * @param html      HTML qui doit etre affiché dans la vue WEB (idéalement remplacement les sauts de ligne par des balises de sauts de ligne 'br').
     * @see WebViewHelper#newLinesToBr(String)
     */
    public static void setWebView(WebView webView, String html, int paddingTopPx, int paddingPx, String textColor, String linkColor) {
        // Text is aligned left by default.
        setWebView(webView, html, paddingTopPx, paddingPx, textColor, linkColor, "left");
    }

    /**
     * Alimentation de la vue WEB avec code HTML.
     *
     * @param webView   Vue WEB.
     * @param html      HTML qui doit etre affiché dans la vue WEB (idéalement remplacement les sauts de ligne par des balises de sauts de ligne 'br').
     * @see WebViewHelper#newLinesToBr(String)
     */
    public static void setWebView(WebView webView, String html, int paddingTopPx, int paddingPx, String textColor, String linkColor, String align) {
        if (webView == null) {
            return;
        }
        webView.loadUrl("file:///android_asset/webview-empty.html");
        // The assets base URL lets the template load other assets by relative path. Every
        // occurrence of each placeholder is replaced. A null html becomes empty, but textColor,
        // linkColor and align must not be null, or replace throws.
        webView.loadDataWithBaseURL("file:///android_asset/",
                HtmlHelper.getHtmlFromAsset(webView.getContext(), "webview-html.html")
                        .replace("[[--HTML--]]", html == null ? "" : html)
                        .replace("[[--PADDING_PX--]]", String.valueOf(paddingPx))
                        .replace("[[--PADDING_TOP_PX--]]", String.valueOf(paddingTopPx))
                        .replace("[[--TEXT_COLOR--]]", textColor)
                        .replace("[[--LINK_COLOR--]]", linkColor)
                        .replace("[[--TEXT_ALIGN--]]", align)
                        .replace("[[--BACKGROUND_COLOR--]]", "rgba(255,255,255,0.00)"), "text/html", "UTF-8", null);
    }

    /**
     * Convertis une id de couleur en code hexa renseignade dans CSS (transparent sans alpha: #xxxxxx).
     *
     * @param context Context, si NULL alors application.
     * @param colorResId Id couleur.
     * @return Code hexa.
     */
    public static String colorResIdToHex(Context context, @ColorRes int colorResId) {
        // A null context falls back to the application context.
        return colorToHex(ContextCompat.getColor(context == null ? BaseApplication.getAppContext() : context, colorResId));
    }

    /**
     * Convertis une couleur en code hexa renseignade dans CSS (transparent sans alpha: #xxxxxx).
     *
     * @param color Couleur.
     * @return Code hexa.
     */
    public static String colorToHex(@ColorInt int color) {
        // Alpha is masked off, so 0x80FF8800 gives "#FF8800".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Convertis une couleur avec alpha en code hexa renseignade dans CSS.
     *
     * @param color Couleur.
     * @return Code hexa avec canal alpha.
     */
    public static String colorWithAlphaToHex(@ColorInt int color) {
        // Alpha comes last, as CSS expects, so 0x80FF8800 gives "#FF880080". The result is always
        // eight hex digits.
        return String.format("#%06X%02X", (0xFFFFFF & color), (color >>> 24));
    }

    /**
     * Traduction des sauts de lignes en balise de sauts de ligne.
     *
     * @param content Contenu à traiter.
     * @return Contenu géré.
     */
    public static String newLinesToBr(String content) {
        // Null or empty content is returned unchanged.
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        String newLine = Tools.getNewLine();
        // Trimmed first, so newlines at either end never become br tags. Only the sequence
        // returned by Tools.getNewLine is replaced.
        return content.trim().replace(newLine, HTML_NEW_LINE_V1);
    }

    /**
     * Traduction des balises de sauts de ligne en sauts de ligne.
     *
     * @param content Contenu à traiter.
     * @return Contenu géré.
     */
    public static String brToNewLines(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        String newLine = Tools.getNewLine();
        // All three br spellings are converted, case-sensitively. The result is trimmed
        // afterwards, so br tags at either end disappear.
        return content.replace(HTML_NEW_LINE_V1, newLine)
                .replace(HTML_NEW_LINE_V2, newLine)
                .replace(HTML_NEW_LINE_V3, newLine)
                .trim();
    }

    public static void setDarkModeIfEnabled(WebView webView, Activity activity) {
        // Applied only in dark mode, and each setting only if the installed WebView supports it.
        // The strategy relies on the page's own dark styles rather than automatic darkening.
        if (ViewHelper.isDarkMode(activity, false)) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(webView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
        }
    }
}
