/*
 * Offline task whose action installs the deal's app. It always starts; after the pending status is
 * saved it opens the transaction's stored attribute as a URL. It counts as verified once the
 * deal's package is installed.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;
import com.obraro.cashking.Utility;

import java.util.UUID;

public class InstallTask extends OfflineTask {
    InstallTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId, task, callback);
    }

    @Override
    protected boolean shouldStart(){
        return true;
    }
    @Override
    protected void onExecute() {
        super.onExecute();
        String installUrl = SharedPreferenceHelper.getInstance(mContext).getTransactionAttribute(mDealId,mTask.getId());
        if(installUrl != null) {
            // Any failure to open the URL, such as a malformed URL or one with no handler, is
            // ignored, and the pending status stays in place.
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)));
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected boolean onVerify(){
        String packageId = SharedPreferenceHelper.getInstance(mContext).getPackageId(mDealId);
        return Utility.getInstance(mContext).isAppInstalled(packageId);
    }
}
