/*
 * Drives the APPJSPlus bridge of a WebActivity opened on the recommend page. Each test calls a
 * bridge method with a JSON string, then checks the dialog, view, started intent, SDK record or
 * script that results. Scripts the app evaluates back in the WebView are captured in order by
 * ScriptLog and cleared before each test, so the assertions compare the exact sequence. Dialogs
 * are read from ShadowDialog after the main looper has been idled, so posted UI work has run. The
 * http tests go through the running BackendServer and log in first when the endpoint needs a
 * session.
 */
package com.ixnodex.platform.shalou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodex.platform.shalou.custom.APPJSPlus;
import com.ixnodex.platform.shalou.custom.CustomViewPager;
import com.ixnodex.platform.shalou.sl.Caller;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the shadow for every WebView these tests create.
 */
@Config(shadows = BridgeTest.ScriptLog.class)
public class BridgeTest extends AppTestBase {

    /** ShadowWebView keeps only the last script; this keeps them all, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static so scripts from all WebViews land in one list; synchronized because waitFor polls
         * it while the app may still be adding.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still calls ShadowWebView's own implementation so its last-script record keeps
            // working.
            super.evaluateJavascript(script, callback);
        }
    }

    private WebActivity page;
    private APPJSPlus js;

    @Before
    public void openPage() {
        // The list is static and would otherwise carry scripts from earlier tests into the ordered
        // assertions.
        ScriptLog.scripts.clear();
        // isCanScroll is static state shared by every pager; resetting it here and in resetScroll
        // keeps the lock set in webScrollLockStopsTheHomeSwipe out of other tests.
        CustomViewPager.isCanScroll = true;
        // The screen reads the page to load from the url extra and the header text from title.
        page = start(WebActivity.class, web(R.string.app_recommend_url), "推荐");
        js = bridge(page);
    }

    @After
    public void resetScroll() {
        CustomViewPager.isCanScroll = true;
    }

    private String web(int pathId) {
        return app.getString(R.string.app_host_web_url) + app.getString(pathId);
    }

    private <T extends Activity> T start(Class<T> type, String url, String title) {
        // setup runs the lifecycle up to resume and makes the activity visible, so views are
        // measured and roomy can compare widths.
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("url", url).putExtra("title", title)).setup().get();
    }

    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.customWebView)).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> texts(Dialog dialog, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A dialog's field has room when it is wider than half the screen. */
    private boolean roomy(View field) {
        // Widths are in pixels; on a screen 480 pixels wide a field must be at least 241 pixels to
        // count.
        return field.getWidth() > app.getResources().getDisplayMetrics().widthPixels / 2;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static Intent started(Activity activity, Class<?> type) {
        // Takes the next started intent off the activity's queue, so each call consumes one start;
        // with none started, getComponent throws a NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private List<String> http(JSONObject request) throws Exception {
        // Each callback is a distinct fixed script so the log shows which ran; in s('json') the
        // app puts the reply in place of 'json'.
        js.httpRequest(request.put("beforeCallback", "b()").put("successCallback", "s('json')")
                .put("errorCallback", "e()").put("completeCallback", "c()").toString());
        // c() marks the end, since the complete callback comes after success or error.
        waitFor(() -> ScriptLog.scripts.contains("c()"));
        return ScriptLog.scripts;
    }

    private static Object argument(String script) throws Exception {
        // Drops the leading s( and the closing ) and parses what is left as one JSON value, so an
        // object reply comes back as a JSONObject and a text reply as a String.
        return new JSONTokener(script.substring(2, script.length() - 1)).nextValue();
    }

    @Test
    public void webScreensLoadTheirUrlAndShowTheTitle() {
        assertEquals(web(R.string.app_recommend_url), loaded(page));
        assertEquals("推荐", text(page, R.id.txtTitle));
        // Favorite and subscription screens get a null title; only the loaded URL is checked for
        // them.
        assertEquals(web(R.string.app_favorite_url), loaded(start(FavoriteActivity.class, web(R.string.app_favorite_url), null)));
        assertEquals(web(R.string.app_subscription_url), loaded(start(SubscriptionActivity.class, web(R.string.app_subscription_url), null)));
    }

    @Test
    public void progressDialogOpensAndCloses() {
        js.openProgressDialog("{\"message\":\"加载中\"}");
        Dialog progress = dialog();
        assertEquals(Arrays.asList("加载中"), texts(progress, R.id.progress_message));
        assertEquals(true, progress.isShowing());
        js.closeProgressDialog();
        // dialog() idles first, so the latest dialog is still the progress dialog, now no longer
        // showing.
        assertEquals(false, dialog().isShowing());
    }

    @Test
    public void messageDialogShowsTheMessage() {
        // Duration and position are given as the words long and center; only the text is checked.
        js.openMessageDialog("{\"message\":\"已收藏\",\"duration\":\"long\",\"position\":\"center\"}");
        idle();
        assertEquals("已收藏", latestMessage());
    }

    @Test
    public void alertConfirmRunsTheCallback() {
        js.openAlertDialog("{\"message\":\"注意\",\"callback\":\"done()\"}");
        Dialog alert = dialog();
        assertEquals(Arrays.asList("注意"), texts(alert, R.id.alert_message));
        click(alert, R.id.alert_confirm);
        // Confirming evaluates the callback script exactly once, verbatim, and dismisses the
        // alert.
        assertEquals(Arrays.asList("done()"), ScriptLog.scripts);
        assertEquals(false, alert.isShowing());
    }

    @Test
    public void confirmRunsConfirmOrCancelScriptAndNeedsBothCallbacks() {
        String json = "{\"message\":\"删除？\",\"confirmCallback\":\"yes()\",\"cancelCallback\":\"no()\"}";
        // The same JSON opens both dialogs: confirm runs only confirmCallback and cancel only
        // cancelCallback, giving yes() then no().
        js.openConfirmDialog(json);
        click(dialog(), R.id.button_confirm);
        js.openConfirmDialog(json);
        click(dialog(), R.id.button_cancel);
        assertEquals(Arrays.asList("yes()", "no()"), ScriptLog.scripts);
        assertEquals(false, dialog().isShowing());

        // With cancelCallback missing, no dialog is left showing after the call.
        js.openConfirmDialog("{\"message\":\"删除？\",\"confirmCallback\":\"yes()\"}");
        assertEquals(false, dialog().isShowing());
    }

    @Test
    public void loginDialogOpensLoginActivity() {
        js.openLoginDialog();
        started(page, LoginActivity.class);
    }

    @Test
    public void rewardSendsTheTypedAmountAndRefusesZero() {
        // The word amount in the callback template is replaced by the typed value.
        js.openRewardDialog("{\"nickname\":\"作者甲\",\"figure\":\"x.gif\",\"callback\":\"reward('amount')\"}");
        Dialog reward = dialog();
        assertEquals(Arrays.asList("作者甲"), texts(reward, R.id.txtUserName));
        EditText money = (EditText) reward.findViewById(R.id.txtMoney);
        assertEquals(true, roomy(money));
        // A zero and a lone point both count as no amount: the toast appears, the dialog stays
        // open and no script runs.
        for (String zero : new String[] {"0", "."}) {
            money.setText(zero);
            click(reward, R.id.btnReward);
            assertEquals("请输入金额", latestMessage());
            assertEquals(true, reward.isShowing());
        }
        // A value with three decimals is sent with two, 1.234 as 1.23, in place of amount, and the
        // dialog closes.
        money.setText("1.234");
        click(reward, R.id.btnReward);
        assertEquals(Arrays.asList("reward('1.23')"), ScriptLog.scripts);
        assertEquals(false, reward.isShowing());
    }

    @Test
    public void commentPostsTheEscapedMessageAndClearsTheField() {
        js.openCommentDialog("{\"message\":\"\",\"callback\":\"post('message')\"}");
        assertEquals(View.VISIBLE, page.findViewById(R.id.lytComment).getVisibility());
        EditText field = (EditText) page.findViewById(R.id.txtComment);
        // Focus is set on the field and recorded as the activity's current focus, as a user's tap
        // would leave it.
        field.requestFocus();
        shadowOf(page).setCurrentFocus(field);
        field.setText(" it's \"ok\" <b> ");
        page.findViewById(R.id.imgPostComment).performClick();
        // Surrounding spaces are trimmed and the text is escaped for a JavaScript string: the
        // apostrophe and quotes gain backslashes and < becomes \x3c, then it replaces message in
        // the template.
        assertEquals(Arrays.asList("post('it\\'s \\\"ok\\\" \\x3cb>')"), ScriptLog.scripts);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void luckyDialogLeadsToThePrizeOnce() throws Exception {
        // Receiving the prize is a server call, so a session is needed.
        login();
        js.openLuckyDialog("{\"article_id\":\"7\",\"nickname\":\"红包主\",\"figure\":\"x.gif\"}");
        Dialog lucky = dialog();
        assertEquals(Arrays.asList("红包主"), texts(lucky, R.id.txtUsername));
        // Tapping receive closes the dialog and hands article_id, nickname and figure on to
        // LuckyActivity.
        click(lucky, R.id.imgReceive);
        assertEquals(false, lucky.isShowing());
        Intent intent = started(page, LuckyActivity.class);
        assertEquals(Arrays.asList("7", "红包主", "x.gif"), Arrays.asList(intent.getStringExtra("article_id"),
                intent.getStringExtra("nickname"), intent.getStringExtra("figure")));

        // Both LuckyActivity instances use the same intent: the server grants the prize to the
        // first and tells the second it was already taken.
        LuckyActivity first = Robolectric.buildActivity(LuckyActivity.class, intent).setup().get();
        assertEquals("红包主", text(first, R.id.txtNickname));
        // The prize text ends in a one-digit amount with two decimals, such as ￥1.23.
        waitFor(() -> text(first, R.id.txtPrize).matches("恭喜获得 ￥\\d\\.\\d\\d"));
        LuckyActivity second = Robolectric.buildActivity(LuckyActivity.class, intent).setup().get();
        waitFor(() -> text(second, R.id.txtPrize).equals("已经领取过了"));
    }

    @Test
    public void authorDialogShowsTheRecordOrDefaults() {
        // Field order matches the order of the values in the expected lists below.
        int[] fields = {R.id.txtNickname, R.id.txtSummary, R.id.txtWeixin, R.id.txtWeibo, R.id.txtWebsite};
        js.openAuthorDialog("{\"nickname\":\"作者甲\",\"summary\":\"写字的人\","
                + "\"data\":[{\"value\":\"wx1\"},{\"value\":\"wb1\"},{\"value\":\"site1\"}]}");
        assertEquals(Arrays.asList("作者甲", "写字的人", "wx1", "wb1", "site1"), texts(dialog(), fields));
        for (int value : new int[] {R.id.txtWeixin, R.id.txtWeibo, R.id.txtWebsite}) {
            assertEquals(true, roomy(dialog().findViewById(value)));
        }
        // A missing nickname, summary or later data entry falls back to fixed default texts.
        js.openAuthorDialog("{\"data\":[{\"value\":\"wx2\"}]}");
        assertEquals(Arrays.asList("作者", "暂无介绍", "wx2", "暂无", "暂无"), texts(dialog(), fields));
    }

    @Test
    public void adAndCommentFloatsOpenTheirUrlAndBackFloatFinishes() {
        // A float opened with a url makes its button start a WebActivity carrying that url in the
        // url extra.
        js.openAdFloating("{\"url\":\"http://127.0.0.1/ad.html\"}");
        // The comment count is shown as text on the comment float.
        js.openCommentFloating("{\"comment\":\"3\",\"url\":\"http://127.0.0.1/comments.html\"}");
        assertEquals("3", text(page, R.id.txtfloatComment));
        assertEquals(View.VISIBLE, page.findViewById(R.id.txtfloatComment).getVisibility());
        page.findViewById(R.id.imgfloatAd).performClick();
        assertEquals("http://127.0.0.1/ad.html", started(page, WebActivity.class).getStringExtra("url"));
        page.findViewById(R.id.imgfloatComment).performClick();
        assertEquals("http://127.0.0.1/comments.html", started(page, WebActivity.class).getStringExtra("url"));
        // Opening the history float alone does not finish the page; only a tap on the back float
        // does.
        js.openHistoryFloating();
        assertEquals(false, page.isFinishing());
        page.findViewById(R.id.imgfloatBack).performClick();
        assertEquals(true, page.isFinishing());
    }

    @Test
    public void shareFloatSharesToWeChatMomentsAndQQ() {
        // Both hold static records of what was sent, so they are emptied first.
        WXAPIFactory.sentRequests.clear();
        Tencent.sharedParams.clear();
        js.openShareFloating("{\"title\":\"文章\",\"description\":\"示例\",\"link\":\"http://127.0.0.1/a.html\",\"imgurl\":\"x.gif\"}");
        View share = page.findViewById(R.id.imgfloatShare);
        assertEquals(View.VISIBLE, share.getVisibility());
        // Each target reopens the share sheet, and the sheet closes after the choice.
        for (int target : new int[] {R.id.lytWeixin, R.id.lytWeixin_pyq, R.id.lytQq}) {
            share.performClick();
            Dialog sheet = dialog();
            click(sheet, target);
            assertEquals(false, sheet.isShowing());
        }
        // Two WeChat requests in click order, session then timeline; the QQ choice goes through
        // Tencent instead.
        assertEquals(2, WXAPIFactory.sentRequests.size());
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(i);
            // Index 0 is the friend-share scene, index 1 the timeline.
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("文章", req.message.title);
            assertEquals("http://127.0.0.1/a.html", req.message.mediaObject.webpageUrl);
        }
        assertEquals(1, Tencent.sharedParams.size());
        assertEquals(Arrays.asList("文章", "http://127.0.0.1/a.html"), Arrays.asList(
                Tencent.sharedParams.get(0).getString("title"), Tencent.sharedParams.get(0).getString("targetUrl")));
    }

    @Test
    public void webScrollLockStopsTheHomeSwipe() {
        // The home screen's first tab holds a web view with its own bridge.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CustomViewPager pager = (CustomViewPager) home.findViewById(R.id.viewPager_home);
        APPJSPlus tab = bridge(home);
        // With the lock on, the swipe leaves the pager on page 0.
        tab.setWebScroll(true);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        tab.setWebScroll(false);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    private static void swipeLeft(ViewGroup pager) {
        // A drag from 90% to 10% of the width in eight steps of 10%, 10 ms apart, released at
        // t+90; unlocked, this moves the pager one page.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        idle();
    }

    @Test
    public void pictureDialogShowsLoadedAndFailedPictures() throws Exception {
        // Both URLs go to BackendServer; the test expects good to decode and bad to fail.
        String good = app.getString(R.string.app_host_aip_url) + "/files/picture.gif";
        String bad = app.getString(R.string.app_host_aip_url) + "/files/missing.gif";
        // The entry without imgurl is dropped with its description, and a missing imgdes becomes
        // an empty string: three entries give two URLs and the descriptions 图一 and "".
        js.openPictureDialog(new JSONArray().put(new JSONObject().put("imgurl", good).put("imgdes", "图一"))
                .put(new JSONObject().put("imgdes", "无图")).put(new JSONObject().put("imgurl", bad)).toString());
        Intent intent = started(page, PictureActivity.class);
        assertEquals(Arrays.asList(good, bad), intent.getStringArrayListExtra("imgUrl"));
        assertEquals(Arrays.asList("图一", ""), intent.getStringArrayListExtra("imgDes"));

        PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        ViewGroup pager = (ViewGroup) pictures.findViewById(R.id.viewPager_picture);
        // Waits until the loading layouts of both pages are hidden, which marks each download
        // attempt as ended.
        waitFor(() -> pager.getChildAt(0).findViewById(R.id.lyt_loading).getVisibility() == View.GONE
                && pager.getChildAt(1).findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
        // ViewPager child order need not follow page order, so the child whose left edge is 0 is
        // taken as the first page.
        View first = pager.getChildAt(pager.getChildAt(0).getLeft() == 0 ? 0 : 1);
        View second = pager.getChildAt(first == pager.getChildAt(0) ? 1 : 0);
        assertEquals(View.GONE, first.findViewById(R.id.lyt_load_error).getVisibility());
        assertEquals(true, ((ImageView) first.findViewById(R.id.customPictureView)).getDrawable() != null);
        assertEquals(View.VISIBLE, second.findViewById(R.id.lyt_load_error).getVisibility());
        // The counter reads current/total, 1/2 here since only two entries had a URL.
        assertEquals("1/2", text(pictures, R.id.txtPictureNum));
        assertEquals(true, pictures.findViewById(R.id.txtPictureNum).getWidth() > 0);
        assertEquals("图一", text(pictures, R.id.txtDescription));
    }

    @Test
    public void httpRequestRunsBeforeSuccessCompleteWithTheReply() throws Exception {
        login();
        // The balance 12.5 is expected back formatted with two decimals, 12.50.
        server.setBalance(PHONE, "12.5");
        List<String> scripts = http(new JSONObject().put("url", api(R.string.app_accounts_url)));
        // Exactly three scripts: before, success with the reply, complete.
        assertEquals(3, scripts.size());
        assertEquals(Arrays.asList("b()", "c()"), Arrays.asList(scripts.get(0), scripts.get(2)));
        assertEquals("12.50", ((JSONObject) argument(scripts.get(1))).getJSONObject("data").getString("amount"));
    }

    @Test
    public void httpRequestQuotesTextRepliesAndReportsFailures() throws Exception {
        // The about page is HTML, and it reaches the script as a quoted string, so no raw <
        // appears in it.
        String text = http(new JSONObject().put("url", web(R.string.app_about_url))).get(1);
        assertEquals(false, text.contains("<"));
        assertEquals(true, ((String) argument(text)).startsWith("<!DOCTYPE html>"));
        ScriptLog.scripts.clear();
        // Port 1 on localhost is expected to refuse the connection, so the error callback runs
        // between before and complete.
        assertEquals(Arrays.asList("b()", "e()", "c()"), http(new JSONObject().put("url", "http://127.0.0.1:1/api/accounts")));
    }

    @Test
    public void httpRequestPostSendsTheParams() throws Exception {
        login();
        // The real name holds quotes to show they are sent intact; reading the record back through
        // the get endpoint shows what the server stored.
        http(new JSONObject().put("url", api(R.string.app_alipay_add_url)).put("method", "POST").put("params",
                new JSONObject().put("alipay_account", "pay@example.com").put("alipay_realname", "张\"三\"")));
        JSONObject data = new JSONObject(new Caller(app).get(api(R.string.app_alipay_get_url))).getJSONObject("data");
        assertEquals(Arrays.asList("pay@example.com", "张\"三\""),
                Arrays.asList(data.getString("alipay_account"), data.getString("alipay_realname")));
    }
}
