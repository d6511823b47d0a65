package com.secrethq.utils;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Stand-in for the engine's services bridge: only the share calls that BBHook makes. Each opens
 * Android's share sheet with the given text, from the running activity.
 */
public class PTServicesBridge {

	public static void openShareWidget(String text) {
		share(text);
	}

	public static void openShareChallengeWidget(String text) {
		share(text);
	}

	private static void share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Cocos2dxActivity.getContext().startActivity(Intent.createChooser(intent, null));
	}
}
