// Stand-in for the com.afap utils library, which no registry serves: the app's version name from PackageManager.
package com.afap.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextUtil {

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
