package com.bravelin.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.bravelin.BaseApplication;
import com.bravelin.tools.EmailHelper;

/**
 * Span interieur de texte recoit un click démarrant un email (adresses email).
 */
public class SpanOpenEmail extends SpanClickable {
    private final int color;

    /**
     * Couleur par défaut.
     *
     * @param email Adresses email.
     */
    public SpanOpenEmail(final String email) {
        // Default colour is white.
        this(email, Color.WHITE);
    }

    public SpanOpenEmail(final String email, int color) {
        // A null or empty email gives a null listener, so the span is still drawn but inert.
        super(TextUtils.isEmpty(email) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Context context = view.getContext();
                // The view's context may not be an Activity; the application's current activity is
                // used instead.
                Activity activity = context instanceof Activity ? (Activity) context : BaseApplication.getInstance().getCurrentActivity();
                EmailHelper.startActivity(activity, email, null, null);
            }
        });
        this.color = color;
    }

    /**
     * Pour pouvoir eventuellement (stylo) définir la couleur.
     * @param textPaint Stylo.
     */
    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        // Super sets the app colour and underline; the colour given to this span then replaces the
        // app colour.
        super.updateDrawState(textPaint);
        textPaint.setColor(this.color);
    }
}
