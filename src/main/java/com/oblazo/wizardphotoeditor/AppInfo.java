/*
 * Counts app launches in the "apprater" preferences, remembers when the current version was first
 * run, and every third launch offers a dialog to rate or share the app until the user opts out.
 * recordLaunch must run before daysSinceFirstLaunch, because it fills the static
 * versionFirstLaunch that the latter reads. The other static methods read the package's version
 * code and name, open store pages or a share chooser; the dialog's rate and share buttons route
 * back into them. recordLaunch and shareApp cast the given context to MainActivity.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

// AppInfo - shared helper class for Google Play Store app page info.

public abstract class AppInfo
{
    /**
     * Milliseconds timestamp; stays 0 until recordLaunch runs, and while it is 0
     * daysSinceFirstLaunch returns 0.
     */
    public static long versionFirstLaunch; // first launch date of the current version

    public static long recordLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Missing keys read as 0, so the very first call yields launch_count 1 and takes the
        // current time as the first launch date.
        long launch_count = settings.getLong("launch_count", 0) + 1;
        long date_firstLaunch = settings.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
        }


        // Launches since the rate dialog was last shown; it is reset to 0 when the dialog appears,
        // which makes the dialog come back every third launch.
        long launch_subCount = settings.getLong("launch_subCount", 0) + 1;

        // The version code is also stored on the activity, so the context must be a MainActivity.
        int versionCode = AppInfo.getVersionCode(context);
        // store current version
        ((MainActivity)context).versionCode = versionCode;
        int lastRunVersion = settings.getInt("last_run_version", 0);
        // A fresh install reads last_run_version 0, so any positive version code counts as new on
        // the very first run; an equal or lower code does not.
        boolean newVersion = (versionCode > lastRunVersion);

        versionFirstLaunch = settings.getLong("date_firstLaunch_current_version", 0);
        // The per-version start time is reset only when the version code went up; otherwise the
        // stored value is kept.
        if (newVersion) {
            versionFirstLaunch = System.currentTimeMillis();
        }

        // check dont show again
        if (!settings.getBoolean("dontshowagain", false)) {

            // With launch_subCount stored as 2, this launch makes it 3, the dialog is shown and 0
            // is saved below.
            if (launch_subCount >= 3) {
                if (System.currentTimeMillis() >= date_firstLaunch) {
                    showRateDialog(context, editor);
                    launch_subCount = 0;
                }

            }
        }
        // Everything is written in one commit after the dialog is built; the dialog's never button
        // later commits through this same editor.
        editor.putLong("launch_count", launch_count);
        editor.putLong("launch_subCount", launch_subCount);
        editor.putInt("last_run_version", versionCode);
        editor.putLong("date_firstlaunch", date_firstLaunch);
        editor.putLong("date_firstLaunch_current_version", versionFirstLaunch);
        editor.commit();

        // launch count used to control new version info showing
        // -launch_count - means new version
        // +launch_count - means same version
        if (newVersion) {
            // E.g. the fifth launch right after an update returns -5, and the sixth returns 6.
            return -launch_count;
        }
        return launch_count;
    }


    public static int daysSinceFirstLaunch(){
        if (versionFirstLaunch > 0) {
            long diff = (System.currentTimeMillis() - versionFirstLaunch);
            // Integer division truncates, so 47 hours elapsed counts as 1 day.
            int days = (int) (diff / (1000 * 60 * 60 * 24)); // ms * s * m * h
            return days;
        }
        return 0;
    }


    /**
     * Returns 0 if the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Returns an empty string if the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:OblaZo"));
        context.startActivity(intent);
    }

    public static void openRatePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.oblazo.wizardphotoeditor"));
        context.startActivity(intent);
    }

    public static void shareApp(Context context) {
        // The same text, with the store link appended, is shown as an in-app message and also sent
        // as the plain-text share body.
        String text = context.getResources().getString(R.string.help__share_txt)+
                "\nhttps://play.google.com/store/apps/details?id=com.oblazo.wizardphotoeditor";
        ((MainActivity)context).showMessage(text);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.help__share_via)));
    }

    /**
     * Rate and share leave the dialog open; later only dismisses it; never also stores
     * dontshowagain, so recordLaunch stops offering the dialog.
     */
    public static void showRateDialog(Context context, SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_share);
        dialog.setCancelable(true);


        ImageView btnRate = (ImageView) dialog.findViewById(R.id.loRateApp);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfo.openRatePage(context);
            }
        });

        ImageView btnShare = (ImageView) dialog.findViewById(R.id.loShareApp);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfo.shareApp(context);
            }
        });

        TextView btnRateLater = (TextView) dialog.findViewById(R.id.loRateLater);
        btnRateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView btnRateNever = (TextView) dialog.findViewById(R.id.loRateNever);
        btnRateNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null editor the opt-out is not saved and only the dismiss happens.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
