/*
 * Task whose completion the server decides: verify sends the stored transaction id to
 * HttpHelper.verifyTask. Unlike OfflineTask, verify replies are handled whatever their status,
 * while execute replies still run onExecute only on success.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;

import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;

import java.util.UUID;

public abstract class OnlineTask extends ITask {
    OnlineTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId,task,callback);
    }

    @Override
    public void verify(){
        mCaller = "verify";
        UUID transactionId = SharedPreferenceHelper.getInstance(mContext).getTransactionId(mDealId,mTask.getId());
        if(transactionId != null) {
            HttpHelper.getInstance(mContext).verifyTask(this,transactionId);
        }
    }

    @Override
    public void onResponse(String status,String attribute){
        if(mCaller != null) {
            switch (mCaller) {
                case "execute":
                    if (status.equals("success")) {
                        onExecute();
                    }
                    break;
                case "verify":
                    onVerify(status,attribute);
                    break;
            }
        }
    }

    /**
     * Saves the server's status, then saves the attribute only when one came back, so a missing
     * attribute keeps the old value. Finally passes the status to the view callback.
     */
    protected void onVerify(String status,String attribute){
        SharedPreferenceHelper.getInstance(mContext).setTransactionStatus(mDealId,mTask.getId(),status);
        if(attribute != null) {
            SharedPreferenceHelper.getInstance(mContext).setTransactionAttribute(mDealId, mTask.getId(), attribute);
        }
        mCallback.onResponse(status);
    }
}
