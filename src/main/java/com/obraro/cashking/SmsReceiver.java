package com.obraro.cashking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.obraro.cashking.Listeners.ISmsListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS. A message that matches OTP_REGEX hands its 6-digit code to the bound
 * listener; any other message is ignored.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final Pattern OTP_PATTERN = Pattern.compile(Global.OTP_REGEX);
    private static ISmsListener sListener;

    public static void bindListener(ISmsListener listener) {
        sListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = OTP_PATTERN.matcher(message.getMessageBody());
            if (matcher.find() && sListener != null) {
                // The code is the last 6 characters of the match.
                String match = matcher.group();
                sListener.messageReceived(match.substring(match.length() - 6));
            }
        }
    }
}
