/*
 * Checks OldTale's Twitter flow. callTwitter fetches a request token and starts TwitterLogin for a
 * result. Once the verifier comes back, it stores tokens and a status in the Twitter_seting
 * preferences, then shows the overlay, whose tweet page posts or cancels. The overlay's finish
 * listener records each finishing code in finished. A ProxySelector hook rejects network use on
 * the main thread and records each other thread that connects. Uncaught thread exceptions are
 * gathered so that background failures can be asserted on.
 */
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
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.renbetia.twitter.TwitterLogin;

import org.junit.After;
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
	/**
	 * The codes the overlay's finish listener reports, in order.
	 */
	private final List<Integer> finished = new ArrayList<Integer>();
	/**
	 * Copy-on-write because connecting threads add to it while the test thread iterates it.
	 */
	private final List<Thread> networkThreads = new CopyOnWriteArrayList<Thread>();
	private final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
	/**
	 * The JVM-wide default, kept so the hook's select can delegate to it and tearDown can put it
	 * back.
	 */
	private final ProxySelector proxySelector = ProxySelector.getDefault();

	/**
	 * Android's rule for an app that targets SDK 11 or more, which Robolectric leaves out: a network
	 * call on the main thread throws. The threads that use the network and what ends one are kept.
	 */
	@Before
	public void setUp() throws Exception {
		oldTale = Host.launch();
		settings = oldTale.getSharedPreferences("Twitter_seting", Context.MODE_PRIVATE);
		OldTale.twitterView.setTwitterFinishListener(finished::add);
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new NetworkOnMainThreadException();
				}
				networkThreads.add(Thread.currentThread());
				return proxySelector.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxySelector.connectFailed(uri, address, e);
			}
		});
		// Exceptions on network threads would otherwise only be printed; they are collected so
		// tests can assert that none happened.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
	}

	@After
	public void tearDown() {
		// Both hooks are JVM-wide, so leaving them set would carry the main-thread rule and the
		// collector into later test classes.
		ProxySelector.setDefault(proxySelector);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void callTwitterConnectsThroughTwitterLoginThenPostsFromTheOverlay() throws Exception {
		OldTale.callTwitter("some text");
		connect();
		// Host.await gives up after about five seconds without failing, so the assertions below
		// are what catch a flow that never finished.
		Host.await(() -> OldTale.twitterView.getVisibility() == View.VISIBLE);
		assertEquals("available", settings.getString("status", ""));
		assertFalse(settings.getString("oauth_token", "").isEmpty());
		assertFalse(settings.getString("oauth_token_secret", "").isEmpty());
		assertEquals(View.VISIBLE, OldTale.twitterView.getVisibility());
		assertEquals("some text", OldTale.twitterView.tweetText.getText().toString());
		assertEquals("131 more characters", ((TextView) tweetPage().getChildAt(1)).getText().toString());

		// The view with id 1 on the tweet page posts. The alert must be dismissed before the
		// finish code arrives and the overlay hides.
		tweetPage().findViewById(1).performClick();
		closeAlert("You posted a message.");
		assertEquals("some text", Host.twitter.statuses.get(Host.twitter.statuses.size() - 1));
		assertEquals(List.of(3), finished);
		assertClosed();
	}

	@Test
	public void connectedCallTwitterOpensTheOverlayWhereARefusedPostStaysAndCancelCloses() throws Exception {
		OldTale.callTwitter(null);
		connect();
		// A null text connects but leaves the overlay hidden.
		assertEquals(View.INVISIBLE, OldTale.twitterView.getVisibility());

		// With tokens now stored, the call starts no login and shows the overlay at once. The
		// server refuses the empty text, so the failure alert comes, nothing finishes and the
		// overlay stays.
		OldTale.callTwitter("");
		Host.idle();
		assertNull(shadowOf(oldTale).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, OldTale.twitterView.getVisibility());
		tweetPage().findViewById(1).performClick();
		closeAlert("You failed to post messages.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(finished.isEmpty());
		assertEquals(View.VISIBLE, OldTale.twitterView.getVisibility());

		// The view with id 0 cancels and finishes with the same code, 3, as a post.
		tweetPage().findViewById(0).performClick();
		assertEquals(List.of(3), finished);
		assertClosed();
	}

	@Test
	public void disconnectTwitterForgetsTheTokensSoTheNextCallConnectsAgain() throws Exception {
		OldTale.callTwitter(null);
		connect();
		oldTale.disconnectTwitter();
		// All three keys must be removed, not just emptied.
		assertFalse(settings.contains("oauth_token") || settings.contains("oauth_token_secret") || settings.contains("status"));
		OldTale.callTwitter("some text");
		awaitStartedActivity();
		assertEquals(TwitterLogin.class.getName(), shadowOf(oldTale).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aRequestTokenThatCannotBeFetchedStartsNoLogin() throws Exception {
		String requestTokenURL = System.getProperty("twitter4j.oauth.requestTokenURL");
		// The unknown path makes the request-token fetch fail on its network thread. The property
		// is restored before the assertions, so a failure cannot leak it into other tests.
		System.setProperty("twitter4j.oauth.requestTokenURL", requestTokenURL + "/unknown");
		try {
			OldTale.callTwitter("some text");
			awaitNetworkThreadsEnded();
		} finally {
			System.setProperty("twitter4j.oauth.requestTokenURL", requestTokenURL);
		}
		// The failure must be handled on that thread, with no exception escaping and no
		// TwitterLogin started.
		assertEquals(List.of(), uncaught);
		assertNull(shadowOf(oldTale).getNextStartedActivityForResult());
	}

	/** The account page, which the program never shows: its login button's thread signs in with xAuth. */
	@Test
	public void anAccountLoginClosesTheOverlayOutsideModeOneAndItsThreadEndsCleanly() throws Exception {
		// Registers the name and password the Twitter server accepts for the xAuth login below.
		Host.twitter.accounts.put("oldtale", "secret");
		// Mode 0 shows the account page, child 1 of the overlay, whose view with id 1 logs in.
		OldTale.twitterView.callTwitter(0);
		OldTale.twitterView.userText.setText("oldtale");
		OldTale.twitterView.passText.setText("secret");
		((ViewGroup) OldTale.twitterView.getChildAt(1)).findViewById(1).performClick();
		awaitNetworkThreadsEnded();
		assertEquals(List.of(), uncaught);
		// This login finishes with code 1, unlike the tweet page's 3.
		assertEquals(List.of(1), finished);
		assertClosed();
	}

	@Test
	public void twitterLoginLeftWithoutAVerifierFinishesCancelled() throws Exception {
		OldTale.callTwitter(null);
		awaitStartedActivity();
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, shadowOf(oldTale).getNextStartedActivityForResult().intent).setup().get();
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// The first page TwitterLogin loads is not the callback, so the client lets the WebView
		// load it and the activity stays open.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadedUrl()));
		assertFalse(login.isFinishing());
		// A callback without oauth_verifier finishes without setResult, so the result stays the
		// default, RESULT_CANCELED.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "myapp://oauth?denied=1"));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	/**
	 * The connection that callTwitter starts, with the browser's part: TwitterLogin's page goes to
	 * the stand-in's authorize page, which sends it on to the callback.
	 */
	private void connect() throws Exception {
		awaitStartedActivity();
		ShadowActivity.IntentForResult started = shadowOf(oldTale).getNextStartedActivityForResult();
		// OldTale asks for the login with request code 1000.
		assertEquals(1000, started.requestCode);
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, started.intent).setup().get();
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// The authorize page is fetched on a pool thread, because the test thread is the main
		// looper's thread and the ProxySelector hook would throw there.
		String callback = CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
				// Redirects are not followed, so the callback URL carrying the verifier is read
				// from the Location header instead of being loaded.
				authorize.setInstanceFollowRedirects(false);
				return authorize.getHeaderField("Location");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).get();
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		assertTrue(login.isFinishing());
		// Delivers TwitterLogin's result to OldTale as the system would. The access token is then
		// fetched on another thread, and "status" appears in the settings once the token is
		// stored.
		shadowOf(oldTale).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Host.await(() -> settings.contains("status"));
	}

	private void awaitNetworkThreadsEnded() throws InterruptedException {
		// The non-empty check stops the wait from ending before any thread has connected at all.
		Host.await(() -> !networkThreads.isEmpty() && networkThreads.stream().noneMatch(Thread::isAlive));
	}

	private void awaitStartedActivity() throws InterruptedException {
		// Peeking leaves the started activity in place for the getNextStartedActivityForResult
		// call that follows.
		Host.await(() -> shadowOf(oldTale).peekNextStartedActivityForResult() != null);
	}

	private static ViewGroup tweetPage() {
		// Child 2 of the overlay is the tweet page, where the view with id 1 posts and id 0
		// cancels.
		return (ViewGroup) OldTale.twitterView.getChildAt(2);
	}

	private static void closeAlert(String message) throws InterruptedException {
		// Waits for the alert with this exact message, since an older alert can still be the
		// latest one when the wait begins.
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage());
		// The positive button dismisses the alert, and idle then runs what the app does after it.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void assertClosed() {
		// One second of main-looper time lets the overlay finish closing before its visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, OldTale.twitterView.getVisibility());
	}
}
