/*
 * A plain platform Activity, not a BaseActivity, whose only job is to show SettingsFragment in
 * R.id.form of the generic layout through the platform FragmentManager. It also publishes a set of
 * preference key names as public string constants, which other code can share. None of these keys
 * is read inside this class.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.bravelin.R;
import com.bravelin.view.fragment.SettingsFragment;

public final class SettingsActivity extends Activity {

	/**
	 * Key names as plain strings. Changing a value makes stored data under the old name
	 * unreachable through these constants.
	 */
	public static final String KEY_INTRO = "preferences_shown_intro";
	public static final String KEY_ONBOARDING = "preferences_onboarding_shown";
	public static final String KEY_ONBOARDING_SESSION = "preferences_onboarding_session";
	public static final String KEY_ONBOARDING_REFERRER = "preferences_onboarding_referrer";
	public static final String KEY_CACHE_SEEDED = "preferences_cache_seeded";
	public static final String KEY_MEETUP_DIALOG_DISPLAYED = "preferences_meetup_dialog_displayed";
	public static final String KEY_NOTIFICATION_PERMISSION_ASKED = "preferences_notification_permission_asked";
	public static final String KEY_LOCATION_PERMISSION_ASKED = "preferences_location_permission_asked";
	public static final String KEY_PREFERENCES_NOTIFICATIONS_DIALOG_OPENED = "preferences_notifications_dialog_opened";
	public static final String KEY_PREFERENCES_FACEBOOK_REQUEST_PERMISSIONS_DIALOG_OPENED = "preferences_facebook_request_permissions_dialog_opened";
	public static final String KEY_PREFERENCES_INFO_PUBLISH_MORE_GROUPS_DIALOG_OPENED = "preferences_info_publish_more_groups_dialog_opened_v2";


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic);

		// Runs on every onCreate, including recreation. A fragment restored by the platform is
		// therefore replaced by a new SettingsFragment.
		getFragmentManager().beginTransaction().replace(R.id.form, new SettingsFragment()).commit();
	}

}
