/*
 * Full-screen dialog that walks the user through a list of ChangeItem pages in a ViewPager, with a
 * Next button, a row of progress pills and a caption. setChanges must be called before the dialog
 * is created, because onCreate builds ChangesTabsPagerAdapter from that list and records whether
 * an update is required. Two page listeners keep the screen in step: ProgressComponent informs the
 * leaving and entering ChangeFragment and updates the button label and caption, and
 * PagerProgressComponent colours the pills. Next defers to the current fragment and finishes on
 * the last page; pages can also move on bus TransitionRequest events received between onStart and
 * onStop.
 */
package com.bravelin.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.ChangesTabsPagerAdapter;
import com.bravelin.api.data.ChangeItem;
import com.bravelin.api.data.UITheme;
import com.bravelin.bus.BusProvider;
import com.bravelin.changes.ChangesManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.ChangeFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ChangesDialog extends Dialog implements View.OnClickListener {

	private final BaseActivity activity;
	private final FragmentManager fragmentManager;
	/**
	 * Read only in onCreate when the adapter is built; later setChanges calls do not reach the
	 * pager.
	 */
	private ArrayList<ChangeItem> changes;
	private ChangesTabsPagerAdapter adapter;
	private SuccessHandler listener;
	private ProgressButtonWidget next;
	private View root, footer;
	/**
	 * Copied from the adapter in onCreate and false until then.
	 */
	private boolean update;
	private ViewPager pager;
	private UITheme ui;
	private ProgressComponent progress;
	private PagerProgressComponent pagerProgress;

	public ChangesDialog(BaseActivity activity, FragmentManager fragmentManager) {
		super(activity, android.R.style.ThemeOverlay);
		this.activity = activity;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		if (window == null) {
			return;
		}
		Context context = getContext();
		// Like the early return above, this skips setContentView and super.onCreate, leaving
		// pager, adapter and next null; performBack and onData check for that.
		if (ViewHelper.isActivityFinishingSafe(context)) {
			return;
		}
		window.setWindowAnimations(R.style.DialogNoAnimation);

		LayoutInflater inflater = LayoutInflater.from(context);

		ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
		root = inflater.inflate(R.layout.dialog_changes, null);

		adapter = new ChangesTabsPagerAdapter(fragmentManager, changes);
		update = adapter.isUpdateRequired();

		pager = root.findViewById(R.id.pager);
		// Keeps up to two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(adapter);

		footer = root.findViewById(R.id.footer);

		progress = new ProgressComponent(root, pager, adapter);
		progress.setUI(ui);
		// Called by hand for the first page, because ViewPager does not fire onPageSelected for
		// its initial item.
		progress.onPageSelected(pager.getCurrentItem());
		// ProgressComponent is registered here; PagerProgressComponent registers itself in its
		// constructor.
		pager.addOnPageChangeListener(progress);

		pagerProgress = new PagerProgressComponent(root, pager, adapter);
		pagerProgress.setUI(ui);
		pagerProgress.init();
		pagerProgress.select(pager.getCurrentItem());

		// ProgressComponent wraps the same view without a listener; this instance is the one that
		// routes clicks to onClick.
		next = new ProgressButtonWidget(root.findViewById(R.id.next), this);

		ViewHelper.setClickListener(this, root);

		// setUI uses next and footer, so it has to run after both are created.
		setUI();
		setContentView(root);

		super.onCreate(savedInstanceState);
	}

	private void setUI() {
		Context context = root.getContext();
		if (context == null) {
			return;
		}
		// The status bar takes the theme background colour.
		BaseActivity.setStatusBarColor(ui.getBackgroundColor(), !ui.isDark(), getWindow());
		// A dark theme uses its gradient colour as the page background; a light one uses a fixed
		// grey.
		ViewHelper.setBackgroundColorInt(root, ui.isDark() ? ui.getBackgroundGradientColor() :
				ContextCompat.getColor(context, R.color.gray_f0));

		next.setBackgroundResource(ui.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp);
		next.setTextColorInt(ui.getPrimaryTextColor());

		ViewHelper.setBackgroundTintInt(footer, ui.getBackgroundColor());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered only while started, so TransitionRequest events posted while the dialog is
		// stopped are not delivered here.
		BusProvider.instance().register(this);
	}

	@Override
	protected void onStop() {
		BusProvider.instance().unregister(this);

		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.next:
				performNext();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// A true from performBack means the press was used; only when nothing is left to step back
		// does the default handling close the dialog.
		if (performBack()) {
			return;
		}
		super.onBackPressed();
	}

	@Subscribe
	public void onData(final ChangesTabsPagerAdapter.TransitionRequest request) {
		if (request == null || pager == null) {
			return;
		}
		// Example: on page 1 with an increment of 1 the pager moves to page 2; ViewPager clamps
		// targets outside its page range.
		pager.setCurrentItem(pager.getCurrentItem() + request.getIncrement(), request.animate());
	}

	public boolean performNext() {
		// While the button shows progress the press is ignored and false is returned.
		if (next.isProgress()) {
			return false;
		}
		if (adapter == null) {
			return false;
		}
		ChangeFragment fragment = adapter.getBaseFragment(pager.getCurrentItem());
		if (fragment == null) {
			return false;
		}
		// Example: with 3 pages, Next on page 2 marks the adapter's group ids read, dismisses,
		// then calls onSuccess; on pages 0 and 1 the current fragment decides through accept.
		if (pager.getCurrentItem() == adapter.getCount() - 1) {
			ChangesManager.instance().setRead(adapter.getDataGroupIds());
			dismiss();
			if (listener != null) {
				listener.onSuccess();
			}
			return true;
		}
		// accept's result is passed up; moving to the next page is not done here.
		return fragment.accept();
	}

	public boolean performBack() {
		// A running progress button swallows back presses, so the dialog cannot close while it
		// shows progress.
		if (next != null && next.isProgress()) {
			return true;
		}
		if (adapter != null) {
			ChangeFragment fragment = adapter.getBaseFragment(pager.getCurrentItem());
			if (fragment != null && fragment.onBackPressed()) {
				return true;
			}
		}
		// Steps back one page with animation; on the first page false is returned and the dialog
		// may close.
		if (pager != null && pager.getCurrentItem() != 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			return true;
		}
		return false;
	}

	public void setChanges(ArrayList<ChangeItem> changes) {
		this.changes = changes;
	}

	public void setListener(SuccessHandler listener) {
		this.listener = listener;
	}

	public boolean isUpdateRequired() {
		return update;
	}

	/**
	 * Page listener that keeps the fragments informed and updates the button label and caption; it
	 * remembers the last selected position so the previous fragment can be told it is no longer
	 * current.
	 */
	public static class ProgressComponent implements ViewPager.OnPageChangeListener {

		private final Context context;
		private final ProgressButtonWidget next;
		private final ChangesTabsPagerAdapter adapter;
		private TextView text;
		private int position;
		private UITheme mUI;

		public ProgressComponent(View root, ViewPager pager, ChangesTabsPagerAdapter adapter) {
			this.adapter = adapter;
			context = root.getContext();
			text = root.findViewById(R.id.text);
			position = pager.getCurrentItem();
			// Wraps the same next view without a click listener, only so its label can be set.
			next = new ProgressButtonWidget(root.findViewById(R.id.next), null);
		}

		public void setUI(UITheme ui) {
			mUI = ui;
			ViewHelper.setTextColorInt(text, ui.getBackgroundTextColor());
		}

		private void notify(int position, boolean current) {
			ChangeFragment fragment = adapter.getBaseFragment(position);
			if (fragment == null) {
				return;
			}
			fragment.onPageChanged(current);
		}

		private void notify(int position) {
			// The old page is told first, then the new one; reselecting the same position sends
			// only the current call. Example: moving from 0 to 1 calls onPageChanged(false) on
			// page 0, then onPageChanged(true) on page 1.
			if (this.position != position) {
				notify(this.position, false);
			}
			notify(position, true);
			this.position = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			notify(position);
			if (next != null && context != null && adapter != null) {
				// The last page shows Finish and every other page Continue; with 4 pages, position
				// 3 gets Finish.
				ViewHelper.set(next.getTextView(), context.getString(position == adapter.getCount() - 1 ? R.string.finish : R.string.action_continue));
			}
			ChangeItem changeItem = adapter.getData(position);
			// Passes null to ViewHelper.set when the adapter has no item for this position.
			ViewHelper.set(text, changeItem == null ? null : changeItem.text);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Row of pill views, one per adapter page; every pill up to and including the current page
	 * takes the primary colour, and the rest take a grey chosen by dark mode.
	 */
	public static class PagerProgressComponent implements ViewPager.OnPageChangeListener {

		private final Context context;
		private final LayoutInflater inflater;
		private final ViewPager pager;
		private final ChangesTabsPagerAdapter adapter;
		private final LinearLayout container;
		private UITheme mUI;

		public PagerProgressComponent(View root, ViewPager pager, ChangesTabsPagerAdapter changesTabsPagerAdapter) {
			context = root.getContext();
			inflater = LayoutInflater.from(context);
			this.pager = pager;
			adapter = changesTabsPagerAdapter;
			container = root.findViewById(R.id.progress);

			// Registers itself here, unlike ProgressComponent, which the dialog registers.
			pager.addOnPageChangeListener(this);
		}

		public void setUI(UITheme ui) {
			mUI = ui;
		}

		public void init() {
			// Cleared first so that calling init again does not duplicate pills; the count is read
			// once, so pages added later get no pill until init runs again.
			container.removeAllViews();

			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				inflater.inflate(R.layout.list_view_row_progress_pill, container, true);
			}
		}

		public void select(int position) {
			if (context == null) {
				return;
			}
			int count = container.getChildCount();
			// Clamps position to the pill range. Example: with 3 pills, position 5 becomes 2 and
			// all three are coloured; with no pills it becomes -1, then 0, and the loop does
			// nothing.
			if (position >= count) {
				position = count - 1;
			}
			if (position < 0) {
				position = 0;
			}
			for (int i = 0; i < count; i++) {
				View view = container.getChildAt(i);
				// Without a theme nothing is tinted, so setUI has to come before select.
				if (mUI == null) {
					continue;
				}
				ViewHelper.setBackgroundTintInt(view, i <= position ? mUI.getPrimaryColor() :
						ContextCompat.getColor(context, mUI.isDark() ?
								R.color.gray_22 :
								R.color.gray_f0));
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			select(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
