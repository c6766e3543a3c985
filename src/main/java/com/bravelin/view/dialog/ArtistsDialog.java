/*
 * Bottom sheet that lists PersonBase items in a RecyclerView and lets the user pick one. A tapped
 * row becomes the selection and is then handled as an OK press, so the base class calls the
 * listener's onSuccess and dismisses, after which getSelection returns the pick. Items are loaded
 * with setSelections.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.ArtistsDialogRecyclerAdapter;
import com.bravelin.api.data.PersonBase;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.Collection;

public class ArtistsDialog<T extends PersonBase> extends BottomDragGenericDialog implements View.OnClickListener {

	private UITheme ui;
	private ArtistsDialogRecyclerAdapter adapter = new ArtistsDialogRecyclerAdapter(this);
	private RecyclerView recycler;
	private View ok;
	private T selection;

	public ArtistsDialog(Activity activity, String title) {
		// No body text or OK label is passed, so only the cancel label is given; the OK button is
		// still looked up in onCreate and used as the target of a row tap.
		super(R.layout.dialog_artists_bottom, activity, title, null, null, activity.getString(R.string.cancel), R.color.text_light, null);

		// Guarantees ui is non-null before onCreate reads its background text colour.
		setUI(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = getRoot();

		ViewHelper.setTextColorInt((TextView) root.findViewById(R.id.title), ui.getBackgroundTextColor());

		ok = root.findViewById(R.id.ok_button);
		recycler = root.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getContext()));
		recycler.setAdapter(adapter);

		FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
		FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
	}

	@Override
	public void onClick(View v) {
		// The base handles the cancel, dismiss and OK ids first; a row's id matches none of them
		// and falls through.
		super.onClick(v);

		// Get item from row
		Object id = adapter.getItem(v);
		if (id == null) {
			return;
		}
		if (!(id instanceof PersonBase)) {
			return;
		}
		selection = (T) id;
		// Goes through the same path as pressing OK, so onSuccess and dismiss happen with
		// selection already set.
		onClick(ok);
	}

	public T getSelection() {
		return selection;
	}

	public void setSelections(Collection<T> values) {
		if (adapter == null) {
			return;
		}
		// Replaces the current contents rather than appending to them.
		adapter.clear();
		for (T item : values) {
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setUI(UITheme ui) {
		// The field falls back to a default theme for onCreate, but the adapter receives the
		// argument exactly as given.
		this.ui = ui == null ? UITheme.buildDefault(getContext()) : ui;
		adapter.setUI(ui);
	}
}
