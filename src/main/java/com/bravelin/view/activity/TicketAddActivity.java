/*
 * Hosts a multi-step ticket-add flow in a ViewPager and offers static helpers to launch it and to
 * report its outcome. Callers start it through LoginActivity.authorize with a mode string
 * resource. initSession keeps that mode in a TicketAddSession, together with any pending code left
 * in IntentStarterActivity.Temp. Each page is a TicketAddBaseFragment; back and next go to the
 * current fragment first, and the adapter drives the activity through Otto bus events while it is
 * resumed. Results come back as Gson JSON under one extra with one of three result codes, which
 * getResult and the handleImportResult overloads turn into typed responses and dialogs.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.TicketAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.api.contracts.TicketCodeImportErrorResponse;
import com.bravelin.api.contracts.TicketCodeImportResponse;
import com.bravelin.api.contracts.TicketUploadResponse;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.info.TicketAddBlockedInfoDialog;
import com.bravelin.view.dialog.info.TicketAddCodeExistsInfoDialog;
import com.bravelin.view.dialog.info.TicketAddCodeNotAllowedInfoDialog;
import com.bravelin.view.dialog.info.TicketAddCodeUsedInfoDialog;
import com.bravelin.view.dialog.info.TicketAddExpiredCodeInfoDialog;
import com.bravelin.view.dialog.info.TicketAddIncorrectCodeInfoDialog;
import com.bravelin.view.dialog.info.TicketAddInvalidatedCodeInfoDialog;
import com.bravelin.view.dialog.info.TicketAddSuccessInfoDialog;
import com.bravelin.view.fragment.tickets.TicketAddBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

public class TicketAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * getResult uses these result codes to pick the response class: ONE for an import error, TWO
	 * for a code import, THREE for an upload. TWO is also the request code used by
	 * startActivityForResult.
	 */
	public static final int RESULT_CODE_ONE = 111111;
	public static final int RESULT_CODE_TWO = 222222;
	public static final int RESULT_CODE_THREE = 333333;

	/**
	 * The type is a string resource id that doubles as the flow mode, e.g.
	 * R.string.ticket_add_claim_code.
	 */
	public static Intent getStartIntent(Context context, @StringRes int type) {
		Intent intent = new Intent(context, TicketAddActivity.class);
		intent.putExtra("com.bravelin.extra.MODE", type);
		return intent;
	}
	
	public static void startActivity(final Activity host, @StringRes int type) {
		if (host == null) return;
		// The screen opens only after authorize reports success, so a user who is not logged in
		// goes through login first.
		LoginActivity.authorize(host, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (host == null) return;
				host.startActivity(getStartIntent(host, type));
			}
		});
	}
	
	public static void startActivityForResult(final Activity host, @StringRes int type) {
		if (host == null) return;
		// Same as startActivity, but the host gets a result back under request code
		// RESULT_CODE_TWO.
		LoginActivity.authorize(host, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (host == null) return;
				host.startActivityForResult(getStartIntent(host, type), RESULT_CODE_TWO);
			}
		});
	}

	/**
	 * Chooses by resultCode alone. Any other code, or a missing or empty JSON extra, gives null.
	 * For the three known codes data must be non-null, because its extra is read directly.
	 * Example: resultCode 333333 with a JSON extra yields a TicketUploadResponse.
	 */
	public static Object getResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_CODE_THREE) {
			String json = data.getStringExtra("com.bravelin.extra.DATA");
			if (TextUtils.isEmpty(json)) return null;
			return TicketUploadResponse.fromJson(json, TicketUploadResponse.class);
		} else if (resultCode==RESULT_CODE_TWO) {
			String json = data.getStringExtra("com.bravelin.extra.DATA");
			if (TextUtils.isEmpty(json)) return null;
			return TicketCodeImportResponse.fromJson(json, TicketCodeImportResponse.class);
		} else if (resultCode==RESULT_CODE_ONE) {
			String json = data.getStringExtra("com.bravelin.extra.DATA");
			if (TextUtils.isEmpty(json)) return null;
			return TicketCodeImportErrorResponse.fromJson(json, TicketCodeImportErrorResponse.class);
		} else {
			return null;
		}
	}

	/**
	 * Writes the result as Gson JSON under the key getResult reads and closes; resultCode must be
	 * one of the three constants for getResult to parse it.
	 */
	public <T extends Serializable> void finishWithResult(T result, int resultCode) {
		Intent data = new Intent();
		data.putExtra("com.bravelin.extra.DATA", new Gson().toJson(result));
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Maps the first matching non-field error key, checked in the order written, to its info
	 * dialog. A null response falls back to the generic API error. An unmatched key also falls
	 * back to it, adding the server message when there is one.
	 */
	public static void handleImportResult(final BaseActivity activity
			, TicketCodeImportErrorResponse exceptionResponse
			, boolean fromOffers) {
		if (activity == null) return;
		if (exceptionResponse == null) {
			activity.showUnknownAPIError();
		} else {
			if (exceptionResponse.hasNonFieldError("already_added")) {

				TicketAddCodeExistsInfoDialog dialog = new TicketAddCodeExistsInfoDialog(activity);
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						// Only the OK choice acts. It sets the Temp flag for the prizes screen's
						// dialog, then reruns the initial handling of an open PrizesActivity or
						// starts a new one.
						if (dialog.getSelection()!=R.id.ok_button) return;
						IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = true;
						if (activity instanceof PrizesActivity) {
							((PrizesActivity) activity).handleInitial();
						} else {
							PrizesActivity.startActivity(activity);
						}
					}
				});
				final TicketAddCodeExistsInfoDialog finalDialog = dialog;
				// toggleOption is applied in the created callback, once the dialog's views exist;
				// fromOffers is passed as the toggle state for the OK option.
				dialog.setOnCreatedListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						finalDialog.toggleOption(R.id.ok_button, fromOffers);
					}
				});
				dialog.show();

			} else if (exceptionResponse.hasNonFieldError("ticket_code_already_exists")
					|| exceptionResponse.hasNonFieldError("used_by_another_user")) {
				TicketAddCodeUsedInfoDialog dialog = new TicketAddCodeUsedInfoDialog(activity);
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						if (dialog.getSelection()!=R.id.ok_button) return;
						IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = true;
						if (activity instanceof PrizesActivity) {
							((PrizesActivity) activity).handleInitial();
						} else {
							PrizesActivity.startActivity(activity);
						}
					}
				});
				final TicketAddCodeUsedInfoDialog finalDialog = dialog;
				dialog.setOnCreatedListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						finalDialog.toggleOption(R.id.ok_button, fromOffers);
					}
				});
				dialog.show();

			} else if (exceptionResponse.hasNonFieldError("blocked")) {
				TicketAddBlockedInfoDialog dialog = new TicketAddBlockedInfoDialog(activity);
				// Hands the dialog the blocked minutes reported by the error response.
				dialog.setBlockedMinutes(exceptionResponse.getBlockedMinutes());
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						if (dialog.getSelection()!=R.id.ok_button) return;
						IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = true;
						if (activity instanceof PrizesActivity) {
							((PrizesActivity) activity).handleInitial();
						} else {
							PrizesActivity.startActivity(activity);
						}
					}
				});
				final TicketAddBlockedInfoDialog finalDialog = dialog;
				dialog.setOnCreatedListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						// The blocked dialog always passes false here, whatever fromOffers is.
						finalDialog.toggleOption(R.id.ok_button, false);
					}
				});
				dialog.show();

			} else if (exceptionResponse.hasNonFieldError("invalid_ticket_code_format")
					|| exceptionResponse.hasNonFieldError("incorrect_code")) {
				TicketAddIncorrectCodeInfoDialog dialog = new TicketAddIncorrectCodeInfoDialog(activity);
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						if (dialog.getSelection()!=R.id.ok_button) return;
						IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = true;
						if (activity instanceof PrizesActivity) {
							((PrizesActivity) activity).handleInitial();
						} else {
							PrizesActivity.startActivity(activity);
						}
					}
				});
				dialog.show();

			} else if (exceptionResponse.hasNonFieldError("expired_code")) {
				TicketAddExpiredCodeInfoDialog dialog = new TicketAddExpiredCodeInfoDialog(activity);
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						if (dialog.getSelection()!=R.id.ok_button) return;
						IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = true;
						if (activity instanceof PrizesActivity) {
							((PrizesActivity) activity).handleInitial();
						} else {
							PrizesActivity.startActivity(activity);
						}
					}
				});
				dialog.show();

			} else if (exceptionResponse.hasNonFieldError("invalidated_code")) {
				TicketAddInvalidatedCodeInfoDialog dialog = new TicketAddInvalidatedCodeInfoDialog(activity);
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						if (dialog.getSelection()!=R.id.ok_button) return;
						IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = true;
						if (activity instanceof PrizesActivity) {
							((PrizesActivity) activity).handleInitial();
						} else {
							PrizesActivity.startActivity(activity);
						}
					}
				});
				dialog.show();

			} else if (exceptionResponse.hasNonFieldError("ticket_code_not_allowed_for_import")) {
				// This dialog gets no listener, so closing it leads to no further screen.
				TicketAddCodeNotAllowedInfoDialog dialog = new TicketAddCodeNotAllowedInfoDialog(activity);
				dialog.show();
			} else {
				// Example: a non-field error "xyz" shows the error_api_unknown text followed by
				// "(xyz)".
				if (exceptionResponse.hasNonFieldError()) {
					String message = exceptionResponse.getNonFieldError();
					activity.showAPIError(activity.getString(R.string.error_api_unknown)
							+ "("+ message +")");
				} else {
					activity.showUnknownAPIError();
				}
			}
		}
	}

	/**
	 * Shows the success dialog only for a non-empty code import. With refresh set and a
	 * PrizesActivity host, it also asks that screen to refresh after 500 ms, posted on a Handler
	 * for the current thread's looper.
	 */
	public static void handleImportResult(final BaseActivity activity
			, TicketCodeImportResponse response
			, boolean refresh) {
		if (activity == null) return;
		if (response == null || response.isEmpty()) return;
		if (refresh && activity instanceof PrizesActivity) {
			new Handler().postDelayed(() -> {
				if (activity == null) return;
				((PrizesActivity) activity).onRefresh(false);
			}, 500);
		}

		TicketAddSuccessInfoDialog dialog = new TicketAddSuccessInfoDialog(activity);
		dialog.setData(response);
		dialog.show();
	}

	/**
	 * Counts an upload as a success only when its id is positive. If it carries a ticket URL, the
	 * PDF is downloaded under the response title before the success dialog is shown.
	 */
	public static void handleImportResult(BaseActivity activity
			, TicketUploadResponse response
			, boolean refresh) {
		if (activity == null) return;
		if (response == null) return;
		if (response.getId() > 0) {
			if (!TextUtils.isEmpty(response.ticket)) {
				PDFHelper.downloadPdf(activity
						, Uri.parse(response.ticket)
						, response.title
						, new PDFHelper.PDFDownloader(activity, null));
			}
			TicketAddSuccessInfoDialog dialog = new TicketAddSuccessInfoDialog(activity);
			dialog.setData(response);
			dialog.show();
		}
	}
	
	private View mPrev;
	private View mClose;
	private View mFooter;
	/**
	 * Owns the header, progress bar, footer and next-button styling, and listens to the pager for
	 * page changes.
	 */
	private ProgressComponent mProgress;
	private TicketAddTabsPagerAdapter mAdapter;
	private ProgressButtonWidget mNext;
	/**
	 * Flow state shared with the fragments through getSession and setSession.
	 */
	private TicketAddSession session;

	/**
	 * Falls back to claim-code mode when the intent or its extras are missing.
	 */
	private void initSession() {
		Intent intent = getIntent();
		Bundle bundle = intent == null ? null : intent.getExtras();
		session = new TicketAddSession();
		session.type = bundle == null ? R.string.ticket_add_claim_code
				: bundle.getInt("com.bravelin.extra.MODE", R.string.ticket_add_claim_code);
	}

	/**
	 * Uses up a one-time code waiting in Temp: copies it into the session, then clears the code
	 * and type so a later launch cannot reuse them. Must run after initSession, which creates the
	 * session.
	 */
	private void initSessionOnTime() {
		if (!TextUtils.isEmpty(IntentStarterActivity.Temp.getInstance().ticketAddCode)) {
			session._ticket_code = IntentStarterActivity.Temp.getInstance().ticketAddCode;
			IntentStarterActivity.Temp.getInstance().ticketAddType = 0;
			IntentStarterActivity.Temp.getInstance().ticketAddCode = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session must exist before the adapter is built, because the adapter takes its type
		// from it.
		initSession();
		initSessionOnTime();
		setContentView(R.layout.activity_ticket_add);

		mPrev = findViewById(R.id.back);
		mClose = findViewById(R.id.close);
		mAdapter = new TicketAddTabsPagerAdapter(getSupportFragmentManager());
		mAdapter.setType(session.getType());
		mPager = findViewById(R.id.pager);
		// Keeps two pages on each side alive, so fragments on nearby steps are not rebuilt while
		// moving between steps.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mAdapter);
		mFooter = findViewById(R.id.footer);
		// ProgressComponent looks up views from the layout set above, so it must come after
		// setContentView. The first page is selected here by hand because the listener is only
		// added at the end.
		mProgress = new ProgressComponent(this, mPager, mAdapter);
		mProgress.onPageSelected(mPager.getCurrentItem());
		mProgress.updateTitle(session);
		// The activity handles clicks on next; ProgressComponent holds a second wrapper over the
		// same view for its text and background.
		mNext = new ProgressButtonWidget(findViewById(R.id.next), this);
		FontHelper.setTypefaceMedium(mNext.getTextView());
		ViewHelper.setClickListener(this, mPrev, mClose);
		mPager.addOnPageChangeListener(mProgress);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedInstanceState.getSerializable("com.bravelin.extra.DATA");
	}

	/**
	 * Index relative to the current page, e.g. diff -1 on page 2 gives 1; it is not bounds-checked
	 * here.
	 */
	private int getItemIndex(int diff) {
		return mPager.getCurrentItem() + diff;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity and adapter get bus events only while resumed; onPause removes both
		// registrations.
		CommunityRepository.instance().getBus().register(this);
		CommunityRepository.instance().getBus().register(mAdapter);
	}

	@Override
	protected void onPause() {
		CommunityRepository.instance().getBus().unregister(mAdapter);
		CommunityRepository.instance().getBus().unregister(this);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			// Back first tries to step within the flow and closes the activity only when nothing
			// is left to go back to.
			if (!performBack()) {
				finish();
			}
			return;
		} else if (id == R.id.close) {
			finish();
			return;
		} else if (id == R.id.next) {
			performNext();
			return;
		}
	}
	
	@Subscribe
	public void onData(TicketAddTabsPagerAdapter.TransitionRequest request) {
		if (request == null) return;
		// Moves the pager by the requested increment from the current page, e.g. increment 1 on
		// page 0 goes to page 1.
		mPager.setCurrentItem(getItemIndex(request.getIncrement()), request.animate());
	}
	
	@Subscribe
	public void onData(TicketAddTabsPagerAdapter.ButtonTextRequest request) {
		if (request == null) return;
		ViewHelper.set(mNext.getTextView(), request.getTextResId());
	}
	
	@Subscribe
	public void onData(TicketAddTabsPagerAdapter.ButtonProgressRequest request) {
		if (request == null) return;
		mNext.toggleProgress(request.isProgressVisible(), request.getPercentage());
	}

	@Subscribe
	public void onData(TicketAddSession session) {
		if (session == null) return;
		if (mProgress == null) return;
		mProgress.updateTitle(session);
	}

	public static class ProgressComponent implements ViewPager.OnPageChangeListener {

		private final Activity activity;
		private final ViewPager pager;
		private final TicketAddTabsPagerAdapter adapter;
		private final ProgressBar progress;
		private final ImageView mTitleIcon;
		private final TextView mTitleText;
		private final View mFooter;
		private final ProgressButtonWidget mNext;
		private final View mPrev;

		public ProgressComponent(Activity activity, ViewPager pager, TicketAddTabsPagerAdapter adapter) {
			this.activity = activity;
			this.pager = pager;
			this.adapter = adapter;
			this.progress = activity.findViewById(R.id.progress);
			mTitleIcon = activity.findViewById(R.id.title_icon);
			mTitleText = activity.findViewById(R.id.title_text);
			mFooter = activity.findViewById(R.id.footer);
			mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
			mPrev = activity.findViewById(R.id.back);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Runs for each selected page. Footer visibility and next-button highlight come from the
		 * page's fragment when one exists. The button reads Next on every page but the last, where
		 * the label depends on the flow type.
		 */
		@Override
		public void onPageSelected(int position) {
			TicketAddBaseFragment fragment = adapter.getBaseFragment(position);
			if (fragment != null) {
				toggleFooterVisible(fragment.isFooterVisible());
			}

			// Progress is scaled by 100 per page, e.g. index 1 of 3 pages gives 200 out of 300.
			// The bar is then hidden until toggleProgressVisible shows it.
			progress.setMax(adapter.getCount() * 100);
			progress.setProgress((position + 1) * 100, true);
			ViewHelper.setVisible(this.progress, false);

			// Label of the button on the last page
			int titleRes;
			switch (adapter.getType()) {
				case R.string.ticket_add_claim_code:
					titleRes = R.string.ticket_add_claim_code;
					break;
				case R.string.ticket_add_scan_code:
					titleRes = R.string.upload;
					break;
				case R.string.ticket_add_upload:
					titleRes = R.string.upload;
					break;
				default:
					titleRes = R.string.empty;
					break;
			}

			mNext.setText(position != adapter.getCount() - 1 ?
					R.string.action_next : titleRes);

			if (fragment != null) {
				toggleNextActive(fragment.validate());
			}

			updateTitle(adapter.getStepId(position));
		}

		public void updateTitle(int curId) {
		}

		/**
		 * Picks the title text and icon from the session type; an unknown type gets the empty
		 * resources.
		 */
		public void updateTitle(TicketAddSession session) {
			if (session.isTypeClaim()) {
				setTitle(R.string.ticket_add_claim_code
						, R.drawable.ic_ticket_add_category_claim_24dp);
			} else if (session.isTypeScan()) {
				setTitle(R.string.ticket_add_scan_code
						, R.drawable.ic_ticket_add_category_scan_24dp);
			} else if (session.isTypeUpload()) {
				setTitle(R.string.ticket_add_upload
						, R.drawable.ic_ticket_add_category_upload_24dp);
			} else {
				setTitle(R.string.empty, R.drawable.empty);
			}
		}

		private void setTitle(int textResId, int iconResId) {
			ViewHelper.setOrHide(mTitleText, textResId);
			ViewHelper.setOrHide(mTitleIcon, iconResId);
		}

		public void toggleProgressVisible(boolean visible) {
			ViewHelper.setVisible(this.progress, visible);
		}

		public void toggleFooterVisible(boolean visible) {
			ViewHelper.setVisible(mFooter, visible);
		}

		/**
		 * Only swaps the background between the active and gray drawables; clicks are not disabled
		 * here.
		 */
		public void toggleNextActive(boolean enable) {
			this.mNext.setBackgroundResource(enable ?
					R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
		}
	}

	@Override
	public void onBackPressed() {
		// System back goes through performBack and falls back to the default behaviour only when
		// the flow has nothing left to go back to.
		if (performBack()) return;
		super.onBackPressed();
	}
	
	/**
	 * Ignored while the next button shows progress, so a running action is not started twice.
	 * Otherwise the current fragment's accept decides what happens, and its result is returned.
	 */
	public boolean performNext() {
		if (mNext.isProgress()) return false;
		hideKeyboard(this);
		if (mAdapter == null) {
			return false;
		}
		TicketAddBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
		if (fragment == null) return false;
		return fragment.accept();
	}
	
	/**
	 * The current fragment gets the first chance to handle back. Otherwise the pager moves one
	 * page left with animation. On the first page false is returned so the caller can close.
	 */
	public boolean performBack() {
		hideKeyboard(this);
		if (mAdapter != null) {
			TicketAddBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
			if (fragment != null) {
				if (fragment.onBackPressed()) return true;
			}
		}
		if (mPager == null) return false;
		if (getItemIndex(0) == 0) return false;
		mPager.setCurrentItem(getItemIndex(-1), true);
		return true;
	}

	/**
	 * Tells a fragment whether it is the page now shown, by identity with the adapter's fragment
	 * at the current index.
	 */
	public boolean isCurrent(TicketAddBaseFragment fragment) {
		return fragment == mAdapter.getBaseFragment(getItemIndex(0));
	}

	public TicketAddSession getSession() {
		return session;
	}

	public void setSession(TicketAddSession session) {
		this.session = session;
	}

	/**
	 * These forwarders do nothing until ProgressComponent exists.
	 */
	public void toggleFooter(boolean visible) {
		if (mProgress == null) return;
		mProgress.toggleFooterVisible(visible);
	}

	public void toggleProgress(boolean visible) {
		if (mProgress == null) return;
		mProgress.toggleProgressVisible(visible);
	}

	public void toggleNextActive(boolean enable) {
		if (mProgress == null) return;
		mProgress.toggleNextActive(enable);
	}
}
