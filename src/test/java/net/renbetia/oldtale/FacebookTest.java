/*
 * Drives OldTale's static Facebook calls and checks the dialogs they raise. Each test starts from
 * a launched OldTale with its session closed and opens a session with or without a message. The
 * feed dialog is read through feed(), where child 0 shows the message, child 1 is Share and child
 * 2 is Close. Share and a connection failure each end in an alert, while Close ends with no alert.
 */
package net.renbetia.oldtale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private OldTale oldTale;

	@Before
	public void setUp() throws Exception {
		oldTale = Host.launch();
		// The session is static, so it is closed first to make each test start with
		// isOpenFacebook() false, whatever an earlier test in this JVM left open.
		OldTale.closeFacebookSession();
	}

	@Test
	public void openFacebookSessionWithMessageShowsTheFeedDialogWhoseShareAlertsThePost() {
		assertFalse(OldTale.isOpenFacebook());
		OldTale.openFacebookSessionWithMessage("some text");
		assertTrue(OldTale.isOpenFacebook());
		assertEquals("some text", ((TextView) feed().getChildAt(0)).getText().toString());
		feed().getChildAt(1).performClick();
		assertEquals("You posted a message.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void closedFeedDialogAlertsNothingAndAFailedOneAlertsTheFailure() {
		OldTale.openFacebookSessionWithMessage("some text");
		// The dialog is kept here because feed() asserts that the latest dialog is still showing,
		// which no longer holds after Close.
		Dialog feed = ShadowDialog.getLatestDialog();
		feed().getChildAt(2).performClick();
		assertFalse(feed.isShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With no active network the dialog completes with an error before it shows, so the
		// failure alert comes straight from this call.
		shadowOf((ConnectivityManager) oldTale.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		OldTale.openFacebookSessionWithMessage("some text");
		assertEquals("You failed to post messages.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void nullMessageOnlyOpensTheSessionAndCloseFacebookSessionClosesIt() {
		OldTale.openFacebookSessionWithMessage(null);
		assertTrue(OldTale.isOpenFacebook());
		// A null message opens the session but raises no feed dialog.
		assertNull(ShadowDialog.getLatestDialog());
		OldTale.closeFacebookSession();
		assertFalse(OldTale.isOpenFacebook());
	}

	private static ViewGroup feed() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		// The content view's single child is the layout that WebDialog.show() built.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}
}
