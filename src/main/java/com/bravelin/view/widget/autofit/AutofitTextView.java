/*
 * Subclasses the library AutofitTextView with no changes, adding only the three standard view
 * constructors so layouts can use this package's class name.
 */
package com.bravelin.view.widget.autofit;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view whose text shrinks to fit its width, from me.grantland's autofittextview.
 */
public class AutofitTextView extends me.grantland.widget.AutofitTextView {

    public AutofitTextView(Context context) {
        super(context);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
