/*
 * Robolectric tests for the wallet and share screens. Each test sets canned deals and redeem
 * replies, drives the redeem dialog through its fields and buttons, then waits for the balance,
 * the history list and the server status text to reflect the reply. The redeem helper returns the
 * dialog so tests can inspect field errors or whether it stayed open. The share test checks the
 * referral code, the status taken from referral_message, and the text sent in the share intent.
 */
package com.obraro.cashking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obraro.cashking.Activities.ShareActivity;
import com.obraro.cashking.Activities.WalletActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WalletActivityTest extends AppTestBase {

    /**
     * Deals reply with no deals, the given balance, and raw history entries placed inside the
     * array, so callers pass comma-joined objects, newest first.
     */
    private static String wallet(int balance, String history) {
        return "{'status':'normal','deals':[],'balance':" + balance + ",'history':[" + history + "],"
                + "'referral_message':'2 friends joined','referral_campaign':'Use my code MYCODE'}";
    }

    /**
     * One history entry of +100, matching the balance of 100 that startWallet waits for.
     */
    private static final String BONUS = "{'description':'Sign up bonus','amount':100,'created_at':'2026-12-01T10:00:00.000Z'}";

    private WalletActivity mActivity;

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the dialog and idles the main looper so it is shown and can be found, then fills both
     * fields and presses the positive button.
     */
    private AlertDialog redeem(String mobile, String amount) {
        mActivity.findViewById(R.id.redeem_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.redeem_mobile_et)).setText(mobile);
        ((EditText) dialog.findViewById(R.id.redeem_amount_et)).setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Every wallet test starts from a balance of ₹100 with one history row, so later balance
     * changes are measured against it.
     */
    private void startWallet() throws Exception {
        reply("deals", wallet(100, BONUS));
        mActivity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(R.id.wallet_amount_tv).equals("₹100"));
        assertEquals(1, ((ListView) mActivity.findViewById(R.id.history_list)).getAdapter().getCount());
    }

    @Test
    public void redeemWithinTheBalanceShowsTheNewBalanceAndHistory() throws Exception {
        startWallet();
        // Sets the redeem reply and a follow-up deals reply holding balance 60 and the Redeemed
        // entry, so the screen can refresh to 100 − 40 = 60.
        reply("redeem", "{'status':'success','message':'Redeem of 40 accepted'}");
        reply("deals", wallet(60, "{'description':'Redeemed','amount':-40,'created_at':'2026-12-02T10:00:00.000Z'}," + BONUS));
        redeem("9876543210", "40");
        // Right after submitting, the button is disabled while the request is pending.
        assertFalse(mActivity.findViewById(R.id.redeem_button).isEnabled());
        waitFor(() -> text(R.id.wallet_amount_tv).equals("₹60"));
        assertEquals("Redeem of 40 accepted", text(R.id.redeem_server_status));
        // The amount field of the sent request body is the string typed into the dialog.
        assertEquals("40", requests.get("redeem").get("amount").getAsString());
        ListView history = (ListView) mActivity.findViewById(R.id.history_list);
        assertEquals(2, history.getAdapter().getCount());
        // Row 0 is the first history entry in the reply, the −40 redeem, shown with the sign
        // before the currency symbol.
        TextView amount = history.getAdapter().getView(0, null, history).findViewById(R.id.history_list_item_amount);
        assertEquals("-₹40", amount.getText().toString());
    }

    @Test
    public void invalidOrRefusedRedeemKeepsTheBalance() throws Exception {
        startWallet();
        // A five-digit mobile number and a zero amount both get field errors, and the dialog stays
        // open instead of submitting.
        AlertDialog dialog = redeem("98765", "0");
        assertNotNull(((EditText) dialog.findViewById(R.id.redeem_mobile_et)).getError());
        assertNotNull(((EditText) dialog.findViewById(R.id.redeem_amount_et)).getError());
        assertTrue(dialog.isShowing());

        reply("redeem", 400, "{'status':'refused','message':'Redeem refused: your balance is 100'}");
        // Cancels the invalid dialog before a fresh one is opened.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // 500 exceeds the balance of 100 but is still sent; the refusal and its message come from
        // the 400 reply.
        redeem("9876543210", "500");
        // The button is enabled again once the refusal is handled, so waiting on it marks the
        // arrival of the reply.
        waitFor(() -> mActivity.findViewById(R.id.redeem_button).isEnabled());
        assertEquals("Redeem refused: your balance is 100", text(R.id.redeem_server_status));
        assertEquals("₹100", text(R.id.wallet_amount_tv));
    }

    @Test
    public void shareShowsTheReferralAndSendsTheCampaign() throws Exception {
        // The referral code is read from prefs, while the status text comes from referral_message
        // in the deals reply.
        prefs().setReferral("MYCODE");
        reply("deals", wallet(0, ""));
        final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertEquals("MYCODE", ((TextView) activity.findViewById(R.id.referral_code_tv)).getText().toString());
        final TextView status = activity.findViewById(R.id.referral_status_tv);
        waitFor(() -> status.getText().toString().equals("2 friends joined"));
        // Tapping the icon should start an ACTION_SEND intent whose text is the referral_campaign
        // value.
        activity.findViewById(R.id.referral_icon).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Use my code MYCODE", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
