package com.ixnodex.platform.shalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.sl.Caller;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class WalletScreensTest extends AppTestBase {

    /** While the test holds the server's lock it cannot answer, so what shows first is the cache. */
    @Test
    public void walletShowsCachedBalanceThenServersAndCachesIt() throws Exception {
        login();
        server.setBalance(PHONE, "12.50");
        WalletActivity wallet;
        synchronized (server) {
            wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
            assertEquals("￥0.00", text(wallet, R.id.txtMoney));
        }
        final WalletActivity shown = wallet;
        waitFor(() -> text(shown, R.id.txtMoney).equals("￥12.50"));
        assertEquals("12.50", prefs().getString("money", null));

        synchronized (server) {
            wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
            assertEquals("￥12.50", text(wallet, R.id.txtMoney));
        }
    }

    @Test
    public void walletOpensItsScreensAndRefreshesOnResult() throws Exception {
        login();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.txtRecord).performClick();
        assertEquals(FlowActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        wallet.findViewById(R.id.lyt_wallet_account).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        assertStartedForResult(wallet, R.id.lyt_wallet_change, MoneyActivity.class, 100);
        IntentForResult recharge = assertStartedForResult(wallet, R.id.lyt_recharge, RechargeActivity.class, 100);

        settle(WalletActivity.class);
        server.setBalance(PHONE, "7.00");
        shadowOf(wallet).receiveResult(recharge.intent, Activity.RESULT_OK, null);
        waitFor(() -> text(wallet, R.id.txtMoney).equals("￥7.00"));
    }

    @Test
    public void flowListsServerRecordsNewestFirst() throws Exception {
        login();
        server.setBalance(PHONE, "12.50");
        bindAccount("pay@example.com", "张三");
        caller().post(api(R.string.app_withdraw_url), new JSONObject().put("amount", "2.00"));
        String prize = new JSONObject(caller().post(api(R.string.app_lucky_url), new JSONObject().put("article_id", "1")))
                .getJSONObject("data").getString("amount");

        ListView list = Robolectric.buildActivity(FlowActivity.class).setup().get().findViewById(R.id.listViewFlow);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View newest = adapter.getView(0, null, list), oldest = adapter.getView(1, null, list);
        assertEquals("红包", text(newest, R.id.txtTitle));
        assertEquals("+" + prize, text(newest, R.id.txtAmount));
        assertEquals("提现", text(oldest, R.id.txtTitle));
        assertEquals("-2.00", text(oldest, R.id.txtAmount));
        assertTrue(text(oldest, R.id.txtTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void moneyPageOpensRechargeAndWithdrawAndPassesWithdrawResultOn() throws Exception {
        login();
        server.setBalance(PHONE, "12.50");
        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        waitFor(() -> text(money, R.id.txtMoney).equals("￥12.50"));
        assertStartedForResult(money, R.id.btnRecharge, RechargeActivity.class, 100);
        IntentForResult withdraw = assertStartedForResult(money, R.id.btnWithdraw, WithdrawActivity.class, 200);

        server.setBalance(PHONE, "10.00");
        shadowOf(money).receiveResult(withdraw.intent, Activity.RESULT_OK, null);
        waitFor(() -> text(money, R.id.txtMoney).equals("￥10.00"));
        assertEquals(Activity.RESULT_OK, shadowOf(money).getResultCode());
    }

    @Test
    public void accountShowsBoundAccountAndOpensEditorWithIt() throws Exception {
        login();
        bindAccount("pay@example.com", "张三");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> account.findViewById(R.id.lytAccount).getVisibility() == View.VISIBLE);
        assertEquals("pay@example.com", text(account, R.id.txtAlipay));
        assertEquals("张三", text(account, R.id.txtRealName));

        IntentForResult edit = assertStartedForResult(account, R.id.lytAccount, AlipayActivity.class, 100);
        assertEquals("pay@example.com", edit.intent.getStringExtra("alipay_account"));
        assertEquals("张三", edit.intent.getStringExtra("alipay_realname"));

        shadowOf(account).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("alipay_account", "").putExtra("alipay_realname", "张三"));
        assertEquals(View.GONE, account.findViewById(R.id.lytAccount).getVisibility());
    }

    @Test
    public void unboundAccountIsBoundThroughAlipayScreen() throws Exception {
        login();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        settle(AccountActivity.class);
        assertEquals(View.GONE, account.findViewById(R.id.lytAccount).getVisibility());
        IntentForResult edit = assertStartedForResult(account, R.id.lytAlipay, AlipayActivity.class, 100);

        AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, edit.intent).setup().get();
        View save = alipay.findViewById(R.id.btnSave);
        assertFalse(save.isEnabled());
        type(alipay, R.id.txtAlipay, "pay@example.com");
        assertFalse(save.isEnabled());
        type(alipay, R.id.txtRealname, "张三");
        assertTrue(save.isEnabled());
        type(alipay, R.id.txtAlipay, "");
        assertFalse(save.isEnabled());
        type(alipay, R.id.txtAlipay, "pay@example.com");
        save.performClick();
        waitFor(alipay::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(alipay).getResultCode());
        assertEquals("pay@example.com", prefs().getString("alipay", null));
        JSONObject stored = new JSONObject(caller().get(api(R.string.app_alipay_get_url))).getJSONObject("data");
        assertEquals("pay@example.com", stored.getString("alipay_account"));
        assertEquals("张三", stored.getString("alipay_realname"));

        shadowOf(account).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(alipay).getResultIntent());
        assertEquals(View.VISIBLE, account.findViewById(R.id.lytAccount).getVisibility());
        assertEquals("pay@example.com", text(account, R.id.txtAlipay));
        assertEquals("张三", text(account, R.id.txtRealName));
    }

    @Test
    public void rechargeByWeixinHandsServerOrderToWeixin() throws Exception {
        login();
        WXAPIFactory.sentRequests.clear();
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        choosePay(recharge, R.id.lytWeixin);
        assertEquals("微信", text(recharge, R.id.txtPay));
        type(recharge, R.id.txtMoney, "10");
        assertTrue(recharge.findViewById(R.id.btnNext).isEnabled());
        recharge.findViewById(R.id.btnNext).performClick();
        waitFor(recharge::isFinishing);

        assertEquals(1, WXAPIFactory.sentRequests.size());
        PayReq request = (PayReq) WXAPIFactory.sentRequests.get(0);
        assertTrue(request.prepayId.startsWith("SL"));
        assertEquals("Sign=WXPay", request.packageValue);
        assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());
    }

    @Test
    public void rechargeByAlipayHandsServerOrderToPayTask() throws Exception {
        login();
        PayTask.orders.clear();
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        choosePay(recharge, R.id.lytZhifubao);
        type(recharge, R.id.txtMoney, "5");
        recharge.findViewById(R.id.btnNext).performClick();
        waitFor(recharge::isFinishing);

        assertEquals(1, PayTask.orders.size());
        assertTrue(PayTask.orders.get(0).matches("out_trade_no=\"SL\\d+\"&total_fee=\"5.00\".*"));
        assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());
    }

    @Test
    public void rechargeCutsToTwoDecimalsAndRefusesZero() throws Exception {
        login();
        WXAPIFactory.sentRequests.clear();
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        choosePay(recharge, R.id.lytWeixin);
        type(recharge, R.id.txtMoney, "12.3456");
        assertEquals("12.34", text(recharge, R.id.txtMoney));
        for (String zero : new String[] {"0", "."}) {
            type(recharge, R.id.txtMoney, zero);
            recharge.findViewById(R.id.btnNext).performClick();
            assertEquals("请认真输入金额", latestMessage());
        }
        assertFalse(recharge.isFinishing());
    }

    @Test
    public void withdrawAfterConfirmLowersServerBalance() throws Exception {
        bindWithBalance();
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        type(withdraw, R.id.txtMoney, "2.50");
        withdraw.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        waitFor(withdraw::isFinishing);

        assertEquals("提现成功", latestMessage());
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());
        assertEquals("10.00", balance());
    }

    @Test
    public void withdrawRefusesOverdrawMinimumAndUnboundAccount() throws Exception {
        bindWithBalance();
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        type(withdraw, R.id.txtMoney, "20");
        withdraw.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        waitFor(() -> "提现失败".equals(latestMessage()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("12.50", balance());
        assertFalse(withdraw.isFinishing());

        for (String low : new String[] {"1", "."}) {
            type(withdraw, R.id.txtMoney, low);
            withdraw.findViewById(R.id.btnNext).performClick();
            assertEquals("最低提现额须大于1元", latestMessage());
        }

        store("alipay", "");
        withdraw.findViewById(R.id.btnNext).performClick();
        assertEquals(AlipayActivity.class.getName(), shadowOf(withdraw).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screensRefuseWithoutLogin() throws Exception {
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        choosePay(recharge, R.id.lytWeixin);
        type(recharge, R.id.txtMoney, "5");
        recharge.findViewById(R.id.btnNext).performClick();
        assertEquals("身份失败，请重新登陆", latestMessage());

        Robolectric.buildActivity(FlowActivity.class).setup();
        waitFor(() -> "记录获取失败".equals(latestMessage()));

        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        type(withdraw, R.id.txtMoney, "5");
        withdraw.findViewById(R.id.btnNext).performClick();
        assertEquals("身份失败，请重新登陆", latestMessage());
    }

    private void bindWithBalance() throws Exception {
        login();
        server.setBalance(PHONE, "12.50");
        bindAccount("pay@example.com", "张三");
        store("alipay", "pay@example.com");
    }

    private void bindAccount(String account, String realname) throws Exception {
        caller().post(api(R.string.app_alipay_add_url),
                new JSONObject().put("alipay_account", account).put("alipay_realname", realname));
    }

    private String balance() throws Exception {
        return new JSONObject(caller().get(api(R.string.app_accounts_url))).getJSONObject("data").getString("amount");
    }

    private void store(String key, String value) {
        MySharedPreferences preferences = prefs();
        preferences.putString(key, value);
        preferences.commit();
    }

    private Caller caller() {
        return new Caller(app);
    }

    private static IntentForResult assertStartedForResult(Activity activity, int viewId, Class<?> screen, int requestCode) {
        activity.findViewById(viewId).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static void choosePay(RechargeActivity recharge, int itemId) {
        recharge.findViewById(R.id.txtPay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(itemId).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Waits until the screen's own background threads have ended and their posts have run. */
    private static void settle(Class<?> screen) throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(screen.getName() + "$")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }
}
