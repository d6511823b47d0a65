package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity; the engine is not rebuilt. It only keeps the
 * running activity, which the PTServicesBridge stand-in starts its share sheet from.
 */
public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
