/*
 * Lets the soft keyboard commit images into the field. Once image insertion is on, the editor info
 * advertises image MIME types and the input connection is wrapped, so committed content reaches
 * the listener instead of being refused.
 */
package com.bravelin.view.widget;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Edit text that can accept images committed by the keyboard (stickers, GIFs) once
 * allowImageInsertion() is called; each one goes to the rich content listener.
 */
public class RichContentEditText extends AppCompatEditText {
    /**
     * The wildcard offers every image subtype, GIF included.
     */
    private static final String[] IMAGE_MIME_TYPES = new String[]{"image/*"};

    public interface OnRichContentListener {
        void onRichContent(Uri contentUri, ClipDescription description);
    }

    private boolean mAllowImages;
    private OnRichContentListener mListener;

    public RichContentEditText(Context context) {
        super(context);
    }

    public RichContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichContentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void allowImageInsertion() {
        mAllowImages = true;
        // The keyboard reads the MIME types only when a connection is created, so input is
        // restarted to make it call onCreateInputConnection again.
        restartInput();
    }

    public void setOnRichContentListener(OnRichContentListener listener) {
        mListener = listener;
    }

    private void restartInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null. The types then take effect at the next connection.
        if (imm != null) {
            imm.restartInput(this);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // With images off, or no connection from the base class, the plain connection is returned
        // unchanged.
        if (!mAllowImages || connection == null) {
            return connection;
        }
        EditorInfoCompat.setContentMimeTypes(outAttrs, IMAGE_MIME_TYPES);
        return InputConnectionCompat.createWrapper(connection, outAttrs,
                (InputContentInfoCompat info, int flags, Bundle opts) -> {
                    if (mListener == null) {
                        // Returning false tells the keyboard the content was not accepted.
                        return false;
                    }
                    // Read access to the content URI must be requested before the listener uses
                    // it. If that request throws, the content is refused.
                    if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                        try {
                            info.requestPermission();
                        } catch (Exception e) {
                            return false;
                        }
                    }
                    mListener.onRichContent(info.getContentUri(), info.getDescription());
                    return true;
                });
    }
}
