package net.renbetia.oldtale;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -q test -Dtest=Start): OldTale launched from the manifest's launcher entry in
 * Robolectric, its host here, with the stand-in servers up and the settings pointing at them;
 * prints what its screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		OldTale oldTale = Host.launch();
		System.out.println("OldTale started. Its screen holds:");
		print(Host.frame(oldTale), "  ");
		System.out.println("Key hash logged: " + ShadowLog.getLogsForTag("KeyHash:").get(0).msg.trim());
		System.out.println("GCM registration asked: " + shadowOf(oldTale.getApplication()).getNextStartedService());
		System.out.println("Billing set up: " + OldTale.mHelper.mSetupDone);
		System.out.println("Game server, from nativeGetServerDomain: " + oldTale.serverDomain);
		OldTale.startHelpView();
		Host.idle();
		System.out.println("After startHelpView(), the screen holds:");
		print(Host.frame(oldTale), "  ");
	}

	private static void print(View view, String indent) {
		String shows = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
				: view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
		System.out.println(indent + view.getClass().getName() + shows + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
