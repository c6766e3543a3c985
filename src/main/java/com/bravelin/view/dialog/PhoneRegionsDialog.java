/*
 * Bottom drag sheet that lists phone region codes in a three-column grid. The adapter is filled in
 * the constructor, and onCreate attaches it to the recycler. Tapping an item stores its region
 * code and then dispatches the OK id, or the cancel id if the item yields null, through the base
 * class's onClick(int). The caller reads the result with getSelection.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PhoneRegionsRecyclerAdapter;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PhoneRegionsDialog extends BottomDragGenericDialog implements View.OnClickListener {
    private PhoneRegionsRecyclerAdapter adapter;
    private RecyclerView recycler;
    private String selection;

    public PhoneRegionsDialog(Activity activity) {
        // Uses the overload that takes a resolved title string. The description and both button
        // labels are null.
        super(R.layout.dialog_phone_regions_bottom, activity,
                activity.getString(R.string.select_region),
                null,
                null,
                null,
                R.color.text_light, null);

        adapter = new PhoneRegionsRecyclerAdapter(activity, this);
        adapter.addAll(getPhoneRegions());
    }

    /**
     * Takes libphonenumber's supported regions, removes NL, BE and DE, and sorts the rest. It then
     * inserts each of the three at index 0, so inserting DE, BE, NL yields NL, BE, DE at the front
     * followed by the rest alphabetically. The three are added even if they were not in the
     * supported set.
     */
    public Collection<String> getPhoneRegions() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtilProvider.instance();
        ArrayList<String> regions = new ArrayList<>();
        regions.addAll(phoneUtil.getSupportedRegions());
        regions.remove("NL");
        regions.remove("BE");
        regions.remove("DE");
        Collections.sort(regions);
        regions.add(0, "DE");
        regions.add(0, "BE");
        regions.add(0, "NL");

        return regions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getRoot();
        recycler = root.findViewById(R.id.recycler);
        // Three columns per row.
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recycler.setAdapter(adapter);

        FontHelper.setTypefaceBold(root.<TextView>findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {
        // The base class sees each click before the item check below.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.item:
                // A null item is treated as a cancel and an item with a code as OK. Either way the
                // int overload of onClick completes the dialog's handling.
                selection = adapter.getItem(v);
                int id;
                if (selection != null) {
                    id = R.id.ok_button;
                } else {
                    id = R.id.cancel_button;
                }

                onClick(id);

                break;
        }
    }

    public String getSelection() {
        return selection;
    }

    /**
     * Lets the caller preset a value. Tapping an item overwrites it, including with null.
     */
    public void setSelection(String selection) {
        this.selection = selection;
    }
}
