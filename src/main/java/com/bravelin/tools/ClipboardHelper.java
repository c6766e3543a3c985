/*
 * Reads and writes plain text on the system clipboard. paste returns the first clip item's text
 * only when the clip is declared plain text and that text is non-empty, and null otherwise. copy
 * replaces the primary clip with a plain-text clip whose label is empty.
 */
package com.bravelin.tools;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardHelper {

    public static String paste(Context context) {
        if (context == null) {
            return null;
        }

        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (!clipboard.hasPrimaryClip()) {
            return null;
        }

        ClipDescription description = clipboard.getPrimaryClipDescription();
        if (description == null) {
            return null;
        }

        // Clips of other types, such as HTML or URIs, are refused even if they carry text.
        if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return null;
        }

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) {
            return null;
        }

        if (clip.getItemCount() <= 0) {
            return null;
        }

        // Only the first item is read; any further items in a multi-item clip are ignored.
        ClipData.Item item = clip.getItemAt(0);
        if (item == null) {
            return null;
        }

        CharSequence value = item.getText();
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return value.toString();
    }

    public static void copy(Context context, String text) {
        if (context == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The label is left empty; only the text is meant for readers of the clip.
        ClipData clip = ClipData.newPlainText("", text);

        clipboard.setPrimaryClip(clip);
    }
}
