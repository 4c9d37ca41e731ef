/*
 * Task whose completion is checked on the device. verify runs the subclass's onVerify and reports
 * COMPLETED to the server only when the check passes and a transaction id is stored. A successful
 * reply to execute runs onExecute; a successful reply to verify saves COMPLETED locally and
 * notifies the view callback.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;

import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;

import java.util.UUID;

public abstract class OfflineTask extends ITask{
    OfflineTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId,task,callback);
    }

    @Override
    public void verify(){
        mCaller = "verify";
        UUID transactionId = SharedPreferenceHelper.getInstance(mContext).getTransactionId(mDealId,mTask.getId());
        if(transactionId != null) {
            if (onVerify()) {
                HttpHelper.getInstance(mContext).updateTask(this, transactionId, Global.TASK_STATUS.COMPLETED);
            }
        }
    }

    @Override
    public void onResponse(String status,String attribute){
        if(mCaller != null){
            // Any status other than "success" is dropped for both request kinds, so nothing
            // changes locally.
            if(status.equals("success")){
                switch(mCaller){
                    case "execute":
                        onExecute();
                        break;
                    case "verify":
                        SharedPreferenceHelper.getInstance(mContext).setTransactionStatus(mDealId,mTask.getId(),Global.TASK_STATUS.COMPLETED);
                        mCallback.onResponse(Global.TASK_STATUS.COMPLETED);
                        break;
                }
            }
        }
    }

    /**
     * Device-side completion check; returning false sends nothing.
     */
    protected abstract boolean onVerify();
}
