/*
 * Signs the user in with a mobile number and a one-time password. On start it asks the server for
 * status, and a successful answer reveals the number field and login button, plus the referral
 * field when referral is granted. A tap on login sends an OTP request, and a successful request
 * starts a two-minute resend lockout and shows the OTP field. The OTP is verified either when six
 * characters are present or when an SMS supplies it, and a successful verification stores the
 * token, referral code and number before opening MainActivity.
 */
package com.obraro.cashking.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRequestOTPListener;
import com.obraro.cashking.Listeners.ISmsListener;
import com.obraro.cashking.R;
import com.obraro.cashking.SmsReceiver;
import com.obraro.cashking.Utility;

public class LoginActivity extends AppCompatActivity implements IRequestOTPListener {

    private Context mContext;
    private EditText mMobileEditText;
    private EditText mReferralEditText;

    private Button mLogin;

    private String mMobile;

    private TextView mStatusTextView;
    private EditText mOtpEditText;
    private TextWatcher mOtpWatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;

        // A token differing from the default sentinel means an earlier login succeeded;
        // gotoMainActivity finishes this activity, though the rest of onCreate still runs.
        if (!SharedPreferenceHelper.getInstance(this).getToken().equals(Global.PREF_TOKEN_DEFAULT)) {
            gotoMainActivity();
        }
        mMobileEditText = (EditText) findViewById(R.id.mobile_edittext);
        mReferralEditText = (EditText) findViewById(R.id.referral_edittext);
        mLogin = (Button) findViewById(R.id.login_button);
        mStatusTextView = (TextView) findViewById(R.id.login_status_tv);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field because verifyOtp and onOTPVerify use the number from the last
                // tap.
                mMobile = mMobileEditText.getText().toString();
                // Validity is only Utility's length check of ten characters.
                if (Utility.getInstance(mContext).isNumberValid(mMobile)) {
                    // register number with the server
                    HttpHelper.getInstance(mContext).requestOTP((IRequestOTPListener) mContext, mMobile);
                    mStatusTextView.setText(getString(R.string.waiting_for_otp));
                } else {
                    mMobileEditText.setError(getString(R.string.invalid_mobile_error));
                }
            }
        });

        mOtpEditText = (EditText) findViewById(R.id.otp_edittext);

        // An OTP read from SMS is shown in the field and verified at once, by the field's listener
        // once an OTP request has attached it.
        SmsReceiver.bindListener(new ISmsListener() {
            @Override
            public void messageReceived(String otp) {
                mOtpEditText.setText(otp);
                if (mOtpWatcher == null) {
                    verifyOtp(otp);
                }
            }
        });

        requestSmsPermission();
        // The answer arrives in statusCallback.
        HttpHelper.getInstance(this).statusCheck(this);
    }

    private void requestSmsPermission() {
        String permission = Manifest.permission.READ_SMS;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        // The permission dialog is shown only while READ_SMS is not yet granted, using request
        // code 1.
        if ( grant != PackageManager.PERMISSION_GRANTED) {
            String[] permission_list = new String[1];
            permission_list[0] = permission;
            ActivityCompat.requestPermissions(this, permission_list, 1);
        }

    }


    private void gotoMainActivity() {
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        // finish removes this screen from the back stack, so going back from MainActivity doesn't
        // return to login.
        finish();
    }

    @Override
    public void onOTPFetch(String status) {
        if (status.equals("success")) {
            final TextView tv = (TextView) findViewById(R.id.login_timer);
            // The button becomes the resend control, locked while the countdown runs.
            mLogin.setText("resend otp");
            mLogin.setEnabled(false);
            // Runs 120000 ms with a tick every 1000 ms. The separate timer counter drives the
            // label and drops by one per tick, e.g. 120 shows 02:00 and 61 shows 01:01.
            new CountDownTimer(120000, 1000){
                int timer = 120;
                @Override
                public void onTick(long l) {
                    tv.setText(String.format("resending otp in %02d:%02d", timer/60, timer%60));
                    timer--;
                }

                @Override
                public void onFinish() {
                    tv.setText("");
                    // Re-enabled only here, so a resend is possible only after the full two
                    // minutes.
                    mLogin.setEnabled(true);
                }
            }.start();
            mOtpEditText.setVisibility(View.VISIBLE);
            // Drops the watcher from an earlier request before attaching a new one, so a resend
            // doesn't verify the same input twice.
            mOtpEditText.removeTextChangedListener(mOtpWatcher);
            mOtpEditText.addTextChangedListener(mOtpWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    // Six characters matches the six-digit code in Global.OTP_REGEX; every change
                    // that leaves exactly six characters sends a verification.
                    if (s.length() == 6) {
                        verifyOtp(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            mStatusTextView.setText(getString(R.string.server_error));
        }
    }

    @Override
    public void onOTPVerify(String status, String token, String uniqueReferralCode) {
        if (status.equals("success")) {
            // store token in shared preferences and move to next activity
            SharedPreferenceHelper.getInstance(this).setToken(token);
            SharedPreferenceHelper.getInstance(this).setReferral(uniqueReferralCode);
            SharedPreferenceHelper.getInstance(this).setMobileNumber(mMobile);
            gotoMainActivity();
        } else {
            mStatusTextView.setText(getString(R.string.invalid_otp));
        }
    }

    @Override
    public void statusCallback(boolean success, String status, boolean grantReferral) {
        if (success) {
            mMobileEditText.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.VISIBLE);
            findViewById(R.id.status_loading).setVisibility(View.GONE);
        } else {
            // On failure only the status text changes and the login controls are not revealed.
            mStatusTextView.setText(status);
        }

        // The referral field follows the server's grant, independent of whether the status check
        // succeeded.
        if (grantReferral) {
            mReferralEditText.setVisibility(View.VISIBLE);
        }
    }

    private void verifyOtp(String otp) {
        // Uses the number from the last login tap and whatever referral text is present, which may
        // be empty.
        HttpHelper.getInstance(mContext).verifyOTP((IRequestOTPListener) mContext, mMobile, otp, mReferralEditText.getText().toString());
        mStatusTextView.setText(getString(R.string.verifying_otp));
    }
}
