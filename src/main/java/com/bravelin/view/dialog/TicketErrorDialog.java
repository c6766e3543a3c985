/*
 * Dialog showing a prize's error messages; the optional handler runs on dismissal. The title shows
 * the short message only when a long message exists. The body shows the long message if present,
 * otherwise the short one, with links coloured. The close view is routed as the cancel button.
 */
package com.bravelin.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;

public class TicketErrorDialog extends GenericDialog implements View.OnClickListener {

    private final Prize prize;

    public TicketErrorDialog(Context context, Prize prize, SuccessHandler handler) {
        super(R.layout.dialog_ticket_error, context, R.string.empty, R.string.empty, R.string.empty, R.string.close, R.color.gray_22, R.drawable.empty, null);
        // Runs on every dismissal, whichever way the dialog closes; with a null handler nothing
        // happens.
        setOnDismissListener(dialog -> {
            if(handler != null) {
                handler.onSuccess();
            }
        });
        this.prize = prize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        View close = root.findViewById(R.id.close);
        TextView title = root.findViewById(R.id.title);
        TextView text = root.findViewById(R.id.text);

        // prize must be non-null here; the constructor does not check it.
        String statusMessage = prize.getPrizeError();
        String statusMessageLong = prize.getPrizeErrorLong();

        // Example: short "Expired" and no long text give a hidden title and the body "Expired";
        // with both present, the title shows the short text and the body shows the long one.
        ViewHelper.setOrHide(title, TextUtils.isEmpty(statusMessageLong) ? null : statusMessage);
        ViewHelper.setOrHideLinkify(text, !TextUtils.isEmpty(statusMessageLong) ? statusMessageLong : statusMessage, ContextCompat.getColor(getContext(), R.color.appic));

        ViewHelper.setClickListener(this, close);

        FontHelper.setTypefaceBold(title);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.close:
                // Passing the cancel button id makes the close icon behave exactly like cancel.
                super.onClick(R.id.cancel_button);
                break;

            default:
                super.onClick(v);
                break;

        }

    }

}
