/*
 * Shared helper for checks and logout: installed-app lookup, usage-stats permission state, mobile
 * and amount validation, and sending the user back to LoginActivity with login details cleared. A
 * single instance built on the application context serves every caller of getInstance.
 */
package com.obraro.cashking;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obraro.cashking.Activities.LoginActivity;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;

import java.util.List;

public class Utility {

    public static Utility sInstance;
    private Context mContext;

    /**
     * Created lazily on the first call; later calls ignore their context argument and return the
     * same instance.
     */
    public static Utility getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new Utility(c.getApplicationContext());
        }
        return sInstance;
    }

    public Utility(Context c) {
        mContext = c;
    }

    public boolean isAppInstalled(String packageName) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = mContext.getPackageManager();
        // Scans every installed application and compares package names exactly; false when none
        // match.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(packageName)) return true;
        }
        return false;
    }

    public boolean isUsageStatsPermissionGranted() {
        boolean granted = false;
        AppOpsManager appOps = (AppOpsManager)mContext.getSystemService(Context.APP_OPS_SERVICE);
        // Below KitKat the check is skipped and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), mContext.getPackageName());
            // MODE_DEFAULT defers to the PACKAGE_USAGE_STATS permission check; any other mode
            // counts as granted only when it is MODE_ALLOWED.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (mContext.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }

        return granted;
    }

    public boolean isNumberValid(String mobile) {
        // Only the length is checked: any ten-character string passes, while nine or eleven
        // characters fail.
        return mobile.length() == Global.MOBILE_NUMBER_LENGTH;
    }

    public boolean isAmountValid(String amount) {
        try {
            // E.g. "20" is valid, while "0" and "-5" are not; "abc" and numbers beyond int range
            // also fail, through NumberFormatException.
            return Integer.parseInt(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void logOutUser(Activity activity) {
        Intent i = new Intent(activity, LoginActivity.class);
        // Login details are cleared before LoginActivity starts, so its stored-token check doesn't
        // send the user straight back to MainActivity.
        SharedPreferenceHelper.getInstance(activity).clearLoginDetails();
        activity.startActivity(i);
        activity.finish();
    }
}
