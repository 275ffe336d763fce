/*
 * Settings screen that shows the user's name, phone number and profile picture from the "MyPref"
 * preferences, and offers rows that open the circle, account and battery-saving screens. Logging
 * out goes through a confirmation dialog whose buttons share the activity's onClick with the
 * screen's own rows. The dialog field is assigned only in showLogoutDialog, so the button cases
 * run only after that dialog has been shown. Confirming sets log_out, stops the tracker service,
 * clears the notification through the application object, and restarts at the launcher in a fresh
 * task. onResume re-reads the name and picture, so preference changes made while another screen
 * was in front appear on return.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatro.gpstracker.roundedimage.RoundedImageView;
import com.gallatro.gpstracker.services.GPSTrackerService;

public class ActivitySettings extends Activity implements View.OnClickListener {
    private LinearLayout circleOption, account, logOut, batterySavingLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Dialog dialogLoggedOut;
    private TextView name, mobile_number;
    private RoundedImageView profilePic;
    /**
     * The cast in onCreate requires the app's Application object to be a LocatorApplication.
     */
    private LocatorApplication locatorApplication;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_setting);
        locatorApplication = (LocatorApplication) getApplication();
        profilePic = (RoundedImageView) findViewById(R.id.profile_pic);
        name = (TextView) findViewById(R.id.name);
        mobile_number = (TextView) findViewById(R.id.mobile_setting);
        circleOption = (LinearLayout) findViewById(R.id.circle_option);
        account = (LinearLayout) findViewById(R.id.account);
        logOut = (LinearLayout) findViewById(R.id.log_out);
        batterySavingLayout=(LinearLayout) findViewById(R.id.llBatterySaving);
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.setting_back_layout);
        // This is the same preferences file whose log_out flag the splash screen reads to choose
        // its route.
        prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // With null defaults, a missing value displays as "Name: null" or "Mobile No: null".
        String firstName = prefs.getString("first_name", null);
        String mobileNo = prefs.getString("phone_number", null);
        name.setText("Name: " + firstName);
        mobile_number.setText("Mobile No: " + mobileNo);
        circleOption.setOnClickListener(this);
        account.setOnClickListener(this);
        logOut.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        batterySavingLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_back_layout:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            // Runs only from the dialog built in showLogoutDialog, which is the sole place
            // dialogLoggedOut is assigned.
            case R.id.btnOk_log_out:
                dialogLoggedOut.dismiss();
                // commit writes log_out synchronously, so the next splash start routes to the
                // launcher and not the main screen.
                editor.putBoolean("log_out",true);
                editor.commit();
                Intent serviceIntent = new Intent(getApplicationContext(),GPSTrackerService.class);
                getApplicationContext().stopService(serviceIntent);
                locatorApplication.clearNotification(this);
                Intent intent = new Intent(ActivitySettings.this, ActivityLauncher.class);
                // NEW_TASK combined with CLEAR_TASK empties the current task, so Back cannot
                // return to screens that were open before logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.btnCancel_log_out:
                dialogLoggedOut.dismiss();
                break;
            case R.id.circle_option:
                Intent in = new Intent(ActivitySettings.this, CircleActivity.class);
                startActivity(in);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.account:
                Intent in3 = new Intent(ActivitySettings.this, ActivityAccount.class);
                startActivity(in3);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.llBatterySaving:
                Intent batteryIntent = new Intent(ActivitySettings.this, ActivityBatterySaving.class);
                startActivity(batteryIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.log_out:
                showLogoutDialog();
                break;
        }
    }

    public void showLogoutDialog() {
        // A new dialog is built on each logout tap, replacing the earlier reference.
        dialogLoggedOut = new Dialog(this);
        dialogLoggedOut.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLoggedOut.setContentView(R.layout.dialog_log_out);
        // The transparent window background leaves only the dialog layout's own shape visible.
        dialogLoggedOut.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView btnOk = (TextView) dialogLoggedOut.findViewById(R.id.btnOk_log_out);
        TextView btnCancel = (TextView) dialogLoggedOut.findViewById(R.id.btnCancel_log_out);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        dialogLoggedOut.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only name and picture are refreshed here; the phone number is set once in onCreate.
        String firstName = prefs.getString("first_name", null);
        // image_path holds the picture's bytes as Base64 without line wraps, decoded here into a
        // Bitmap; with none stored the view shows no picture.
        byte[] array = Base64.decode(prefs.getString("image_path", ""), Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
        profilePic.setImageBitmap(bitmap);
        name.setText("Name: " + firstName);
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the on-screen back layout, including the slide-out animation.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
