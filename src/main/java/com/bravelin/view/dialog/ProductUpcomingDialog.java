/*
 * Bottom sheet that shows an upcoming product's photo with two switches, attending and following,
 * that row taps keep mutually exclusive, and later pushes the chosen state to the event status.
 * setData must run before onCreate, because onCreate reads the photo URL and the event id from
 * data to load the image and to preset both switches from StatusManager. handleData, called by the
 * owner, compares the switches with the stored status and calls the DiscoverFragment toggle
 * methods only where the two differ.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravelin.R;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.fragment.DiscoverFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ProductUpcomingDialog extends BottomDragGenericDialog
        implements View.OnClickListener
{
    /**
     * Null until setData is called; onCreate and handleData both fall back to event id 0 when it
     * is missing.
     */
    private ProductV2 data;
    private SwitchCompat attendingSwitch;
    private SwitchCompat followingSwitch;
    private View attending;
    private View following;
    private TextView ok;

    public ProductUpcomingDialog(Activity context) {
        super(R.layout.dialog_product_upcoming_bottom, context, R.string.for_attending_title, R.string.dialog_product_upcoming_description, R.string.done, R.string.empty, R.color.text_light, null);
    }

    public void setData(ProductV2 data) {
        this.data = data;
    }

    public ProductV2 getData() {
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        // A null product gives id 0, so StatusManager is queried with 0 here and handleData later
        // skips all updates because it needs id > 0.
        int id = data == null ? 0 : data.getEventId();

        // The photo is resized to a 160dp square, center-cropped, and rounded by 15dp on all
        // corners; with no data the load is given a null path.
        RequestCreator requestCreator = Picasso.get().load(data == null ? null : data.photo_url).noFade().resize(Tools.dpToPx(160), Tools.dpToPx(160)).centerCrop().transform(new SquareRoundedCornersTransformation(Tools.dpToPx(15), 0, Tools.dpToPx(160), SquareRoundedCornersTransformation.CornerType.ALL));

        ViewHelper.setPicasso((ImageView) root.findViewById(R.id.photo), requestCreator, false);

        attending = root.findViewById(R.id.attending);
        attendingSwitch = root.findViewById(R.id.attending_switch);
        attendingSwitch.setChecked(StatusManager.isEventAttending(id));
        following = root.findViewById(R.id.following);
        followingSwitch = root.findViewById(R.id.following_switch);
        followingSwitch.setChecked(StatusManager.isEventInterested(id));
        ok = root.findViewById(R.id.ok_button);

        // Only the two rows and ok get this listener, so a tap on a row flips its switch in
        // onClick.
        ViewHelper.setClickListener(this, attending, following, ok);

        FontHelper.setTypefaceMedium(ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attending:
                // Tapping a row flips its switch, and clearing the other keeps the choices
                // exclusive; e.g. following on, tap attending gives attending on and following
                // off.
                attendingSwitch.setChecked(!attendingSwitch.isChecked());

                if (followingSwitch.isChecked()) {
                    followingSwitch.setChecked(false);
                }
                break;
            case R.id.following:
                followingSwitch.setChecked(!followingSwitch.isChecked());

                if (attendingSwitch.isChecked()) {
                    attendingSwitch.setChecked(false);
                }
                break;
            default:
                // Any other view, ok included, goes to the inherited click handling.
                super.onClick(v);
        }
    }

    public void handleData() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        int id = data == null ? 0 : data.getEventId();

        // An id of 0 or below means there is no event to update, so nothing is sent.
        if (id > 0) {
            boolean isAttending = StatusManager.isEventAttending(id);
            boolean isInterested = StatusManager.isEventInterested(id);

            // With both switches off, each stored status that is still set is withdrawn, attending
            // and interested checked separately.
            if (!attendingSwitch.isChecked() && !followingSwitch.isChecked()) {
                if (isAttending) {
                    DiscoverFragment.toggleAttending(activity, id, null);
                }

                if (isInterested) {
                    DiscoverFragment.toggleInterested(activity, EventHighlighted.from(data), null);
                }
            } else {
                // validate attending
                if (!isAttending && attendingSwitch.isChecked()) {
                    DiscoverFragment.toggleAttending(activity, id, null);
                    // Returning here means a pass that sets attending never also sets interested.
                    return;
                }

                // validate interested
                if (!isInterested && followingSwitch.isChecked()) {
                    DiscoverFragment.toggleInterested(activity, EventHighlighted.from(data), null);
                }
            }
        }
    }
}
