/*
 * Maps a task's type string to the matching ITask implementation, handing each constructor the
 * same context, deal id, task and callback.
 */
package com.obraro.cashking.Tasks;

import android.content.Context;

import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;

import java.util.UUID;

public class TaskFactory {
    /**
     * Returns null when the type matches none of the six cases, so callers must handle a null
     * result. The task must be non-null, and a null type string makes the switch throw
     * NullPointerException.
     */
    public static ITask getTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        ITask t = null;
        switch (task.getType()) {
            case "install":
                t = new InstallTask(context, dealId, task, callback);
                break;
            case "review":
                t = new ReviewTask(context, dealId, task, callback);
                break;
            case "use":
                t = new UseTask(context, dealId, task, callback);
                break;
            case "keep":
                t = new KeepTask(context, dealId, task, callback);
                break;
            case "open-app":
                t = new OpenAppTask(context, dealId, task, callback);
                break;
            case "open-link":
                t = new OpenLinkTask(context, dealId, task, callback);
                break;
        }
        return t;
    }
}
