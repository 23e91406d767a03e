/*
 * Stand-in for the GCM client library's service: hands registration, unregistration, error and
 * message intents to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes each intent to one callback, storing or clearing the registration id through GCMRegistrar
 * first; unlike the library, it ignores the sender ids and never retries errors.
 */
public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			GCMRegistrar.setRegistrationId(this, registrationId);
			onRegistered(this, registrationId);
		} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
		} else {
			onError(this, intent.getStringExtra(EXTRA_ERROR));
		}
	}
}
