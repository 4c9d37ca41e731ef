/*
 * Robolectric tests for the main screen. Each test sets a canned body for the deals request
 * through the base class, builds MainActivity, and waits for the reply to reach prefs or the
 * views. The tests then check the two tabs, the balance subtitle, menu navigation, the maintenance
 * dialog, logout on a 401, replies that arrive after the screen is destroyed, and which deals each
 * tab lists. The helpers build that JSON and find a tab's list view by its fragment class.
 */
package com.obraro.cashking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.obraro.cashking.Activities.DealActivity;
import com.obraro.cashking.Activities.LoginActivity;
import com.obraro.cashking.Activities.MainActivity;
import com.obraro.cashking.Activities.ShareActivity;
import com.obraro.cashking.Activities.WalletActivity;
import com.obraro.cashking.Fragments.AvailableFragment;
import com.obraro.cashking.Fragments.OfferFragment;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.TaskTransaction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MainActivityTest extends AppTestBase {

    /**
     * Single-quoted JSON for one deal with a single open-app task worth 30; its package name is
     * the one the installed-app test fakes as present.
     */
    static final String DEAL_A = "{'id':'00000000-0000-0000-0000-00000000000a','title':'Notes','short_description':'Try Notes',"
            + "'package_id':'org.example.notes','cash_reward':30,'tasks':[{'id':'00000000-0000-0000-0000-0000000000a1',"
            + "'title':'Open','type':'open-app','cash_reward':30}]}";
    /**
     * Second deal derived by text replacement: ids ending ...0a and ...a1 become ...0b and ...b1,
     * and Notes/notes become Weather/weather, so it has its own ids, title and package.
     */
    static final String DEAL_B = DEAL_A.replace("0a", "0b").replace("a1", "b1").replace("Notes", "Weather").replace("notes", "weather");

    /**
     * Builds a deals reply from the given status and the deal bodies joined into the array;
     * balance 120 and both referral texts are fixed, which tests assert as ₹120, '2 friends
     * joined' and 'Use code MYCODE'.
     */
    private static String deals(String status, String... deals) {
        return "{'status':'" + status + "','deals':[" + String.join(",", deals) + "],'balance':120,"
                + "'history':[],'referral_message':'2 friends joined','referral_campaign':'Use code MYCODE'}";
    }

    /**
     * Runs MainActivity through setup so its fragments and views exist before any lookup.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Finds the fragment of the given class among those the fragment manager holds and returns its
     * list, failing with an AssertionError if that tab was never attached.
     */
    private ListView list(MainActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return (ListView) fragment.getView().findViewById(R.id.listview);
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    @Test
    public void mainShowsBothTabsTheBalanceAndOpensADeal() throws Exception {
        reply("deals", deals("normal", DEAL_A));
        final MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // Two pages: available deals first and offers second.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.tab_available), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.tab_offers), pager.getAdapter().getPageTitle(1));

        // Polling for the subtitle waits until the deals reply has been applied, so the prefs and
        // list checks below see its data.
        waitFor(() -> "₹120".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        assertEquals("2 friends joined", prefs().getReferralMessage());
        ListView available = list(activity, AvailableFragment.class);
        assertEquals(1, available.getAdapter().getCount());

        // Builds row 0 straight from the adapter so its button can be clicked without any
        // scrolling or layout.
        View row = available.getAdapter().getView(0, null, available);
        row.findViewById(R.id.deal_avail_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the deal serialised with Gson, and decoding it back shows the Notes deal
        // was passed.
        Deal deal = new Gson().fromJson(intent.getStringExtra(Global.INTENT_EXTRA_DEAL), Deal.class);
        assertEquals("Notes", deal.getTitle());
    }

    @Test
    public void menuOpensTheWalletAndShareScreens() {
        MainActivity activity = start();
        // Each click is checked against the next started intent before the following click, so the
        // two intents are read in order.
        shadowOf(activity).clickMenuItem(R.id.action_wallet);
        assertEquals(WalletActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void availableTabDropsInstalledAppsAndShowsNoOffers() throws Exception {
        // Marks the Notes package as installed on the shadow package manager, so the only deal in
        // the reply should be filtered out of the available tab.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        reply("deals", deals("normal", DEAL_A));
        final MainActivity activity = start();
        // Waits on the stored deals rather than on the view, because the list is empty either way
        // and could not show when the reply arrived.
        waitFor(() -> prefs().getAvailableDeals() != null);
        assertEquals(0, list(activity, AvailableFragment.class).getAdapter().getCount());
        // The list's parent holds the empty-state layout that must be shown in its place.
        View tab = (View) list(activity, AvailableFragment.class).getParent();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_offer_layout).getVisibility());
    }

    @Test
    public void deactiveStatusShowsTheMaintenanceDialog() throws Exception {
        // A body with only the deactive status and no deals or balance.
        reply("deals", "{'status':'deactive'}");
        MainActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click before checking that the activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownTokenLogsTheUserOut() throws Exception {
        // A non-default token that the 401 reply must reset.
        prefs().setToken("stale");
        // A 401 with logged_out should end the screen, start LoginActivity and put the stored
        // token back to its default.
        reply("deals", 401, "{'status':'logged_out'}");
        final MainActivity activity = start();
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Global.PREF_TOKEN_DEFAULT, prefs().getToken());
    }

    @Test
    public void repliesAfterTheScreenClosedDoNotCrash() throws Exception {
        // Keeps the controller so the activity can be destroyed while the fragment reference is
        // still held.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Assumes the available tab is the first fragment added.
        AvailableFragment available = (AvailableFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        controller.pause().stop().destroy();
        reply("deals", deals("normal", DEAL_A));
        // Calls the request directly with the dead fragment as its callback; the first reply still
        // updates prefs, as shown by balance 120 and the campaign text.
        HttpHelper.getInstance(controller.get()).getDeals(available);
        waitFor(() -> prefs().getBalance() == 120 && "Use code MYCODE".equals(prefs().getReferralCampaign()));

        reply("deals", 401, "{'status':'logged_out'}");
        // Clears earlier entries so the wait below passes only once this second request has been
        // sent.
        requests.clear();
        HttpHelper.getInstance(controller.get()).getDeals(available);
        waitFor(() -> requests.containsKey("deals"));
        // Gives the 401 reply time to come back, then idles the main looper so any callback it
        // posted runs against the destroyed activity; the test passes if nothing throws.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void offersTabListsOnlyDealsWithOpenTasks() {
        Gson gson = new Gson();
        for (String json : new String[]{DEAL_A, DEAL_B}) {
            // Gson gets double-quoted JSON here, so the single quotes are swapped first.
            Deal deal = gson.fromJson(json.replace('\'', '"'), Deal.class);
            prefs().addDealLocally(deal);
            // The only task of Notes gets a completed transaction and that of Weather a pending
            // one, so only Weather still has an open task.
            String status = deal.getTitle().equals("Notes") ? "completed" : "pending";
            List<TaskTransaction> transactions = Arrays.asList(gson.fromJson("{\"id\":\"" + UUID.randomUUID() + "\",\"status\":\""
                    + status + "\",\"task\":\"" + deal.getTasks().get(0).getId() + "\"}", TaskTransaction.class));
            // Transactions are stored per deal id before the activity starts, so the offers tab
            // can be built from them.
            prefs().setTransactions(deal.getId(), transactions);
        }
        MainActivity activity = start();
        ListView offers = list(activity, OfferFragment.class);
        // Of the two stored deals, only the one with a pending task is listed.
        assertEquals(1, offers.getAdapter().getCount());
        assertEquals("Weather", ((Deal) offers.getAdapter().getItem(0)).getTitle());
    }
}
