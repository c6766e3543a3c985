/*
 * Bottom sheet that collects a free-text problem description and queues it as a background report
 * job. The type is fixed at construction. Text is captured when ok is tapped; an empty description
 * shakes the field and keeps the dialog open. The owner then calls the static schedule with this
 * dialog and a target id, which copies type and text into a ReportProblemContract and adds a
 * ReportProblemJob with the session token to the job manager.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.contracts.ReportProblemContract;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportProblemJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ReportProblemDialog extends BottomDragGenericDialog
        implements View.OnClickListener {
    /**
     * Null until ok is tapped; each ok tap overwrites it with the field's current text, even when
     * that is empty.
     */
    public String text;
    private final String type;
    private TextView ok;
    private EditText description;
    private View send;

    public ReportProblemDialog(Activity context, String type) {
        super(R.layout.dialog_report_problem_bottom,
                context, R.string.report_problem,
                R.string.empty,
                R.string.action_send_2,
                R.string.cancel, R.color.text_light, null);
        this.type = type;
    }

    /**
     * Reads the dialog's type and text, so it belongs after a confirmed ok; before that the
     * contract's text is null.
     */
    public static void schedule(ReportProblemDialog problemDialog, int id) {
        ReportProblemContract contract = new ReportProblemContract();

        contract.type = problemDialog.getType();
        contract.text = problemDialog.getText();

        JobManagerProvider.getInstance().provide().addJobInBackground(
                new ReportProblemJob(id, contract, Session.instance().getToken())
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        ViewHelper.setClickListener(ok, this);
        description = root.findViewById(R.id.description);
        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {
        // The assignment inside the condition captures the text before the emptiness test, so a
        // blank field stores empty text and keeps ok from reaching the inherited handler.
        if (v.getId() == R.id.ok_button && TextUtils.isEmpty((text = ViewHelper.getText(description)))) {
            ViewHelper.shake(description);
        } else {
            super.onClick(v);
        }
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
