/*
 * Passes events from the cocos2d-x game to Google Play Games achievements and to the share
 * widgets. init must run first, because every other method reads the activity and API client it
 * stores, and onGenericEvent, onGameOver and the error paths dereference the activity.
 * handleHookUrl strips the hook prefix and hands the rest to onGenericEvent, which picks an action
 * by key and runs it on the UI thread. onGameOver increments progress achievements and
 * onSubmitScore unlocks score thresholds, and both do so only while the client is connected.
 */
package com.obleria.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.secrethq.utils.PTServicesBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BBHook {
	public static final String HOOK_PREFIX = "#HOOK_";
	/**
	 * Request code passed with the achievements screen intent, so the activity's result callback
	 * can tell this result apart.
	 */
	public static final int REQUEST_ACHIEVEMENTS = 5001;
	private static final String TAG = "BBHook";
	private static Context mContext;

	private static Cocos2dxActivity activity;
	private static GoogleApiClient mGoogleApiClient;
	private static Boolean recording = false;

	public static void init(Cocos2dxActivity cocosActivity , GoogleApiClient googleApi) {
		Log.v(TAG, "init BBHook activity");
		activity = cocosActivity;
		mGoogleApiClient = googleApi;
	}

	public static void handleHookUrl(String url) {

		Log.v(TAG, "Handling hook url " + url);
		// replace removes every occurrence of the prefix, not only a leading one, so "#HOOK_Share"
		// becomes "Share".
		final String key = url.replace(HOOK_PREFIX, "");
		onGenericEvent(key);
	}

	public static void onGenericEvent(final String key) {
		Log.v(TAG, "generic event " + key);

		if (key.equals("Start")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		else if (key.equals("Acheivments")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "PTServicesBridge  -- Show Achievements ");
					// When not connected, this only starts connecting; the achievements screen is
					// not opened afterwards, so the player has to trigger the event again.
					if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
						activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);

					}else {
						Log.e(TAG, "Google play Services is not sigend");
						if (mGoogleApiClient != null) {
							mGoogleApiClient.connect();
						}
					}
				}
			});
		}

		else if (key.equals("Share")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "PTServicesBridge  -- Show Share ");

										PTServicesBridge.openShareWidget("Bet you can't out jump me in this new arcade game #TempleJump! game.example");

				}
			});
		}
		else if (key.startsWith("CHALLENGE")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "PTServicesBridge  -- Show Challenge Share ");

					// The whole key, including its "CHALLENGE" start, is passed on to the
					// challenge widget.
					PTServicesBridge.openShareChallengeWidget(key);

				}
			});
		}
	}


	public static void onGameOver() {


		Log.v(TAG, "onGameOver ");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Each game over adds one step to four incremental achievements; nothing is
				// recorded while disconnected.
				if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

					Games.Achievements.increment (mGoogleApiClient,  "ACHIEVEMENT_ID_6", 1);
					Games.Achievements.increment (mGoogleApiClient,  "ACHIEVEMENT_ID_7", 1);
					Games.Achievements.increment (mGoogleApiClient,  "ACHIEVEMENT_ID_8", 1);
					Games.Achievements.increment (mGoogleApiClient,  "ACHIEVEMENT_ID_9", 1);

				}else {
					Log.e(TAG, "Google play Servioces is not signed");
				}
			}
		});
	}

	public static void onSubmitScore(int score) {

		Log.v(TAG, "onSubmitScore ");

		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
			Log.e(TAG, "Google play Services is not signed");
			return;
		}

		// Thresholds are strict and checked independently, so a score of 130 passes the first
		// three checks (>24, >49, >124) and unlocks all three achievements on the same call.
		if (score > 24) {

			//first trophy

			Games.Achievements.unlock (mGoogleApiClient, "ACHIEVEMENT_ID_1");
		}

		if (score > 49) {

			// 50 points
			Games.Achievements.unlock (mGoogleApiClient, "ACHIEVEMENT_ID_2");
		}

		if (score > 124) {

			// 125 points
			Games.Achievements.unlock (mGoogleApiClient, "ACHIEVEMENT_ID_3");
		}

		if (score > 249) {

			// 250 points
			Games.Achievements.unlock (mGoogleApiClient, "ACHIEVEMENT_ID_4");
		}

		if (score > 999) {

			// 1000 points
			Games.Achievements.unlock (mGoogleApiClient, "ACHIEVEMENT_ID_5");
		}



	}

}
