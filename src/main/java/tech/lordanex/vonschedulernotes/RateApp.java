/*
 * Decides on each app start whether to ask the user to rate the app. app_launched counts launches
 * and stores the first launch time in the "apprater" preferences, and once both the launch and day
 * thresholds are met it calls showRateDialog. The Rate and No Thanks buttons set a flag that makes
 * app_launched return at once on later starts, while Later leaves the counters as they are.
 */
package tech.lordanex.vonschedulernotes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateApp {
    private final static int LAUNCHES_UNTIL_PROMPT = 10;
    private final static int DAYS_UNTIL_PROMPT = 3;
    private  static final String APP_TITLE = "VON Scheduler";
    private  final static String APP_PNAME = "tech.lordanex.vonschedulernotes";


    /**
     * Meant to be called once per launch; after the flag is set it returns before counting.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is stored yet, so the current time becomes the first launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait for enough launches and at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The product is int arithmetic: 3 * 24 * 60 * 60 * 1000 = 259200000 ms, well inside
            // int range.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // Saves the counter even when the dialog is shown. The dialog keeps the same editor so "No
        // Thanks" and "Rate" can commit the flag later.
        editor.apply();
    }

    private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
 final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        builder.setTitle("Rate VON Scheduler");
        builder.setMessage(String.format("If you enjoy using %s, please take a moment to rate it. Thank you for your support!", APP_TITLE));
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a store app, the store's web page is opened.
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW ,Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + APP_PNAME)));
                }
                // Once rated, the prompt is not shown again, as after "No Thanks".
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        // Later only closes the dialog; the count stays above the limit, so the next launch shows
        // it again.
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
