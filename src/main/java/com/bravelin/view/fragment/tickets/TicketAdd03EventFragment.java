/*
 * Drives the event step of a ticket-adding flow. The user types an event name, then either picks a
 * match from a server autocomplete list or adds the text as a free-text event, gives a date and
 * time when no known event is chosen, and names the ticket. State is read from the activity's
 * shared TicketAddSession in onCreateView and kept in the event_* and ticket_title fields. Text
 * watchers, click handlers and the bus subscriber update those fields and then call
 * updateValidationLayout. accept checks validate, writes the fields back into the session and
 * posts it on the bus. It then either uploads the ticket file as a multipart request or sends an
 * import contract, and finishes with a result code that depends on the path and the outcome.
 */
package com.bravelin.view.fragment.tickets;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PostAddEventAutocompleteRecyclerAdapter;
import com.bravelin.api.APIClient;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.NewEventsResponse;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.api.contracts.TicketCodeImportErrorResponse;
import com.bravelin.api.contracts.TicketCodeImportResponse;
import com.bravelin.api.contracts.TicketCustomImportContract;
import com.bravelin.api.contracts.TicketUploadResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.progress.ProgressStreamRequestBody;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.TicketAddActivity;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as click listener for the two clear buttons, the add action, the date field and the
 * autocomplete rows (the adapter receives this fragment). It is also the date picker callback, but
 * only a dialog tagged date1 changes the date.
 */
public class TicketAdd03EventFragment extends TicketAddBaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private View mRoot;
    private KeyboardLayoutListener mKeyboardListener;
    private AppicClient mService;

    private View mFooterContainer;

    private EditText mEvent;
    private View mEventContainer, mEventAddSeparator, mEventAdd;
    private View mEventRecyclerContainer, mEventRecyclerSpacer;
    private TextView mEventTitle;

    private View mEventClear, mEventProgress;
    private ClearTextWatcher mEventClearTextWatcher;
    private DelayedTextWatcher mEventTextWatcher;

    /**
     * Random id created once in onCreateView and passed to every search made from this view, so
     * the initial lookup and all typed searches share one value.
     */
    private String event_session;
    private PostAddEventAutocompleteRecyclerAdapter mEventAdapter;
    private RecyclerViewWithEmpty mRecycler;

    private View mDateTitle, mDateContainer;
    private TextView mDate, mHour, mMinute;

    private View mTicketTitle, mTicketContainer;
    private View mTicketClear;
    private EditText mTicket;
    private ClearTextWatcher mTicketClearTextWatcher;

    private TicketAddSession sessionData;
    /**
     * Positive only when a known event is chosen. Zero marks a free-text event, which then needs
     * event_name and event_date to validate.
     */
    private int event_id;
    private String event_name;
    private Calendar event_date;
    /**
     * Known event picked from suggestions or matched by name. It is reset to null whenever the
     * name is cleared or replaced by free text.
     */
    private EventHighlighted event;
    private String ticket_title;

    public static TicketAdd03EventFragment instance() {
        return new TicketAdd03EventFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View root = mRoot = inflater.inflate(R.layout.fragment_ticket_add_03_event, container, false);
        if (activity == null) return root;

        // The client carries the current session token, so every search and upload below is made
        // as the signed-in user.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        sessionData = getActivityData();
        this.event_name = sessionData._event_name;
        this.event_id = sessionData._event_id;
        this.event_date = sessionData._event_date;
        this.event_session = UUID.randomUUID().toString();
        this.ticket_title = sessionData._ticket_title;
        // Tries to resolve the restored name to a server event so that event is filled. It returns
        // at once when the name is empty or event is already set.
        fillEventByName(event_name);

        mEventTitle = mRoot.findViewById(R.id.title_1);
        mEventContainer = mRoot.findViewById(R.id.event_container);
        mEventClear = mRoot.findViewById(R.id.text_clear);
        mEventProgress = mRoot.findViewById(R.id.text_progress);
        mEvent = mRoot.findViewById(R.id.text);
        // When the progress spinner is showing, the clear button is hidden, so the two never show
        // together.
        mEvent.addTextChangedListener(mEventClearTextWatcher = new ClearTextWatcher(mEventClear) {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (ViewHelper.anyVisible(mEventProgress))
                    ViewHelper.setVisible(mEventClear, false);
            }
        });
        // Debounces typing by 500 ms. afterTextChanged runs on every edit to show the spinner and
        // reveal the suggestion list, while afterTextChangedDelayed runs the search once typing
        // pauses.
        mEvent.addTextChangedListener(mEventTextWatcher = new DelayedTextWatcher(activity, 500) {
            @Override
            public void afterTextChangedDelayed() {
                onRefresh();
            }

            @Override
            public void afterTextChanged() {
                boolean hasText = !TextUtils.isEmpty(mEvent.getText());
                showTextProgress(hasText);
                ViewHelper.setVisible(mEventRecyclerContainer, hasText);
            }
        });
        // Enter searches at once instead of waiting out the delay. Editor actions without an Enter
        // key event return false and get default handling.
        mEvent.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                clearFocus();
                onRefresh();
                return true;
            }
            return false;
        });
        // A silent set detaches the delayed watcher, so restoring the saved name does not start a
        // search.
        setName(event_name, true);

        mEventAdapter = new PostAddEventAutocompleteRecyclerAdapter(activity, this);
        mEventRecyclerContainer = mRoot.findViewById(R.id.recycler_container);
        mEventRecyclerSpacer = mRoot.findViewById(R.id.recycler_spacer);

        mRecycler = mRoot.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mRecycler.setAdapter(mEventAdapter);
        mRecycler.setEmptyDelay(1);
        mRecycler.setEmptyView(mEventRecyclerSpacer);
        // The separator above the add action shows only while suggestions exist. An empty list
        // hides it.
        mRecycler.addOnEmptyStateChangedListener(new RecyclerViewWithEmpty.EmptyStateChangedListener() {
            @Override
            public void onVisibilityChanged(View empty, boolean isEmpty) {
                ViewHelper.setVisible(mEventAddSeparator, !isEmpty);
            }
        });
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mEventAddSeparator = mRoot.findViewById(R.id.action_add_separator);
        mEventAdd = mRoot.findViewById(R.id.action_add);

        mDateTitle = mRoot.findViewById(R.id.title_2);
        mDateContainer = mRoot.findViewById(R.id.date_container);
        mDate = mRoot.findViewById(R.id.date_1);
        mHour = mRoot.findViewById(R.id.hour_1);
        mHour.setTypeface(Typeface.DEFAULT_BOLD);
        // Any edit to the hour re-parses the whole date from all three fields. event_date becomes
        // null while a part is missing or out of range, which makes validate fail for a free-text
        // event.
        mHour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                event_date = getDate();
                updateValidationLayout();
            }
        });
        mMinute = mRoot.findViewById(R.id.minute_1);
        mMinute.setTypeface(Typeface.DEFAULT_BOLD);
        // Same re-parse as for the hour, so either field can be edited first.
        mMinute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                event_date = getDate();
                updateValidationLayout();
            }
        });
        // Fills the three date fields from the restored date, or empties them when it is null.
        setDate(event_date);

        mTicketTitle = mRoot.findViewById(R.id.title_3);
        mTicketContainer = mRoot.findViewById(R.id.ticket_name_container);
        mTicketClear = mRoot.findViewById(R.id.name_clear);
        mTicket = mRoot.findViewById(R.id.name);
        mTicket.addTextChangedListener(mTicketClearTextWatcher = new ClearTextWatcher(mTicketClear) {
            @Override
            public void onVisibilityChanged(boolean visible) {
                ViewHelper.setVisible(mTicketClear, visible);
            }
        });
        // Keeps ticket_title in step with every edit, so validate and accept always see the
        // field's current text.
        mTicket.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ticket_title = getTicket();
                updateValidationLayout();
            }
        });
        // Enter commits the ticket title right away and hides the keyboard, mirroring what the
        // text watcher does on each edit.
        mTicket.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                clearFocus();
                ticket_title = getTicket();
                updateValidationLayout();
                return true;
            }
            return false;
        });
        // Because mTicket's watchers stay attached, this also runs the watcher above, refreshing
        // ticket_title from the field.
        setTicket(ticket_title, true);

        mFooterContainer = mRoot.findViewById(R.id.footer);

        // While the keyboard is shown, the three section titles and the footer are hidden; they
        // come back when it hides. The listener is attached in onResume and detached in onPause,
        // so it only reacts while the fragment is resumed.
        mKeyboardListener = new KeyboardLayoutListener(mRoot) {
            @Override
            protected void onKeyboardShown(int rootHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // Titles are visible exactly when the keyboard is hidden; nothing to do if already in sync
                if (ViewHelper.anyVisible(mEventTitle) != visible) return;
                ViewHelper.setVisible(mEventTitle, !visible);
                ViewHelper.setVisible(mDateTitle, !visible);
                ViewHelper.setVisible(mTicketTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                // The footer is hidden both by view visibility and by the base class toggle, so
                // both must be restored together.
                toggleFooter(!visible);

                updateValidationLayout();
            }
        };

        // Autocomplete rows are not listed here; their clicks reach onClick through the adapter,
        // which was given this fragment.
        ViewHelper.setClickListener(this, mEventClear, mEventAdd, mDate, mTicketClear);

        updateValidationLayout();

        return root;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int i, int i1, int i2) {
        String tag = datePickerDialog.getTag();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, i);
        calendar.set(Calendar.MONTH, i1);
        calendar.set(Calendar.DAY_OF_MONTH, i2);

        // Only the dialog opened with tag date1 updates the date. The layout is refreshed for any
        // tag.
        if (TextUtils.equals(tag, "date1")) {
            mDate.setText(BaseApplication.PlaneDateFormat.format(calendar.getTime()));
            event_date = getDate();
        }
        updateValidationLayout();
    }

    private void setDate(Calendar date) {
        // Null clears all three fields. Otherwise each field gets the part of the same instant
        // that its formatter yields.
        if (date == null) {
            ViewHelper.set(mDate, null);
            ViewHelper.set(mHour, null);
            ViewHelper.set(mMinute, null);
        }
        else {
            ViewHelper.setOrHide(mDate, date.getTime(), BaseApplication.PlaneDateFormat);
            ViewHelper.setOrHide(mHour, date.getTime(), BaseApplication.HourFormat);
            ViewHelper.setOrHide(mMinute, date.getTime(), BaseApplication.MinuteFormat);
        }
    }

    /**
     * Parses the date text first, then the hour and minute. Any parse failure, or an hour outside
     * 0–23 or a minute outside 0–59, lands in the catch and yields null. For example, hour "25"
     * throws and returns null, while hour "9" and minute "5" set those fields on the parsed day.
     * Seconds and milliseconds keep the values from the date-only parse.
     */
    private Calendar getDate() {
        try {
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(BaseApplication.PlaneDateFormat.parse(ViewHelper.getText(mDate)));
            int hour = Integer.parseInt(ViewHelper.getText(mHour));
            if (hour < 0 || hour > 23)
                throw new IllegalArgumentException();
            int minute = Integer.parseInt(ViewHelper.getText(mMinute));
            if (minute < 0 || minute > 59)
                throw new IllegalArgumentException();
            tmp.set(Calendar.HOUR, hour);
            tmp.set(Calendar.MINUTE, minute);
            return tmp;
        }
        catch (Throwable ex) {
            return null;
        }
    }

    private void showTextProgress(boolean show) {
        ViewHelper.setVisible(mEventProgress, show);
        // The clear button returns only when the spinner hides and the clear watcher still reports
        // it visible, so the two are never shown together.
        ViewHelper.setVisible(mEventClear, !show && mEventClearTextWatcher.isVisible());
    }

    /**
     * Unlike onRefresh, this passes "false" as the third search argument and leaves the suggestion
     * list alone. It scans up to 10 results for the first whose name equals eventName, ignoring
     * case, and stores it in event. No match leaves event null, and event_id is never changed
     * here.
     */
    private void fillEventByName(final String eventName) {
        if (TextUtils.isEmpty(eventName) || event != null) return;

        showTextProgress(true);
        mService.searchEvents(eventName, event_session, "false",10, 0).enqueue(new Callback<NewEventsResponse>() {
            @Override
            public void onResponse(Call<NewEventsResponse> call, Response<NewEventsResponse> response) {
                showTextProgress(false);
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }
                NewEventsResponse result = response.body();
                // A null body or null result list is replaced by an empty list, so the loop simply
                // finds nothing.
                if (result == null) result = new NewEventsResponse();
                if (result.results == null) result.results = new ArrayList<>();

                for (int i = 0, count = result.results.size(); i < count; i++) {
                    EventHighlighted cur = result.results.get(i);
                    if (cur == null || !eventName.equalsIgnoreCase(cur.name)) continue;
                    event = cur;
                    break;
                }
                updateValidationLayout();
            }

            @Override
            public void onFailure(Call<NewEventsResponse> call, Throwable t) {
                showTextProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mKeyboardListener != null)
            mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null)
            mKeyboardListener.detach();
        super.onPause();
    }

    /**
     * An empty name clears the suggestions and stops the spinner without any request. Otherwise up
     * to 10 results from offset 0 replace the adapter contents.
     */
    private void onRefresh() {
        updateValidationLayout();
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            mEventAdapter.clear();
            mEventAdapter.notifyDataSetChanged();
            showTextProgress(false);
            return;
        }

        showTextProgress(true);
        mService.searchEvents(name, event_session, "true", 10, 0).enqueue(new Callback<NewEventsResponse>() {
            @Override
            public void onResponse(Call<NewEventsResponse> call, Response<NewEventsResponse> response) {
                showTextProgress(false);
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }
                NewEventsResponse result = response.body();
                if (result == null) result = new NewEventsResponse();
                if (result.results == null) result.results = new ArrayList<>();

                // Each successful response fully replaces the list; it is not appended to earlier
                // pages.
                mEventAdapter.clear();
                mEventAdapter.addAll(result.results);
                mEventAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<NewEventsResponse> call, Throwable t) {
                showTextProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // Nothing runs once the fragment is detached, because several branches need the activity
        // for strings or the keyboard.
        if (activity == null) return;

        switch (v.getId()) {
            // Turns the typed text into a free-text event. Clearing event and event_id makes
            // updateValidationLayout show the date section. A default ticket title is built from
            // the name using a format string.
            case R.id.action_add: {
                String name = getName();
                // Empty text shakes the screen instead of creating an event with no name.
                if (TextUtils.isEmpty(name)) {
                    ViewHelper.shake(mRoot);
                    return;
                }
                event = null;
                event_id = 0;
                event_name = name;
                ticket_title = TextUtils.isEmpty(event_name) ? null : activity.getString(R.string.ticket_add_code_ticket_name_default_format, event_name);
                setTicket(ticket_title, true);

                mEventAdapter.clear();
                mEventAdapter.notifyDataSetChanged();
                ViewHelper.setVisible(mRecycler, false);
                ViewHelper.setVisible(mEventRecyclerContainer, false);
                showTextProgress(false);
                updateValidationLayout();
                clearFocus();
            }
            break;
            // A tapped suggestion becomes the known event, and its positive id means validate only
            // needs a ticket title. setName is silent, so putting the chosen name in the field
            // does not search again.
            case R.id.item: {
                EventHighlighted item = mEventAdapter.getItem(v);
                if (item == null) break;
                event = item;
                event_id = event.getId();
                event_name = event.name;
                ticket_title = TextUtils.isEmpty(event.name) ? null : activity.getString(R.string.ticket_add_code_ticket_name_default_format, event.name);
                setName(event_name, true);
                setTicket(ticket_title, true);

                mEventAdapter.clear();
                mEventAdapter.notifyDataSetChanged();
                ViewHelper.setVisible(mRecycler, false);
                ViewHelper.setVisible(mEventRecyclerContainer, false);
                showTextProgress(false);
                updateValidationLayout();
                clearFocus();
            }
            break;
            case R.id.date_1: {
                if (!isAdded()) break;
                // The picker opens on the current event date, or today when none is set. It reads
                // a clone, so event_date itself is never touched by this.
                Calendar date = event_date == null ? Calendar.getInstance() : (Calendar)event_date.clone();
                // isAdded guards against showing a dialog through the fragment manager when the
                // fragment is not attached.
                DatePickerDialog dpd = DatePickerDialog.newInstance(this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dpd.setFirstDayOfWeek(Calendar.MONDAY);
                dpd.showYearPickerFirst(false);
                // The tag date1 is what onDateSet checks before applying the picked day.
                dpd.show(getParentFragmentManager(), "date1");
            }
            break;
            case R.id.text_clear: {
                // Not silent, so the text watchers see the cleared name just as if the user had
                // deleted it.
                setName("", false);
                setTicket("", false);
                // Resetting every event field together returns the step to its starting state,
                // which hides both the ticket and date sections.
                event = null;
                event_id = 0;
                event_name = null;
                ticket_title = null;
                updateValidationLayout();
                clearFocus();
            }
            break;
            case R.id.name_clear: {
                // Clears only the ticket title; the chosen event and date stay.
                setTicket("", false);
                ticket_title = null;
                updateValidationLayout();
                clearFocus();
            }
            break;
        }
    }

    @Override
    public void updateValidationLayout() {
        super.updateValidationLayout();
        ViewHelper.setVisible(mTicketContainer, event_id > 0 || !TextUtils.isEmpty(event_name));
        ViewHelper.setVisible(mDateContainer, event_id <= 0 && !TextUtils.isEmpty(event_name));
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Override
    public boolean validate() {
        if (event_id > 0)
            return !TextUtils.isEmpty(ticket_title);

        return !TextUtils.isEmpty(ticket_title)
                && !TextUtils.isEmpty(event_name)
                && event_date != null;
    }

    @Override
    public boolean accept() {
        if (!validate()) {
            ViewHelper.shake(mRoot);
            return false;
        }
        TicketAddSession data = getActivityData();
        data._event = event;
        data._event_name = event_name;
        data._event_id = event_id;
        data._event_date = event_date;
        data._ticket_title = ticket_title;
        setActivityData(data);
        CommunityRepository.instance().getBus().post(data);

        attemptAdd(data);

        return true;
    }

    private void attemptAdd(TicketAddSession data) {
        showProgress(true);
        // The session type chooses between uploading a file and sending an import contract. Each
        // path finishes with its own result codes.
        if (data.isTypeUpload()) {
            showProgress(true, 0);
            ProgressStreamRequestBody.UploadCallbacks callbacks = new ProgressStreamRequestBody.UploadCallbacks() {
                @Override
                public void onProgressUpdate(long bytesWrite, int percentage) {
                    showProgress(true, percentage);
                }

                @Override
                public void onFinish(long bytesWrite) {
                }

                @Override
                public void onError(long bytesWrite, Throwable ex) {
                }
            };

            // Streams the selected file as a PDF part, and each progress update is forwarded to
            // the progress overlay as a percentage.
            ProgressStreamRequestBody file = new ProgressStreamRequestBody(data._ticket_uri, data._ticket_size, 10L, 0, "application/pdf", callbacks);

            MultipartBody.Part body = MultipartBody.Part.createFormData("photo", data._ticket_name, file);
            Integer eventId = data._event_id;
            String eventName = data._event_name;
            Calendar eventDate = data._event_date;
            String eventDateString = eventDate == null ? null : APIClient.DateTimeFormat.format(data._event_date.getTime());
            // A known event sends only its id. Otherwise the id is dropped, and the name plus the
            // formatted date are sent instead.
            if (eventId != null && eventId > 0) {
                eventName = null;
                eventDateString = null;
            }
            else {
                eventId = null;
            }

            // Empty or missing values become null parts rather than parts with empty text.
            RequestBody BevendId = eventId == null ? null : RequestBody.create(String.valueOf(eventId), MediaType.parse("multipart/form-data"));
            RequestBody BeventName = TextUtils.isEmpty(eventName) ? null : RequestBody.create(eventName, MediaType.parse("multipart/form-data"));
            RequestBody BeventDate = TextUtils.isEmpty(eventDateString) ? null : RequestBody.create(eventDateString, MediaType.parse("multipart/form-data"));
            RequestBody BticketTitle = TextUtils.isEmpty(data._ticket_title) ? null : RequestBody.create(data._ticket_title, MediaType.parse("multipart/form-data"));

            mService.ticketUpload(body, BevendId, BeventName, BeventDate, BticketTitle).enqueue(new Callback<TicketUploadResponse>() {
                @Override
                public void onResponse(Call<TicketUploadResponse> call, Response<TicketUploadResponse> response) {
                    if (!response.isSuccessful()) {
                        showProgress(false);
                        final String errorBodyString = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), errorBodyString);
                        // An empty error body is parsed as "{}", so the parser always gets valid
                        // JSON to build the result from.
                        TicketUploadResponse result = TicketUploadResponse.fromJsonSafe((TextUtils.isEmpty(errorBodyString) ? "{}" : errorBodyString), TicketUploadResponse.class);
                        // The upload path reports RESULT_CODE_THREE for both success and error. The
                        // import path below uses RESULT_CODE_ONE for errors and RESULT_CODE_TWO for success.
                        finishWithResult(result, TicketAddActivity.RESULT_CODE_THREE);
                        return;
                    }
                    finishWithResult(response.body(), TicketAddActivity.RESULT_CODE_THREE);
                    showProgress(false);
                }

                @Override
                public void onFailure(Call<TicketUploadResponse> call, Throwable t) {
                    // A transport failure shows a generic error and stays on this step, so the
                    // user can accept again.
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
            return;
        }

        // The import path sends the ticket code as JSON rather than uploading a file.
        TicketCustomImportContract request = buildContract(data);
        mService.ticketCustomImport(request).enqueue(new Callback<TicketCodeImportResponse>() {
            @Override
            public void onResponse(Call<TicketCodeImportResponse> call, Response<TicketCodeImportResponse> response) {
                if (!response.isSuccessful()) {
                    showProgress(false);
                    final String errorBodyString = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBodyString);
                    // Same empty-body rule as the upload path, using the import error type.
                    TicketCodeImportErrorResponse result = TicketCodeImportErrorResponse.fromJsonSafe((TextUtils.isEmpty(errorBodyString) ? "{}" : errorBodyString), TicketCodeImportErrorResponse.class);
                    finishWithResult(result, TicketAddActivity.RESULT_CODE_ONE);
                    return;
                }
                finishWithResult(response.body(), TicketAddActivity.RESULT_CODE_TWO);
                showProgress(false);
            }

            @Override
            public void onFailure(Call<TicketCodeImportResponse> call, Throwable t) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    /**
     * Follows the same rule as the upload: a positive id sends event_id only, otherwise the name
     * and date are sent.
     */
    private TicketCustomImportContract buildContract(TicketAddSession data) {
        TicketCustomImportContract result = new TicketCustomImportContract();
        result.ticket_code = data._ticket_code;
        result.ticket_type = data.getTicketType();
        result.ticket_title = data._ticket_title;
        if (data._event_id > 0)
            result.event_id = data._event_id;
        else {
            result.event_name = data._event_name;
            result.setEventDate(data._event_date);
        }
        return result;
    }

    @Subscribe
    public void onData(TicketAddSession data) {
        if (event_id != data._event_id) {
            event_id =  data._event_id;
            event_name = data._event_name;
            event_date = data._event_date;
            setName(event_name, true);
        }
    }

    /**
     * A silent set removes the delayed watcher around setText so the change starts no search. The
     * clear watcher stays attached, so the clear button still updates.
     */
    private void setName(String name, boolean silent) {
        if (silent)
            mEvent.removeTextChangedListener(mEventTextWatcher);
        mEvent.setText(name);
        if (silent)
            mEvent.addTextChangedListener(mEventTextWatcher);
    }

    private String getName() {
        // Returns null before the view exists or when the field has no text object; callers check
        // the result with TextUtils.isEmpty.
        if (mEvent == null) return null;
        if (mEvent.getText() == null) return null;
        return mEvent.getText().toString();
    }

    private void setTicket(String title, boolean silent) {
        // The silent flag is not used here, so mTicket's watchers always run and update
        // ticket_title.
        mTicket.setText(title);
    }

    private String getTicket() {
        if (mTicket == null) return null;
        if (mTicket.getText() == null) return null;
        return mTicket.getText().toString();
    }

    private void clearFocus() {
        // A Handler created on this thread runs the block 200 ms later, after the current click or
        // editor action has finished. It then drops focus from every input and hides the keyboard.
        new Handler().postDelayed(() -> {
            mEvent.clearFocus();
            mDate.clearFocus();
            mHour.clearFocus();
            mMinute.clearFocus();
            mTicket.clearFocus();
            BaseActivity.hideKeyboard(getActivity());
        }, 200);
    }
}
