/*
 * Bottom dialog listing every currency code the JVM knows, sorted alphabetically. Row taps reach
 * this class's onClick, which stores the code and replays a click on the ok view so the base's
 * success path runs. Call setSelection before the dialog is created to choose the starting scroll
 * position, and read getSelection after success for the chosen code.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.CurrenciesRecyclerAdapter;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;

/**
 * Picker of ISO currency codes that closes on the first row tapped, reporting it through
 * getSelection. The list opens scrolled to the code set with setSelection.
 */
public class CurrenciesDialog extends BottomDragGenericDialog implements View.OnClickListener {

	private CurrenciesRecyclerAdapter adapter;
	private View ok;
	private String selection;

	public CurrenciesDialog(Activity activity) {
		super(R.layout.dialog_artists_bottom, activity, null, null, null, activity.getString(R.string.cancel), R.color.text_light, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = getRoot();
		// Without a root, the adapter stays null and onClick ignores every tap.
		if (root == null) return;

		ArrayList<String> codes = new ArrayList<>();
		for (Currency currency : Currency.getAvailableCurrencies()) {
			codes.add(currency.getCurrencyCode());
		}
		// Sorting makes indexes into codes match the adapter's row order, which the scroll below
		// relies on.
		Collections.sort(codes);

		adapter = new CurrenciesRecyclerAdapter(getContext(), this);
		adapter.addAll(codes);

		// Kept so a row tap can be forwarded as an ok click.
		ok = root.findViewById(R.id.ok_button);
		RecyclerView recycler = root.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getContext()));
		recycler.setAdapter(adapter);
		int position = selection == null ? -1 : codes.indexOf(selection);
		// A code not in the list gives -1, and position 0 is already at the top, so only a
		// positive position scrolls.
		if (position > 0) recycler.scrollToPosition(position);

		FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
	}

	@Override
	public void onClick(View v) {
		// The base handles cancel, dismiss and ok ids; anything else may be a row.
		super.onClick(v);

		// Views the adapter maps to no code stop here, after the base handling has run.
		String code = adapter == null ? null : adapter.getItem(v);
		if (code == null) {
			return;
		}
		selection = code;
		// Reuses the base ok handling: onSuccess, then dismiss.
		onClick(ok);
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		// Affects scrolling only when called before onCreate; afterwards it just replaces the
		// reported selection.
		this.selection = selection;
	}
}
