/*
 * Answers whether the device has a connected network right now, by asking the system
 * ConnectivityManager through the context given at construction.
 */
package com.gallatro.gpstracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	/**
	 * True when the device has a connected network.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the lookup gives null, and that counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}
}
