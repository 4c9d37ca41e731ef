/*
 * Counts down how long the deal's app must stay in use, and passes the task once that stored
 * countdown in seconds reaches zero. onExecute gets usage access where the platform needs it,
 * seeds the countdown from the task attribute, launches the app and starts a timer. Every five
 * seconds the timer runs checkAppInUse on the UI thread. That method subtracts measured foreground
 * time, saves the remaining seconds, and stops the timer when time runs out or use ends. onVerify
 * passes only when the saved value equals the zero string resource.
 */
package com.obraro.cashking.Tasks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;
import com.obraro.cashking.R;
import com.obraro.cashking.Utility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class UseTask extends OfflineTask {

    /**
     * Package of the deal's app, read from preferences on each execute and matched against usage
     * stats or process names.
     */
    private String mPackageName;
    private ActivityManager mActivityManager;
    private Timer mTimer;
    /**
     * Total foreground milliseconds seen on the previous tick; it is reset to -1 on each execute.
     */
    private long mUsageStatValue;

    UseTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId, task, callback);
    }

    @Override
    protected void onExecute() {
        // On API 21 and up, usage stats need the user's usage access. Without it the method only
        // opens that settings screen and returns, so the task must be executed again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Utility.getInstance(mContext).isUsageStatsPermissionGranted()) {
                mContext.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                return;
            }
        }

        super.onExecute();
        /* Initialize the remaining time for usage if not initialized */
        if (SharedPreferenceHelper.getInstance(mContext).getTransactionAttribute(mDealId, mTask.getId()) == null) {
            // Only the first execution seeds the countdown; later ones resume from the saved
            // remaining seconds.
            SharedPreferenceHelper.getInstance(mContext).setTransactionAttribute(mDealId, mTask.getId(), mTask.getAttribute());
        }
        mPackageName = SharedPreferenceHelper.getInstance(mContext).getPackageId(mDealId);
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (Utility.getInstance(mContext).isAppInstalled(mPackageName)) {
            Intent i = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
            mContext.startActivity(i);
            // Cancelling the old timer stops a repeated execute from running two timers against
            // one countdown.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // Minus one means no baseline yet, so the first tick only records usage, even when
            // that usage is zero.
            mUsageStatValue = -1;
            // The first tick comes after 5 s, then every 5 s. Timer threads cannot show toasts, so
            // work is posted to the UI thread; mContext must therefore be an Activity, or the cast
            // throws.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkAppInUse();
                        }
                    });
                }
            }, 5000, 5000);
        } else {
            Toast.makeText(mContext, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAppInUse() {
        // Fallback when the stored attribute is null or not a number, since parseInt throws
        // NumberFormatException for both.
        int timeToUse = Global.DEFAULT_TIME_TO_USE;
        try {
            timeToUse = Integer.parseInt(SharedPreferenceHelper.getInstance(mContext).getTransactionAttribute
                    (mDealId, mTask.getId()));
        } catch (NumberFormatException ignored) {
            /* Use default usage time */
        }
        boolean stopTimer = false;
        int timeRemaining = timeToUse;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Daily buckets covering the last 24 hours; foreground time for the package is summed
            // across every returned bucket.
            @SuppressWarnings("ResourceType")
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - DateUtils.DAY_IN_MILLIS, time);
            long timeUsed = 0;
            for (UsageStats usageStat : appList) {
                if (usageStat.getPackageName().equals(mPackageName)) {
                    timeUsed += usageStat.getTotalTimeInForeground();
                }
            }
            long timeDiff = 0;
            if (mUsageStatValue != -1) {
                timeDiff = (timeUsed - mUsageStatValue);
            }
            timeRemaining = timeToUse - (int) (timeDiff / 1000);
            mUsageStatValue = timeUsed;
            if (timeDiff > 0) {
                stopTimer = true;
            }
        } else {
            // Before API 21, each tick that finds the app's process in the foreground counts as
            // five seconds of use.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
            boolean appActive = false;
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(mPackageName)) {
                        timeRemaining -= 5;
                        appActive = true;
                    }
                }
            }

            if (!appActive) { /* App is no longer in foreground */
                stopTimer = true;
            }
        }
        // Keeps the count on 5 s steps: 48 becomes 45. A negative value such as -7 becomes -5 and
        // is then clamped to 0.
        timeRemaining -= timeRemaining % 5; /* keep track of 5 sec periods */
        if (timeRemaining < 0) {
            timeRemaining = 0;
        }
        // Warns only when tracking ends early with time still left.
        if (timeRemaining != 0 && stopTimer) {
            Toast.makeText(mContext, String.format(mContext.getString(R.string.use_app_incomplete_toast), timeRemaining),
                    Toast.LENGTH_SHORT).show();
        }

        // Saved on every tick so that onVerify and a later execute both see the current countdown.
        SharedPreferenceHelper.getInstance(mContext).setTransactionAttribute(mDealId, mTask.getId(),
                Integer.toString(timeRemaining));

        /* When time remaining is zero or foreground app is closed, stop timer */
        if (timeRemaining == 0 || stopTimer) {
            // The callback is notified as pending either way, and verification runs only once the
            // countdown is zero.
            mTimer.cancel();
            mCallback.onResponse(Global.TASK_STATUS.PENDING);
            if (timeRemaining == 0) {
                verify();
            }
        }
    }

    @Override
    protected boolean onVerify() {
        // Compares the stored countdown with the zero string resource, so a missing attribute
        // never passes.
        String attribute = SharedPreferenceHelper.getInstance(mContext).getTransactionAttribute(mDealId, mTask.getId());
        return attribute != null && attribute.equals(mContext.getString(R.string.zero));
    }
}
