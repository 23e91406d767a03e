/*
 * Checks what OldTale does at start and the static helpers the game calls: the hidden Twitter
 * overlay, the key-hash log, the GCM registration request, billing set-up, the help view with its
 * fade and locale-dependent art, the browser intent, the terminal UUID, the Shift JIS conversion,
 * the keep-screen-on flag and the network check. Every test launches through Host first. Calls
 * whose effect lands on the main looper are followed by Host.idle() before the asserts.
 */
package net.renbetia.oldtale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OldTaleTest {

	@Test
	public void startBuildsTheHiddenTwitterOverlayAsksGcmSetsUpBillingAndReadsTheServerDomain() throws Exception {
		OldTale oldTale = Host.launch();
		FrameLayout frame = Host.frame(oldTale);
		// At start the engine's frame holds only the Twitter overlay, which stays hidden until a
		// Twitter call shows it.
		assertEquals(1, frame.getChildCount());
		assertSame(OldTale.twitterView, frame.getChildAt(0));
		assertEquals(View.INVISIBLE, OldTale.twitterView.getVisibility());
		// The expected hash is the Base64 of the SHA-1 digest of the signature Host installs.
		// Base64.DEFAULT ends the text with a line break, so the whole log message, break
		// included, must match.
		byte[] keyHash = MessageDigest.getInstance("SHA").digest(new Signature("0a1b2c3d").toByteArray());
		assertEquals(Base64.encodeToString(keyHash, Base64.DEFAULT), ShadowLog.getLogsForTag("KeyHash:").get(0).msg);
		// The launch asks for registration by starting a service with the REGISTRATION action
		// aimed at GCMIntentService; PushTest runs that same intent.
		Intent registration = shadowOf(oldTale.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertTrue(OldTale.mHelper.mSetupDone);
		assertEquals(System.getProperty("oldtale.server"), oldTale.serverDomain);
	}

	@Test
	public void helpViewFadesInAndBackPlaysTheCancelSoundFadesItOutAndRemovesIt() throws Exception {
		FrameLayout frame = Host.frame(Host.launch());
		ViewGroup page = startHelpView();
		ViewGroup help = (ViewGroup) page.getParent();
		// Child 0 is the Twitter overlay, so the help view is added above it at index 1.
		assertSame(help, frame.getChildAt(1));
		assertEquals(1000, help.getAnimation().getDuration());
		assertEquals("http://kidsapp.example/help/mbhelp.html", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
		// The page's children are 0 the WebView, 1 the title image and 2 the back button. With the
		// default locale, their first pixels give these two colours.
		assertArt(page, 0xff406848, 0xff2868a8);

		page.getChildAt(2).performClick();
		// Private fields are read by reflection: the help view's SoundPool, then its shadow's list
		// of played sounds, which must hold exactly one play.
		SoundPool sounds = ReflectionHelpers.getField(help, "soundPool");
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(shadowOf(sounds), "playedSounds")).size());
		// The back press starts a fade-out, and the view stays attached until two seconds of
		// looper time have passed. After that only the overlay remains.
		assertSame(help, frame.getChildAt(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void helpViewArtFollowsTheJapaneseLocaleAndTheKanjiSetting() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is switched to Japan before launching and restored in finally, so
		// later tests in this JVM keep theirs.
		Locale.setDefault(Locale.JAPAN);
		try {
			Host.launch();
			assertArt(startHelpView(), 0xff405868, 0xffc06018);
			// With the kanji flag set in the prefs file, a fresh launch must give a third pair of
			// colours.
			RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
					.putBoolean("UDKeyTaleDispJapaneseKanjiTextMode", true).commit();
			Host.launch();
			assertArt(startHelpView(), 0xff584068, 0xffa03878);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Runs the looper so the help view is attached, then returns the first child of the frame's
	 * newest view: the page holding the web view, title and back button.
	 */
	private static ViewGroup startHelpView() {
		OldTale.startHelpView();
		Host.idle();
		FrameLayout frame = Host.frame(OldTale.me);
		return (ViewGroup) ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0);
	}

	/** The title bar and the back button, told apart by their placeholder colours. */
	private static void assertArt(ViewGroup page, int title, int back) {
		assertEquals(title, ((BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable()).getBitmap().getPixel(0, 0));
		assertEquals(back, ((BitmapDrawable) ((ImageView) page.getChildAt(2)).getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void openUrlOpensThePathInTheBrowser() throws Exception {
		OldTale oldTale = Host.launch();
		OldTale.openUrl("http://kidsapp.example/");
		Intent browser = shadowOf(oldTale).getNextStartedActivity();
		// The URL must come back as the data of an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://kidsapp.example/"), browser.getData());
	}

	@Test
	public void uuidIsMadeOnceAndThenAnsweredTheSame() throws Exception {
		Host.launch();
		String uuid = OldTale.uuid();
		// The round trip through UUID.fromString returns the same string only for a well-formed
		// lowercase UUID. The second call must answer the stored value, not a new one.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertEquals(uuid, OldTale.uuid());
	}

	@Test
	public void convertSJIStoUTF8AnswersTheStringReEncoded() throws Exception {
		Host.launch();
		// The second argument is the string's length in chars, 6, and the expected answer is the
		// same text unchanged.
		assertEquals("むかしばなし", OldTale.convertSJIStoUTF8("むかしばなし", 6));
	}

	@Test
	public void setAppSleepClearsOrSetsKeepScreenOn() throws Exception {
		OldTale oldTale = Host.launch();
		// false sets FLAG_KEEP_SCREEN_ON and true clears it; each change is checked after the
		// looper runs.
		OldTale.setAppSleep(false);
		Host.idle();
		assertTrue((oldTale.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		OldTale.setAppSleep(true);
		Host.idle();
		assertEquals(0, oldTale.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void isCommValidAnswersWhetherANetworkIsUp() throws Exception {
		OldTale oldTale = Host.launch();
		// Robolectric's default active network counts as up. Disconnected network info and no info
		// at all both answer false.
		assertTrue(OldTale.isCommValid());
		ConnectivityManager cm = (ConnectivityManager) oldTale.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(OldTale.isCommValid());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(OldTale.isCommValid());
	}
}
