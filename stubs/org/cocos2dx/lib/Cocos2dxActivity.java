/*
 * Stand-in for the Cocos2d-x engine's activity: no GL view and no engine, only the frame layout
 * that the game's Java views are added to and the static context that its callbacks use.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;
	protected FrameLayout framelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		framelayout = new FrameLayout(this);
		setContentView(framelayout);
	}

	public static Context getContext() {
		return sContext;
	}
}
