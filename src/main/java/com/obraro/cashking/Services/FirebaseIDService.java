/*
 * When Firebase reports a new instance-ID token, reads it and saves it to the user preference
 * file, where getFirebaseToken can read it later.
 */
package com.obraro.cashking.Services;

import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferenceHelper.getInstance(getApplicationContext()).setFirebaseToken(refreshedToken);
    }
}
