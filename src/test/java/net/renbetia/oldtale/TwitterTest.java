package net.renbetia.oldtale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.renbetia.twitter.TwitterLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private OldTale oldTale;
	private SharedPreferences settings;
	private final List<Integer> finished = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		oldTale = Host.launch();
		settings = oldTale.getSharedPreferences("Twitter_seting", Context.MODE_PRIVATE);
		OldTale.twitterView.setTwitterFinishListener(finished::add);
	}

	@Test
	public void callTwitterConnectsThroughTwitterLoginThenPostsFromTheOverlay() throws Exception {
		OldTale.callTwitter("some text");
		connect();
		assertEquals("available", settings.getString("status", ""));
		assertFalse(settings.getString("oauth_token", "").isEmpty());
		assertFalse(settings.getString("oauth_token_secret", "").isEmpty());
		assertEquals(View.VISIBLE, OldTale.twitterView.getVisibility());
		assertEquals("some text", OldTale.twitterView.tweetText.getText().toString());
		assertEquals("131 more characters", ((TextView) tweetPage().getChildAt(1)).getText().toString());

		tweetPage().findViewById(1).performClick();
		assertEquals("some text", Host.twitter.statuses.get(Host.twitter.statuses.size() - 1));
		closeAlert("You posted a message.");
		assertEquals(List.of(3), finished);
		assertClosed();
	}

	@Test
	public void connectedCallTwitterOpensTheOverlayWhereARefusedPostStaysAndCancelCloses() throws Exception {
		OldTale.callTwitter(null);
		connect();
		assertEquals(View.INVISIBLE, OldTale.twitterView.getVisibility());

		OldTale.callTwitter("");
		Host.idle();
		assertNull(shadowOf(oldTale).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, OldTale.twitterView.getVisibility());
		tweetPage().findViewById(1).performClick();
		closeAlert("You failed to post messages.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(finished.isEmpty());
		assertEquals(View.VISIBLE, OldTale.twitterView.getVisibility());

		tweetPage().findViewById(0).performClick();
		assertEquals(List.of(3), finished);
		assertClosed();
	}

	@Test
	public void disconnectTwitterForgetsTheTokensSoTheNextCallConnectsAgain() throws Exception {
		OldTale.callTwitter(null);
		connect();
		oldTale.disconnectTwitter();
		assertFalse(settings.contains("oauth_token") || settings.contains("oauth_token_secret") || settings.contains("status"));
		OldTale.callTwitter("some text");
		Host.idle();
		assertEquals(TwitterLogin.class.getName(), shadowOf(oldTale).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void twitterLoginLeftWithoutAVerifierFinishesCancelled() throws Exception {
		OldTale.callTwitter(null);
		Host.idle();
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, shadowOf(oldTale).getNextStartedActivityForResult().intent).setup().get();
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadedUrl()));
		assertFalse(login.isFinishing());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "myapp://oauth?denied=1"));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	/**
	 * The connection that callTwitter starts, with the browser's part: TwitterLogin's page goes to
	 * the stand-in's authorize page, which sends it on to the callback.
	 */
	private void connect() throws Exception {
		Host.idle();
		ShadowActivity.IntentForResult started = shadowOf(oldTale).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, started.intent).setup().get();
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location")));
		assertTrue(login.isFinishing());
		shadowOf(oldTale).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Host.idle();
	}

	private static ViewGroup tweetPage() {
		return (ViewGroup) OldTale.twitterView.getChildAt(2);
	}

	private static void closeAlert(String message) {
		Host.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void assertClosed() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, OldTale.twitterView.getVisibility());
	}
}
