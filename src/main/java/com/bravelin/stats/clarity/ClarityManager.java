/*
 * Starts the Clarity session-recording client and passes it the current user id and screen names.
 * It is a lazily created process-wide singleton. isStarted becomes true only in the
 * session-started callback, so until Clarity reports a session, setUser and setScreen do nothing
 * and getSessionId returns null. When a session starts, the callback re-applies the user from the
 * current Session.
 */
package com.bravelin.stats.clarity;

import android.os.Build;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.session.Session;
import com.microsoft.clarity.Clarity;
import com.microsoft.clarity.ClarityConfig;
import com.microsoft.clarity.models.LogLevel;

import kotlin.Unit;

public class ClarityManager {
	private static final String CLARITY_PROJ_ID = "YOUR_CLARITY_PROJECT_ID";
	private boolean isStarted = false;
	private static ClarityManager THIS;
	public static ClarityManager instance() {
		if (THIS == null) {
			THIS = new ClarityManager();
		}
		return THIS;
	}
	private ClarityManager() {
	}

	public void initClarity() {
		// Below Android 10 (Q) nothing is initialized, so isStarted stays false and every other
		// method stays a no-op.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || TextUtils.isEmpty(CLARITY_PROJ_ID)) 
			return;
		
		ClarityConfig config = new ClarityConfig(CLARITY_PROJ_ID);
		config.setLogLevel(LogLevel.None);
		Clarity.setCustomTag("Flavor", "production");
		
		// Marks the manager ready, then pushes the current session user.
		Clarity.setOnSessionStartedCallback(sessionId -> {
			isStarted = true;
			refreshUser();
			return Unit.INSTANCE;
		});
		Clarity.initialize(BaseApplication.getAppContext(), config);	
	}
	
	public void setUser(LoginResponse user) {
		if (!isStarted) return;

		// A null user, a null id or an id of 0 is reported as "anonymous"; an id of 42 becomes
		// "42".
		String uid = user != null && user.id != null && user.id != 0 ? String.valueOf(user.id) : "anonymous";
		Clarity.setCustomUserId(uid);
	}
	
	public void setScreen(String name) {
		if (!isStarted) return;
		Clarity.setCurrentScreenName(name);
	}
	
	public String getSessionId() {
		if (!isStarted) return null;
		return Clarity.getCurrentSessionId();
	}

	private void refreshUser() {
		if (!isStarted) return;
		setUser(Session.instance().get());
	}
}
