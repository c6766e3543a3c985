/*
 * Full-screen borderless alert dialog with four report choices and a cancel button, reporting the
 * result through a DoneHandler. A report choice calls onDone with the tapped view's id, cancel
 * calls onFailure with null, and both then dismiss. A null listener just dismisses. show does
 * nothing when the hosting activity is finishing.
 */
package com.bravelin.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;

public class ReportPhotoDialog extends AlertDialog
        implements View.OnClickListener {
    private Context mContext;
    private DoneHandler<Integer> mListener;

    public ReportPhotoDialog(Context context, DoneHandler<Integer> listener) {
        super(context, R.style.DialogNoBorder);
        mListener = listener;
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before the content is installed, which happens in
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_report_photo, null);
        FontHelper.setTypeface(contentView);

        ViewHelper.setClickListener(this,
                contentView.findViewById(R.id.report1),
                contentView.findViewById(R.id.report2),
                contentView.findViewById(R.id.report3),
                contentView.findViewById(R.id.report4),
                contentView.findViewById(R.id.cancel_button));

        // setView has to come before super.onCreate, because AlertDialog builds its layout from
        // the set view there.
        setView(contentView);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view match no case and leave the dialog open.
        switch (v.getId()) {
            case R.id.cancel_button:
                if (mListener != null) {
                    mListener.onFailure(null);
                }

                dismiss();
                break;
            case R.id.report1:
            case R.id.report2:
            case R.id.report3:
            case R.id.report4:
                if (mListener != null) {
                    // The listener receives the raw view id, e.g. R.id.report2, and must map it
                    // itself.
                    mListener.onDone(v.getId());
                }

                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        // Not showing on a finishing activity avoids adding a window to an activity that is going
        // away.
        if (ViewHelper.isActivityFinishing(mContext)) {
            return;
        }

        super.show();
    }
}
