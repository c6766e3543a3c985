/*
 * Resolves win-game deep links to the activity that should show them and supplies the shared
 * screen those activities extend. The static helpers put an int ID extra, and optionally a
 * SESSIONID extra, on an intent, and startActivity fires it only from LoginActivity.authorize's
 * success callback. getActivityClass walks the parsed link level by level to choose a class name,
 * and isDeeplinkForCurrentActivity compares that name with the running class. onCreate inflates
 * the shared layout and caches the views that showProgress and setProgressText later change.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;

import timber.log.Timber;

public class BaseWinGameActivity extends BaseActivity {
	/**
	 * These three views are assigned in onCreate, so showProgress and setProgressText may only run
	 * after it.
	 */
	private View mStatus;
	private TextView mStatusText;
	private View mForm;
	
	/**
	 * The id is stored as an int extra under "com.bravelin.extra.ID"; screens that need no session
	 * launch with this form.
	 */
	public static Intent getStartIntent(Context context, Class<?> activityClass, int id) {
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("com.bravelin.extra.ID", id);
		return intent;
	}

	/**
	 * Same as the form above, plus the session id as an int extra under
	 * "com.bravelin.extra.SESSIONID" for the session-based screens.
	 */
	public static Intent getStartIntent(Context context, Class<?> activityClass, int id, int sessionId) {
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("com.bravelin.extra.ID", id);
		intent.putExtra("com.bravelin.extra.SESSIONID", sessionId);
		return intent;
	}
	
	public static void startActivity(final Activity activity, final Class<?> activityClass, final int id) {
		// The intent is built and started only inside onSuccess, so the target opens only once
		// authorization reports success; a null activity makes the callback return without doing
		// anything.
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if(activity == null) return;
				Intent intent = BaseWinGameActivity.getStartIntent(activity, activityClass, id);
				activity.startActivity(intent);
			}
		});
	}

	public static void startActivity(final Activity activity, final Class<?> activityClass, final int id, final int sessionId) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if(activity == null) return;
				Intent intent = BaseWinGameActivity.getStartIntent(activity, activityClass, id, sessionId);
				activity.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWhiteActionBar();
		setContentView(R.layout.activity_win_game);
		toggleBottomToolbar(false);
		
		mStatus = findViewById(R.id.status);
		mStatusText = findViewById(R.id.status_message);
		mForm = findViewById(R.id.form);
	}
	
	@Override
	public void showProgress(final boolean show) {
		super.showProgress(show);
		// Status and form are always shown opposite each other: while loading, the status view is
		// visible and the form gone, and the reverse when loading ends.
		mStatus.setVisibility(show ? View.VISIBLE : View.GONE);
		mForm.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setProgressText(int resId) {
		// Only the cached status message view is updated; the superclass version is not called.
		mStatusText.setText(resId);
	}

	/**
	 * Check whether deeplink is for this activity or not
	 */
	public boolean isDeeplinkForCurrentActivity(Uri data) {
		// A null link counts as a match. A link that getActivityClass cannot map gives null, which
		// never equals a class name, so the result is false; for example, "/wingame/5/expired/" is
		// true only in a WinGameExpiredActivity.
		if(data == null) return true;
		String compName = getActivityClass(data);
		String activityName = getClass().getName();
		Timber.i("Checking game state:\n%s\n%s\n%s", data, compName, activityName);
		return TextUtils.equals(compName, activityName);
	}
	
	/**
	 * Get win game id from deeplink
	 */
	public static Integer getWinGameId(Uri data) {
		// The integer parameter is returned only for links whose module is "wingame"; for
		// "/wingame/7/soon/" that is 7, and a null or other link gives null.
		if(data == null) return null;
		DeepLinkHelper.DeepLinkInfo info = DeepLinkHelper.getInfo(data);
		if(info.hasModule() && info.is("wingame")) {
			return info.getParameterAsInteger();
		}
		
		return null;
	}
	
	/**
	 * Get activity class depending on game status
	 */
	public static String getActivityClass(Uri data) {
		// The result is a fully qualified class name, or null when the link is null, has no
		// module, is not "wingame", or matches no branch below.
		if(data == null) return null;
		DeepLinkHelper.DeepLinkInfo info = DeepLinkHelper.getInfo(data);
		if(info.hasModule()) {
			// A null id sends the link to the code branch at the end instead of the per-game
			// branches.
			Integer id = info.getParameterAsInteger();
			if(info.is("wingame")) {
				if(id != null) {
					// win game / parameters
					// /wingame/id/
					// /wingame/id/submodule/subparameter/
					// /wingame/id/submodule/subparameter/subsubmodule/
					// /wingame/id/submodule/subparameter/subsubmodule/subsubparameter/

					if(info.isSubmodule("expired")) {
						// /wingame/id/expired/
						return WinGameExpiredActivity.class.getName();
					}
					
					// The subparameter "custom" picks the custom screen; any other or missing
					// subparameter picks the timer screen.
					if(info.isSubmodule("soon")) {
						// /wingame/id/soon/
						// /wingame/id/soon/custom/
						if(info.isSubparameter("custom")) {
							return WinGameSoonCustomActivity.class.getName();
						}
						else {
							return WinGameSoonTimerActivity.class.getName();
						}
					}
					
					if(info.isSubmodule("noconnection")) {
						// /wingame/id/noconnection/
						return WinGameNoConnectionActivity.class.getName();
					}
					
					// Every session screen needs an integer session id as subparameter; without
					// one nothing here matches and the method ends at the final return null.
					if(info.isSubmodule("sessions")) {
						// /wingame/id/sessions/session_id/fruits/
						// /wingame/id/sessions/session_id/claim/pass/
						// /wingame/id/sessions/session_id/claim/expired/
						// /wingame/id/sessions/session_id/claim/
						// /wingame/id/sessions/session_id/noinvite/
						// /wingame/id/sessions/session_id/invite/info/
						// /wingame/id/sessions/session_id/invite/summary/
						// /wingame/id/sessions/session_id/invite/expired/
						// /wingame/id/sessions/session_id/invite/sent/
						// /wingame/id/sessions/session_id/lost/
						// /wingame/id/sessions/session_id/exclusive-fruits/
						// /wingame/id/sessions/session_id/exclusive-lost/

						Integer session_id = info.getSubparameterAsInteger();
						if(session_id != null) {
							if(info.isSubsubmodule("fruits")) {
								// /wingame/id/sessions/session_id/fruits/
								return WinGameSlotMachineActivity.class.getName();

							}
							else if(info.isSubsubmodule("claim")) {
								// /wingame/id/sessions/session_id/claim/
								// claim prize after winning
								if(info.isSubsubparameter("pass")) {
									// "pass" and then "expired" are tested; any other or missing
									// subsubparameter falls back to the plain claim screen, so
									// "/wingame/12/sessions/34/claim/" gives
									// WinGameWinClaimActivity.
									return WinGameWinClaimPassActivity.class.getName();
								}
								
								if(info.isSubsubparameter("expired")) {
									return WinGameWinClaimExpiredActivity.class.getName();
								}

								return WinGameWinClaimActivity.class.getName();
							}
							else if(info.isSubsubmodule("noinvite")) {
								return WinGameWinNoInviteActivity.class.getName();
							}
							else if(info.isSubsubmodule("invite")) {
								// /wingame/id/sessions/session_id/invite/
								if(info.isSubsubparameter("info")) {
									// An invite link whose subsubparameter is none of info,
									// summary, expired or sent has no fallback here and ends at
									// the final return null.
									return WinGameWinInviteInfoActivity.class.getName();
								}
								
								if(info.isSubsubparameter("summary")) {
									return WinGameWinInviteSummaryActivity.class.getName();
								}

								if(info.isSubsubparameter("expired")) {
									return WinGameWinInviteExpiredActivity.class.getName();
								}

								if(info.isSubsubparameter("sent")) {
									return WinGameWinInviteSentActivity.class.getName();
								}
							}
							else if(info.isSubsubmodule("lost")) {
								// /wingame/id/sessions/session_id/lost/
								if (info.isSubsubparameter("timer")) {
									// "timer" selects the timer variant, anything else the plain
									// lost screen; the exclusive-lost branch below resolves to the
									// same two classes.
									return WinGameLostTimerActivity.class.getName();
								}
								return WinGameLostActivity.class.getName();
							}  
							else if(info.isSubsubmodule("exclusive-fruits")) {
								// /wingame/id/sessions/session_id/exclusive-fruits/
								return WinGameExclusiveSlotMachineActivity.class.getName();
							}
							else if(info.isSubsubmodule("exclusive-lost")) {
								// /wingame/id/sessions/session_id/exclusive-lost/
								if (info.isSubsubparameter("timer")) {
									return WinGameLostTimerActivity.class.getName();
								}
								return WinGameLostActivity.class.getName();
							}
						}
					}
					else {
						// Reached for any submodule except "sessions", because expired, soon and
						// noconnection have already returned; an unlisted submodule here ends with
						// null.
						if(info.isSubmodule("exclusive-code")) {
							// /wingame/id/exclusive-code/
							if(info.isSubparameter("can-not-play")) {
								// The four outcome subparameters are checked in order, and any
								// other value opens the plain exclusive-code screen.
								return WinGameExclusiveCodeCanNotPlayActivity.class.getName();
							}
							if(info.isSubparameter("already-played")) {
								return WinGameExclusiveCodeAlreadyPlayedActivity.class.getName();
							}
							if(info.isSubparameter("already-used")) {
								return WinGameExclusiveCodeAlreadyUsedActivity.class.getName();
							}
							if(info.isSubparameter("complaint-sent")) {
								return WinGameExclusiveCodeComplaintSentActivity.class.getName();
							}
							return WinGameExclusiveCodeActivity.class.getName();
						}
						else if(info.isSubmodule("exclusive-soon")) {
							// /wingame/id/exclusive-soon
							return WinGameExclusiveSoonActivity.class.getName();
						}
						else if(info.isSubmodule("fb-login")) {
							// /wingame/id/fb-login/
							return WinGameFacebookRequiredActivity.class.getName();
						}
						else if(info.isSubmodule("fb-login-rsvp")) {
							// /wingame/id/fb-login-rsvp/
							return WinGameFacebookRsvpRequiredActivity.class.getName();
						}
					}
				}
				else {
					// code activities
					// /wingame/code/subcode/

					if(info.isParameter("code")) {
						// In this branch the parameter slot holds the word "code", so the outcome
						// is read from the submodule as a string; "/wingame/code/used-own-code/"
						// gives WinGamePromoOwnActivity.
						String subcode = info.getSubmoduleAsString();
						if(TextUtils.equals(subcode, "won-already")) {
							// /wingame/code/won-already/
							return WinGamePromoWonAlreadyActivity.class.getName();
						}
						else if(TextUtils.equals(subcode, "used-own-code")) {
							// /wingame/code/used-own-code/
							return WinGamePromoOwnActivity.class.getName();
						}
						else if(TextUtils.equals(subcode, "invited-to-another-session-already")) {
							// /wingame/code/invited-to-another-session-already/
							return null;
						}
						else {
							// Any other subcode, including a missing one, since TextUtils.equals
							// with null is false, falls back to the general promo screen.
							return WinGamePromoActivity.class.getName();
						}
					}
				}
			}
		}
		
		return null;
	}

	@Override
	public String getChangesScreen() {
		// The fixed string "wingame" is returned for this activity and for every subclass that
		// does not override this method.
		return "wingame";
	}
}
