/*
 * Exercises GCM push: the registration made at first start and the notification a received message
 * produces. Both tests run GCMIntentService directly with the intent it would receive. They then
 * poll with Host.await for up to five seconds for the result: the push server's recorded ids or a
 * posted notification.
 */
package net.renbetia.oldtale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void firstStartRegistersAndTheIdReachesThePushServer() throws Exception {
		OldTale oldTale = Host.launch();
		Intent registration = shadowOf(oldTale.getApplication()).getNextStartedService();
		// The registration intent OldTale started is handed to the service, which must end with a
		// stored id that the push server has received.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		Host.await(() -> Host.push.ids.contains(GCMRegistrar.getRegistrationId(oldTale)));
		assertFalse(GCMRegistrar.getRegistrationId(oldTale).isEmpty());
		assertTrue(Host.push.ids.contains(GCMRegistrar.getRegistrationId(oldTale)));

		// Once an id is stored, a second launch starts no registration service.
		Host.launch();
		assertNull(shadowOf(oldTale.getApplication()).getNextStartedService());
	}

	@Test
	public void messageShowsANotificationWithTheDecodedTextThatOpensOldTale() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The message extra is form-URL-encoded; the expected text below is its decoded form, with
		// each + turned into a space.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A+new+tale%21+%E6%98%94");
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.await(() -> shadowOf(notifications).size() > 0);
		Notification notification = shadowOf(notifications).getNotification(0);
		ShadowNotification shown = shadowOf(notification);
		assertEquals("OldTale", shown.getContentTitle().toString());
		assertEquals("A new tale! 昔", shown.getContentText().toString());
		// The notification's tap intent opens OldTale, and its auto-cancel flag removes the
		// notification when it is tapped.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OldTale.class.getName(), tap.getComponent().getClassName());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}
}
