/*
 * Gives Robolectric tests a real HTTP round trip. Before each test it nulls the sInstance fields
 * of three app singletons. It then starts a JDK HttpServer on the host and port of
 * R.string.server_url, which records each JSON request body by path and answers with whatever
 * reply has set. Tests drive the app and then call waitFor, which idles the main looper so that
 * HttpHelper's callbacks can run.
 */
package com.obraro.cashking;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts each test with fresh app singletons and a local HTTP server on the address that
 * R.string.server_url names, answering each path with the reply a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private HttpServer mServer;
    /**
     * Maps each path to a two-element array of status code and JSON text. The maps are concurrent
     * because the server thread reads them while the test thread writes; requests keeps only the
     * latest body for each path.
     */
    private final Map<String, Object[]> mReplies = new ConcurrentHashMap<>();
    protected final Map<String, JsonObject> requests = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Clearing sInstance makes each singleton rebuild with this test's application. Otherwise
        // an instance left over from an earlier test would be reused.
        for (Class<?> singleton : new Class<?>[]{SharedPreferenceHelper.class, HttpHelper.class, Utility.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        mServer.createContext("/", exchange -> {
            // Drops the leading slash, so "/task/update" is stored as "task/update", the same key
            // tests pass to reply and read from requests.
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.put(path, JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A path with no reply set answers 404 with status not_found, which HttpHelper reads
            // from the error stream.
            Object[] reply = mReplies.getOrDefault(path, new Object[]{404, "{\"status\":\"not_found\"}"});
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    protected void reply(String path, int code, String json) {
        // Tests write JSON with single quotes to avoid escaping, and every single quote is turned
        // into a double quote here. Values therefore cannot contain an apostrophe.
        mReplies.put(path, new Object[]{code, json.replace('\'', '"')});
    }

    protected void reply(String path, String json) {
        reply(path, 200, json);
    }

    /**
     * Runs the main looper until the condition holds, as replies reach it from other threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test after 15 seconds, checking the condition roughly every 10 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
            // Runnables that HttpHelper posts to the main Handler run only when the main looper is
            // idled, so the replies are delivered here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static SharedPreferenceHelper prefs() {
        return SharedPreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
