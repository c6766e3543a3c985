/*
 * General-purpose info dialog that can show a square photo with rounded corners. The photo comes
 * from setPhoto, as either a drawable resource or a URL. Both setters return this for chaining and
 * must be called before onCreate, which reads them once. A URL takes precedence over a resource,
 * and if neither is set the photo view is hidden. Subclasses reuse the dialog by passing their own
 * layout to the second constructor.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.dialog.GenericDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class InfoDialog extends GenericDialog implements View.OnClickListener {

    /**
     * R.drawable.empty marks "no resource photo"; the constructor sets it so that an unset photo
     * is detected in onCreate.
     */
    private int photoRes;
    /**
     * Null until setPhoto(String) is called; an empty string also counts as unset.
     */
    private String photoUrl;

    public InfoDialog(Context context,
                      int title,
                      int text,
                      int button,
                      int ignoreButton,
                      SuccessHandler successHandler) {
        // Default layout is dialog_info; the color and icon are fixed by the other constructor.
        this(R.layout.dialog_info, context, title, text, button, ignoreButton, successHandler);
    }

    public InfoDialog(int resourceId,
                      Context context,
                      int title,
                      int text,
                      int button,
                      int ignoreButton,
                      SuccessHandler successHandler) {
        super(resourceId,
                context,
                title,
                text,
                button,
                ignoreButton,
                R.color.gray_22,
                R.drawable.empty,
                successHandler);

        photoRes = R.drawable.empty;
    }

    public InfoDialog setPhoto(int res) {
        photoRes = res;
        return this;
    }

    public InfoDialog setPhoto(String url) {
        photoUrl = url;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView photo = findViewById(R.id.photo);

        RequestCreator request = null;
        if (!TextUtils.isEmpty(photoUrl)) {
            // URL photos are sized to the screen width minus dpToPx(112), with a dpToPx(10) corner
            // radius. For example, if the width is 1080 and dpToPx(112) is 336, the photo is 744
            // square. Unlike the resource branch, this branch does not resize the view.
            int px1 = Tools.getScreenWidthPx(getContext()) - Tools.dpToPx(56 + 56);
            int px2 = Tools.dpToPx(10);
            request = Picasso.get().load(Resizer.resizeSquare1000(photoUrl)).noFade().resize(px1, px1).centerCrop().transform(new SquareRoundedCornersTransformation(px2, 0, px1, SquareRoundedCornersTransformation.CornerType.ALL));
        } else if (photoRes != R.drawable.empty) {
            // Resource photos use a fixed 200dp square with 15dp corners, and the view itself is
            // set to that size before loading.
            int px1 = Tools.dpToPx(200);
            int px2 = Tools.dpToPx(15);
            ViewHelper.setSizePx(photo, px1, px1);
            request = Picasso.get().load(photoRes).noFade().resize(px1, px1).centerCrop().transform(new SquareRoundedCornersTransformation(px2, 0, px1, SquareRoundedCornersTransformation.CornerType.ALL));
        }

        // The photo view is hidden rather than left blank when there is nothing to load.
        if (request != null) {
            ViewHelper.setPicasso(photo, request, false);
        } else {
            ViewHelper.setVisible(photo, false);
        }

        ViewHelper.toggleTypefaceBold(findViewById(R.id.title), true);
        FontHelper.setTypefaceMedium(findViewById(R.id.ok_button));
        FontHelper.setTypefaceMedium(findViewById(R.id.cancel_button));
    }
}
