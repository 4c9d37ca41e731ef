/*
 * Online task that launches the deal's app through its package launch intent once the pending
 * status is saved. The inherited shouldStart has already checked that the app is installed.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;
import android.content.Intent;

import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;

import java.util.UUID;

public class OpenAppTask extends OnlineTask {
    OpenAppTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId, task, callback);
    }

    @Override
    protected void onExecute() {
        super.onExecute();
        String packageName = SharedPreferenceHelper.getInstance(mContext).getPackageId(mDealId);
        Intent i = mContext.getPackageManager().getLaunchIntentForPackage(packageName);

        mContext.startActivity(i);
    }
}
