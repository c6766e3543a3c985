package com.bravelin.tools;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToolbarNavigationUtil {
    /**
     * Finds the toolbar's navigation button view by tagging it with a content description and
     * searching for that text.
     */
    public static View getToolbarNavigationIcon(Toolbar toolbar) {
        CharSequence currentDescription = toolbar.getNavigationContentDescription();
        String description = currentDescription != null ? currentDescription.toString() : null;
        boolean needRevertDescriptionLater = false;

        if (TextUtils.isEmpty(description)) {
            // A temporary placeholder is needed because an empty description cannot be matched.
            description = "navigationIcon";
            needRevertDescriptionLater = true;
        }

        toolbar.setNavigationContentDescription(description);
        ArrayList<View> potentialViews = new ArrayList<View>();

        //find the view based on it's content description, set programatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        //Nav icon is always instantiated at this point because calling setNavigationContentDescription ensures its existence
        View navIcon = null;
        // Only the first match is used; null is returned when nothing matches.
        if (potentialViews.size() > 0) navIcon = potentialViews.get(0);

        // Only a placeholder set here is cleared; a caller's own description is left as it was.
        if (needRevertDescriptionLater) toolbar.setNavigationContentDescription(null);

        return navIcon;
    }
}
