/*
 * Renders an editable form from a mixed list of form entries and section headers, and writes what
 * the user types back into the entries. Each entry picks one of three layouts by its type: a
 * switch, a phone number field, or a text field with an optional second "other" field. Headers get
 * a fourth layout. Each text-based holder owns watchers that are created once and carry the
 * currently bound position, so an edit looks up the entry at that position and stores the text
 * through setValueUI. Picker-style entries are left to the shared click listener, and getUI
 * gathers the entries with their current values in list order.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.form.FormEntries;
import com.bravelin.api.data.form.FormEntry;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;
import com.bravelin.view.dialog.PhoneRegionsDialog;
import com.fredporciuncula.phonemoji.PhonemojiTextInputEditText;

public class FormRecyclerAdapter extends BaseRecyclerAdapter<Object> {
    /**
     * Colors and the "other" label are resolved once per adapter rather than on every bind. The
     * text color is used for normal labels and the error color for entries that have an error.
     */
    public static class Settings {
        private final int colorText;
        private final int colorError;
        private final String textOther;

        public Settings(Context context) {
            this.colorText = ContextCompat.getColor(context, R.color.text_black);
            this.colorError = ContextCompat.getColor(context, R.color.appic);
            this.textOther = context.getString(R.string.other_upper);
        }
    }

    /**
     * Plain list item holding a section title, bound by HeaderViewHolder.
     */
    public static class Header {
        public final String mText;

        public Header(String text) {
            this.mText = text;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 3;

        public final TextView mText;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            this.mText = itemView.findViewById(R.id.text);
        }
    }

    public static class FormEntryViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;

        public final TextView mName;
        public final EditText mText;
        public final View mDownIcon;
        public final View mErrorIcon;
        public final TextView mErrorText;
        public final View mContainerOther;
        public final EditText mTextOther;
        public final View mErrorIconOther;

        /**
         * Attached to their fields once for the holder's whole life; only their stored position
         * changes when the holder is rebound.
         */
        private final FormEditTextWatcher mWatcherText;
        private final FormEditTextWatcher mWatcherOther;

        public FormEntryViewHolder(View itemView, View.OnClickListener listener, FormRecyclerAdapter adapter) {
            super(itemView);

            // The first watcher writes from the main field. The second (flag true) writes from the
            // "other" field, and only for enum-with-other entries.
            this.mWatcherText = new FormEditTextWatcher(adapter, false);
            this.mWatcherOther = new FormEditTextWatcher(adapter, true);

            this.mName = itemView.findViewById(R.id.name);
            this.mText = itemView.findViewById(R.id.text);
            this.mText.addTextChangedListener(this.mWatcherText);

            this.mDownIcon = itemView.findViewById(R.id.text_down_icon);
            this.mErrorIcon = itemView.findViewById(R.id.text_error_icon);
            this.mErrorText = itemView.findViewById(R.id.text_error_text);

            this.mContainerOther = itemView.findViewById(R.id.container_other);
            this.mTextOther = itemView.findViewById(R.id.text_other);
            this.mTextOther.addTextChangedListener(this.mWatcherOther);

            this.mErrorIconOther = itemView.findViewById(R.id.text_other_error_icon);

            // The main field forwards clicks to the shared listener, which handles picker-type
            // entries and finds the row through the position tag.
            ViewHelper.setClickListener(listener, this.mText);
        }

        /**
         * Must run before any text is set during bind. Setting text fires the watchers, and a
         * stale position would write the new row's text into the previously bound entry.
         */
        public void setTag(int position) {
            ViewHelper.setTag(position, this.itemView, this.mText);

            if (this.mWatcherText != null) {
                this.mWatcherText.setPosition(position);
            }

            if (this.mWatcherOther != null) {
                this.mWatcherOther.setPosition(position);
            }
        }

        /**
         * The flag is applied inverted. Passing true makes the main field neither clickable nor
         * focusable, so it cannot be typed into; passing false makes it an ordinary editable
         * field. Only the main field is affected, not the "other" field.
         */
        public void setClickable(boolean clickable) {
            if (this.mText == null) {
                return;
            }

            this.mText.setClickable(!clickable);
            this.mText.setFocusable(!clickable);
            this.mText.setFocusableInTouchMode(!clickable);
        }
    }

    public static class FormEntryBooleanViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final TextView mName;
        public final TextView mDescription;
        public final SwitchCompat mCheck;
        public final TextView mErrorText;

        public FormEntryBooleanViewHolder(View itemView, View.OnClickListener listener, FormRecyclerAdapter adapter) {
            super(itemView);

            this.mName = itemView.findViewById(R.id.name);
            this.mDescription = itemView.findViewById(R.id.description);
            this.mCheck = itemView.findViewById(R.id.check);
            this.mErrorText = itemView.findViewById(R.id.text_error_text);

            // The whole row forwards clicks to the shared listener, and setTag puts the position
            // on both the row and the switch so the listener can find the entry.
            ViewHelper.setClickListener(listener, itemView);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, this.itemView, this.mCheck);
        }

        public void setEnabled(boolean enabled) {
            if (this.mCheck == null) {
                return;
            }

            this.mCheck.setEnabled(enabled);
        }
    }

    public static class FormEntryPhoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final int TYPE = 2;

        public final TextView mName;
        public final PhonemojiTextInputEditText mPhone;
        public final View mPhoneFlag;
        public final View mErrorIcon;
        public final TextView mErrorText;

        /**
         * Writes every change of the phone field straight into the entry, without the type filter
         * that the plain text watcher applies.
         */
        private final FormEditPhoneTextWatcher mWatcherText;

        private final Activity mActivity;

        public FormEntryPhoneViewHolder(View itemView, View.OnClickListener listener, FormRecyclerAdapter adapter, Activity activity) {
            super(itemView);

            this.mActivity = activity;

            this.mWatcherText = new FormEditPhoneTextWatcher(adapter);

            this.mName = itemView.findViewById(R.id.name);
            this.mPhone = itemView.findViewById(R.id.phone);
            this.mPhone.addTextChangedListener(this.mWatcherText);

            this.mPhoneFlag = itemView.findViewById(R.id.phone_flag);

            this.mErrorIcon = itemView.findViewById(R.id.text_error_icon);
            this.mErrorText = itemView.findViewById(R.id.text_error_text);

            ViewHelper.setClickListener(listener, this.mPhone);
            // Taps on the flag are handled by this holder itself, which opens the region picker.
            // Taps on the number field go to the shared listener instead.
            ViewHelper.setClickListener(this.mPhoneFlag, this);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, this.itemView, this.mPhone, this.mPhoneFlag);

            if (this.mWatcherText != null) {
                this.mWatcherText.setPosition(position);
            }
        }

        /**
         * Here the flag is applied as given, so false locks both the number field and the region
         * flag.
         */
        public void setClickable(boolean clickable) {
            if (this.mPhone != null) {
                this.mPhone.setClickable(clickable);
                this.mPhone.setFocusable(clickable);
                this.mPhone.setFocusableInTouchMode(clickable);
            }

            if (this.mPhoneFlag != null) {
                this.mPhoneFlag.setClickable(clickable);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the region picker only when an activity was supplied. On a successful
                // pick, the selected region is turned into its calling code and set on the phone
                // field.
                case R.id.phone_flag:
                    if (this.mActivity != null) {
                        final PhoneRegionsDialog dialog = new PhoneRegionsDialog(this.mActivity);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (dialog == null || mPhone == null) {
                                    return;
                                }

                                mPhone.setCountryCode(PhoneNumberUtilProvider.instance().getCountryCodeForRegion(dialog.getSelection()));
                            }
                        });
                        dialog.show();
                    }
                    break;
            }
        }
    }

    private final Activity activity;
    private final View.OnClickListener listener;
    private final Settings settings;

    public FormRecyclerAdapter(Activity activity, View.OnClickListener listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        this.settings = new Settings(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // Null items, and objects that are neither entries nor headers, use the base adapter's
        // type. The boolean check comes first, so a boolean entry never gets the phone layout even
        // if it is also phone-like. Every other entry gets the text layout.
        Object item = this.getItem(position);
        FormEntry entry;

        if (item == null) {
            return super.getItemViewType(position);
        }

        if (item instanceof FormEntry) {
            entry = (FormEntry)item;

            if (entry.isTypeBoolean()) {
                return FormEntryBooleanViewHolder.TYPE;
            }

            if (entry.isPhoneish()) {
                return FormEntryPhoneViewHolder.TYPE;
            }

            return FormEntryViewHolder.TYPE;
        }

        if (item instanceof Header) {
            return HeaderViewHolder.TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets this adapter so its watchers can look up entries. Only the phone holder
        // also needs the activity, to show its region dialog.
        View v;
        switch (viewType) {
            case FormEntryViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_form_entry, parent, false);
                return new FormEntryViewHolder(v, this.listener, this);
            case FormEntryBooleanViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_form_entry_boolean, parent, false);
                return new FormEntryBooleanViewHolder(v, this.listener, this);
            case FormEntryPhoneViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_form_entry_phone, parent, false);
                return new FormEntryPhoneViewHolder(v, this.listener, this, this.activity);
            case HeaderViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_form_entry_header, parent, false);
                return new HeaderViewHolder(v);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FormEntryViewHolder) {
            FormEntryViewHolder vh = (FormEntryViewHolder)holder;
            FormEntry item = (FormEntry)this.data.get(position);
            // When the chosen enum value is the "other" option, the main field shows the "other"
            // label. The entered value then moves to the second field, which is visible only in
            // that case.
            boolean isOther = item.isSelectedEnumValueOther();

            // Set first so the text assignments below fire the watchers against this row's entry.
            vh.setTag(position);
            ViewHelper.setOrHide(vh.mName, item.getTitle());
            ViewHelper.set(vh.mText,
                (!isOther)
                    ? item.getValueDisplay()
                    : this.settings.textOther
            );
            // The input type is reapplied on each bind because a recycled holder may have shown a
            // different kind of field.
            vh.mText.setInputType(item.getInputType());
            // The dropdown arrow marks picker entries and gives way to the error icon when the
            // entry has an error.
            ViewHelper.setVisible(vh.mDownIcon, !item.hasError() && (item.isTypeEnum() || item.isTypeEnumOther() || item.isTypeValues() || item.isTypeBoolean() || item.isTypeCountry()));
            ViewHelper.setTextColorInt(vh.mName, (!item.hasError()) ? this.settings.colorText : this.settings.colorError);
            ViewHelper.setVisible(vh.mErrorIcon, item.hasError());
            ViewHelper.setVisible(vh.mErrorIconOther, item.hasError());
            ViewHelper.setOrHide(vh.mErrorText, item.getError());
            ViewHelper.setVisible(vh.mContainerOther, isOther);
            ViewHelper.set(vh.mTextOther, item.getValueDisplay());
            // Picker, date and read-only entries lock the field (see setClickable), so their
            // values change through the listener rather than by typing.
            vh.setClickable(item.isTypeEnum() || item.isTypeEnumOther() || item.isTypeValues() || item.isTypeBoolean() || item.isTypeCountry() || item.isTypeDate() || item.isReadOnly());

            // Read-only entries are dimmed to half opacity. Alpha is set back to 1 otherwise,
            // because holders are reused.
            ViewHelper.setAlpha(vh.mText, (item.isReadOnly()) ? 0.5f : 1f);

            return;
        }

        if (holder instanceof FormEntryBooleanViewHolder) {
            FormEntryBooleanViewHolder vh = (FormEntryBooleanViewHolder)holder;
            FormEntry item = (FormEntry)this.data.get(position);

            vh.setTag(position);
            ViewHelper.setOrHide(vh.mName, item.getTitle());
            // The switch mirrors the entry's boolean value. The name and the description switch to
            // the error color together when the entry has an error.
            ViewHelper.set(vh.mCheck, item.getValueBoolean());

            ViewHelper.setTextColorInt(vh.mName, (!item.hasError()) ? this.settings.colorText : this.settings.colorError);
            ViewHelper.setTextColorInt(vh.mDescription, (!item.hasError()) ? this.settings.colorText : this.settings.colorError);
            ViewHelper.setOrHide(vh.mErrorText, item.getError());

            // Read-only entries get a disabled switch, which is also dimmed below.
            vh.setEnabled(!item.isReadOnly());

            ViewHelper.setAlpha(vh.mCheck, (item.isReadOnly()) ? 0.5f : 1f);

            return;
        }

        if (holder instanceof FormEntryPhoneViewHolder) {
            FormEntryPhoneViewHolder vh = (FormEntryPhoneViewHolder)holder;
            FormEntry item = (FormEntry)this.data.get(position);

            vh.setTag(position);
            ViewHelper.setOrHide(vh.mName, item.getTitle());

            // A NullPointerException while setting the stored number is swallowed, so the labels,
            // error and lock state below are still bound.
            try {
                vh.mPhone.setInternationalPhoneNumber(item.getValueDisplay());
            } catch (NullPointerException e) {
                // Nothing...
            }

            ViewHelper.setTextColorInt(vh.mName, (!item.hasError()) ? this.settings.colorText : this.settings.colorError);
            ViewHelper.setVisible(vh.mErrorIcon, item.hasError());
            ViewHelper.setOrHide(vh.mErrorText, item.getError());
            // Read-only phone entries lock both the number field and the flag, and both are
            // dimmed.
            vh.setClickable(!item.isReadOnly());

            ViewHelper.setAlpha(vh.mPhone, (item.isReadOnly()) ? 0.5f : 1f);
            ViewHelper.setAlpha(vh.mPhoneFlag, (item.isReadOnly()) ? 0.5f : 1f);

            return;
        }

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder)holder;
            Header item = (Header)this.data.get(position);

            ViewHelper.setOrHide(vh.mText, item.mText);
        }
    }

    /**
     * Collects only FormEntry items, skipping headers and nulls, into a new FormEntries in list
     * order, holding the values the watchers have written so far. For example, the list [Header,
     * name entry, Header, phone entry] yields two entries.
     */
    public FormEntries getUI() {
        Object o;
        FormEntries entries = new FormEntries();

        for (int i = 0; i < this.data.size(); i++) {
            o = this.data.get(i);

            if (o != null && o instanceof FormEntry) {
                entries.add((FormEntry)o);
            }
        }

        return entries;
    }

    /**
     * Maps edits in one text field back to the entry at the holder's current position. The adapter
     * is queried on each change rather than caching the entry, so it always sees the item now at
     * that position.
     */
    private static class FormEditTextWatcher implements TextWatcher {
        private final FormRecyclerAdapter adapter;
        private final boolean other;

        /**
         * Updated by the holder's setTag on every bind; it stays 0 until the holder is first
         * bound.
         */
        private int position;

        public FormEditTextWatcher(FormRecyclerAdapter adapter, boolean other) {
            this.adapter = adapter;
            this.other = other;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing...
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Null or empty text is stored as an empty string.
            String value = (TextUtils.isEmpty(s)) ? "" : s.toString();
            Object item = this.adapter.getItem(this.position);

            if (item != null && item instanceof FormEntry) {
                FormEntry entry = (FormEntry)item;

                // The "other" watcher writes only to enum-with-other entries and never falls
                // through to the main-field rule.
                if (this.other) {
                    if (entry.isTypeEnumOther()) {
                        entry.setValueUI(value);
                    }

                    return;
                }

                // The main field writes only to free-text entries. Picker, boolean, country, date
                // and enum-with-other entries show a display text set at bind, which must not be
                // stored back as their value.
                if (!entry.isTypeEnum() && !entry.isTypeValues() && !entry.isTypeBoolean() && !entry.isTypeCountry() && !entry.isTypeDate() && !entry.isTypeEnumOther()) {
                    entry.setValueUI(value);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Nothing...
        }
    }

    /**
     * Phone counterpart of the text watcher. Every change, including the number set during bind,
     * is stored on the entry at the current position.
     */
    private static class FormEditPhoneTextWatcher implements TextWatcher {
        private final FormRecyclerAdapter adapter;

        private int position;

        public FormEditPhoneTextWatcher(FormRecyclerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing...
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Null or empty text becomes an empty string before it is stored.
            String value = (TextUtils.isEmpty(s)) ? "" : s.toString();
            Object item = this.adapter.getItem(this.position);

            if (item != null && item instanceof FormEntry) {
                FormEntry entry = (FormEntry)item;

                entry.setValueUI(value);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Nothing...
        }
    }
}
