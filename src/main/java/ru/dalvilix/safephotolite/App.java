/*
 * Static helpers for device and app identity, store links and opening URLs from an Activity.
 */
package ru.dalvilix.safephotolite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import ru.dalvilix.safephotolite.util.dialog.DlgOkW;

public class App {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "X" with model "X 100" gives "X 100", and with
        // model "Z1" gives "X Z1"; the check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Throws if the package manager cannot find this app's own package.
     */
    public static String getAppVersionName(Activity context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().
                getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getAppName(Activity context) {
        return (String) context.getPackageManager().
                getApplicationLabel(context.getApplicationInfo());
    }

    public static String getDeveloperName(Activity context){
        return context.getString(R.string.developer_name);
    }

    public static Integer getAppVersionCode(Activity context) throws PackageManager.NameNotFoundException {
        // Reads the older int versionCode field of PackageInfo.
        return context.getPackageManager().
                getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static Uri getMarketUri(Activity context) {
        return Uri.parse(context.getString(R.string.help_safephotolite_link_market));
    }

    public static Uri getMarketUri_All(Activity context) {
        return Uri.parse(context.getString(R.string.help_all_apps_link_market));
    }

    public static void goToLink(Activity context, String url) {
        goToLink(context, Uri.parse(url));
    }

    public static void goToLink(Activity context, Uri url) {
        Intent goToAppActivityIntent = new Intent(Intent.ACTION_VIEW, url);
        // Starts the view only when some activity can handle the URI; otherwise a dialog with the
        // help_no_account message is shown.
        if (context.getPackageManager().queryIntentActivities(goToAppActivityIntent, 0).size() > 0) {
            context.startActivity(goToAppActivityIntent);
        } else
            new DlgOkW(context).message(R.string.help_no_account).show();
    }
}
