/*
 * Counts app starts in the RateThisApp preferences and, once enough starts have built up, shows a
 * dialog asking the user to rate the app on the store. onStart must run first: it raises the
 * stored launch count and copies the count and the opt-out flag into static fields that
 * shouldShowRateDialog reads. Choosing Rate opens the store page and stores an opt-out. Choosing
 * Later or cancelling the dialog erases the count, so counting starts again from zero.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Date;

public class RateForce {


    public static final boolean DEBUG = false;


    private static final String TAG = RateForce.class.getSimpleName();

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    /**
     * onStart installs this threshold in sConfig on every call, overriding any config passed to
     * init.
     */
    private static final int CRITERIA_lAUNCH_TIMES = 12;
    private static Config sConfig = new Config();
    /**
     * Copies of the stored values taken by the last onStart; writes made by the dialog reach them
     * only at the next onStart.
     */
    private static int mLaunchTimes = 0;
    private static boolean mOptOut = false;


    public static class Config {

        private int mCriteriaLaunchTimes;

        /**
         * Delegates with (7, 10); the two-argument constructor keeps only the launch count, so
         * this default needs 10 starts.
         */
        public Config() {
            this(7, 10);
        }

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }

        public Config(int criteriaLaunchTimes) {
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }

        public void setTitle(int resourceId) {
        }

        public void setMessage(int resourceId) {
        }


    }


    public static void init(Config config) {
        sConfig = config;
    }


    public static void onStart(Activity context) {
        sConfig = new Config(CRITERIA_lAUNCH_TIMES);
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        // The count is read, raised by one and committed, so the first start after install or
        // after a reset stores 1.
        int launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        launchTimes++;
        editor.putInt(KEY_LAUNCH_TIMES, launchTimes);
        log("Launch times; " + launchTimes);
        editor.commit();


        Date date_firstLaunch = new Date(pref.getLong(KEY_INSTALL_DATE, 0));


        // Read back after the commit so the static copy matches what was just stored.
        mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false);

        printStatus(context);
    }


    /**
     * Returns whether the dialog was shown; isFinish is passed through so each way of leaving the
     * dialog can also finish the activity.
     */
    public static boolean showRateDialogIfNeeded(final Activity context, boolean isFinish) {
        boolean isRate = false;
        if (shouldShowRateDialog()) {
            isRate = true;
            showRateDialog(context, isFinish);
        }
        return isRate;
    }


    private static boolean shouldShowRateDialog() {
        // With a threshold of 12, a count of 11 gives false and a count of 12 or more gives true;
        // an opt-out gives false whatever the count.
        return !mOptOut && mLaunchTimes >= sConfig.mCriteriaLaunchTimes;
    }


    @SuppressWarnings("deprecation")
    public static void showRateDialog(final Activity activity, final boolean isFinish) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        TextView buttonRateNow = (TextView) dialog.findViewById(R.id.rateNowButton);
        buttonRateNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String appPackage = activity.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
                activity.startActivity(intent);
                // The opt-out is stored after the store page is started, so later onStart calls
                // load true and shouldShowRateDialog stays false.
                setOptOut(activity, true);
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
        TextView buttonLater = (TextView) dialog.findViewById(R.id.rateLaterButton);
        buttonLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removing the count means the next onStart stores 1, so with the threshold of 12
                // the dialog can show again from the twelfth start after this.
                clearSharedPreferences(activity);
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }


        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                clearSharedPreferences(activity);
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }


    /**
     * KEY_OPT_OUT is left in place, so only the counting restarts.
     */
    private static void clearSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
    }


    private static void setOptOut(Context context, boolean optOut) {


        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
    }


    private static void printStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
        log("Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
        log("Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
    }

    private static void log(String message) {
        // DEBUG is a constant false, so this logs nothing.
        if (DEBUG) Log.v(TAG, message);
    }


}
