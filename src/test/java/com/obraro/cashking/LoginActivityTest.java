/*
 * Runs LoginActivity through its login flow against the local server. The status check on start
 * decides whether the mobile, referral and login views show. A valid mobile then requests an OTP
 * and reveals the code field, and a code, typed or taken from an SMS, is verified without another
 * tap, which saves the token, referral and mobile number before MainActivity opens. Each test sets
 * its replies before start, because the activity sends the status request while it is being set
 * up.
 */
package com.obraro.cashking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obraro.cashking.Activities.LoginActivity;
import com.obraro.cashking.Activities.MainActivity;
import com.obraro.cashking.Services.FirebaseIDService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_SMS);
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waiting for the status request and then idling delivers the reply if it has already been
        // posted.
        waitFor(() -> requests.containsKey("status"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void login(LoginActivity activity, String mobile) {
        ((EditText) activity.findViewById(R.id.mobile_edittext)).setText(mobile);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void statusCheckShowsTheLoginFields() throws Exception {
        // grant_referral true shows the referral field along with the mobile field.
        reply("status", "{'status':'success','message':'','grant_referral':true}");
        final LoginActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.mobile_edittext).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.referral_edittext).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.otp_edittext).getVisibility());
    }

    @Test
    public void failedStatusCheckShowsTheMessage() throws Exception {
        // The 503 body is read from the error stream. Its message still reaches the status text,
        // while the input fields stay hidden.
        reply("status", 503, "{'status':'down','message':'Back soon','grant_referral':false}");
        final LoginActivity activity = start();
        waitFor(() -> text(activity, R.id.login_status_tv).equals("Back soon"));
        assertEquals(View.GONE, activity.findViewById(R.id.mobile_edittext).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.referral_edittext).getVisibility());
    }

    @Test
    public void loginWithOtpSavesTheSessionAndOpensMain() throws Exception {
        // Starting FirebaseIDService stores the push token that verify must send.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getFirebaseToken());
        reply("otp", "{'status':'success'}");
        reply("verify", "{'status':'success','token':'tok-1','referral':'MYCODE'}");
        final LoginActivity activity = start();

        // A five-digit number is rejected on the device with an error on the mobile field.
        login(activity, "98765");
        assertEquals(activity.getString(R.string.invalid_mobile_error), ((EditText) activity.findViewById(R.id.mobile_edittext)).getError());

        login(activity, "9876543210");
        waitFor(() -> activity.findViewById(R.id.otp_edittext).getVisibility() == View.VISIBLE);
        assertEquals("9876543210", requests.get("otp").get("mobile").getAsString());
        // The login button stays disabled while a code is outstanding.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        // Resend opens up after two minutes; the code typed after it is still verified once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        activity.findViewById(R.id.login_button).performClick();
        // The resend sends another otp request and disables the button again.
        waitFor(() -> !activity.findViewById(R.id.login_button).isEnabled());

        ((EditText) activity.findViewById(R.id.referral_edittext)).setText("FRIEND");
        ((EditText) activity.findViewById(R.id.otp_edittext)).setText("123456");
        waitFor(() -> "tok-1".equals(prefs().getToken()));
        assertOpensMainOnce(activity);
        assertEquals("123456", requests.get("verify").get("otp").getAsString());
        assertEquals("FRIEND", requests.get("verify").get("referral").getAsString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), requests.get("verify").get("firebase_token").getAsString());
        assertEquals("MYCODE", prefs().getReferral());
        assertEquals("9876543210", prefs().getMobileNumber());
    }

    @Test
    public void refusedOtpRequestAndWrongOtpShowErrors() throws Exception {
        reply("otp", 400, "{'status':'invalid_mobile'}");
        final LoginActivity activity = start();
        login(activity, "98765abcde");
        // A refused otp request shows the generic server error text, not the server's own status.
        waitFor(() -> text(activity, R.id.login_status_tv).equals(activity.getString(R.string.server_error)));
        assertEquals(View.GONE, activity.findViewById(R.id.otp_edittext).getVisibility());

        reply("otp", "{'status':'success'}");
        // verify is refused with 401, so the invalid OTP text shows, nothing starts and the token
        // keeps its default.
        reply("verify", 401, "{'status':'invalid_otp'}");
        login(activity, "9876543210");
        waitFor(() -> activity.findViewById(R.id.otp_edittext).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.otp_edittext)).setText("000000");
        waitFor(() -> text(activity, R.id.login_status_tv).equals(activity.getString(R.string.invalid_otp)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Global.PREF_TOKEN_DEFAULT, prefs().getToken());
    }

    @Test
    public void otpSmsFillsTheCodeAndVerifiesIt() throws Exception {
        reply("otp", "{'status':'success'}");
        reply("verify", "{'status':'success','token':'tok-2','referral':'MYCODE'}");
        final LoginActivity activity = start();
        login(activity, "9876543210");
        waitFor(() -> activity.findViewById(R.id.otp_edittext).getVisibility() == View.VISIBLE);

        // This message carries six digits but is expected not to match OTP_REGEX, so the code
        // field stays empty.
        receiveSms("Hello, see you at 123456");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.otp_edittext));

        // This message matches. SmsReceiver takes the last six characters of the match, 482913,
        // which fills the field, and verification follows.
        receiveSms("Your OTP to verify your CashKing account is 482913. Do not share it.");
        waitFor(() -> "tok-2".equals(prefs().getToken()));
        assertEquals("482913", text(activity, R.id.otp_edittext));
        assertEquals("482913", requests.get("verify").get("otp").getAsString());
        assertOpensMainOnce(activity);
    }

    /**
     * Gives the reply to a second verify time to arrive, then checks that MainActivity opened once.
     */
    private static void assertOpensMainOnce(LoginActivity activity) throws Exception {
        // The half-second sleep gives a duplicate verify reply time to arrive before the looper is
        // idled.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first call consumed the MainActivity intent, so null here shows that it was started
        // only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Broadcasts an incoming SMS as the system does: an SMS-DELIVER PDU, UCS-2 text, under "pdus".
     */
    private static void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UCS-2 text is two big-endian bytes per character. The byte count goes into the head's
        // last byte, so it must fit in one byte.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // no SMSC, SMS-DELIVER, sender 12345 (5 digits, international), protocol 0, UCS-2
        byte[] head = {0x00, 0x04, 0x05, (byte) 0x91, 0x21, 0x43, (byte) 0xF5, 0x00, 0x08,
                0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00, (byte) body.length};
        pdu.write(head, 0, head.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // pdus holds one byte array per message part, and format names the 3GPP encoding that
        // getMessagesFromIntent parses.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        // Broadcast through the application so that receivers registered for SMS_RECEIVED, such as
        // SmsReceiver, get it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
