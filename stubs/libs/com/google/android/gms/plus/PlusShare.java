// Stand-in for Google Play services' com.google.android.gms.plus.PlusShare: its Builder gives a
// plain ACTION_SEND intent carrying the type, the text (EXTRA_TEXT) and the content URL.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	private PlusShare() {
	}

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity launchingActivity) {
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
