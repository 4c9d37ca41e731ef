/*
 * Online task that launches the deal's app after the pending status is saved, or shows a
 * not-installed message if the app is missing. Verification goes through the server via
 * OnlineTask.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;
import com.obraro.cashking.R;
import com.obraro.cashking.Utility;

import java.util.UUID;

public class KeepTask extends OnlineTask {
    KeepTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId, task, callback);
    }

    @Override
    protected void onExecute() {
        super.onExecute();
        // The install state is read again here, after the server reply, rather than reused from
        // shouldStart.
        String packageName = SharedPreferenceHelper.getInstance(mContext).getPackageId(mDealId);
        boolean installed = Utility.getInstance(mContext).isAppInstalled(packageName);
        if(installed) {
            Intent i = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            mContext.startActivity(i);
        }
        else{
            Toast.makeText(mContext,R.string.app_not_installed,Toast.LENGTH_SHORT).show();
        }
    }
}
