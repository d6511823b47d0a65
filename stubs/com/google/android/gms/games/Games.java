package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' achievements: the screen is an intent with an action of its own, and
 * unlock and increment write what they were given to the log under the tag "Games". Like the
 * service, unlock and increment throw IllegalStateException when the client is not signed in.
 */
public class Games {
	public static class Achievements {
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		public static void unlock(GoogleApiClient client, String id) {
			signedIn(client);
			Log.i("Games", "unlock " + id);
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			signedIn(client);
			Log.i("Games", "increment " + id + " by " + numSteps);
		}

		private static void signedIn(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("The client is not signed in");
			}
		}
	}
}
