/*
 * Lets the user scan a ticket barcode with the IntentIntegrator scanner and moves the add-ticket
 * wizard on once a code has been read. The scanner's result is written into the TicketAddSession
 * that the hosting activity owns: the code, its format name and its image path. It then goes
 * through accept(true), which the footer also reaches through accept(), with immediate set to
 * false. While a valid code is shown, two Handlers time the page transition request and the reset
 * from the scanned container back to the scan container. Each scheduling call first removes that
 * handler's pending runnable, so at most one of each stays queued.
 */
package com.bravelin.view.fragment.tickets;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.TicketAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.scan.integration.IntentIntegrator;
import com.bravelin.scan.integration.IntentResult;
import com.bravelin.tools.ViewHelper;

public class TicketAdd01ScanFragment extends TicketAddBaseFragment implements View.OnClickListener {
    private View root;
    private View containerScan, containerScanned;

    /**
     * Created in the constructor with the no-argument Handler, so both post to the Looper of the
     * thread that builds the fragment.
     */
    Handler transitionHandler, toggleScannedHandler;
    /**
     * Posts a TransitionRequest with argument 1 on the shared event bus; another component handles
     * it.
     */
    Runnable transitionRunnable = () -> CommunityRepository.instance().getBus().post(new TicketAddTabsPagerAdapter.TransitionRequest(1));
    Runnable toggleScannedRunnable = () -> toggleScanned(false);

    public static TicketAdd01ScanFragment instance() {
        TicketAdd01ScanFragment fragment = new TicketAdd01ScanFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public TicketAdd01ScanFragment() {
        transitionHandler = new Handler();
        toggleScannedHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_ticket_add_01_scan, container, false);

        // Without an activity or arguments the bare layout is returned, so the containers stay
        // unset and the upload button gets no listener.
        if (activity == null) return root;
        if (getArguments() == null) return root;

        containerScan = root.findViewById(R.id.scan_container);
        containerScanned = root.findViewById(R.id.scanned_container);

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
                IntentIntegrator
                        .forSupportFragment(this)
                        .setBarcodeImageEnabled(false)
                        .setBeepEnabled(false)
                        .setOrientationLocked(true)
                        .setDesiredBarcodeFormats("CODE_39", "QR_CODE", "EAN_13", "CODE_128")
                        .setPrompt("")
                        .initiateScan();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that are not the scanner's; those go to
        // super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            final TicketAddSession session = getActivityData();
            final String code = result.getContents();
            // An empty or missing code leaves the session unchanged, and the result is still
            // consumed rather than passed to super.
            if (!TextUtils.isEmpty(code)) {
                session._ticket_code = code;
                session._ticket_format = result.getFormatName();
                session._ticket_barcode_image_path = result.getBarcodeImagePath();

                setActivityData(session);
                accept(true);
            }
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean validate() {
        final TicketAddSession session = getActivityData();
        // A missing session counts as invalid, the same as an empty code.
        return !TextUtils.isEmpty(session == null ? null : session._ticket_code);
    }

    @Override
    public boolean accept() {
        return accept(false);
    }

    /**
     * When invalid, calling both schedulers with 0 only cancels pending runnables, then the scan
     * container is shown and the root shakes. When valid, the scanned container is shown and the
     * session is posted on the bus. After a fresh scan (immediate), the transition comes after
     * 2000 ms and the reset after 3000 ms, so the scanned state stays visible through the move.
     * From the footer, the transition is posted at once and the reset comes after 1000 ms.
     */
    public boolean accept(boolean immediate) {
        if (!validate()) {
            scheduleToggleScanned(0);
            scheduleTransition(0);
            toggleScanned(false);
            ViewHelper.shake(root);
            return false;
        }

        toggleScanned(true);

        final TicketAddSession session = getActivityData();
        setActivityData(session);

        CommunityRepository.instance().getBus().post(session);

        if (immediate)  {
            scheduleTransition(2000);
            scheduleToggleScanned(3000);
        } else {
            CommunityRepository.instance().getBus().post(new TicketAddTabsPagerAdapter.TransitionRequest(1));
            scheduleToggleScanned(1000);
        }

        return true;
    }

    private void scheduleTransition(int delay) {
        if (transitionHandler != null) {
            transitionHandler.removeCallbacks(transitionRunnable);
        }

        // A delay of 0 or less only cancels, which is how accept clears pending work on invalid
        // input.
        if (delay > 0) {
            transitionHandler.postDelayed(transitionRunnable, delay);
        }
    }

    private void scheduleToggleScanned(int delay) {
        if (toggleScannedHandler != null) {
            toggleScannedHandler.removeCallbacks(toggleScannedRunnable);
        }

        if (delay > 0) {
            toggleScannedHandler.postDelayed(toggleScannedRunnable, delay);
        }
    }

    /**
     * Keeps the two containers mutually exclusive: exactly one of scan or scanned is visible.
     */
    private void toggleScanned(boolean scanned) {
        ViewHelper.setVisible(containerScanned, scanned);
        ViewHelper.setVisible(containerScan, !scanned);
    }
}
