/*
 * Shows the system splash screen while the activity sets up theming, the database and Clarity,
 * then moves the user on after 10 ms or on the first touch, whichever comes first. The splash
 * stays up while keep is true, and jump clears it on every way out, whether it moves on or stops
 * early. jump lets deep-link handling and Mock.mockActivity run first, checking isFinishing after
 * each so that a step which finished the activity stops the move. It then starts either the intent
 * FcmManager builds from an offline notification click or LoginFacebookActivity, and finishes.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;

import com.bravelin.BaseApplication;
import com.bravelin.Mock;
import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.push.fcm.FcmManager;
import com.bravelin.session.Session;
import com.bravelin.stats.clarity.ClarityManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.tracking.ReferralManager;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.facebook.applinks.AppLinkData;

import timber.log.Timber;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before jump runs on its own; a touch can trigger it sooner.
	 */
	private static final long SPLASH_TIME = 10L;

	Handler mHandler;
	private View mRoot;
	/**
	 * Read by the keep-on-screen condition; the splash stays visible until jump sets this to
	 * false.
	 */
	private boolean keep = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// installSplashScreen has to run before super.onCreate, and requestWindowFeature has to
		// run before setContentView, so this order must be kept.
		SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
		splashScreen.setKeepOnScreenCondition(()->keep);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mRoot = findViewById(R.id.root);
		setUI();
		initialize();

		mHandler = new Handler();
		mHandler.postDelayed(this::jump, SPLASH_TIME);
	}

	private void setUI() {
		boolean darkMode = ViewHelper.isDarkMode(this, false);
		UITheme theme = UITheme.buildDefault(this, darkMode);
		BaseActivity.setStatusBarColor(theme.getBackgroundColor()
				, !theme.isDark()
				, getWindow());
		ViewHelper.setBackgroundColorInt(mRoot, theme.getBackgroundColor());
	}

	/**
	 * Consumes every touch so none reaches the views, and uses it to jump early; later calls after
	 * finish stop at the isFinishing check.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		jump();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		jump();
		return true;
	}

	private void initialize() {
		BaseApplication.initDB();
		ClarityManager.instance().initClarity();
	}

	private void jump() {
		if (isFinishing()) {
			keep = false;
			return;
		}
		detectDeepLink(getIntent());
		if (isFinishing()) {
			keep = false;
			return;
		}
		Mock.mockActivity(this);
		if (isFinishing()) {
			keep = false;
			return;
		}

		// A non-null intent from the notification handler replaces the default login screen as the
		// next destination.
		Intent intent = FcmManager.handleAppOfflineNotificationClickIntent(this);
		if (intent == null) {
			startActivity(new Intent(this, LoginFacebookActivity.class));
		} else {
			startActivity(intent);
		}

		keep = false;
		// A throw from finish is only logged, so the splash does not crash at this point.
		try {
			finish();
		} catch (Throwable e) {
			Timber.e(e);
		}
	}

	/**
	 * Returns true if the Firebase handler reported handling the link or the deferred Facebook
	 * fetch was started. The Facebook fetch runs only while the referrer-called flag is unset. Its
	 * callback sets that flag, stores the promotion code and sends a referral with the session
	 * token, and does nothing more when no link data arrives.
	 */
	public boolean detectDeepLink(Intent intent) {
		boolean called = FirebaseDynamicLinksManager.handleIntent(this);
		if (!ReferrerReceiver.getFacebookReferrerCalled()) {
			AppLinkData.fetchDeferredAppLinkData(this, appLinkData -> {
				ReferrerReceiver.setFacebookReferrerCalled(true);
				if (appLinkData == null) {
					return;
				}
				String promotionCode = appLinkData.getPromotionCode();
				ReferrerReceiver.store(this, promotionCode);
				ReferralManager.send(this, Session.instance().getToken());
			});
			called = true;
		}
		return called;
	}
}
