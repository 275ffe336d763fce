// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar: the stand-in GCM
// client needs nothing from the device or the manifest, so both checks pass.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}
}
