/*
 * Boots the game's Android activity: after the engine activity records itself, it builds one Play
 * Games client, hands it with the activity to BBHook, shows the cross-promo, and connects the
 * client only when the activity starts.
 */
package com.obleria.game;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.obleria.utils.BBHook;
import com.obleria.utils.NSCrossPromo;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start: sets BBHook and NSCrossPromo going and signs Play Games in.
 */
public class MainActivity extends Cocos2dxActivity {
	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGoogleApiClient = new GoogleApiClient();
		BBHook.init(this, mGoogleApiClient);
		NSCrossPromo.display(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}
}
