/*
 * Drives the launch screen and the home screen under Robolectric: the timed hand-off from launch
 * to home, the four-page pager and its radio buttons, the last tab's logged-out and logged-in
 * paths, the update prompt and the download-complete handling. Server data is seeded through
 * Caller before a HomeActivity is built, so the screen reads it while loading. Asynchronous
 * results are awaited with waitFor, while timed main-thread work is advanced by idling the main
 * looper. Shared preferences carry values between the app and the assertions, such as the avatar
 * path, the download id and the package path.
 */
package com.ixnodex.platform.shalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomConfirmDialog;
import com.ixnodex.platform.shalou.custom.CustomWebView;
import com.ixnodex.platform.shalou.sl.Caller;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartHomeTest extends AppTestBase {

    @Test
    public void startHandsOverToHomeAfterOneSecond() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // Idling 900 ms and then 100 ms more brackets the delay: nothing has started at 900 ms,
        // and the home screen starts at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(load).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The launch screen finishes itself when it hands over to the home screen.
        assertEquals(true, load.isFinishing());
    }

    @Test
    public void homeTabsLoadTheirPagesKeepPagerAndRadiosInStepAndHideFooterInLandscape() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.viewPager_home);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        // Pager children are sorted by left edge, so list order matches page order rather than
        // child-insertion order.
        pages.sort(Comparator.comparingInt(View::getLeft));
        List<String> urls = new ArrayList<>();
        // Each of the first three pages holds a CustomWebView, and its last loaded URL is the web
        // host plus that tab's path.
        for (View page : pages.subList(0, 3)) {
            urls.add(shadowOf((CustomWebView) page.findViewById(R.id.customWebView)).getLastLoadedUrl());
        }
        String host = app.getString(R.string.app_host_web_url);
        assertEquals(Arrays.asList(host + app.getString(R.string.app_recommend_url),
                host + app.getString(R.string.app_catalog_url), host + app.getString(R.string.app_experience_url)), urls);
        // The fourth page is built from native views and has no web view.
        assertNull(pages.get(3).findViewById(R.id.customWebView));

        // Pager and radios stay in step both ways: radio3 selects index 2, and setting index 3
        // checks radio4.
        home.findViewById(R.id.radio3).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertTrue(((RadioButton) home.findViewById(R.id.radio4)).isChecked());

        RuntimeEnvironment.setQualifiers("+land");
        // onConfigurationChanged is called directly, so the activity sees the qualifier change
        // without being recreated.
        home.onConfigurationChanged(home.getResources().getConfiguration());
        assertEquals(View.GONE, home.findViewById(R.id.lytFooter).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        home.onConfigurationChanged(home.getResources().getConfiguration());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lytFooter).getVisibility());
    }

    @Test
    public void myTabSendsEveryItemToLoginWhileLoggedOut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.radio4).performClick();
        // Every item on the last tab needs a login while logged out, so each click starts
        // LoginActivity for a result.
        for (int id : new int[] {R.id.lytProfile, R.id.lytFavorite, R.id.lytSubscription, R.id.lytWallet, R.id.lytSetting}) {
            home.findViewById(id).performClick();
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
            // 500 is the request code for the login screen. Its result is fed back in the
            // login-return test below.
            assertEquals(500, started.requestCode);
        }
    }

    @Test
    public void myTabShowsTheServerProfileSavesTheFigureAndOpensFavoritesAndSubscriptions() throws Exception {
        login();
        // The profile is stored on the server before the activity is built, so the screen's
        // profile fetch returns these values. The avatar URL points at a picture served by the
        // test server.
        new Caller(app).post(api(R.string.app_profile_url), new JSONObject().put("nickname", "小沙").put("sex", "1")
                .put("summary", "读书").put("avatar", app.getString(R.string.app_host_aip_url) + "/files/picture.gif"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewPager_home)).setCurrentItem(3);
        TextView nickname = home.findViewById(R.id.txtNickname);
        waitFor(() -> nickname.getText().toString().equals("小沙"));
        assertEquals("读书", ((TextView) home.findViewById(R.id.txtSummary)).getText().toString());
        ImageView sex = home.findViewById(R.id.imgSex);
        // A sex value of "1" selects the male icon.
        assertEquals(R.mipmap.icon_sex_male, shadowOf(sex.getDrawable()).getCreatedFromResId());
        MySharedPreferences preferences = new MySharedPreferences(app);
        // The "figure" preference is set only after the avatar has been downloaded, and the check
        // below proves the file is on disk.
        waitFor(() -> !preferences.getString("figure", "").isEmpty());
        assertTrue(new File(preferences.getString("figure", "")).exists());

        String host = app.getString(R.string.app_host_web_url);
        home.findViewById(R.id.lytFavorite).performClick();
        // Once logged in, the same items open their screens directly, passing the web host plus
        // the page path as the "url" extra.
        Intent favorite = shadowOf(home).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), favorite.getComponent().getClassName());
        assertEquals(host + app.getString(R.string.app_favorite_url), favorite.getStringExtra("url"));
        home.findViewById(R.id.lytSubscription).performClick();
        Intent subscription = shadowOf(home).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
        assertEquals(host + app.getString(R.string.app_subscription_url), subscription.getStringExtra("url"));
    }

    @Test
    public void loginReturnFetchesTheProfileAndResult1000ClosesHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.radio4).performClick();
        home.findViewById(R.id.lytProfile).performClick();
        // The login intent is captured before logging in, so it can be returned to the home screen
        // later as the result.
        Intent loginIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        login();
        new Caller(app).post(api(R.string.app_profile_url), new JSONObject().put("nickname", "小沙"));
        // Returning RESULT_OK from the login screen makes the home screen fetch the profile again.
        // The nickname appears asynchronously, and the screen stays open.
        shadowOf(home).receiveResult(loginIntent, Activity.RESULT_OK, null);
        TextView nickname = home.findViewById(R.id.txtNickname);
        waitFor(() -> nickname.getText().toString().equals("小沙"));
        assertFalse(home.isFinishing());

        home.findViewById(R.id.lytSetting).performClick();
        ShadowActivity.IntentForResult setting = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        // Result code 1000 from the settings screen makes the home screen finish. This is the code
        // the exit dialog sets.
        shadowOf(home).receiveResult(setting.intent, 1000, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersionAndConfirmEnqueuesTheDownload() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits until earlier background work has run, so the absence of a dialog means the
        // server's default version is not newer.
        drainAsyncTasks();
        assertNull(ShadowDialog.getLatestDialog());

        String apkUrl = app.getString(R.string.app_host_aip_url) + "/files/shalou.apk";
        // The server now reports version code 2 with name "2.0", which is newer, so the next home
        // screen offers the update.
        server.setVersion(2, "2.0", apkUrl);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomConfirmDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString().contains("2.0"));
        // Confirming dismisses the dialog and enqueues exactly one DownloadManager request.
        dialog.findViewById(R.id.button_confirm).performClick();
        assertFalse(dialog.isShowing());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The request id is read from the "download_id" preference, which links the request to the
        // later completion broadcast.
        long id = new MySharedPreferences(app).getLong("download_id", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(apkUrl, shadowOf(request).getUri().toString());
        // The file name is built from the version name and code: name "2.0" and code 2 give
        // "shalou_2.0_2.apk" in the external downloads directory.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shalou_2.0_2.apk"),
                new File(shadowOf(request).getDestination().getPath()));
    }

    /** DownloadManager names a finished download by a content URI here, as on Android 7+: its path is no file. */
    @Test
    public void downloadCompleteHandsOnlyTheStoredDownloadToInstall() throws Exception {
        // Recreates the state left by confirming an update: a request enqueued with the standard
        // apk name, a file at its destination, and a successful status.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.getString(R.string.app_host_aip_url) + "/files/shalou.apk"))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "shalou_2.0_2.apk");
        long id = downloads.enqueue(request);
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("apk".getBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        MySharedPreferences preferences = new MySharedPreferences(app);
        // The download id and the apk path are stored under the same keys the app writes.
        preferences.putLong("download_id", id);
        preferences.putString("package", apk.getPath());
        preferences.commit();

        // The broadcast carries id + 1, which differs from the stored download id, so the receiver
        // must ignore it. The package path stays, and nothing is started.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apk.getPath(), preferences.getString("package", ""));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The matching id triggers the install.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apk.getPath(), preferences.getString("package", null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent's data is built with Uri.fromFile from the stored "package" path, not
        // from the location DownloadManager reports.
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    /**
     * The default AsyncTask executor runs tasks one at a time in order. When this empty task's
     * onPostExecute sets the flag, tasks queued before it have finished.
     */
    private void drainAsyncTasks() throws Exception {
        // A one-element array holds the flag, so the anonymous class can change it.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }
}
