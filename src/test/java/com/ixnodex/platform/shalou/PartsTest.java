/*
 * Checks the app's helper classes one by one against the running server and Robolectric's
 * platform: the database wrapper, device utilities, XML decoding, cookies, QQ and WeChat sharing
 * glue, Caller authorization, raw stream calls, amount validation and the login screen's progress
 * dialog. Tencent and WXAPIFactory keep static records of calls, so the tests that read them clear
 * them first. Server calls that need a user go through login from the base class.
 */
package com.ixnodex.platform.shalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MyCookieManager;
import com.ixnodex.platform.shalou.common.MyDatabase;
import com.ixnodex.platform.shalou.common.MyDatabaseHelper;
import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomProgressDialog;
import com.ixnodex.platform.shalou.qqapi.QQShare;
import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Session;
import com.ixnodex.platform.shalou.sl.Status;
import com.ixnodex.platform.shalou.sl.Utils;
import com.ixnodex.platform.shalou.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PartsTest extends AppTestBase {

    @Test
    public void databaseInsertsQueriesUpdatesAndDeletes() {
        // The table is created through the helper, and the helper is closed before MyDatabase
        // opens its own connection.
        MyDatabaseHelper helper = new MyDatabaseHelper(app);
        helper.getWritableDatabase().execSQL("CREATE TABLE note (id INTEGER PRIMARY KEY, body TEXT)");
        helper.close();
        MyDatabase database = new MyDatabase(app);
        // The database must be opened before any insert or query; writable here since the test
        // also changes rows.
        database.openDatabase(MyDatabase.DatabaseType.WritableDatabase);
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("body", "a");
        database.insert("note", values);
        // firstString reads column 0 of the first row and closes the cursor.
        assertEquals("a", firstString(database.query("note", new String[] {"body"}, "id = ?", new String[] {"1"}, null, null, null, null)));
        values.put("body", "b");
        database.update("note", values, "id = ?", new String[] {"1"});
        assertEquals("b", firstString(database.rawQuery("SELECT body FROM note WHERE id = ?", new String[] {"1"})));
        database.delete("note", "id = ?", new String[] {"1"});
        Cursor rest = database.rawQuery("SELECT body FROM note", null);
        assertEquals(0, rest.getCount());
        rest.close();
        database.closeDatabase();
    }

    @Test
    public void deviceNamesResourcesAndApksAndSeesTheNetworkGo() {
        MyDevice device = new MyDevice(app);
        // The resource name is the file name without path or extension.
        assertEquals("icon_sex_male", device.getResourceName("http://host/img/icon_sex_male.png"));
        assertEquals(R.mipmap.icon_sex_male, device.getResourceId("icon_sex_male", "mipmap"));
        // An empty name gives 0, meaning no resource.
        assertEquals(0, device.getResourceId("", "mipmap"));
        // The APK name is built as shalou_, version, underscore, code, then .apk.
        assertEquals("shalou_2.0_2.apk", device.getApkSaveName("2.0", 2));
        assertTrue(device.isNetworkConnected());
        // With no active network info, isNetworkConnected reports false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(device.isNetworkConnected());
    }

    @Test
    public void apkIsInstalledWhileItsFileExistsAndForgottenOtherwise() throws Exception {
        MyDevice device = new MyDevice(app);
        MySharedPreferences preferences = new MySharedPreferences(app);
        File apk = new File(app.getFilesDir(), "shalou_2.0_2.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("apk".getBytes());
        }
        // The package preference holds the APK path that installApk works from.
        preferences.putString("package", apk.getPath());
        preferences.commit();
        device.installApk();
        // installApk starts an ACTION_VIEW intent on the file URI with the package-archive MIME
        // type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // deleteApk removes the file and resets the package preference to empty.
        device.deleteApk();
        assertFalse(apk.exists());
        assertEquals("", preferences.getString("package", null));
        preferences.putString("package", apk.getPath());
        preferences.commit();
        // With the file gone, installApk starts nothing and also clears the stale preference.
        device.installApk();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", preferences.getString("package", null));
    }

    @Test
    public void decodeXmlMapsTagsBelowTheRootAndGivesNullForBadXml() {
        Map<String, String> expected = new HashMap<>();
        expected.put("appid", "wx1");
        expected.put("sign", "AB");
        // Both decodeXml versions are held to the same rules.
        for (Function<String, Map<String, String>> decode : Arrays.<Function<String, Map<String, String>>>asList(
                MyDevice::decodeXml, Utils::decodeXml)) {
            // Each child tag of the root becomes one map entry.
            assertEquals(expected, decode.apply("<xml><appid>wx1</appid><sign>AB</sign></xml>"));
            // Malformed XML gives null.
            assertNull(decode.apply("<xml><appid>wx1</xml>"));
            // A nested element also gives null rather than a partial map.
            assertNull(decode.apply("<xml><appid><sign>AB</sign></appid></xml>"));
        }
    }

    @Test
    public void cookieSetForAUrlIsReadForItsHostUntilCleared() {
        MyCookieManager cookies = new MyCookieManager(app);
        // Stored under the API login URL and read under a web page URL, so the two host strings
        // must lead to the same cookie.
        cookies.addCookie(api(R.string.app_login_url), "session_key=abc");
        assertEquals("session_key=abc", cookies.getCookie(app.getString(R.string.app_host_web_url) + "/web/recommend.html"));
        cookies.clearCookie();
        // After clearCookie no cookie is returned, as null.
        assertNull(cookies.getCookie(api(R.string.app_login_url)));
    }

    @Test
    public void qqSharesReachQQAndItsErrorBecomesAQqshareBroadcast() {
        Tencent.sharedParams.clear();
        // QQShare is given a real, set-up Activity.
        QQShare share = new QQShare(Robolectric.buildActivity(Activity.class).setup().get());
        share.shareToQQ("标题", "摘要", "http://t/1", "http://i/1.gif");
        share.shareToQQZone("标题2", "摘要2", "http://t/2", "http://i/2.gif");
        assertEquals(2, Tencent.sharedParams.size());
        Bundle qq = Tencent.sharedParams.get(0);
        Bundle zone = Tencent.sharedParams.get(1);
        // Both shares use req_type 1 with the given texts; only the QQ share carries appName.
        assertEquals(Arrays.asList(1, "标题", "摘要", "http://t/1", "http://i/1.gif"), Arrays.asList(qq.getInt("req_type"),
                qq.getString("title"), qq.getString("summary"), qq.getString("targetUrl"), qq.getString("imageUrl")));
        assertEquals(Arrays.asList(1, "标题2", "摘要2", "http://t/2", "http://i/2.gif"), Arrays.asList(zone.getInt("req_type"),
                zone.getString("title"), zone.getString("summary"), zone.getString("targetUrl"), zone.getString("imageUrl")));
        assertTrue(qq.containsKey("appName"));
        assertFalse(zone.containsKey("appName"));
        // Each share ends in a qqshare broadcast with qqcode 300, the error result the test name
        // refers to.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals("qqshare", broadcast.getAction());
            assertEquals(300, broadcast.getIntExtra("qqcode", 0));
        }
    }

    @Test
    public void callerAuthorizesWithTheKeySavedThroughSession() throws Exception {
        Caller caller = new Caller(app);
        // Before login the stored key is empty and the accounts call answers status 401.
        assertEquals("", new Session(app).getSessionKey());
        assertEquals("401", status(caller.get(api(R.string.app_accounts_url))));
        login();
        // Cookies are cleared so status 0 can only come from the key saved through Session.
        new MyCookieManager(app).clearCookie();
        assertEquals("0", status(caller.get(api(R.string.app_accounts_url))));
        // Only "0" counts as OK.
        assertTrue(Status.isOK("0"));
        assertFalse(Status.isOK("1"));
        assertFalse(Status.isOK("401"));
    }

    @Test
    public void returnedStreamsAreReadAfterTheCall() throws Exception {
        login();
        MyHttpURLConnection connection = new MyHttpURLConnection(app);
        // The stream is read after the call has returned; the GET is made with null params.
        try (InputStream in = connection.getServerReturnStream(app.getString(R.string.app_host_web_url) + app.getString(R.string.app_about_url), null)) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("<!DOCTYPE html>"));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("passport", PHONE);
        params.put("password", MySecurity.MD5Encrypt(PASSWORD));
        // POST takes its params as a map; the login reply read from the stream has status 0.
        try (InputStream in = connection.postServerReturnStream(api(R.string.app_login_url), params)) {
            assertEquals("0", status(new String(in.readAllBytes(), "UTF-8")));
        }
    }

    @Test
    public void amountsTakeOneToTwelveDigitsAndAtMostTwoDecimals() {
        // One to twelve integer digits, then optionally a point with one or two decimals.
        for (String valid : new String[] {"12.5", "12", "0.05", "123456789012.99"}) {
            assertTrue(valid, Utils.validAmount(valid));
        }
        // A trailing or leading point, three decimals, thirteen digits, a sign, a letter or an
        // empty string are all refused.
        for (String invalid : new String[] {"12.", ".5", "1.234", "1234567890123", "-1", "1a", ""}) {
            assertFalse(invalid, Utils.validAmount(invalid));
        }
        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        EditText amount = new EditText(money);
        amount.setText("12.5");
        // getAmount parses a valid entry and gives -1 for an invalid one such as 12.
        assertEquals(12.5, money.getAmount(amount), 0);
        amount.setText("12.");
        assertEquals(-1, money.getAmount(amount), 0);
    }

    @Test
    public void loginShowsTheProgressDialogUntilTheServerAnswers() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtPassport)).setText(PHONE);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // The dialog shows while the login request is pending; the test waits for it rather than
        // for a fixed time.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_progress),
                ((TextView) progress.findViewById(R.id.progress_message)).getText().toString());
        // The reply ends in a toast, and by then the progress dialog has been closed.
        waitFor(() -> latestMessage() != null);
        assertFalse(progress.isShowing());
    }

    @Test
    public void weChatResultIsRelayedAsAWxshareBroadcastAndTheEntryCloses() {
        // Pairs of WeChat error code and the wxcode expected in the broadcast: 0 to 100, -2 to
        // 200, -4 to 300, -5 to 400.
        int[][] codes = {{0, 100}, {-2, 200}, {-4, 300}, {-5, 400}};
        for (int[] code : codes) {
            // The error code reaches the entry through the extra named by WXAPIFactory.
            Intent intent = new Intent(app, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_ERR_CODE, code[0]);
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // Broadcasts pile up over the loop, so only the last one belongs to this pass.
            Intent relayed = broadcasts.get(broadcasts.size() - 1);
            assertEquals("wxshare", relayed.getAction());
            assertEquals(code[1], relayed.getIntExtra("wxcode", 0));
            // The entry activity finishes itself after relaying the result.
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void weChatRefreshBroadcastRegistersTheApp() {
        WXAPIFactory.registeredAppIds.clear();
        // The WeChat refresh broadcast reaches a receiver that registers the app id with the SDK.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("YOUR_WECHAT_APP_ID"), WXAPIFactory.registeredAppIds);
    }

    /**
     * Fails if the cursor has no row, and closes it in every case.
     */
    private static String firstString(Cursor cursor) {
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    private static String status(String response) throws Exception {
        // Each reply is a JSON envelope whose status is read as a string.
        return new JSONObject(response).getString("status");
    }
}
