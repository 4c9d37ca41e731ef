/*
 * Drives DealActivity through each task type against the local server. open stores a one-deal
 * list, sets avail and task/update replies whose transactions point at the deal's two tasks, and
 * launches the activity with the deal JSON. Tapping the first task avails the deal and then runs
 * that type's action. Assertions check the started intents, the request bodies the server
 * recorded, and the transaction status and attribute kept by SharedPreferenceHelper. comeBack
 * pauses and resumes the activity so it checks pending tasks again.
 */
package com.obraro.cashking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obraro.cashking.Activities.DealActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.UUID;

public class DealActivityTest extends AppTestBase {

    /**
     * The deal's package_id; installApp registers this name so app-based tasks find the app
     * installed.
     */
    private static final String PKG = "org.example.notes";
    private static final UUID DEAL = UUID.fromString("00000000-0000-0000-0000-0000000000d1");
    /**
     * Ids of the deal's first and second task, used both in the deal JSON and in the task field of
     * the avail transactions.
     */
    private static final String TASK = "00000000-0000-0000-0000-0000000000a1";
    private static final String NEXT = "00000000-0000-0000-0000-0000000000a2";

    private ActivityController<DealActivity> mController;
    private DealActivity mActivity;

    /**
     * Opens DealActivity as DealAdapter does, on a deal whose first task has the given type and a
     * second open-link task, and taps the first task once the server has availed the deal.
     */
    private void openAndTap(String type, String taskAttribute, String transactionAttribute) throws Exception {
        open(type, taskAttribute, transactionAttribute);
        taskButton(0).performClick();
        // Waiting for the loading layout to go GONE waits until the avail reply has been handled,
        // as refusedAvailHidesTheLoadingAndKeepsTheDeal also shows.
        waitFor(() -> mActivity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
    }

    private void open(String type, String taskAttribute, String transactionAttribute) throws Exception {
        // The first task carries the type, attribute and url under test; the second is a plain
        // open-link task. A null taskAttribute is concatenated as the text null, inside quotes.
        String deal = ("{'id':'" + DEAL + "','title':'Notes','package_id':'" + PKG + "','cash_reward':20,'tasks':["
                + "{'id':'" + TASK + "','title':'First','type':'" + type + "','cash_reward':10,'attribute':'" + taskAttribute
                + "','url':'https://example.org/first'},{'id':'" + NEXT + "','title':'Second','type':'open-link','cash_reward':10}]}")
                .replace('\'', '"');
        prefs().setAvailableDeals("[" + deal + "]");
        // transactionAttribute is inserted unquoted, so callers pass either a single-quoted string
        // or the bare word null. Both transactions start as draft with random ids.
        reply("avail", "{'status':'success','transactions':[{'id':'" + UUID.randomUUID() + "','status':'draft','task':'" + TASK
                + "','attribute':" + transactionAttribute + "},{'id':'" + UUID.randomUUID() + "','status':'draft','task':'" + NEXT + "'}]}");
        reply("task/update", "{'status':'success'}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealActivity.class).putExtra(Global.INTENT_EXTRA_DEAL, deal);
        // setup takes the activity through create, start and resume, so its views exist before the
        // first tap.
        mController = Robolectric.buildActivity(DealActivity.class, intent).setup();
        mActivity = mController.get();
    }

    private View taskButton(int index) {
        return ((LinearLayout) mActivity.findViewById(R.id.task_layout)).getChildAt(index).findViewById(R.id.task_button);
    }

    private String status() {
        // Reads the first stored transaction, which the avail reply lists for TASK.
        return prefs().getTransactions(DEAL).get(0).getTaskStatus();
    }

    private Intent started() throws Exception {
        final Intent[] intent = new Intent[1];
        // Uses a one-element array because the lambda cannot assign a local.
        // getNextStartedActivity consumes the intent it returns, so each call sees only newer
        // starts.
        waitFor(() -> (intent[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * The user comes back to the deal, which verifies pending tasks.
     */
    private void comeBack() {
        mController.pause().resume();
    }

    private static void installApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        // A MAIN/LAUNCHER filter gives PKG a launch intent that the app-based tasks can start.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void installTaskOpensTheInstallUrlAndCompletesOnceInstalled() throws Exception {
        // The install URL comes from the transaction attribute, not from the task's url.
        openAndTap("install", null, "'https://store.example/notes'");
        assertEquals("https://store.example/notes", started().getDataString());
        assertEquals("pending", requests.get("task/update").get("status").getAsString());
        // Availing moves the deal from the available list to the local list.
        assertEquals(0, prefs().getAvailableDeals().size());
        assertEquals(DEAL, prefs().getLocalDeals().get(0).getId());

        // Coming back before the package exists leaves the install task pending.
        comeBack();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("pending", status());
        installApp();
        comeBack();
        // Once the package is present, the next check completes the task, which disables its own
        // button and enables the next task's button.
        waitFor(() -> status().equals("completed"));
        assertEquals("completed", requests.get("task/update").get("status").getAsString());
        assertFalse(taskButton(0).isEnabled());
        assertTrue(taskButton(1).isEnabled());
    }

    @Test
    public void openAppTaskLaunchesTheAppAndCompletesOnVerify() throws Exception {
        installApp();
        openAndTap("open-app", null, "null");
        assertEquals(PKG, started().getComponent().getPackageName());
        // Until this is set, a verify request would get the 404 not_found default.
        reply("task/verify", "{'status':'completed'}");
        comeBack();
        waitFor(() -> status().equals("completed"));
        assertTrue(taskButton(1).isEnabled());
    }

    @Test
    public void keepTaskShowsTheDaysLeftUntilTheServerCompletesIt() throws Exception {
        installApp();
        openAndTap("keep", "2", "null");
        assertEquals(PKG, started().getComponent().getPackageName());
        // A pending reply with attribute 1 is stored as the days left and shown with the
        // keep_app_remaining text.
        reply("task/verify", "{'status':'pending','attribute':'1'}");
        comeBack();
        waitFor(() -> "1".equals(prefs().getTransactionAttribute(DEAL, UUID.fromString(TASK))));
        TextView remaining = ((LinearLayout) mActivity.findViewById(R.id.task_layout)).getChildAt(0).findViewById(R.id.task_attribute);
        assertEquals(String.format(mActivity.getString(R.string.keep_app_remaining), "1"), remaining.getText().toString());
        reply("task/verify", "{'status':'completed'}");
        comeBack();
        waitFor(() -> status().equals("completed"));
    }

    @Test
    public void appTaskWithoutTheAppShowsAToastAndTheStore() throws Exception {
        // Without installApp, the keep task shows a toast and opens the store page, and the
        // transaction stays draft.
        openAndTap("keep", "2", "null");
        assertEquals(mActivity.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=" + PKG, started().getDataString());
        assertEquals("draft", status());
    }

    @Test
    public void openLinkTaskOpensTheTaskUrl() throws Exception {
        openAndTap("open-link", null, "null");
        assertEquals("https://example.org/first", started().getDataString());
        assertEquals("pending", status());
    }

    @Test
    public void reviewTaskCopiesTheReviewAndOpensTheStore() throws Exception {
        installApp();
        // The transaction attribute is the text the dialog shows and copies.
        openAndTap("review", null, "'Quick and simple'");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quick and simple", ((TextView) dialog.findViewById(R.id.review_tv)).getText().toString());
        // The positive button copies the dialog text to the clipboard and opens the app's store
        // page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Quick and simple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("market://details?id=" + PKG, started().getDataString());
    }

    /**
     * Sets the usage-stats app-op for this app's uid, which decides whether the use task can read
     * usage.
     */
    private static void usageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void useTaskAsksForUsageAccessThenCountsTheAppsTimeDown() throws Exception {
        installApp();
        usageAccess(AppOpsManager.MODE_IGNORED);
        // Attribute 60 is the seconds of use required. Without usage access the tap opens the
        // usage access settings instead of the app.
        openAndTap("use", "60", "null");
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", started().getAction());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        comeBack();
        // Cleared so that the later task/update check sees only requests made after access was
        // granted.
        requests.clear();
        taskButton(0).performClick();
        assertEquals(PKG, started().getComponent().getPackageName());
        assertEquals("pending", status());

        // With no use yet today, the first tick, after 5 s, takes a zero baseline; the second sees a
        // minute of use.
        long tapped = System.currentTimeMillis();
        // Waits past 7.5 s so that the first tick has taken its zero baseline before any usage is
        // added.
        waitFor(() -> System.currentTimeMillis() - tapped > 7500);
        // Adds 60000 ms of foreground time for today, exactly the 60 s the task asked for.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(PKG)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setTotalTimeInForeground(60000).build());
        waitFor(() -> status().equals("completed"));
        // 60 s required minus 60 s used leaves 0, which is stored as the attribute.
        assertEquals("0", prefs().getTransactionAttribute(DEAL, UUID.fromString(TASK)));
        assertEquals("completed", requests.get("task/update").get("status").getAsString());
    }

    @Test
    public void transactionsOfADealWithNoneStoredAreLeftAlone() {
        // No avail has run in this test, so the deal has no transactions. The setters must leave
        // it unavailed rather than create entries.
        UUID task = UUID.fromString(TASK);
        assertNull(prefs().getTransactionId(DEAL, task));
        prefs().setTransactionStatus(DEAL, task, "completed");
        prefs().setTransactionAttribute(DEAL, task, "30");
        assertFalse(prefs().isDealAvailed(DEAL));
    }

    @Test
    public void refusedAvailHidesTheLoadingAndKeepsTheDeal() throws Exception {
        open("open-link", null, "null");
        // Replaces the success reply set by open, so the tap meets a 409 refusal and HttpHelper
        // passes null transactions.
        reply("avail", 409, "{'status':'refused'}");
        taskButton(0).performClick();
        // Loading shows as soon as the button is tapped, before any reply arrives.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading_layout).getVisibility());
        waitFor(() -> mActivity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertFalse(prefs().isDealAvailed(DEAL));
        // The refusal stops the task action, so no task/update request reaches the server.
        assertFalse(requests.containsKey("task/update"));

        // Up navigation reports itself handled and finishes the activity.
        assertTrue(mActivity.onSupportNavigateUp());
        assertTrue(mActivity.isFinishing());
    }
}
