/*
 * Lets the signed-in user change first and last name and profile picture, then uploads them.
 * onCreate fills the form from the "MyPref" preferences, including the stored picture as Base64
 * JPEG. A chooser dialog picks gallery or camera. On API 23+ the chosen file is compressed through
 * LocatorApplication.compressImage and decoded; on older versions a crop activity returns a bitmap
 * that is scaled down. The shared field bmp carries the picture from those results to
 * UpdateProfile, which posts a multipart form. Only on a "success" response are the local
 * UserDatasource and preferences updated and the screen closed.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.UserDatasource;
import com.gallatro.gpstracker.roundedimage.RoundedImageView;
import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.Container;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountActivity extends Activity implements View.OnClickListener {

	private LinearLayout gallery, camera, backtoaccunt;
	private Dialog dialogGalleryCamera;
	private TextView browse, submit;
	private ConnectionDetector cd;
	/**
	 * Request codes that let onActivityResult tell the camera, crop and gallery results apart.
	 */
	private final static int PICK_FROM_CAMERA = 1;
	private final static int CROP_FROM_CAMERA = 2;
	private final static int PICK_FROM_GALLERY = 3;

	private EditText first_name, last_name, email_id;
	private RoundedImageView profile_pic;

	/**
	 * Loaded from preferences in onCreate; isFormDataValid replaces fName and lName with trimmed
	 * form text before upload, Mobile_number names the uploaded JPEG, and emailId is sent as read
	 * from preferences.
	 */
	private String fName, lName, Mobile_number, emailId, ImagePath;

	private SharedPreferences prefs;

	private SharedPreferences.Editor edit;

	/**
	 * File the camera writes into; it must outlive recreation while the camera app is in front, so
	 * it is kept in the saved state.
	 */
	private Uri picUri;
	private int applicationUserId;

	private Bitmap bmp;

	private String response;

	private UserDatasource userDatasource;
	private LocatorApplication locatorApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_account);

		locatorApplication = (LocatorApplication) this.getApplication();
		// database
		userDatasource = new UserDatasource(this);
		// Stays open for the activity's lifetime and is closed in onDestroy.
		userDatasource.open();

		cd = new ConnectionDetector(getApplicationContext());
		prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		edit = prefs.edit();

		first_name = (EditText) findViewById(R.id.edit_acnt_first_name);
		last_name = (EditText) findViewById(R.id.edit_acnt_last_name);
		email_id = (EditText) findViewById(R.id.edit_acnt_email_id);
		submit = (TextView) findViewById(R.id.edit_account_ok);
		browse = (TextView) findViewById(R.id.browse);
		backtoaccunt = (LinearLayout) findViewById(R.id.setting_back_layout);
		profile_pic = (RoundedImageView) findViewById(R.id.edit_account_profile);
		backtoaccunt.setOnClickListener(this);
		submit.setOnClickListener(this);
		browse.setOnClickListener(this);

		fName = prefs.getString("first_name", null);
		lName = prefs.getString("last_name", null);
		Mobile_number = prefs.getString("phone_number", null);
		emailId = prefs.getString("mail", null);

		ImagePath = prefs.getString("image_path", "");
		// "image_path" holds the Base64 (NO_WRAP) of the JPEG bytes saved after an update, not a
		// file path. With none stored the screen opens without a picture.
		byte[] array = Base64.decode(ImagePath, Base64.NO_WRAP);
		Bitmap myImage = BitmapFactory.decodeByteArray(array, 0, array.length);
		// Seeds bmp with the stored image, so submitting without picking a new picture re-uploads
		// the current one. With no stored image bmp is null and UpdateProfile sends an empty one.
		bmp = myImage;

		// Defaults to 0 when no user id is stored; it is sent as the "userID" form field.
		applicationUserId = prefs.getInt("UserId", 0);
		// the camera's output file outlives this instance while the camera app is in front
		if (savedInstanceState != null)
			picUri = savedInstanceState.getParcelable("picUri");

		profile_pic.setImageBitmap(myImage);
		email_id.setText(emailId);
		first_name.setText(fName);
		last_name.setText(lName);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.setting_back_layout:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);

			break;
		case R.id.browse:
			// The dialog is rebuilt on each browse tap, so the gallery and camera fields always
			// refer to the latest dialog's views, which the cases below dismiss.
			DialogGalleryCamera();
			dialogGalleryCamera.show();
			break;

		case R.id.gallery:
			// On API 23+ the pick returns a content Uri that onActivityResult resolves to a file
			// path; older versions instead ask the picker for a cropped bitmap in the "data"
			// extra.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				try {
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							PICK_FROM_GALLERY);

				} catch (ActivityNotFoundException e) {
				}

			} else {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// These extras request a 200x150 crop returned as data; when the result carries no
				// "data" bitmap, onActivityResult only logs it and the picture stays unchanged.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 0);
				intent.putExtra("aspectY", 0);
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 150);

				try {
					intent.putExtra("return-data", true);
					startActivityForResult(
							Intent.createChooser(intent, "Complete action using"),
							PICK_FROM_GALLERY);
				} catch (ActivityNotFoundException e) {
				}
			}
			dialogGalleryCamera.dismiss();
			break;
		case R.id.camera:
			captureImage();
			dialogGalleryCamera.dismiss();
			break;

		case R.id.edit_account_ok:
			// No upload is attempted while offline; validation runs only once connected.
			if (!cd.isConnectingToInternet()) {
				Toast.makeText(EditAccountActivity.this,
						"Not connected to Internet", Toast.LENGTH_SHORT).show();
			} else {
				if (isFormDataValid()) {
					new UpdateProfile().execute();
				}

			}

			break;
		}

	}

	public void DialogGalleryCamera() {
		dialogGalleryCamera = new Dialog(EditAccountActivity.this);
		dialogGalleryCamera.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogGalleryCamera.setContentView(R.layout.dialog_gallery_camera);
		gallery = (LinearLayout) dialogGalleryCamera
				.findViewById(R.id.gallery);
		camera = (LinearLayout) dialogGalleryCamera.findViewById(R.id.camera);
		gallery.setOnClickListener(this);
		camera.setOnClickListener(this);
	}

	private boolean isFormDataValid() {
		boolean isFormDataValidFlag = false;

		fName = first_name.getText().toString().trim();
		lName = last_name.getText().toString().trim();

		// In effect any non-empty trimmed first name passes, digits included, since a non-empty
		// string always has non-zero length; the last name is not checked.
		if (!fName.equals("") && ((fName.length() != 0)
				|| fName.matches("[0-9]*"))) {

			isFormDataValidFlag = true;
		} else {
			Toast.makeText(EditAccountActivity.this, "Enter a valid Name.",
					Toast.LENGTH_SHORT).show();
		}

		return isFormDataValidFlag;
	}

	private void captureImage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Saves into locator/Images under external storage with a millisecond-timestamp name,
			// so each capture gets a new file.
			File folder = new File(Environment.getExternalStorageDirectory()
					.getPath(), "locator/Images");
			folder.mkdirs();
			File uniqueFileName = null;
			if (folder.exists()) {
				uniqueFileName = new File(folder.getAbsolutePath() + "/"
						+ System.currentTimeMillis() + ".jpg");
			}
			// picUri must be set before the camera starts because onActivityResult reads the same
			// file back.
			picUri = Uri.fromFile(uniqueFileName);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
			startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
		} else {
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			picUri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "img_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg"));
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

			try {
				cameraIntent.putExtra("return-data", true);
				startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_FROM_CAMERA:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// compressImage returns the path of a compressed copy, which is decoded into
					// bmp; the full-size camera file is then deleted.
					String filename = locatorApplication.compressImage(picUri
							.getPath());
					bmp = BitmapFactory.decodeFile(filename);
					profile_pic.setImageBitmap(bmp);
					File uniqueFileName = new File(picUri.getPath());
					if (uniqueFileName.exists()) {
						uniqueFileName.delete();
					}
				} else {
					// Older versions crop the captured file first; the result arrives as
					// CROP_FROM_CAMERA.
					doCrop();
				}

				break;

			case CROP_FROM_CAMERA:
				// The crop activity returns its bitmap in the "data" extra, which is scaled to 100
				// px wide before display and upload.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap grayScaleImage = (Bitmap) extras
							.getParcelable("data");
					bmp = getResizedBitmap(grayScaleImage, 100);
					profile_pic.setImageBitmap(bmp);
					grayScaleImage.recycle();
				}
				// The captured file is deleted whether or not the crop returned a bitmap.
				File uniqueFileName = new File(picUri.getPath());
				if (uniqueFileName.exists()) {
					uniqueFileName.delete();
				}
				break;

			case PICK_FROM_GALLERY:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Uri selectedImage = data.getData();
					// The picked Uri is resolved to a file path through the MediaStore DATA column
					// so compressImage can read it as a file.
					String[] filePath = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(selectedImage,
							filePath, null, null, null);
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePath[0]);
					String picturePath = c.getString(columnIndex);
					c.close();
					String filename = locatorApplication
							.compressImage(picturePath);
					Log.d("tag", filename);
					bmp = BitmapFactory.decodeFile(filename);
					profile_pic.setImageBitmap(bmp);

				}

				else {
					Bundle extras2 = data.getExtras();

					if (extras2 == null) {
						Log.d("tag", "extras null ");
					}
					if (extras2 != null) {
						Bitmap photo1 = (Bitmap) extras2.getParcelable("data");
						if (photo1 == null) {
							Log.d("tag", "bitmap null ");
						} else {
							bmp = getResizedBitmap(photo1, 100);
							profile_pic.setImageBitmap(bmp);
							photo1.recycle();
						}
					}
				}
				break;
			}
		}

	}

	/**
	 * Launches the first activity that answers the crop action explicitly; when none exists,
	 * list.get(0) throws IndexOutOfBoundsException, which is caught, so no crop runs and the
	 * picture stays unchanged.
	 */
	private void doCrop() {

		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setType("image/*");
			cropIntent.setData(picUri);
			cropIntent.putExtra("outputX", 200);
			cropIntent.putExtra("outputY", 200);
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("return-data", true);

			List<ResolveInfo> list = getPackageManager().queryIntentActivities(
					cropIntent, 0);
			Intent i = new Intent(cropIntent);
			ResolveInfo res = list.get(0);
			i.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			startActivityForResult(i, CROP_FROM_CAMERA);

		}

		catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}

	/**
	 * maxSize fixes the width, not the longer side: any image with positive size has a ratio above
	 * 0. For example, 400x300 gives ratio 1.33 and becomes 100x75, while 300x400 gives ratio 0.75
	 * and becomes 100x133.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float) width / (float) height;
		if (bitmapRatio > 0) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	//class to update profile
	private class UpdateProfile extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private boolean successUpdateData;
		private boolean isConnectedToServer;
		private HttpParams httpParameters;
		private HttpResponse httpResponse;
		/**
		 * Only the connection timeout is set, at 5000 ms.
		 */
		private int timeoutConnection = 5000;
		private DefaultHttpClient httpClient;
		private HttpPost httpPost;
		private MultipartEntity reqEntity;
		private byte[] myImage;
		private String newImagePath;

		/**
		 * Runs on the UI thread when submit creates the task, so it captures bmp and the name
		 * fields as they are at that moment. The picture is JPEG at quality 100; with bmp null,
		 * myImage stays zero-length and an empty file part is sent.
		 */
		public UpdateProfile() {
			httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			httpPost = new HttpPost(Container.UPDATE_PROFILE_URL);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (bmp != null)
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			myImage = bos.toByteArray();
			ByteArrayBody bab = new ByteArrayBody(myImage, Mobile_number
					+ ".jpg");
			reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("imagefile", bab);
			// Sent to the server as the image location, built from the user image URL and the
			// phone number.
			newImagePath = Container.URL_USER_IMAGE + Mobile_number + ".jpg";
			try {
				reqEntity.addPart("requestForUpdateProfile", new StringBody(
						"yes"));
				reqEntity.addPart("firstName", new StringBody(fName));
				reqEntity.addPart("lastName", new StringBody(lName));
				reqEntity.addPart("email", new StringBody(emailId));
				reqEntity.addPart("userID", new StringBody(String
						.valueOf(applicationUserId)));
				reqEntity.addPart("imagePath", new StringBody(newImagePath));

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(EditAccountActivity.this);
			pDialog.setTitle("Please Wait..");
			pDialog.setMessage("Connecting...");
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				httpPost.setEntity(reqEntity);
				// isConnectedToServer is set only after execute returns, so a failure to connect
				// leads to "Unable to connect", while a bad body or a non-"success" response leads
				// to "Something went wrong".
				httpResponse = httpClient.execute(httpPost);
				isConnectedToServer = true;
				String res = EntityUtils.toString(httpResponse.getEntity());
				JSONObject json_object = new JSONObject(res);
				// Written to the activity's field from the background thread.
				response = json_object.getString("response");
				if ("success".equals(response))
					successUpdateData = true;

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isConnectedToServer) {
				if (successUpdateData) {

					// The database and preferences receive the same bytes that were uploaded;
					// "image_path" stores them as NO_WRAP Base64, which onCreate decodes the next
					// time the screen opens.
					userDatasource.update(fName, lName, myImage,
							applicationUserId);

					edit = prefs.edit();

					String byteImage = Base64.encodeToString(myImage,
							Base64.NO_WRAP);

					edit.putString("image_path", byteImage);
					edit.putString("first_name", fName);
					edit.putString("last_name", lName);
					edit.commit();

					Toast.makeText(getApplicationContext(),
							"Updated profile Successfully.", Toast.LENGTH_SHORT)
							.show();
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);

				} else
					Toast.makeText(getApplicationContext(),
							"Something went wrong,plz try later.",
							Toast.LENGTH_SHORT).show();

			} else
				Toast.makeText(getApplicationContext(),
						"Unable to connect now,plz try later.",
						Toast.LENGTH_SHORT).show();

			// The progress dialog is dismissed on every outcome, after any finish().
			pDialog.dismiss();

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output Uri so a result delivered to a recreated activity still finds
		// the file.
		outState.putParcelable("picUri", picUri);
	}

	@Override
	public void onBackPressed() {
		// Leaves with the same slide animation as the on-screen back button.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userDatasource.close();
	}
}
