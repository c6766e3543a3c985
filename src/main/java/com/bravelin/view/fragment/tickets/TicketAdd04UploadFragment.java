/*
 * Lets the user pick a PDF through the system document picker and adds it to the shared
 * TicketAddSession. A successful pick stores the document's URI, file size and file name, then
 * goes through accept(true). The footer's accept() reaches the same code. accept posts the session
 * on the event bus and then, after 500 ms, a TransitionRequest with argument 1. Validity depends
 * only on whether a URI has been stored.
 */
package com.bravelin.view.fragment.tickets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.TicketAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.tools.IO;
import com.bravelin.tools.ViewHelper;

public class TicketAdd04UploadFragment extends TicketAddBaseFragment implements View.OnClickListener {
    private View root;
    /**
     * Request code that ties the picker's result back to this fragment in onActivityResult.
     */
    private static final int PICK_PDF_FILE = 82345;

    public static TicketAdd04UploadFragment instance() {
        TicketAdd04UploadFragment fragment = new TicketAdd04UploadFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public TicketAdd04UploadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_ticket_add_04_upload, container, false);

        if (activity == null) return root;
        if (getArguments() == null) return root;

        ViewHelper.setClickListener(this, root.findViewById(R.id.upload_button));

        return root;
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Override
    public void onClick(View v) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        switch (v.getId()) {
            case R.id.upload_button:
                /* Choose file */
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // CATEGORY_OPENABLE asks for documents that can be opened as streams, and the MIME
                // type limits the choice to PDFs.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                startActivityForResult(intent, PICK_PDF_FILE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result that is not RESULT_OK, goes to super. An OK result
        // with no data, or with no activity attached, is consumed and does nothing.
        if (requestCode == PICK_PDF_FILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    final TicketAddSession session = getActivityData();

                    session._ticket_uri = data.getData();
                    // Size and name are both looked up from the chosen URI through IO, using the
                    // activity as context.
                    session._ticket_size = IO.getFileSize(activity, session._ticket_uri);
                    session._ticket_name = IO.getFileName(activity, session._ticket_uri);

                    setActivityData(session);

                    accept(true);
                }
            }
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean validate() {
        final TicketAddSession session = getActivityData();
        return session != null && session._ticket_uri != null;
    }

    @Override
    public boolean accept() {
        return accept(false);
    }

    public boolean accept(boolean immediate) {
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        final TicketAddSession session = getActivityData();
        setActivityData(session);

        CommunityRepository.instance().getBus().post(session);

        // Each accept posts its own delayed request on a new Handler, and none of them is
        // cancelled, so every successful call leads to one transition request.
        Handler waitForCamera = new Handler();
        waitForCamera.postDelayed(() -> CommunityRepository.instance().getBus().post(new TicketAddTabsPagerAdapter.TransitionRequest(1)), 500);

        return true;
    }
}
