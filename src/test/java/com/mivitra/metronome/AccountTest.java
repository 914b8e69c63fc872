/*
 * Tests accounts, VIP purchases and the FAQ page by driving the screens as a user would. Each test
 * starts a BackendStub and points the JVM's HTTP proxy at it, so the app's requests reach the
 * stub. The tests then read back the stub's accounts, orders and paid lists. WeChat's answer is
 * faked by feeding a PayResp to WXPayEntryActivity, and expiry dates are compared as yyyyMMdd
 * integers computed with Calendar.
 */
package com.mivitra.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivitra.metronome.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import backend.BackendStub;

public class AccountTest extends AppTestBase {
    BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(0);
        // With http.proxyHost and http.proxyPort set, plain-HTTP connections go to the stub's port
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + backend.port());
    }

    @After
    public void stopBackend() {
        // These properties are JVM-wide, so clearing them keeps a later test from sending requests
        // to a stopped stub.
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Also given a RegisterActivity, which must therefore extend LoginActivity and share these
     * field and button ids.
     */
    static void submit(LoginActivity form, String user, String password) {
        ((EditText) form.findViewById(R.id.user_edit)).setText(user);
        ((EditText) form.findViewById(R.id.password_edit)).setText(password);
        form.findViewById(R.id.confirm_button).performClick();
    }

    static void awaitToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerLogOutAndLogInAgainThroughTheBackEnd() throws Exception {
        // Registering from the VIP screen stores the password at the stub and shows the name.
        // Logging out empties the stored user, and logging in again restores it.
        MetronomeActivity main = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        main.account_button.performClick();
        VIPActivity vip = open(main, VIPActivity.class);
        assertEquals(vip.getString(R.string.not_logged_in), text(vip, R.id.account_tv));

        vip.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = open(vip, RegisterActivity.class);
        submit(register, "richard1", "pw123");
        // The answer comes back from another thread, so waitFor keeps idling the main looper until
        // the form finishes.
        waitFor(register::isFinishing);
        assertEquals("pw123", backend.accounts.get("richard1"));
        assertEquals("richard1 " + vip.getString(R.string.welcome), text(vip, R.id.account_tv));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.logout_btn).getVisibility());

        vip.findViewById(R.id.logout_btn).performClick();
        assertEquals(vip.getString(R.string.not_logged_in), text(vip, R.id.account_tv));
        // The default "x" shows the key is present and set to empty, not merely missing.
        assertEquals("", Singleton.getInstance().sp.getString("user", "x"));

        vip.findViewById(R.id.login_btn).performClick();
        LoginActivity login = open(vip, LoginActivity.class);
        submit(login, "richard1", "pw123");
        waitFor(login::isFinishing);
        assertEquals("richard1", Singleton.getInstance().sp.getString("user", ""));
        assertEquals("richard1 " + vip.getString(R.string.welcome), text(vip, R.id.account_tv));
    }

    @Test
    public void emptyFieldsWrongPasswordsAndTakenNamesAreRefused() throws Exception {
        backend.accounts.put("richard1", "pw123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The toast is checked without waiting, so the empty-field check must run synchronously on
        // the click.
        submit(login, "richard1", "");
        assertEquals(login.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        submit(login, "richard1", "wrong");
        awaitToast(login.getString(R.string.login_failed) + ": wrong user name or password");

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, "richard1", "other");
        awaitToast(register.getString(R.string.register_failed) + ": user name taken");
        // A refused registration leaves the stub's stored password and the local user name
        // untouched.
        assertEquals("pw123", backend.accounts.get("richard1"));
        assertEquals("", Singleton.getInstance().sp.getString("user", ""));
    }

    /**
     * Indexes 0 to 2 pick their own buttons; any other value falls through to buy_button_3.
     */
    PayActivity buy(VIPActivity vip, int product) {
        vip.findViewById(product == 0 ? R.id.buy_button_0 : product == 1 ? R.id.buy_button_1
                : product == 2 ? R.id.buy_button_2 : R.id.buy_button_3).performClick();
        return open(vip, PayActivity.class);
    }

    /**
     * PayResp carries the pay command type, so onResp broadcasts errCode; idle(0) then delivers
     * that broadcast, which is queued on the main looper.
     */
    static void wechatAnswers(int errCode) {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        idle(0);
    }

    /**
     * Parses from as yyyyMMdd, moves it by amount units of field, and formats it back. Calendar
     * clamps the day, so one month after the 31st lands on the last day of a shorter month.
     */
    static int inDays(int field, int amount, int from) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse("" + from));
        calendar.add(field, amount);
        return Integer.parseInt(format.format(calendar.getTime()));
    }

    @Test
    public void buyingAYearWithWeChatExtendsVIPAndReportsThePurchase() throws Exception {
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        // With no stored user, a buy button asks first, and confirming opens LoginActivity instead
        // of PayActivity.
        vip.findViewById(R.id.buy_button_1).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());

        Singleton.getInstance().sp.edit().putString("user", "richard1").apply();
        PayActivity pay = buy(vip, 1);
        assertEquals(pay.getString(R.string.order_detail) + pay.getString(R.string.production_1), text(pay, R.id.detail_tv));
        // Product 1 shows ￥38.00 here, and the stub later records the same amount as the string
        // "38.00".
        assertEquals(pay.getString(R.string.order_amount) + "￥38.00", text(pay, R.id.price_tv));

        // The first attempt, made before rl_2 is chosen, ends in pay_failed yet has already posted
        // an order to the stub.
        pay.findViewById(R.id.pay_button).performClick();
        awaitToast(pay.getString(R.string.pay_failed));
        assertEquals("VIP for one year", backend.orders.get(0).get("description"));

        pay.findViewById(R.id.rl_2).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.select_2).getVisibility());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.select_1).getVisibility());
        pay.findViewById(R.id.pay_button).performClick();
        // The second order comes from a background request, hence the wait; the expiry must stay 0
        // until WeChat answers.
        waitFor(() -> backend.orders.size() == 2);
        assertEquals("38.00", backend.orders.get(1).get("price"));
        assertEquals(0, Singleton.getInstance().sp.getInt("expire_date", 0));

        wechatAnswers(0);
        // No expiry was stored, so product 1 counts its year from today.
        int expected = inDays(Calendar.YEAR, 1, day(0));
        assertEquals(expected, Singleton.getInstance().sp.getInt("expire_date", 0));
        assertTrue(pay.isFinishing());
        // The purchase report reaches the stub asynchronously, so the test waits for it before
        // reading user and sku.
        waitFor(() -> !backend.paid.isEmpty());
        assertEquals("richard1", backend.paid.get(0).get("user"));
        assertEquals("1", backend.paid.get(0).get("sku"));
        assertEquals(vip.getString(R.string.vip_will_expired) + " " + expected, text(vip, R.id.vip_status_tv));
    }

    @Test
    public void eachProductAddsItsTimeFromTodayOrFromALaterExpiry() throws Exception {
        Singleton singleton = Singleton.getInstance();
        int later = day(10);
        // Each row holds a product index, a Calendar field and an amount: one month, one year and
        // a hundred years.
        int[][] cases = {{0, Calendar.MONTH, 1}, {1, Calendar.YEAR, 1}, {2, Calendar.YEAR, 100}};
        for (int[] c : cases) {
            // Each case runs twice. From an expiry five days past, the time counts from today;
            // from one ten days ahead, it counts from that later date.
            singleton.sp.edit().putInt("expire_date", day(-5)).apply();
            PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("index", c[0])).setup().get();
            pay.handleLocalVIPStatus();
            assertEquals("product " + c[0], inDays(c[1], c[2], day(0)), singleton.sp.getInt("expire_date", 0));
            singleton.sp.edit().putInt("expire_date", later).apply();
            pay.handleLocalVIPStatus();
            assertEquals("product " + c[0], inDays(c[1], c[2], later), singleton.sp.getInt("expire_date", 0));
        }
        // before holds the hundred-year expiry left by the last case, which the ad-removal product
        // must leave unchanged.
        int before = singleton.sp.getInt("expire_date", 0);
        PayActivity removeAds = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("index", 3)).setup().get();
        removeAds.handleLocalVIPStatus();
        assertTrue(singleton.sp.getBoolean("remove_ad", false));
        assertEquals(before, singleton.sp.getInt("expire_date", 0));
    }

    @Test
    public void aFailedPaymentChangesNothingAndAnUnregisteredBuyerIsRemindedToRegister() throws Exception {
        // The user is stored only locally and never created at the stub, which the test name calls
        // an unregistered buyer.
        Singleton.getInstance().sp.edit().putString("user", "ann").apply();
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        PayActivity pay = buy(vip, 0);
        // A nonzero errCode gives the pay_failed toast and leaves the expiry unset.
        wechatAnswers(-2);
        assertEquals(pay.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Singleton.getInstance().sp.getInt("expire_date", 0));

        // A successful answer still adds a month for product 0, then shows a reminder whose
        // confirm button opens RegisterActivity.
        wechatAnswers(0);
        assertEquals(inDays(Calendar.MONTH, 1, day(0)), Singleton.getInstance().sp.getInt("expire_date", 0));
        AlertDialog remind = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(remind.isShowing());
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(RegisterActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
        // The sleep gives any background report time to reach the stub before the test checks that
        // no purchase was recorded.
        Thread.sleep(200);
        assertTrue(backend.paid.isEmpty());
    }

    @Test
    public void aClosedPayScreenTakesNoLaterResult() throws Exception {
        // The destroyed screen was for product 2, a hundred years. Only the live product 0 screen
        // may react, so the expiry is one month.
        Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("index", 2)).setup().destroy();
        Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("index", 0)).setup();
        wechatAnswers(0);
        assertEquals(inDays(Calendar.MONTH, 1, day(0)), Singleton.getInstance().sp.getInt("expire_date", 0));
    }

    /**
     * Opens the FAQ from the VIP screen with the intent that screen started, and returns the URL
     * last loaded by the first WebView in its container.
     */
    static String faqUrl() {
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        vip.findViewById(R.id.normal_question_button).performClick();
        Intent intent = shadowOf(vip).getNextStartedActivity();
        QuestionActivity faq = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        WebView web = findAll(faq.findViewById(R.id.web_view_container), WebView.class).get(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void theFaqLoadsTheEnglishPage() {
        assertEquals("https://docs.example/metronome_question_en.html", faqUrl());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void theFaqLoadsTheChinesePageForChinese() {
        assertEquals("https://docs.example/metronome_question_cn.html", faqUrl());
    }
}
