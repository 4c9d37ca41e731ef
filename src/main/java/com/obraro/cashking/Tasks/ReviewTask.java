/*
 * Online task that shows a dialog with the review text stored as the transaction attribute, once
 * the pending status is saved. The positive button copies the shown text to the clipboard and
 * opens the deal app's store page, where the text can be pasted. Verification goes through the
 * server via OnlineTask.
 */
package com.obraro.cashking.Tasks;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Task;
import com.obraro.cashking.R;

import java.util.UUID;

public class ReviewTask extends OnlineTask {
    ReviewTask(Context context, UUID dealId, Task task, IRefreshViewListener callback) {
        super(context, dealId, task, callback);
    }

    @Override
    protected void onExecute() {
        super.onExecute();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies the container, which is why
        // attachToRoot is false.
        View dialogView = inflater.inflate(R.layout.review_dialog, null, false);
        // Declared final so the button's click listener can read its text when clicked.
        final TextView showText = (TextView) dialogView.findViewById(R.id.review_tv);
        String reviewText = SharedPreferenceHelper.getInstance(mContext).getTransactionAttribute(mDealId,mTask.getId());
        if(reviewText != null) {
            // The literal text "null" is treated the same as a missing attribute, so the view
            // keeps the text from its layout.
            if(!(reviewText.equals("null"))) {
                showText.setText(reviewText);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView)
                .setTitle(mContext.getString(R.string.review_heading))
                .setCancelable(true)
                .setPositiveButton(R.string.review_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is null; only the text is used for pasting.
                        ClipData clip = ClipData.newPlainText(null,showText.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, R.string.review_copied, Toast.LENGTH_SHORT).show();
                        String packageName = SharedPreferenceHelper.getInstance(mContext).getPackageId(mDealId);
                        try {
                            // Tries the market scheme first and falls back to the web URL when no
                            // activity handles it, the same pattern as ITask.shouldStart.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .show();
    }
}
