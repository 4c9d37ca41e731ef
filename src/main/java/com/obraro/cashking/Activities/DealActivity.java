/*
 * Shows one deal's details and the ordered list of its tasks, and drives the flow of availing the
 * deal and running its tasks. The deal arrives as JSON in the launching intent. Each resume and
 * each task response re-reads the stored transactions, counts completed tasks and rebuilds the
 * task list, so the first unfinished task is the only one with a live button. Clicking that button
 * either runs the task through TaskFactory or, if the deal is not yet availed, asks the server to
 * avail it first and runs the remembered task in onDealAvailed. Shared preferences hold the
 * availed flag, the transactions and the mobile number between these steps.
 */
package com.obraro.cashking.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IAvailDealListener;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.Task;
import com.obraro.cashking.Models.TaskTransaction;
import com.obraro.cashking.R;
import com.obraro.cashking.Tasks.TaskFactory;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DealActivity extends AppCompatActivity implements IAvailDealListener, IRefreshViewListener {

    private Deal mDeal;
    /**
     * Cached from shared preferences on each refresh; it decides whether a click on the active
     * task runs it or first avails the deal.
     */
    private boolean mIsAvailed;
    private boolean firstTaskShown = false;
    private boolean secondTaskShown = false;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private LinearLayout mTaskLayout;
    private RelativeLayout mLoadingLayout;
    /**
     * The task whose click started an avail request; onDealAvailed runs it once the server
     * answers, and runs nothing while it is null.
     */
    private Task mCurrentTask;
    /**
     * Number of completed transactions found for this deal, used as the index of the active task:
     * tasks before it show as complete and tasks after it as inactive.
     */
    private int mActiveTasks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.deal_info));

        mContext = this;
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        String dealString = getIntent().getStringExtra(Global.INTENT_EXTRA_DEAL);


        if (dealString != null) {
            Gson gson = new Gson();
            // mDeal stays null when the extra is absent, and then none of the deal views are
            // filled.
            mDeal = gson.fromJson(dealString, Deal.class);
            ImageView i = (ImageView) findViewById(R.id.deal_iv);
            Picasso.with(this).load(mDeal.getImage()).into(i);
            ((TextView) findViewById(R.id.title)).setText(mDeal.getTitle());
            ((TextView) findViewById(R.id.short_desc)).setText(mDeal.getShortDescription());
            ((TextView) findViewById(R.id.desc)).setText(mDeal.getDescription());
            mTaskLayout = (LinearLayout) findViewById(R.id.task_layout);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Passing true re-verifies every pending task each time the screen comes back to the
        // foreground.
        refreshTasks(true);
    }

    /**
     * Rebuilds the task list from stored state. When verify is true, each transaction still
     * pending also starts a verification whose result comes back through onResponse.
     */
    private void refreshTasks(boolean verify) {
        // update deal status
        if (mDeal != null) {
            mIsAvailed = SharedPreferenceHelper.getInstance(mContext).isDealAvailed(mDeal.getId());
            if (mIsAvailed) {
                List<TaskTransaction> transactionList = SharedPreferenceHelper.getInstance(mContext).getTransactions(mDeal.getId());
                if (transactionList != null) {
                    // Reset before counting so that repeated refreshes don't add onto the previous
                    // total.
                    mActiveTasks = 0;
                    for (TaskTransaction transaction : transactionList) {
                        // find the task for the transaction
                        Task transactionTask = null;
                        // Linear search on the transaction's task id; a transaction whose id
                        // matches no task of this deal is skipped.
                        for (Task task: mDeal.getTasks()) {
                            if (task.getId().equals(transaction.getTaskId())) {
                                transactionTask = task;
                                break;
                            }
                        }

                        if (transactionTask != null) {
                            switch (transaction.getTaskStatus()) {
                                // Pending tasks are not counted, so they never move the active
                                // index forward.
                                case Global.TASK_STATUS.PENDING:
                                    // check status for task immediately
                                    if (verify) {
                                        TaskFactory.getTask(mContext, mDeal.getId(), transactionTask, (IRefreshViewListener) mContext).verify();
                                    }
                                    break;
                                case Global.TASK_STATUS.COMPLETED:
                                    // Only completed transactions advance the active index; a
                                    // draft or any other status is ignored.
                                    mActiveTasks ++;
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // change ui now
        mTaskLayout.removeAllViews();
        // Example: with three tasks and mActiveTasks 1, task 0 is drawn complete, task 1 active
        // and task 2 inactive; when every task is completed, none is active. The split relies on
        // completed tasks being the first ones in the deal's task order.
        for (int i = 0; i < mDeal.getTasks().size(); ++i) {
            if (i < mActiveTasks) {
                showTaskAsComplete(mDeal.getTasks().get(i));
            } else if (i == mActiveTasks) {
                showTaskAsActive(mDeal.getTasks().get(i));
            } else {
                showTaskAsInactive(mDeal.getTasks().get(i));
            }
        }

    }

    private void showTaskAsComplete(Task task) {
        // Inflated without a parent and then appended to mTaskLayout, which is why the refresh
        // clears the layout before drawing.
        View taskView = mLayoutInflater.inflate(R.layout.task_container_complete, null, false);
        ((TextView) taskView.findViewById(R.id.task_title)).setText(task.getTitle());
        ((TextView) taskView.findViewById(R.id.task_desc)).setText(task.getDescription());
        Button button = (Button) taskView.findViewById(R.id.task_button);
        // Label is the currency unit string followed by the integer reward, e.g. a reward of 50
        // gives the unit then "50".
        button.setText(String.format("%s%d", getString(R.string.currency_unit), task.getCashReward()));
        // Disabled so a finished task cannot be started again.
        button.setEnabled(false);
        mTaskLayout.addView(taskView);
    }

    private void showTaskAsInactive(Task task) {
        View taskView = mLayoutInflater.inflate(R.layout.task_container_inactive, null, false);
        ((TextView) taskView.findViewById(R.id.task_title)).setText(task.getTitle());
        ((TextView) taskView.findViewById(R.id.task_desc)).setText(task.getDescription());
        Button b = (Button) taskView.findViewById(R.id.task_button);
        b.setText(String.format("%s%d", getString(R.string.currency_unit), task.getCashReward()));
        // Stays locked until the tasks before it are completed.
        b.setEnabled(false);
        mTaskLayout.addView(taskView);
    }

    private void showTaskAsActive(final Task task) {
        View taskView = mLayoutInflater.inflate(R.layout.task_container_active, null, false);
        ((TextView) taskView.findViewById(R.id.task_title)).setText(task.getTitle());
        ((TextView) taskView.findViewById(R.id.task_desc)).setText(task.getDescription());
        Button b = (Button) taskView.findViewById(R.id.task_button);
        b.setText(String.format("%s%d", getString(R.string.currency_unit), task.getCashReward()));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mIsAvailed reflects the state read at the last refresh.
                if (mIsAvailed) {
                    TaskFactory.getTask(mContext, mDeal.getId(), task, (IRefreshViewListener) mContext).execute();
                } else {
                    // show loading
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    // avail deal
                    mCurrentTask = task;
                    HttpHelper.getInstance(mContext).availDeal(
                            (IAvailDealListener) mContext,
                            mDeal.getId(),
                            SharedPreferenceHelper.getInstance(mContext).getMobileNumber());
                }
            }
        });

        // A stored attribute for this task's transaction, if any, is shown as the remaining amount
        // for "use" and "keep" tasks; any other task type gets an empty text.
        String value = SharedPreferenceHelper.getInstance(mContext)
                .getTransactionAttribute(mDeal.getId(), task.getId());

        if (value != null) {
            String remaining = "";
            switch (task.getType()) {
                case "use":
                    remaining = String.format(getString(R.string.use_app_remaining), value);
                    break;
                case "keep":
                    remaining = String.format(getString(R.string.keep_app_remaining), value);
                    break;
            }
            ((TextView) taskView.findViewById(R.id.task_attribute)).setText(remaining);
        }

        mTaskLayout.addView(taskView);
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onDealAvailed(List<TaskTransaction> transactions) {

        // Success needs a non-empty transaction list and a remembered task; in every other case
        // the only effect is hiding the loading overlay.
        if (transactions != null && transactions.size() != 0 && mCurrentTask != null) {
            // deal successfully availed.
            // store deal local to show it at deals panel
            SharedPreferenceHelper.getInstance(mContext).setTransactions(mDeal.getId(), transactions);
            // Stored locally and dropped from the available list so the deal moves to the user's
            // own deals.
            SharedPreferenceHelper.getInstance(mContext).addDealLocally(mDeal);
            SharedPreferenceHelper.getInstance(mContext).removeDealFromAvailable(mDeal.getId());
            // Runs the task the user clicked before the avail request.
            TaskFactory.getTask(mContext, mDeal.getId(), mCurrentTask, (IRefreshViewListener) mContext).execute();
        }

        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(String status) {
        // A completed task refreshes with verification so any remaining pending tasks are checked
        // again; any other status redraws without verifying, so this response doesn't start
        // another verification round.
        if (status.equals(Global.TASK_STATUS.COMPLETED)) {
            // refresh views
            refreshTasks(true);
        } else {
            refreshTasks(false);
        }
    }
}
