/*
 * Stand-in for the Facebook SDK's Session (sign-in service): a session opens at once, with no login
 * screen and no token from Facebook.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession = null;
	private SessionState state = SessionState.OPENED;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	/** No login screen is started, so no result is this session's. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
