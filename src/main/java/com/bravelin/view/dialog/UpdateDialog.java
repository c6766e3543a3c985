/*
 * Builds a full-screen dialog announcing a required app update and opens the store listing when
 * the next button is pressed. The change list must be passed to setChanges before the dialog is
 * created, because onCreate reads it only once, through setData, to fill the title and text from a
 * single chosen change.
 */
package com.bravelin.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.ChangeItem;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.ProgressButtonWidget;

import java.util.ArrayList;
import java.util.Collections;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private ArrayList<ChangeItem> changes;

    private final BaseActivity activity;
    private final FragmentManager fragmentManager;

    private View root;

    private TextView title;
    private TextView text;

    private ProgressButtonWidget next;

    private SuccessHandler listener;

    public UpdateDialog(final BaseActivity activity, final FragmentManager fragmentManager) {
        super(activity, android.R.style.ThemeOverlay);

        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = getWindow();

        // With no window, or when the owning activity is finishing, onCreate returns before
        // inflating anything and without calling super.onCreate.
        if (window == null) {
            return;
        }

        final Context context = getContext();

        if (ViewHelper.isActivityFinishingSafe(context)) {
            return;
        }

        window.setWindowAnimations(R.style.DialogNoAnimation);

        root = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);

        title = root.findViewById(R.id.title);
        text = root.findViewById(R.id.text);

        next = new ProgressButtonWidget(root.findViewById(R.id.next), this);

        // setData needs title and text looked up first, and it runs before the view is set as
        // content.
        setData();

        setContentView(root);

        super.onCreate(savedInstanceState);
    }

    private void setData() {
        String titleText = null;
        String text = null;

        // Null or empty changes leave both strings null for setOrHide. A single change is used as
        // is. With several, the list is sorted ascending by group_max_version and the last element
        // is taken, so versions 3, 7, 5 become 3, 5, 7 and the change with 7 is shown. The sort
        // reorders the list passed to setChanges in place.
        if (changes != null && !changes.isEmpty()) {

            ChangeItem change = changes.size() == 1 ? changes.get(0) : null;

            if (change == null) {

                // Several changes: show the one with the highest group version
                Collections.sort(changes, (v1, v2) -> Integer.compare(v1.group_max_version, v2.group_max_version));

                final ArrayList<ChangeItem> copy = changes;
                change = copy.get(copy.size() - 1);
            }

            if (change != null) {
                titleText = change.title;
                text = change.text;
            }
        }

        ViewHelper.setOrHide(title, titleText);
        ViewHelper.setOrHide(this.text, text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next: {
                performNext();
                return;
            }
        }

    }

    /**
     * Returns false without acting when there is no context or the next button is showing
     * progress. Otherwise it opens the store page for the given package and returns true, leaving
     * the dialog open.
     */
    public boolean performNext() {

        final Context context = getContext();

        if (context == null) {
            return false;
        }

        if (next.isProgress()) {
            return false;
        }

        Tools.showOnGooglePlay(context, "com.bravelin");

        return true;
    }

    public void setChanges(ArrayList<ChangeItem> changes) {
        this.changes = changes;
    }

    public void setListener(SuccessHandler listener) {
        this.listener = listener;
    }
}
