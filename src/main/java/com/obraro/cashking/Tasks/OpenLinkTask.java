/*
 * Online task that always starts, with no app install needed. After the pending status is saved it
 * opens the task's URL with an ACTION_VIEW intent, and the system picks the handler.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;

import java.util.UUID;

public class OpenLinkTask extends OnlineTask {
    OpenLinkTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId, task, callback);
    }

    @Override
    protected boolean shouldStart(){
        return true;
    }

    @Override
    protected void onExecute() {
        super.onExecute();
        String url = mTask.getUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);
    }
}
