/*
 * Exercises the account screens against the test server: login, register, profile editing, the
 * nickname and signature editors, the avatar view, settings, the exit dialog and password change.
 * Tests type into fields and click views, then check the latest message shown, the result each
 * activity sets, stored preferences, and server state read back with direct Caller requests.
 * Results from child screens are injected with receiveResult instead of running those screens.
 * canLogin checks the server's credentials without any UI, so each test can show whether a change
 * really reached the server.
 */
package com.ixnodex.platform.shalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.custom.APPJSPlus;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class UserScreensTest extends AppTestBase {

    /**
     * Posts the phone number and the MD5 of the given password to the login endpoint. A "status"
     * of "0" counts as accepted credentials.
     */
    private boolean canLogin(String password) throws Exception {
        return new JSONObject(new Caller(app).post(api(R.string.app_login_url), new JSONObject().put("passport", PHONE)
                .put("password", MySecurity.MD5Encrypt(password)))).getString("status").equals("0");
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Consumes the next started activity and returns its class name. The call fails if nothing was
     * started.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginStoresSessionAndReturnsOk() throws Exception {
        login();
        // Clears the "shalou" preference file, so the checks below see only values written by this
        // login screen.
        app.getSharedPreferences("shalou", 0).edit().clear().commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.txtPassport, PHONE);
        type(activity, R.id.txtPassword, PASSWORD);
        click(activity, R.id.btnLogin);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(new Session(app).getSessionKey().isEmpty());
        assertEquals("1", prefs().getString("user_id", ""));
        assertEquals(PHONE, prefs().getString("passport", ""));
        // The password itself is never written to preferences.
        assertNull(prefs().getString("password", null));
        // A profile request succeeding with the stored session shows that the server accepts the
        // new session key.
        assertEquals("0", new JSONObject(new Caller(app).get(api(R.string.app_profile_url))).getString("status"));
    }

    @Test
    public void loginPrefillsAndRejectsEmptyFieldsAndWrongPasswordAndLinksToRegister() throws Exception {
        login();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone number is checked before the password, so both fields being empty gives the
        // phone message.
        click(activity, R.id.btnLogin);
        assertEquals("请输入手机号", latestMessage());
        MySharedPreferences prefs = prefs();
        // A stored "passport" prefills the phone field the next time the screen is created.
        prefs.putString("passport", PHONE);
        prefs.commit();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PHONE, text(activity, R.id.txtPassport));
        click(activity, R.id.btnLogin);
        assertEquals("请输入密码", latestMessage());
        type(activity, R.id.txtPassword, "wrong1");
        click(activity, R.id.btnLogin);
        // The wrong-password message comes from the server reply, so it is awaited, and the screen
        // stays open.
        waitFor(() -> "用户名或密码错误".equals(latestMessage()));
        assertFalse(activity.isFinishing());
        click(activity, R.id.txtRegister);
        assertEquals(RegisterActivity.class.getName(), started(activity));
    }

    @Test
    public void registerWithSmsCodeCreatesUser() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.txtPhone, PHONE);
        click(activity, R.id.btnSend);
        // The server keeps the SMS code it sends for each phone, and the test reads it where a
        // user would get it by message.
        waitFor(() -> server.smsCode(PHONE) != null);
        type(activity, R.id.txtValidCode, server.smsCode(PHONE));
        type(activity, R.id.txtPassword, PASSWORD);
        click(activity, R.id.btnRegister);
        waitFor(activity::isFinishing);
        assertEquals("注册成功", latestMessage());
        assertEquals(PHONE, prefs().getString("passport", ""));
        assertTrue(canLogin(PASSWORD));
    }

    @Test
    public void registerRejectsWrongCodeAndShortPassword() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.txtPhone, PHONE);
        click(activity, R.id.btnSend);
        waitFor(() -> server.smsCode(PHONE) != null);
        String code = server.smsCode(PHONE);
        // The typed code is always different from the real one: "1111" when the real code is
        // "0000", otherwise "0000".
        type(activity, R.id.txtValidCode, code.equals("0000") ? "1111" : "0000");
        type(activity, R.id.txtPassword, PASSWORD);
        click(activity, R.id.btnRegister);
        waitFor(() -> "注册失败".equals(latestMessage()));
        // A failed registration leaves no account that accepts this password.
        assertFalse(canLogin(PASSWORD));
        type(activity, R.id.txtValidCode, code);
        type(activity, R.id.txtPassword, "12345");
        click(activity, R.id.btnRegister);
        // "12345" has five characters and is rejected without waiting, so the length check happens
        // on the device before any request.
        assertEquals("密码至少6位", latestMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void profileEditsAndAvatarAreSavedToServerOnBack() throws Exception {
        login();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        click(activity, R.id.lytNickname);
        Intent nickname = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NicknameActivity.class.getName(), nickname.getComponent().getClassName());
        shadowOf(activity).receiveResult(nickname, Activity.RESULT_OK, new Intent().putExtra("nickname", "小\"明\"+1"));
        // A second result with an empty nickname is ignored, and the first value stays. Quotes and
        // a plus sign check that odd characters survive the whole trip.
        shadowOf(activity).receiveResult(nickname, Activity.RESULT_OK, new Intent().putExtra("nickname", ""));
        assertEquals("小\"明\"+1", text(activity, R.id.txtNickname));

        click(activity, R.id.lytSex);
        // Choosing male in the dialog shows "男" here. It is later sent to the server as "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.lytMale).performClick();
        assertEquals("男", text(activity, R.id.txtSex));

        click(activity, R.id.lytSignature);
        Intent signature = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        shadowOf(activity).receiveResult(signature, Activity.RESULT_OK, new Intent().putExtra("summary", "C++ 与 1+1=2"));
        // An empty summary is ignored in the same way as an empty nickname.
        shadowOf(activity).receiveResult(signature, Activity.RESULT_OK, new Intent().putExtra("summary", ""));
        assertEquals("C++ 与 1+1=2", text(activity, R.id.txtSummary));

        click(activity, R.id.lytFigure);
        // The avatar flow has two steps: a gallery pick from external images, then a crop request
        // with code 400 on the picked URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = Uri.parse("content://media/internal/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(400, crop.requestCode);
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // The cropped bitmap comes back as the "data" extra and is written to figure.jpg in the
        // app files directory.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        File figure = new File(app.getFilesDir(), "figure.jpg");
        assertTrue(figure.exists());

        // Each edit is stored in preferences as soon as it is made, before the screen is left.
        assertEquals("小\"明\"+1", prefs().getString("nickname", ""));
        assertEquals("男", prefs().getString("sex", ""));
        assertEquals("C++ 与 1+1=2", prefs().getString("summary", ""));
        assertEquals(figure.getPath(), prefs().getString("figure", ""));

        click(activity, R.id.btnBack);
        // Going back after edits uploads them and finishes with RESULT_OK once the upload
        // completes.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject profile = new JSONObject(new Caller(app).get(api(R.string.app_profile_url))).getJSONObject("data");
        assertEquals("小\"明\"+1", profile.getString("nickname"));
        assertEquals("1", profile.getString("sex"));
        assertEquals("C++ 与 1+1=2", profile.getString("summary"));
        // The server's avatar URL serves the same bytes as the local figure.jpg, so the uploaded
        // image is the cropped one.
        try (InputStream in = new URL(profile.getString("avatar")).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(figure.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void profileBackWithoutChangeFinishesWithoutResult() throws Exception {
        login();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With no edits, going back finishes at once with RESULT_CANCELED and no result intent.
        click(activity, R.id.btnBack);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void nicknameAndSignatureReturnEditOnSaveAndCancelOnBack() {
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class,
                new Intent(app, NicknameActivity.class).putExtra("nickname", "Old")).setup().get();
        // The saved nickname is trimmed: " New " comes back as "New".
        type(nickname, R.id.txtNickname, " New ");
        click(nickname, R.id.btnSave);
        assertEquals(Activity.RESULT_OK, shadowOf(nickname).getResultCode());
        assertEquals("New", shadowOf(nickname).getResultIntent().getStringExtra("nickname"));

        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class,
                new Intent(app, SignatureActivity.class).putExtra("summary", "Old")).setup().get();
        type(signature, R.id.txtSummary, "New words");
        click(signature, R.id.btnSave);
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        assertEquals("New words", shadowOf(signature).getResultIntent().getStringExtra("summary"));

        // These editors start without extras, and going back discards any typing.
        backCancels(Robolectric.buildActivity(NicknameActivity.class).setup().get(), R.id.txtNickname);
        backCancels(Robolectric.buildActivity(SignatureActivity.class).setup().get(), R.id.txtSummary);
    }

    /**
     * Types into the field, presses back, and checks that the screen finishes cancelled despite
     * the edit.
     */
    private static void backCancels(Activity activity, int field) {
        type(activity, field, "edited");
        click(activity, R.id.btnBack);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void figureShowsStoredAvatarFile() throws Exception {
        // A 20x20 JPEG is written and its path stored under "figure". An image width of 20 proves
        // the screen decoded that file.
        File file = new File(app.getFilesDir(), "figure.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        MySharedPreferences prefs = prefs();
        prefs.putString("figure", file.getPath());
        prefs.commit();
        FigureActivity activity = Robolectric.buildActivity(FigureActivity.class).setup().get();
        ImageView image = activity.findViewById(R.id.imgFigure);
        assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        click(activity, R.id.btnBack);
        assertTrue(activity.isFinishing());
    }

    /**
     * Creates the row view from the adapter and passes it to performItemClick, with the position
     * used as both position and id.
     */
    private static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Row 5 of the settings list opens the exit dialog. A fresh settings screen is built on each
     * call, so every dialog choice is tested in isolation.
     */
    private static Activity openExitDialog() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        clickItem(activity.findViewById(R.id.listViewSetting), 5);
        return activity;
    }

    @Test
    public void settingsListOpensScreens() throws Exception {
        login();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewSetting);
        // The list has seven rows. Rows 1 to 5 are exercised in this file.
        assertEquals(7, list.getAdapter().getCount());

        clickItem(list, 1);
        assertEquals(PasswordActivity.class.getName(), started(activity));
        clickItem(list, 2);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("关于我们", about.getStringExtra("title"));
        assertEquals(app.getString(R.string.app_host_web_url) + app.getString(R.string.app_about_url),
                about.getStringExtra("url"));
        clickItem(list, 4);
        assertEquals(app.getString(R.string.app_host_web_url) + app.getString(R.string.app_share_url),
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        clickItem(list, 3);
        Intent suggest = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), suggest.getComponent().getClassName());
        assertEquals("意见反馈", suggest.getStringExtra("title"));
        String url = app.getString(R.string.app_host_web_url) + app.getString(R.string.app_suggest_url);
        assertEquals(url, suggest.getStringExtra("url"));
        // The suggestion page sends feedback by posting to /api/suggest, and the test checks that
        // this request setting is in the page source.
        String send = app.getString(R.string.app_host_aip_url) + "/api/suggest";
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("url:'" + send + "',method:'post'"));
        }
        WebActivity page = Robolectric.buildActivity(WebActivity.class, suggest).setup().get();
        APPJSPlus js = bridge(page);
        // Calls the JavaScript bridge the way the page does, with URL-encoded content. The server
        // stores the decoded text per phone.
        js.httpRequest(new JSONObject().put("url", send).put("method", "post")
                .put("params", new JSONObject().put("content", MySecurity.URLEncode("能加夜间模式吗？1+1"))).toString());
        waitFor(() -> server.suggestions(PHONE).equals(Arrays.asList("能加夜间模式吗？1+1")));
    }

    @Test
    public void exitDialogLogsOutOrExitsOrCloses() throws Exception {
        login();
        MySharedPreferences prefs = prefs();
        // A placeholder avatar path is stored, so the logout case can show that it is cleared.
        prefs.putString("figure", "/x/figure.jpg");
        prefs.commit();

        Activity cancel = openExitDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Close only dismisses the dialog, and the settings screen stays open.
        dialog.findViewById(R.id.lytClose).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(cancel.isFinishing());

        Activity exit = openExitDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.lytExitApply).performClick();
        assertTrue(exit.isFinishing());
        // Exiting finishes with 1000, which closes the home screen, and keeps the session.
        assertEquals(1000, shadowOf(exit).getResultCode());
        assertFalse(new Session(app).getSessionKey().isEmpty());

        Activity logout = openExitDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.lytExitAccount).performClick();
        assertTrue(logout.isFinishing());
        assertEquals(1000, shadowOf(logout).getResultCode());
        // Logging out also returns 1000 and sets the session key, user_id and figure to empty
        // strings rather than removing them.
        assertEquals("", new Session(app).getSessionKey());
        assertEquals("", prefs().getString("user_id", null));
        assertEquals("", prefs().getString("figure", null));
    }

    @Test
    public void passwordChangeGoesThroughServer() throws Exception {
        login();
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        type(activity, R.id.txtOldPassword, PASSWORD);
        type(activity, R.id.txtNewPassword, "newpass1");
        click(activity, R.id.btnSave);
        waitFor(() -> "密码修改成功".equals(latestMessage()));
        // A successful change leaves an empty "password" preference, and only the new password is
        // accepted by the server.
        assertEquals("", prefs().getString("password", null));
        assertTrue(canLogin("newpass1"));
        assertFalse(canLogin(PASSWORD));
    }

    @Test
    public void passwordRulesAndWrongOldPassword() throws Exception {
        login();
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // Save stays disabled until both the old and the new password fields have text.
        assertFalse(activity.findViewById(R.id.btnSave).isEnabled());
        type(activity, R.id.txtOldPassword, PASSWORD);
        assertFalse(activity.findViewById(R.id.btnSave).isEnabled());
        type(activity, R.id.txtNewPassword, PASSWORD);
        assertTrue(activity.findViewById(R.id.btnSave).isEnabled());

        click(activity, R.id.btnSave);
        // A new password equal to the old one reports success at once, without a server round
        // trip, and writes no "password" preference.
        assertEquals("密码修改成功", latestMessage());
        assertNull(prefs().getString("password", null));
        // After that success, save is disabled again.
        assertFalse(activity.findViewById(R.id.btnSave).isEnabled());

        type(activity, R.id.txtOldPassword, "wrong1");
        type(activity, R.id.txtNewPassword, "newpass1");
        click(activity, R.id.btnSave);
        // A wrong old password is rejected by the server, and the original password still works.
        waitFor(() -> "密码修改失败".equals(latestMessage()));
        assertTrue(canLogin(PASSWORD));
    }
}
