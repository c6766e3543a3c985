/*
 * Opens a Uri through the app's activity-launch routine when the span is clicked, keeping the
 * parent's color but never underlining.
 */
package com.bravelin.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import androidx.annotation.NonNull;

import com.bravelin.BaseApplication;
import com.bravelin.view.activity.BaseActivity;

/**
 * Span intérieur de texte recoit un click traité par deeplink (URL).
 */
public class SpanOpenDeeplink extends SpanClickable {
    public SpanOpenDeeplink(Uri uri) {
        // A null uri gives a null listener, so the span still draws but clicking it does nothing.
        super(uri == null ? null : (View view) -> {
            if (view == null) {
                return;
            }
            Context context = view.getContext();
            // The view's context may not be an Activity, so it falls back to the application's
            // current activity.
            Activity activity = context instanceof Activity ? (Activity) context : BaseApplication.getInstance().getCurrentActivity();
            handleDeeplink(activity, uri);
        });
    }

    public static void handleDeeplink(Activity activity, Uri url) {
        BaseActivity.startActivityFromUri(activity, url);
    }

    /**
     * Pour pouvoir eventuellement (stylo) définir la couleur.
     * @param textPaint Stylo.
     */
    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        super.updateDrawState(textPaint);
        // Overrides the underline flag set by the parent, whatever the constructor chose.
        textPaint.setUnderlineText(false);
    }
}
