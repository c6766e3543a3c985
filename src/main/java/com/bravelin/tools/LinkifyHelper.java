/*
 * Makes web addresses, e-mail addresses and phone numbers in a TextView clickable, choosing
 * whether the text's existing spans stay, and applies the link color and a movement method only
 * when the view's text is replaced.
 */
package com.bravelin.tools;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;

public class LinkifyHelper {
    /**
     * Turns web addresses, e-mail addresses and phone numbers in the view's text into links.
     * linkColor -1 keeps the view's link color. With keepSpans the spans the text already has
     * (tags) stay; otherwise the links are made over the plain text.
     */
    public static void linkify(TextView textView, int linkColor, boolean keepSpans) {
        if (textView == null || TextUtils.isEmpty(textView.getText())) return;
        CharSequence text = textView.getText();
        // With keepSpans, text that is already Spannable is linked in place; other text is copied
        // with its spans kept, and without keepSpans it is copied as a plain string, which drops
        // its spans.
        Spannable spannable = keepSpans && text instanceof Spannable
                ? (Spannable) text
                : new SpannableString(keepSpans ? text : text.toString());
        // When no links are found and spans are not kept, the view is left untouched; with
        // keepSpans the text is set again even without links.
        if (!LinkifyCompat.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS) && !keepSpans) {
            return;
        }
        if (linkColor != -1) textView.setLinkTextColor(linkColor);
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod makes the link spans react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
