package com.google.android.gms.common.api;

import android.util.Log;

/**
 * Stand-in for Play Games' client: sign-in is not rebuilt. connect() signs in at once and
 * isConnected() says so.
 */
public class GoogleApiClient {
	private boolean connected = false;

	public void connect() {
		Log.v("GoogleApiClient", "connect");
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
