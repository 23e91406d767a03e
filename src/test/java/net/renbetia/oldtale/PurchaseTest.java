/*
 * Checks point and tale purchases made through OldTale's static request calls, the billing helper
 * mHelper and the game server. Results are read from what the game's native side logs under the
 * tag "game". Tests switch the helper's state with setPaying and mSetupDone. Reports add up within
 * a test, so assertAlert takes the expected running count.
 */
package net.renbetia.oldtale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private OldTale oldTale;
	private String terminal;

	@Before
	public void setUp() throws Exception {
		oldTale = Host.launch();
		// Every request in a test is made for this launch's terminal UUID.
		terminal = OldTale.uuid();
	}

	@Test
	public void paidPointPurchaseIsConsumedAndTheServersPointsReachTheGame() throws Exception {
		OldTale.mHelper.setPaying(true);
		OldTale.requestPointPurchaseing(terminal, "point100");
		Host.idle();
		OldTale.requestPointPurchaseing(terminal, "point50");
		Host.idle();
		// Each success line carries the running total, then the amount just bought: 100 and 100,
		// then 100 + 50 = 150 and 50.
		assertEquals(List.of("nativePointPurchaseSucceed 100 100", "nativePointPurchaseSucceed 150 50"), game());
	}

	@Test
	public void pointPurchaseFailsUnpaidOnAServerErrorWithoutBillingAndWithoutNetwork() throws Exception {
		// Without setPaying(true) the purchase fails quietly, with a nativePurchaseFailed report
		// but no alert.
		OldTale.requestPointPurchaseing(terminal, "point100");
		Host.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("nativePurchaseFailed"), game());

		OldTale.mHelper.setPaying(true);
		// An unknown product id makes the server fail, which is reported with the communication
		// alert.
		OldTale.requestPointPurchaseing(terminal, "point");
		assertAlert("", "You have failed to communicate.", 2);

		OldTale.mHelper.mSetupDone = false;
		OldTale.requestPointPurchaseing(terminal, "point100");
		assertAlert("Unsupported App billing", "Your terminal does not support the app billing.", 3);

		shadowOf((ConnectivityManager) oldTale.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		OldTale.requestPointPurchaseing(terminal, "point100");
		assertAlert("", "You have failed to communicate.", 4);
	}

	@Test
	public void talePurchaseGoesToTheServerAfterBillingOrAtOnceWhenOwned() throws Exception {
		OldTale.mHelper.setPaying(true);
		OldTale.requestPointPurchaseing(terminal, "point30");
		Host.idle();
		// With payment on, the tale purchase reaches the server after billing. With
		// setPaying(false) the repeat counts as owned and goes to the server at once, and it gives
		// the same report.
		OldTale.requestTalePurchaseing(terminal, "tale0307", 3, 7);
		Host.idle();
		OldTale.mHelper.setPaying(false);
		OldTale.requestTalePurchaseing(terminal, "tale0307", 3, 7);
		Host.idle();
		assertEquals(List.of("nativePointPurchaseSucceed 30 30", "nativePointTaleSucceed 30 0 3 7", "nativePointTaleSucceed 30 0 3 7"), game());
	}

	/**
	 * reports is the cumulative count in this test, and its last entry must be the failure. In the
	 * failure test that count runs 1 for the unpaid request, then 2, 3 and 4.
	 */
	private static void assertAlert(String title, String message, int reports) {
		Host.idle();
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, alert.getTitle().toString());
		assertEquals(message, alert.getMessage().toString());
		assertEquals(reports, game().size());
		assertEquals("nativePurchaseFailed", game().get(reports - 1));
	}

	/** What the game's native side received, as the stand-in libgame reports it. */
	private static List<String> game() {
		return ShadowLog.getLogsForTag("game").stream().map(log -> log.msg).collect(Collectors.toList());
	}
}
