/*
 * Reports that an entered ticket code already exists, with a fixed picture, "enter another code"
 * as the ok label and "close" as the cancel label. A tap on either button stores its view id in
 * selection and is passed to the base handler as the ok view, so callers use getSelection to tell
 * the two answers apart.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;

public class TicketAddCodeExistsInfoDialog extends InfoDialog implements View.OnClickListener {

    private int selection;
    /**
     * Set in onCreate; both answers reach the base handler as this view.
     */
    private View ok;

    public TicketAddCodeExistsInfoDialog(Context context) {
        super(R.layout.dialog_info_ticket_add_code_exists,
                context,
                R.string.ticket_add_error_code_exists_title,
                R.string.ticket_add_error_code_exists_desc,
                R.string.enter_another_code,
                R.string.close,
                null);

        setPhoto(R.drawable.ic_ticket_add_scan_incorrect_code_200dp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // super.onClick(v) is not called first, so only these two button ids are handled.
        switch (v.getId()) {
            case R.id.cancel_button:
            case R.id.ok_button:
                selection = v.getId();
                super.onClick(ok);
                break;
        }
    }
}
