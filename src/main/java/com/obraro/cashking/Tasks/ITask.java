/*
 * Base class for a deal's tasks; each task is bound to one deal id and one task. execute checks
 * shouldStart, looks up the stored transaction id and asks HttpHelper to mark it pending, passing
 * this object so the reply reaches onResponse. onExecute saves the pending status locally, and
 * subclasses extend it to launch their action.
 */
package com.obraro.cashking.Tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;
import com.obraro.cashking.R;
import com.obraro.cashking.Utility;

import java.util.UUID;

public abstract class ITask {
    protected Context mContext;
    protected UUID mDealId;
    protected Task mTask;
    protected IRefreshViewListener mCallback;
    /**
     * Set to "execute" or "verify" just before each request. It stays null until one of them runs,
     * and the subclasses' onResponse ignores replies while it is null.
     */
    protected String mCaller;

    ITask(Context context, UUID dealId,Task task,IRefreshViewListener callback){
        mContext = context;
        mDealId = dealId;
        mTask = task;
        this.mCallback = callback;
    }

    /**
     * Default gate: the deal's app must be installed. If it is not, shows a message and opens the
     * app's store page, using the web URL when no app handles the market scheme, and returns
     * false.
     */
    protected boolean shouldStart(){
        String packageName = SharedPreferenceHelper.getInstance(mContext).getPackageId(mDealId);
        boolean installed = Utility.getInstance(mContext).isAppInstalled(packageName);
        if(installed) {
            return true;
        }
        else{
            Toast.makeText(mContext,R.string.app_not_installed,Toast.LENGTH_SHORT).show();
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
        return false;
    }

    public void execute(){
        if(shouldStart()) {
            mCaller = "execute";
            UUID transactionId = SharedPreferenceHelper.getInstance(mContext).getTransactionId(mDealId, mTask.getId());
            if (transactionId != null) {
                HttpHelper.getInstance(mContext).updateTask(this, transactionId, Global.TASK_STATUS.PENDING);
            }
        }
    }

    protected void onExecute(){
        SharedPreferenceHelper.getInstance(mContext).setTransactionStatus(mDealId,mTask.getId(),Global.TASK_STATUS.PENDING);
    }

    public abstract void verify();

    public abstract void onResponse(String status,String attribute);
}
