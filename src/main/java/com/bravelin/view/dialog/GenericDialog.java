/*
 * Configurable AlertDialog that shows a title, body text, OK and cancel buttons, a request id and
 * a photo, inflated from a layout chosen by the caller. The constructors resolve string resources
 * and the title color, then only store values. The fluent setters and the created listener must be
 * called before onCreate, because onCreate reads them once while it builds the view. onCreate
 * inflates the layout, fills each view, picks the cancel background, attaches the view and the
 * click listeners, and then notifies the created listener. An OK click reports success to the
 * SuccessHandler and a cancel click reports failure; either click then dismisses the dialog.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.SpanClickable;
import com.squareup.picasso.Picasso;

public class GenericDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Underlined, colored span. On a tap it passes the view given as toClick, not the view that
     * was tapped, to the wrapped listener.
     */
    public static class ClickSpan extends SpanClickable {

        private final int color;

        public ClickSpan(final View.OnClickListener listener, final View toClick) {
            super(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap is dropped when no listener was given or no view is reported.
                    if (null != view && null != listener) {
                        listener.onClick(toClick);
                    }
                }
            });
            // The color is resolved once, from toClick's context, and reused on every redraw.
            color = ContextCompat.getColor(toClick.getContext(), R.color.twoxpr_color);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent's draw settings are applied first, so the color and underline set here
            // override them.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Layout resource inflated in onCreate. It must contain R.id.title, because the title view is
     * used directly with no null check.
     */
    private final int layout;
    /**
     * Null until onCreate inflates the layout. It stays null if onCreate returns early. getRoot
     * and the option methods rely on it.
     */
    private View root;
    private final String title;
    private final String text;
    /**
     * Holds a resolved color value, not a resource id.
     */
    private final int titleColor;
    private final String okButtonText;
    private final String cancelButtonText;
    /**
     * Gets onSuccess for OK and onFailure for cancel. It may be null, and the dialog still
     * dismisses.
     */
    private SuccessHandler listener;
    /**
     * Called once, at the end of a completed onCreate.
     */
    private SuccessHandler createdListener;
    private String requestId;
    /**
     * Drawable resource for the cancel button, or -1 to choose one in onCreate from whether the OK
     * button is visible.
     */
    private final int cancelButtonBackground;
    private String photoUrl;
    private String clickableText;
    private View.OnClickListener clickableListener;
    private Context context;


    /**
     * Resolves the four string resources, then delegates.
     */
    public GenericDialog(Context context, int titleResource, int textResource, int okButtonText, int cancelButtonText, int titleColor, SuccessHandler listener) {
        this(
                context,
                context.getString(titleResource),
                context.getString(textResource),
                context.getString(okButtonText),
                context.getString(cancelButtonText),
                titleColor,
                listener);
    }

    /**
     * Uses the default generic layout and -1, so the cancel background is chosen dynamically.
     */
    public GenericDialog(Context context, String title, String text, String okButtonText, String cancelButtonText, int titleColor, SuccessHandler listener) {
        this(
                R.layout.dialog_generic,
                context,
                title,
                text,
                okButtonText,
                cancelButtonText,
                titleColor,
                -1,
                listener);
    }


    public GenericDialog(int layout,Context context, int titleResource, int textResource, int okButtonText, int cancelButtonText, int titleColor, SuccessHandler listener) {
        this(
                layout,
                context,
                titleResource,
                textResource,
                okButtonText,
                cancelButtonText,
                titleColor,
                -1, // undefined so we wanna have a dynamic background based on positive button visibility
                listener);
    }

    public GenericDialog(int layout, Context context, int titleResource, int textResource, int okButtonText, int cancelButtonText, int titleColor, int cancelButtonBackground, SuccessHandler listener) {
        this(
                layout,
                context,
                context.getString(titleResource),
                context.getString(textResource),
                context.getString(okButtonText),
                context.getString(cancelButtonText),
                titleColor,
                cancelButtonBackground,
                listener);
    }

    /**
     * All the other constructors end here. The title color resource is resolved now, so an unknown
     * color id throws at construction and not when the dialog is displayed.
     */
    public GenericDialog(int layout, Context context, String title, String text, String okButtonText, String cancelButtonText, int titleColor, int cancelButtonBackground, SuccessHandler listener) {
        super(context, R.style.DialogNoBorder);
        this.layout = layout;
        this.context = context;
        this.title = title;
        this.titleColor = ContextCompat.getColor(context, titleColor);
        this.text = text;
        this.okButtonText = okButtonText;
        this.cancelButtonText = cancelButtonText;
        this.cancelButtonBackground = cancelButtonBackground;

        //set event listener
        this.listener = listener;

    }

    /**
     * These setters return this for chaining. They only take effect if called before onCreate
     * reads the fields.
     */
    public GenericDialog setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public GenericDialog setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        return this;
    }

    public GenericDialog setClickableSpan(String text, View.OnClickListener listener) {
        this.clickableText = text;
        this.clickableListener = listener;
        return this;
    }

    /**
     * The listener can be replaced at any time, because onClick reads the field when the click
     * happens.
     */
    public void setListener(SuccessHandler listener) {
        this.listener = listener;
    }

    /**
     * Returns null before onCreate has inflated the layout.
     */
    protected View getRoot() {
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before content is added, so this must
        // come before setView and super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();

        // With no window, or an activity that is finishing, nothing is inflated and super.onCreate
        // is skipped. root then stays null and the created listener is not called.
        if (null == window || ViewHelper.isActivityFinishingSafe(context)) {
            return;
        }

        // Turns off the open and close animations. The window resizes when the soft keyboard
        // appears.
        window.setWindowAnimations(R.style.DialogNoAnimation);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The layout is inflated without a parent; setView attaches it further down.
        root = LayoutInflater.from(context).inflate(layout, null);
        TextView title = root.findViewById(R.id.title);
        View titleSeparator = root.findViewById(R.id.title_separator);
        TextView text = root.findViewById(R.id.text);
        TextView okButton = root.findViewById(R.id.ok_button);
        FontHelper.setTypefaceMedium(okButton);
        TextView cancelButton = root.findViewById(R.id.cancel_button);
        FontHelper.setTypefaceMedium(cancelButton);
        TextView requestIdView = root.findViewById(R.id.request_id);

        ViewHelper.setOrHide(title, this.title);
        title.setTextColor(titleColor);
        FontHelper.setTypefaceMedium(title);
        ViewHelper.setOrHide(text, this.text);
        // This runs after the title and text are set, because it reads the visibility those calls
        // left.
        ViewHelper.setVisible(titleSeparator, ViewHelper.allVisible(title, text));
        ViewHelper.setOrHide(okButton, okButtonText);
        ViewHelper.setOrHide(cancelButton, cancelButtonText);
        ViewHelper.setOrHide(requestIdView, requestId);

        ImageView photo = root.findViewById(R.id.photo_1);

        // The photo is loaded only if setVisible returns true for a condition that is false when
        // photoUrl is null or empty.
        if (ViewHelper.setVisible(photo, !TextUtils.isEmpty(photoUrl))) {
            // The square is the screen width less 56dp on each side. For example, on a 1080px-wide
            // screen where 112dp is 336px, the photo is 744px square with about 30px corners.
            int size = Tools.getScreenWidthPx(context) - Tools.dpToPx(56 * 2);
            int cornerRadius = Tools.dpToPx(10);
            ViewHelper.setPicasso(photo,
                    Picasso.get()
                            .load(Resizer.resizeSquare1000(photoUrl))
                            .noFade()
                            .resize(size, size)
                            .centerCrop()
                            .transform(new SquareRoundedCornersTransformation(
                                    cornerRadius,
                                    0,
                                    size,
                                    SquareRoundedCornersTransformation.CornerType.ALL)),
                    false);
        }

        // cancel button background
        int cancelButtonBackground = this.cancelButtonBackground;
        // -1 means no background was chosen: a visible OK button selects the bottom-left drawable,
        // otherwise the full-bottom one.
        if (cancelButtonBackground == -1) {
            cancelButtonBackground = ViewHelper.allVisible(okButton) ?
                    R.drawable.btn_bg_venue_black_bottom_left :
                    R.drawable.btn_bg_venue_black_bottom;
        }
        ViewHelper.setBackgroundResource(cancelButton, cancelButtonBackground);
        // This runs after the body text is set, so the span is applied to the final text.
        setClickable(text);

        // setView must come before super.onCreate, where AlertDialog builds its content from the
        // view it was given.
        setView(root);

        ViewHelper.setClickListener(this, okButton, cancelButton);

        super.onCreate(savedInstanceState);

        // This fires after the view is attached, so the listener can safely use getRoot and the
        // option methods.
        if (this.createdListener != null) {
            this.createdListener.onSuccess();
        }

    }

    /**
     * Marks occurrences of clickableText in the body as ClickSpans only when both a text and a
     * listener are set. A tap passes the body TextView to clickableListener.
     */
    private void setClickable(TextView text) {
        if (!TextUtils.isEmpty(this.clickableText) && this.clickableListener != null) {
            ViewHelper.setTextOccurrences(text, new ClickSpan(this.clickableListener, text), this.clickableText);
        }
    }

    /**
     * Ids other than the two buttons are ignored and do not dismiss the dialog.
     */
    public void onClick(int id) {

        switch (id) {

            case R.id.ok_button:
                if (listener != null) {
                    listener.onSuccess();
                }
                dismiss();
                break;
            case R.id.cancel_button:
                if (listener != null) {
                    listener.onFailure();
                }
                dismiss();
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches by id, so callers can trigger a button's behaviour without having the view.
        onClick(view.getId());
    }

    @Override
    public void show() {

        Window window = getWindow();

        // Showing is skipped when there is no window or the activity is finishing.
        if (null == window || ViewHelper.isActivityFinishing(context)) {
            return;
        }

        super.show();
        // After showing, the width is stretched to match the parent and the current height is
        // kept.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, window.getAttributes().height);
    }

    /**
     * The option methods go through getRoot, so they need onCreate to have run.
     */
    public void toggleOption(int viewId, boolean visible) {
        ViewHelper.setVisible(getRoot().findViewById(viewId), visible);
    }

    public void setOption(int viewId, int string) {
        ViewHelper.setOrHide((TextView) getRoot().findViewById(viewId), string);
    }

    public void setOnCreatedListener(SuccessHandler onCreatedListener) {
        this.createdListener = onCreatedListener;
    }

    /**
     * Changes only the alpha: 1 when enabled, 0.3 otherwise.
     */
    public void enableOption(int viewId, boolean enable) {
        ViewHelper.setAlpha(getRoot().findViewById(viewId), enable ? 1 : 0.3f);
    }

    /**
     * Finishes the given activity on either outcome. A null activity is ignored.
     */
    public static class FinishActivityHandler extends SuccessHandler {
        private final Activity activity;
        public FinishActivityHandler(Activity activity) {
            this.activity = activity;
        }
        @Override
        public void onSuccess() {
            if (null == activity) {
                return;
            }
            activity.finish();
        }
        @Override
        public void onFailure() {
            if (null == activity) {
                return;
            }
            activity.finish();
        }
    }

}
