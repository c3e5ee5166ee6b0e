/*
 * Tests built on this class get a fresh application and backend per test, plus helpers. api builds
 * endpoint URLs, login leaves a logged-in session the way the app stores one, and waitFor pumps
 * the main looper until a condition holds so results posted back from background work get
 * delivered. The other helpers set and read TextViews, fetch the JavaScript bridge of a screen's
 * web view, and read the text of the last custom toast.
 */
package com.ixnodex.platform.shalou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.APPJSPlus;
import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Session;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Starts the stand-in server, fresh for each test, on the port that the app's host strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Fixed credentials for login; the password only ever travels as its MD5Encrypt digest.
     */
    protected static final String PHONE = "13800000000";
    protected static final String PASSWORD = "secret1";

    protected Application app;
    protected BackendServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        // The port is parsed from the app's own API host string, so the app's requests and the
        // server always meet; Uri.getPort gives -1 when that string names no port.
        server = BackendServer.start(Uri.parse(app.getString(R.string.app_host_aip_url)).getPort());
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so the next test can bind the same port
        // again.
        server.stop();
    }

    protected String api(int pathId) {
        // Plain concatenation with no separator added, so the path resource must carry its own
        // leading slash.
        return app.getString(R.string.app_host_aip_url) + app.getString(pathId);
    }

    /** Registers PHONE on the server and logs in through Caller, keeping the key as the app does. */
    protected void login() throws Exception {
        Caller caller = new Caller(app);
        // The SMS request makes the server issue a code, which server.smsCode then reads back for
        // the register call.
        caller.post(api(R.string.app_send_sms_url), new JSONObject().put("phone", PHONE));
        caller.post(api(R.string.app_register_url), new JSONObject().put("phone", PHONE).put("code", server.smsCode(PHONE))
                .put("password", MySecurity.MD5Encrypt(PASSWORD)));
        // The login reply is a JSON envelope whose data object holds session_key and user_id.
        JSONObject data = new JSONObject(caller.post(api(R.string.app_login_url), new JSONObject()
                .put("passport", PHONE).put("password", MySecurity.MD5Encrypt(PASSWORD)))).getJSONObject("data");
        // Caller takes its authorization from the key saved through Session, so later requests in
        // the test run as this user.
        Session session = new Session(app);
        session.setSessionKey(data.getString("session_key"));
        session.save();
        // user_id is committed to shared preferences so screens created afterwards find it.
        MySharedPreferences preferences = prefs();
        preferences.putString("user_id", data.getString("user_id"));
        preferences.commit();
    }

    /** Runs the main looper until the condition holds; background threads post back to it. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; the condition is checked after each idle, so one that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test instead of looping forever; the 20 ms sleep lets background threads
            // progress between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected MySharedPreferences prefs() {
        return new MySharedPreferences(app);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The JavaScript bridge that the screen's CustomWebView was handed. */
    protected static APPJSPlus bridge(Activity activity) {
        // ShadowWebView keeps the objects passed to addJavascriptInterface by name; an unknown
        // name gives null.
        return (APPJSPlus) shadowOf((WebView) activity.findViewById(R.id.customWebView)).getJavascriptInterface("APPJSPlus");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the last CustomMessageDialog (a Toast with its own view). */
    protected static String latestMessage() {
        // Null until some toast has been shown during the test.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        // The message dialog is a Toast with a custom view, so its text is read from the
        // toast_message TextView inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }
}
