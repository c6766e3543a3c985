/*
 * Tells the user that adding tickets is blocked and for how long. The caller sets blockedMinutes
 * before the dialog is created; onCreate then builds a readable duration and fills the text view
 * with it. Close is the cancel label. A tap on close or ok is recorded in selection and forwarded
 * to the base handler as the ok view.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;

import java.util.ArrayList;

public class TicketAddBlockedInfoDialog extends InfoDialog implements View.OnClickListener {

    private int selection;
    private View ok;

    /**
     * Defaults to 0, which produces no time parts at all. A negative value shows the fixed
     * 24-hours text instead.
     */
    private int blockedMinutes;

    public TicketAddBlockedInfoDialog(Context context) {
        super(R.layout.dialog_info_ticket_add_blocked,
                context,
                R.string.ticket_add_error_blocked_title,
                R.string.empty,
                R.string.empty,
                R.string.close,
                null);

        setPhoto(R.drawable.ic_ticket_add_blocked_200dp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        setDescription((TextView) root.findViewById(R.id.text), blockedMinutes);
    }

    private void setDescription(TextView textView, int minutes) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Fallback, used only when minutes is negative.
        String formattedTime = "24 " + context.getString(R.string.hours);

        if (minutes >= 0) {
            // Converted to seconds with a long multiply, so large minute counts do not overflow an
            // int.
            DateHelper.Period period = DateHelper.Period.get(minutes * 60L);

            long days = period.getDays();
            long hours = period.getHours();
            long minutesFinal = period.getMinutes();

            ArrayList<String> timeParts = new ArrayList<>();

            if (days > 0) {
                // Singular or plural label chosen by the exact count, e.g. "1 day" versus "2
                // days".
                timeParts.add(days + " " + context.getString(days == 1 ? R.string.day : R.string.days));
            }

            // Hours appear when nonzero, or as "0 hours" between days and minutes so the parts
            // stay adjacent. If Period splits 1441 minutes into 1 day, 0 hours and 1 minute, the
            // text reads "1 day 0 hours 1 minute", while 1440 gives just "1 day".
            if (hours > 0 || (days > 0 && minutesFinal > 0)) {
                timeParts.add(hours + " " + context.getString(hours == 1 ? R.string.hour : R.string.hours));
            }

            if (minutesFinal > 0) {
                timeParts.add(minutesFinal + " " + context.getString(minutesFinal == 1 ? R.string.minute : R.string.minutes));
            }

            formattedTime = Tools.join(" ", timeParts);
        }

        // Made visible first, then filled with the description formatted around the duration.
        ViewHelper.setVisible(textView, true);
        ViewHelper.setOrHide(textView, R.string.ticket_add_error_blocked_desc, formattedTime);
    }

    /**
     * Must be called before onCreate; later calls do not update text that is already shown.
     */
    public void setBlockedMinutes(int blockedMinutes) {
        this.blockedMinutes = blockedMinutes;
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
            case R.id.ok_button:
                selection = v.getId();
                super.onClick(ok);
                break;
        }
    }
}
