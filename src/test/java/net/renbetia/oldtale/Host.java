package net.renbetia.oldtale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;
import server.PushServer;
import server.TwitterServer;

/**
 * The host's part, for the tests and the start: the stand-in servers up with the settings pointing
 * at them, the app's signature that a phone would have, and OldTale launched from the manifest's
 * launcher entry.
 */
final class Host {
	static GameServer game;
	static PushServer push;
	static TwitterServer twitter;

	private Host() {
	}

	static OldTale launch() throws Exception {
		if (game == null) {
			game = GameServer.start();
			push = PushServer.start();
			twitter = TwitterServer.start();
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a1b2c3d") };
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		OldTale oldTale = (OldTale) Robolectric.buildActivity(activity, launcher).setup().get();
		idle();
		return oldTale;
	}

	/** The engine's frame layout, which the game's Java views are added to. */
	static FrameLayout frame(Activity activity) {
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most five seconds of other threads' work. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}
}
