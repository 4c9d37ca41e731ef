/*
 * Sends each server request as a JSON POST on a new background thread, after adding the stored
 * session token to the body. The parsed reply is handed to a per-request IReplyListener on the
 * main thread. Each public method builds a body, picks a path under the server URL and turns reply
 * fields into calls on the caller's listener; post is the one path they all share. A connection,
 * I/O or parse error becomes a made-up reply with status "failure" and the server error text, so
 * callers see the same shape either way.
 */
package com.obraro.cashking.Helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obraro.cashking.Listeners.IAvailDealListener;
import com.obraro.cashking.Listeners.IGetDealListener;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Listeners.IRequestOTPListener;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.History;
import com.obraro.cashking.Models.TaskTransaction;
import com.obraro.cashking.R;
import com.obraro.cashking.Tasks.ITask;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Singleton that talks to the app's server at R.string.server_url. Every request is a JSON POST
 * carrying the stored token, sent off the main thread; the reply reaches the listener on the main
 * thread. A network failure reaches the same callbacks as a refusal, with the status "failure".
 */
public class HttpHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process; AppTestBase sets it back
     * to null by reflection so each test gets a fresh instance.
     */
    private static HttpHelper sInstance;
    private Context mContext;
    private String mServerUrl;
    /**
     * Bound to the main looper, so reply callbacks run on the UI thread whichever worker thread
     * produced them.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private HttpHelper(Context context) {
        mContext = context;
        mServerUrl = context.getString(R.string.server_url);
    }

    /**
     * Uses the application context, so the instance does not hold on to the calling activity.
     */
    public static HttpHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private interface IReplyListener {
        void onReply(JsonObject reply);
    }

    private void post(final String path, final JsonObject body, final IReplyListener listener) {
        // The token is added to the caller's own body object on the calling thread, before the
        // worker starts, so every request carries the token that is current when it is sent.
        body.addProperty("token", SharedPreferenceHelper.getInstance(mContext).getToken());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject reply;
                try {
                    // The path is appended to the server URL exactly as given, with no separator
                    // added.
                    HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Refusals come with an error code and a JSON body of their own.
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // A body that is not a JSON object, including an empty one that parses to JSON
                    // null, throws here and ends up in the catch as a failure reply.
                    reply = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
                    connection.disconnect();
                } catch (Exception e) {
                    // The catch covers network, I/O and JSON errors alike, and builds the same
                    // status and message fields that a server reply would carry.
                    reply = new JsonObject();
                    reply.addProperty("status", "failure");
                    reply.addProperty("message", mContext.getString(R.string.server_error));
                }
                // A final copy is needed because the inner Runnable can capture only effectively
                // final locals, and reply is assigned in two branches.
                final JsonObject result = reply;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread through mMainHandler, so listeners may touch
                        // views directly.
                        listener.onReply(result);
                    }
                });
            }
        }).start();
    }

    /**
     * A missing field and a JSON null both read as null.
     */
    private static String getString(JsonObject reply, String key) {
        JsonElement element = reply.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public void statusCheck(final IRequestOTPListener listener) {
        post("status", new JsonObject(), new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                // The first argument is true only when status is exactly "success". A failure
                // reply has no grant_referral field, so it reports false together with the server
                // error message.
                listener.statusCallback("success".equals(getString(reply, "status")), getString(reply, "message"),
                        reply.has("grant_referral") && reply.get("grant_referral").getAsBoolean());
            }
        });
    }

    public void requestOTP(final IRequestOTPListener listener, String mobile) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        post("otp", body, new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                // The raw status is passed on, so a network failure reaches onOTPFetch as
                // "failure".
                listener.onOTPFetch(getString(reply, "status"));
            }
        });
    }

    /**
     * Sends the saved push token with the code, so the server can reach this device.
     */
    public void verifyOTP(final IRequestOTPListener listener, String mobile, String otp, String referral) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("otp", otp);
        body.addProperty("referral", referral);
        body.addProperty("firebase_token", SharedPreferenceHelper.getInstance(mContext).getFirebaseToken());
        post("verify", body, new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                // Token and referral come through as null when the reply lacks them, as a refusal
                // or a failure reply does.
                listener.onOTPVerify(getString(reply, "status"), getString(reply, "token"), getString(reply, "referral"));
            }
        });
    }

    /**
     * The balance is handed on before the history, because WalletActivity redraws on history.
     */
    public void getDeals(final IGetDealListener listener) {
        post("deals", new JsonObject(), new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                String status = getString(reply, "status");
                // A logged-out reply returns early, so onStatusFetched is not called for it.
                if ("logged_out".equals(status)) {
                    listener.onLoggedOut();
                    return;
                }
                listener.onStatusFetched(status);
                // Only a reply that includes deals triggers the data callbacks; a failure reply
                // reports its status and nothing else. Alongside deals the server must also send
                // balance and history, because balance is read with getAsInt and no null check.
                if (reply.has("deals")) {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic List<Deal> type that
                    // erasure would otherwise lose, so Gson builds Deal objects rather than maps.
                    listener.onDealsFetched(gson.<List<Deal>>fromJson(reply.get("deals"), new TypeToken<List<Deal>>(){}.getType()));
                    listener.onBalanceFetched(reply.get("balance").getAsInt());
                    listener.onHistoryFetched(gson.<List<History>>fromJson(reply.get("history"), new TypeToken<List<History>>(){}.getType()));
                    listener.onReferralFetched(getString(reply, "referral_message"), getString(reply, "referral_campaign"));
                }
            }
        });
    }

    public void availDeal(final IAvailDealListener listener, UUID dealId, String mobile) {
        JsonObject body = new JsonObject();
        body.addProperty("deal_id", dealId.toString());
        body.addProperty("mobile", mobile);
        post("avail", body, new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                List<TaskTransaction> transactions = null;
                // Any status other than "success", including a network failure, passes null to
                // onDealAvailed, so listeners must treat null as a refused avail.
                if ("success".equals(getString(reply, "status"))) {
                    transactions = new Gson().fromJson(reply.get("transactions"), new TypeToken<List<TaskTransaction>>(){}.getType());
                }
                listener.onDealAvailed(transactions);
            }
        });
    }

    public void updateTask(ITask task, UUID transactionId, String status) {
        JsonObject body = new JsonObject();
        body.addProperty("transaction_id", transactionId.toString());
        body.addProperty("status", status);
        // Both task paths share taskReply, so the ITask receives its answer the same way whichever
        // request it sent.
        post("task/update", body, taskReply(task));
    }

    public void verifyTask(ITask task, UUID transactionId) {
        JsonObject body = new JsonObject();
        body.addProperty("transaction_id", transactionId.toString());
        post("task/verify", body, taskReply(task));
    }

    /**
     * Both task requests answer the task itself with the status and the transaction's attribute.
     */
    private static IReplyListener taskReply(final ITask task) {
        return new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                task.onResponse(getString(reply, "status"), getString(reply, "attribute"));
            }
        };
    }

    public void redeem(final IRefreshViewListener listener, String mobile, String amount) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("amount", amount);
        post("redeem", body, new IReplyListener() {
            @Override
            public void onReply(JsonObject reply) {
                // Only the message is forwarded, not the status, so after a network failure the
                // listener shows the server error text.
                listener.onResponse(getString(reply, "message"));
            }
        });
    }
}
