package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.gallatro.gpstracker.services.GCMNotificationIntentService;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocatorApplication extends Application {

	/**
	 * Returns the number in libphonenumber's INTERNATIONAL format (the form stored in
	 * user.mobile_no), or null when it is not a valid number. With useDefaultRegion false the
	 * number must carry its own "+code"; with true a number without one is read in the network
	 * country.
	 */
	public String getContactInInternationalFormat(String number, boolean useDefaultRegion, Context context) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String region = "";
		if (useDefaultRegion) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			region = telephonyManager.getNetworkCountryIso().toUpperCase();
		}
		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, region);
			if (phoneUtil.isValidNumber(phoneNumber)) {
				return phoneUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Downloads the image at imagePath. When that fails the bytes of the bundled
	 * user_default_icon are returned instead, so the result is never null.
	 */
	public byte[] getImageData(String imagePath) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse httpResponse = httpClient.execute(new HttpGet(imagePath.replace(" ", "%20")));
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toByteArray(httpResponse.getEntity());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			InputStream is = getResources().openRawResource(R.drawable.user_default_icon);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	@SuppressLint("SimpleDateFormat")
	public String getSystemCurrentTime() {
		return new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(new Date());
	}

	/**
	 * Cancels the app's notifications: id 0 (invitations, members, help) and the chat one.
	 */
	public void clearNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		notificationManager.cancel(GCMNotificationIntentService.NOTIFICATION_ID);
	}

	/**
	 * Decodes the picture at path at a reduced size (halved until its longer side is under 400
	 * pixels) and writes it as a new JPEG file in the app's files directory. Returns that file's
	 * path.
	 */
	public String compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize >= 400) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		File file = new File(getFilesDir(), "profile_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}
}
