/*
 * Shows a bottom-drag list of enum entries, preselects those whose keys match the given keys
 * ignoring case, and keeps the user's picks in a set that callers read through getSelections.
 * Tapping an entry whose multiple flag is false replaces the selection with that entry and passes
 * the ok id to the base click handler. Tapping an entry marked multiple toggles it and re-marks
 * the adapter with every selected key. The buttons row and ok button are visible only in multiple
 * mode, and optional "other" and "none" rows follow the given entries.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.EnumRecyclerAdapter;
import com.bravelin.api.data.form.FormEntryEnumValue;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class EnumDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private EnumRecyclerAdapter adapter;
    private RecyclerView recycler;
    private boolean multiple;
    /**
     * Seeded from the matched keys, then changed by each click; getSelections hands out this same
     * set, not a copy.
     */
    private HashSet<FormEntryEnumValue> selections;

    public EnumDialog(Activity activity, String title, Collection<FormEntryEnumValue> entries, ArrayList<String> keys, boolean hideNone, boolean multiple, boolean showOther) {
        super(R.layout.dialog_enum_bottom,
                activity,
                title,
                null,
                null,
                null,
                R.color.text_light,
                null);
        this.multiple = multiple;
        selections = new HashSet<>();
        // Every non-empty key is checked against every entry. An entry matched by two keys that
        // differ only in case is the same instance, so the set holds it once.
        if(keys != null && !keys.isEmpty()) {
            for(String key : keys) {
                if(TextUtils.isEmpty(key)) continue;
                for (FormEntryEnumValue entry : entries) {
                    if (entry != null && !TextUtils.isEmpty(entry.key)) {
                        if (Tools.equalsIgnoreCase(entry.key, key)) {
                            selections.add(entry);
                        }
                    }
                }
            }
        }
        adapter = new EnumRecyclerAdapter(activity, this);
        adapter.addAll(entries);
        if(showOther) {
            // Added after the caller's entries, so it is listed below them; the "none" row, with
            // an empty key, comes after it.
            adapter.add(new FormEntryEnumValue("__other__", activity.getString(R.string.other_upper), false, true));
        }
        if(!hideNone) {
            adapter.add(new FormEntryEnumValue("", activity.getString(R.string.none), false));
        }
        // The raw key list goes to the adapter, so rows are marked even for keys that matched no
        // entry in the selections loop.
        adapter.setSelected(keys);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getRoot();
        recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);

        // Only multi-select needs explicit buttons, because a single-select tap already routes to
        // the ok or cancel id.
        ViewHelper.setVisible(root.findViewById(R.id.buttons), multiple);
        ViewHelper.setVisible(root.findViewById(R.id.ok_button), multiple);

        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        if(v.getId() == R.id.item) {
            FormEntryEnumValue value = adapter.getItem(v);
            // Single-select path, also taken when the tapped view maps to no item. For example,
            // with no item found, selections is emptied and the cancel id is sent; with item A,
            // selections becomes {A} and the ok id is sent.
            if(value == null || !value.multiple) {
                selections.clear();
                if(value != null) {
                    selections.add(value);
                }
                if(adapter != null && value != null) {
                    adapter.setSelected(value.key);
                    adapter.notifyDataSetChanged();
                }
                onClick(value == null ? R.id.cancel_button : R.id.ok_button); //Close the dialog quickly if only one element is selectable
            } else {
                // Toggle: a second tap on the same entry removes it again.
                if (selections.contains(value)) {
                    selections.remove(value);
                } else {
                    selections.add(value);
                }
                if(adapter != null) {
                    // The key list is rebuilt from the set, so its order follows HashSet iteration
                    // rather than list order.
                    ArrayList<String> keys = new ArrayList<>();
                    for(FormEntryEnumValue _v : selections) {
                        keys.add(_v.key);
                    }
                    adapter.setSelected(keys);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public HashSet<FormEntryEnumValue> getSelections() {
        return selections;
    }

}
