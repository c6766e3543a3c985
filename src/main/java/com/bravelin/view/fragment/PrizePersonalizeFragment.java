/*
 * Shows a prize's personalization form as a list, lets the user edit its entries through dialogs
 * and toggles, and sends the values to the server. The prize comes from the arguments, or is
 * fetched with ticketGet in onViewCreated when only an id was given, and setData then fills the
 * FormRecyclerAdapter from its personalization entries. Row clicks open an enum dialog or a date
 * picker, or flip a boolean, depending on the entry type, and each change redraws only that row.
 * The ok button builds a PrizePersonalizeContract from the adapter's current entries. A reply with
 * validation errors is applied back onto the entries, while a successful reply without errors
 * closes the activity.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.FormRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.PrizePersonalizeContract;
import com.bravelin.api.contracts.PrizePersonalizeResponse;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.form.FormEntry;
import com.bravelin.api.data.form.FormEntryEnumValue;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.EnumDialog;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements APIActivity so progress and error reporting go through the submit button's progress
 * state and short toasts.
 */
public class PrizePersonalizeFragment extends BaseFragment implements View.OnClickListener, APIActivity {

    private AppicClient mServiceOnline;
    private KeyboardLayoutListener mKeyboardListener;
    private TextView mTitle;
    private View mFooter;
    private FormRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecycler;
    private ProgressButtonWidget mProgressButton;
    /**
     * Read from the ID extra, but replaced by the prize's own id when a Prize is passed; it must
     * be positive or the activity is finished.
     */
    private int mPrizeId;
    private Prize mPrize;
    /**
     * Comes from the MODE extra and chooses the title, hides the footer and the form header, and
     * makes every entry non-editable.
     */
    private boolean mForceReadonly;

    /**
     * Copies only the ID, DATA and MODE extras into a fresh bundle, so any other keys are dropped
     * and MODE defaults to false; extras must not be null because it is read directly.
     */
    public static PrizePersonalizeFragment instance(Bundle extras){
        PrizePersonalizeFragment instance = new PrizePersonalizeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.bravelin.extra.ID", extras.getInt("com.bravelin.extra.ID"));
        bundle.putSerializable("com.bravelin.extra.DATA", extras.getSerializable("com.bravelin.extra.DATA"));
        bundle.putBoolean("com.bravelin.extra.MODE", extras.getBoolean("com.bravelin.extra.MODE", false));
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_prize_personalize, container, false);
        Activity activity = getActivity();
        // Without an activity the bare view is returned and mAdapter, mServiceOnline and the
        // keyboard listener stay null, which the later null checks rely on.
        if(activity == null) return view;

        Bundle extras = getArguments();
        if(extras != null){
            mPrizeId = extras.getInt("com.bravelin.extra.ID", 0);
            Object data = extras.getSerializable("com.bravelin.extra.DATA");
            if(data instanceof Prize){
                mPrize = (Prize)data;
                // Example: extras with ID 5 and a Prize whose id is 9 leave mPrizeId at 9.
                if(mPrize != null) mPrizeId = mPrize.getId();
            }
            mForceReadonly = extras.getBoolean("com.bravelin.extra.MODE", false);
        }
        // A missing, zero or negative id closes the activity before the service and adapter exist,
        // so onViewCreated finds mServiceOnline null and does nothing.
        if(mPrizeId <= 0){
            activity.finish();
            return view;
        }

        // The client is built with the current session token, and both the fetch and the submit
        // use it.
        mServiceOnline = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        mTitle = view.findViewById(R.id.title);
        ViewHelper.setOrHide(mTitle, mForceReadonly ? R.string.personalize_ticket_view : R.string.personalize_ticket_add);

        mAdapter = new FormRecyclerAdapter(activity, this);

        mLayoutManager = new LinearLayoutManager(activity);

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // The ok view gets this fragment as its click listener, so presses arrive in onClick under
        // R.id.ok.
        mProgressButton = new ProgressButtonWidget(view.findViewById(R.id.ok), this);

        mFooter = view.findViewById(R.id.footer);
        ViewHelper.setVisible(mFooter, !mForceReadonly);

        mKeyboardListener = new KeyboardLayoutListener(view){
            @Override
            protected void onKeyboardShown(int rootViewHeight){
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden(){
                toggleKeyboardVisible(false);
            }

            // Acts only when the button's visibility must change: an open keyboard hides a visible
            // button and a closed keyboard shows a hidden one, and the BaseActivity bottom toolbar
            // follows the same state.
            private void toggleKeyboardVisible(boolean opened){
                if(activity == null || mProgressButton == null || ViewHelper.anyVisible(mProgressButton.getRoot()) != opened)
                    return;
                ViewHelper.setVisible(mProgressButton.getRoot(), !opened);
                if(activity instanceof BaseActivity)
                    ((BaseActivity)activity).toggleBottomToolbar(!opened);
            }
        };
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The listener is attached only while the fragment is resumed and detached again in
        // onPause.
        if(mKeyboardListener != null) mKeyboardListener.attach();
    }

    @Override
    public void onPause(){
        if(mKeyboardListener != null) mKeyboardListener.detach();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // A prize passed in the arguments is shown at once, and otherwise it is loaded by id.
        if(mPrize == null){
            // no service when the view was set up without a valid prize id
            if(mServiceOnline == null) return;
            showProgress(true);
            mServiceOnline.ticketGet(mPrizeId).enqueue(new Callback<Prize>(){
                @Override
                public void onResponse(Call<Prize> call, Response<Prize> response){
                    showProgress(false);
                    // Progress is reset first, then the reply is ignored if the fragment has lost
                    // its activity.
                    if(getActivity() == null) return;
                    if(!response.isSuccessful()){
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }
                    // A null body leaves mPrize null, and setData then returns without filling the
                    // list.
                    mPrize = response.body();
                    setData();
                }

                @Override
                public void onFailure(Call<Prize> call, Throwable t){
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
        }else setData();
    }

    /**
     * Clears and refills the adapter on each call. The readonly flag is written into the prize's
     * own entries, and the title header row is added only in edit mode, so a readonly list holds
     * just the entries.
     */
    private void setData(){
        if(mPrize == null || mAdapter == null) return;
        mAdapter.clear();
        if(mForceReadonly && mPrize.personalization != null){
            for(FormEntry entry : mPrize.personalization)
                entry.editable = false;
        }
        if(!mForceReadonly)
            mAdapter.add(new FormRecyclerAdapter.Header(getString(R.string.personalize_ticket_title)));
        mAdapter.addAll(mPrize.personalization);
        mAdapter.notifyDataSetChanged();
    }

    public void onResult(Object object){ }

    @Override
    public void showProgress(boolean show){
        if(mProgressButton != null) mProgressButton.toggleProgress(show);
    }

    @Override
    public void setProgressText(int text){ }

    @Override
    public void showUnknownAPIError(){
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error){
        Activity activity = getActivity();
        if(activity == null) return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int error){
        Activity activity = getActivity();
        if(activity == null) return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int first, int second){
        // Resolves both string resources, passes them with a space separator to Tools.join and
        // shows the result as one toast.
        showAPIError(getString(first), getString(second));
    }

    @Override
    public void showAPIError(String first, String second){
        showAPIError(Tools.join(" ", new String[]{first, second}));
    }

    @Override
    public void onClick(View view){
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        // Clicks on list rows come in as R.id.item or R.id.text and are handled the same way.
        switch(view.getId()){
            case R.id.item:
            case R.id.text:
                // The position is taken at click time and is negative when the view is not in the
                // adapter; the callbacks below reuse it to redraw that one row.
                int position = mAdapter.getPosition(view);
                if(position < 0) break;
                Object item = mAdapter.getItem(position);
                if(item == null || !(item instanceof FormEntry)) break;
                FormEntry entry = (FormEntry)item;
                if(entry.isReadOnly()) break;
                // List-like entries use EnumDialog, and the keyboard is hidden first so it does
                // not cover the dialog.
                if(entry.isTypeEnum() || entry.isTypeEnumOther() || entry.isTypeValues() || entry.isTypeCountry()){
                    BaseActivity.hideKeyboard(activity);
                    EnumDialog dialog = new EnumDialog(activity, getString(R.string.form_enum_dialog_title, entry.getName().toLowerCase()), entry.getEnumValues(),
                            entry.getValuesArray(), entry.isRequired(), entry.isMultiple(), entry.hasOther());
                    dialog.setListener(new SuccessHandler(){
                        @Override
                        public void onSuccess(){
                            HashSet<FormEntryEnumValue> selections = dialog.getSelections();
                            // Multiple-choice entries store the whole selection set, while
                            // single-choice entries store the first selection or null when nothing
                            // is chosen.
                            if(entry.isMultiple()){
                                entry.setValueUI(selections);
                            }else entry.setValueUI(selections.size() > 0 ? selections.iterator().next() : null);
                            if(mAdapter != null) mAdapter.notifyItemChanged(position);
                        }
                    });
                    dialog.show();
                }else if(entry.isTypeDate()){
                    Calendar calendar = entry.getValueDate();
                    // An entry with no date opens the picker on today's date.
                    if(calendar == null) calendar = Calendar.getInstance();
                    DatePickerDialog picker = DatePickerDialog.newInstance(
                            (view1, year, monthOfYear, dayOfMonth) -> {
                                // The picker's year, month and day replace those of the
                                // start-of-day calendar; monthOfYear is set straight into
                                // Calendar.MONTH, so both count months from zero.
                                Calendar c = DateHelper.getStartOfDay(Calendar.getInstance());
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, monthOfYear);
                                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                entry.setValueUI(c);
                                if(mAdapter != null) mAdapter.notifyItemChanged(position);
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    picker.setFirstDayOfWeek(Calendar.MONDAY);
                    picker.showYearPickerFirst(true);
                    picker.show(getActivity().getSupportFragmentManager(), "date");
                }else if(entry.isTypeBoolean()){
                    Boolean value = entry.getValueBoolean();
                    // Null or false becomes true and true becomes false, stored as a Boolean
                    // straight into value.
                    entry.value = value == null || !value;
                    if(mAdapter != null) mAdapter.notifyItemChanged(position);
                }
                break;
            case R.id.ok:
                attemptSubmit(activity);
                break;
        }
    }

    /**
     * Copies the adapter's edited entries back into the prize and sends them with owner_status
     * "manual"; the prize must be loaded, or nothing is sent.
     */
    private void attemptSubmit(Activity activity){
        if(activity == null || mPrize == null) return;
        showProgress(true);
        mPrize.personalization = mAdapter.getUI();
        PrizePersonalizeContract body = new PrizePersonalizeContract();
        body.owner_status = "manual";
        body.personalization = PrizePersonalizeContract.fromEntries(mPrize.personalization);
        mServiceOnline.ticketPersonalize(mPrizeId, body).enqueue(new Callback<PrizePersonalizeResponse>(){
            @Override
            public void onResponse(Call<PrizePersonalizeResponse> call, Response<PrizePersonalizeResponse> response){
                showProgress(false);
                if(activity == null) return;
                String responseString = APIFabricLoggingInterceptor.bodyToString(response);
                try{
                    // An empty reply body is parsed as "{}", so an empty response yields an empty
                    // object with no validation errors.
                    PrizePersonalizeResponse body = PrizePersonalizeResponse.fromJson(TextUtils.isEmpty(responseString) ? "{}" : responseString,
                            PrizePersonalizeResponse.class);
                    // no validation errors in the response
                    boolean valid = body == null || body.isEmpty();
                    // Three outcomes: no errors and a success status toast and close the activity;
                    // validation errors are applied to the entries whatever the status; no errors
                    // with a failure status are logged and reported as an unknown error.
                    if(valid && response.isSuccessful()){
                        Toast.makeText(activity, R.string.personalized, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }else if(!valid){
                        body.applyValidation(mPrize.personalization);
                        mAdapter.notifyDataSetChanged();
                    }else if(!response.isSuccessful()){
                        APIFabricLoggingInterceptor.logAPIException(call.request(), responseString);
                        showUnknownAPIError();
                    }
                }catch(Throwable e){
                    // Parse failures and exceptions while applying validation are logged with the
                    // raw body and shown as an unknown error.
                    Timber.e(e);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), responseString);
                    showUnknownAPIError();
                }
            }

            @Override
            public void onFailure(Call<PrizePersonalizeResponse> call, Throwable t){
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

}
