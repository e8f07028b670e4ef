/*
 * Robolectric tests that drive the account screens end to end. Each test builds activities, clicks
 * their views and checks the screens they start, the toasts they show and the stored user, waiting
 * on background requests with waitFor and running the main looper where posted work must finish.
 * The static helpers at the top package the recurring steps: starting a screen, clicking and
 * capturing the next started intent or the latest toast, reading a recycler cell, tapping a dialog
 * item by its text, and querying the app server. Each test destroys the controllers it started.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalio.dahuoji.entity.User;
import com.bellalio.localserver.AppServers;
import com.bellalio.localserver.Rail12306;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.HuoCheApplication.URL;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import com.loopj.android.http.RequestParams;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

/** The app account's jobs: sign-in by SMS code, the Mine tab, 12306 accounts and the older account screens. */
public class AccountJobsTest extends JobTest {

    /**
     * setup() runs the activity through create, start and resume and makes it visible, so its
     * views are ready to click.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static ActivityController<PersonalCenter> mineTab() {
        return start(PersonalCenter.class, new Intent(app(), PersonalCenter.class));
    }



    /**
     * Resetting first makes the returned text come from this click; idling runs the work the click
     * posted. The result is null when no toast was shown.
     */
    static String toastAfterClick(Activity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the view and returns the intent of the screen that it starts, at once or after a request. */
    static Intent open(Activity a, View v) {
        // Clearing first keeps an earlier start from being mistaken for this one; waitFor polls
        // until the click starts a screen, and getNextStartedActivity then takes that intent off
        // the queue.
        shadowOf(a).clearNextStartedActivities();
        v.performClick();
        waitFor("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static View cell(RecyclerView list, int position) {
        // Idling 50 ms lets the list finish pending layout; a position not yet laid out has no
        // view holder, and the lookup fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the item of the bottom sheet on screen whose text is given. */
    static boolean sheet(String item) {
        // Searches the content of the most recent dialog, then idles the looper so the click's
        // results run before the caller checks them.
        boolean tapped = tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), item);
        shadowOf(Looper.getMainLooper()).idle();
        return tapped;
    }

    static boolean tap(View v, String item) {
        // Depth-first, parent before children, the first TextView whose text equals item exactly
        // gets the click; performClick returns true only when a click listener ran.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(item)) return v.performClick();
        // The loop condition rechecks ViewGroup, so a plain view has no children to walk.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), item)) return true;
        }
        return false;
    }

    /** Whether the app server's record of the signed-in user (as User.checkUser asks for it) passes the test. */
    static boolean server(Predicate<JSONObject> test) {
        try {
            // Posts the form field "data", holding {"token": ...} for the stored user,
            // synchronously and reads the reply's "data" object; any failure, a missing field
            // included, becomes an AssertionError carrying its cause.
            String data = new JSONObject().put("token", User.getUser(app()).getToken()).toString();
            return test.test(new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/checkLogin")
                    .post(new FormEncodingBuilder().add("data", data).build()).build()).execute().body().string()).getJSONObject("data"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in on Login12306Activity started with the given intent: account, password, a tap on the captcha. */
    static Login12306Activity login12306(Intent intent, String user, String password) {
        Login12306Activity la = start(Login12306Activity.class, intent).get();
        ((EditText) la.findViewById(R.id.login12306_account)).setText(user);
        ((EditText) la.findViewById(R.id.login12306_password)).setText(password);
        // The captcha gets a single down event at 40,40 and no up event.
        la.findViewById(R.id.login12306_passcode_layout).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        la.findViewById(R.id.login12306_action_login).performClick();
        // The sign-in counts as done once its screen finishes.
        waitFor("12306 sign-in", la::isFinishing);
        return la;
    }

    /** From the Mine tab, signed out: the points ask for the sign-in; each check of the form gives its message. */
    @Test
    public void newUserSignsInWithSmsCode() {
        ActivityController<PersonalCenter> pcc = mineTab();
        PersonalCenter pc = pcc.get();
        // Starts signed out.
        assertEquals("未登录高铁旅行", text(pc, R.id.account_text_view));
        // While signed out, clicking the points entry opens RegisterActivity, which is then
        // started from that intent.
        ActivityController<RegisterActivity> rc = start(RegisterActivity.class, open(pc, pc.findViewById(R.id.user_center_integral)));
        RegisterActivity reg = rc.get();
        // The header action opens a web screen with url "help"; the first clickable span in the
        // terms text opens one with "xieyi", and that start is synchronous, so no waiting is
        // needed.
        assertEquals("help", open(reg, reg.findViewById(R.id.action_right)).getStringExtra("url"));
        TextView terms = reg.findViewById(R.id.protocol_text);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals("xieyi", shadowOf(reg).getNextStartedActivity().getStringExtra("url"));

        EditText phone = reg.findViewById(R.id.register_account), code = reg.findViewById(R.id.register_code);
        Button getCode = reg.findViewById(R.id.register_get_code);
        CheckBox agree = reg.findViewById(R.id.protocol_checkbox);
        // Fields are filled one at a time, so each click shows the first check still failing:
        // empty phone, malformed phone, empty code, then the agreement left unchecked.
        assertEquals("用户名不能为空", toastAfterClick(reg, R.id.action_register));
        phone.setText("12345");
        // A five-digit number leaves the code button disabled.
        assertFalse(getCode.isEnabled());
        assertEquals("您的手机号码填写有误", toastAfterClick(reg, R.id.action_register));
        String mobile = "13800000001";
        phone.setText(mobile);
        assertEquals("验证码不能为空", toastAfterClick(reg, R.id.action_register));
        code.setText("1");
        agree.setChecked(false);
        assertEquals("您还未同意《高铁旅行服务协议》", toastAfterClick(reg, R.id.action_register));
        agree.setChecked(true);

        // the code, with the 60 s countdown
        getCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(getCode.isEnabled());
        // The countdown shows 60 right after the tap, before any time passes.
        assertEquals("重新获取 60s", getCode.getText().toString());
        // Polls until AppServers has issued a code for this number.
        waitFor("SMS code", () -> AppServers.randCodeFor(mobile) != null);
        String sms = AppServers.randCodeFor(mobile);
        // The wrong code is picked to differ from the real one: 111111 when the real one is
        // 000000, else 000000.
        code.setText(sms.equals("000000") ? "111111" : "000000");
        ShadowToast.reset();
        reg.findViewById(R.id.action_register).performClick();
        // The rejection arrives after a request, so the toast is polled for rather than read after
        // a single idle.
        waitFor("wrong code message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证码错误"));
        // Advancing the looper 61 s runs the whole 60 s countdown, after which the button is
        // enabled again with its first label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        // signed in: on to the points, and the Mine tab shows the user at once
        code.setText(sms);
        // The right code signs in, opens JiFenActivity and finishes the register screen.
        assertEquals(JiFenActivity.class.getName(), screen(open(reg, reg.findViewById(R.id.action_register))));
        assertTrue(reg.isFinishing());
        assertEquals(mobile, User.getUser(app()).getPhone());
        // The Mine tab, still alive underneath, updates on its own with the phone masked:
        // 13800000001 shows as 138****0001.
        waitFor("Mine tab updated", () -> text(pc, R.id.account_text_view).equals("138****0001"));
        rc.destroy();
        pcc.destroy();
    }

    @Test
    public void mineTabOpensItsEntries() {
        ActivityController<PersonalCenter> pcc = mineTab();
        PersonalCenter pc = pcc.get();
        assertEquals("未绑定12306账号", text(pc, R.id.account_12306));
        // Each row holds the view to click, the screen class expected, and the expected "url"
        // extra or null where none is set; getStringExtra returns null for a missing extra.
        Object[][] entries = {{R.id.user_icon_image_view, RegisterActivity.class, null},
                {R.id.action_account_layout, UserCenterManageActivity.class, null},
                {R.id.action_integral, WebActivity.class, URL.integralMall}, {R.id.action_help, WebActivity.class, "help"},
                {R.id.action_feedback, FeedbackActivity.class, null}, {R.id.action_more, WebActivity.class, "about"},
                {R.id.action_home, MainActivity.class, null}};
        for (Object[] e : entries) {
            Intent next = open(pc, pc.findViewById((Integer) e[0]));
            assertEquals(((Class<?>) e[1]).getName(), screen(next));
            assertEquals(e[2], next.getStringExtra("url"));
        }
        pcc.destroy();
    }

    /** Passengers with no 12306 account: the 12306 sign-in binds one; then orders open while its session lives. */
    @Test
    public void bindsA12306Account() throws Exception {
        // With an app user signed in but no 12306 account, the passenger entry starts the 12306
        // sign-in for result with request code 787.
        signInApp("13800000003");
        ActivityController<PersonalCenter> pcc = mineTab();
        PersonalCenter pc = pcc.get();
        pc.findViewById(R.id.user_center_passenger).performClick();
        ShadowActivity.IntentForResult login = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals(787, login.requestCode);
        Login12306Activity la = login12306(login.intent, "test12306", "test1234");
        // On finishing, the sign-in screen has started PassengerListActivity.
        ActivityController<PassengerListActivity> lc = start(PassengerListActivity.class, shadowOf(la).getNextStartedActivity());
        assertEquals("test12306", text(pc, R.id.account_12306));
        assertEquals("test12306", User.getUser(app()).getAccount12306s().get(0).getAccount());
        // The binding reaches the app server after a request, so it is polled for; the Mine tab
        // and the stored user already show it.
        waitFor("bound on the app's server", () -> server(u -> u.optJSONArray("account_12306").length() == 1));

        // the list: a passenger added or changed on the edit screen (777) reloads its page
        WebView passengers = lc.get().findViewById(R.id.webview_help);
        // The list page's command intentToPassengerEdit, sent with params {} and callback id e1,
        // starts the edit screen for result.
        page(passengers).invoke("intentToPassengerEdit", "{}", "e1");
        // Handing back result code 777 from the edit screen makes the list's WebView reload
        // exactly once.
        shadowOf(lc.get()).receiveResult(shadowOf(lc.get()).getNextStartedActivityForResult().intent, 777, null);
        assertEquals(1, shadowOf(passengers).getReloadInvocations());

        // While the 12306 session lives, orders open directly with norefresh set.
        Intent orders = open(pc, pc.findViewById(R.id.action_my_order));
        assertEquals(MyOrdersActivity.class.getName(), screen(orders));
        assertTrue(orders.getBooleanExtra("norefresh", false));
        // Once the session ends, the same entry goes to the 12306 sign-in, which carries the
        // orders screen as a pending intent to open afterwards.
        call12306(URL.loginOut, null);
        Intent again = open(pc, pc.findViewById(R.id.action_my_order));
        assertEquals(Login12306Activity.class.getName(), screen(again));
        assertEquals(MyOrdersActivity.class.getName(), screen(again.getParcelableExtra("next_activity_pendding_intent")));
        lc.destroy();
        pcc.destroy();
    }

    @Test
    public void managesAccounts() throws Exception {
        signInApp("13800000004");
        ActivityController<PersonalCenter> pcc = mineTab();
        PersonalCenter pc = pcc.get();
        // key_bind_account binds the account straight from the sign-in screen, before the manage
        // screen is opened.
        login12306(new Intent(app(), Login12306Activity.class).putExtra("key_bind_account", true), "test12306", "test1234");
        ActivityController<UserCenterManageActivity> mc = start(UserCenterManageActivity.class,
                open(pc, pc.findViewById(R.id.action_account_layout)));
        UserCenterManageActivity m = mc.get();
        RecyclerView list = m.findViewById(R.id.recycler_view);
        // Row 0 is the app account with its masked phone, row 1 the bound 12306 account marked
        // active, and row 2 the add row.
        assertEquals("138****0004", text(cell(list, 0), R.id.manager_account_name_text_view));
        assertEquals("test12306", text(cell(list, 1), R.id.account_name));
        assertEquals(View.VISIBLE, cell(list, 1).findViewById(R.id.account_actived).getVisibility());

        // the default account: its page while its session lives, else the sign-in again
        assertEquals("accountInfo", open(m, cell(list, 1)).getStringExtra("url"));
        call12306(URL.loginOut, null);
        Intent again = open(m, cell(list, 1));
        assertEquals(Login12306Activity.class.getName(), screen(again));
        assertEquals("test12306", again.getStringExtra("username"));

        // another account through the add row; then the first one deleted, here and on the app's server
        cell(list, 2).performClick();
        ShadowActivity.IntentForResult add = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(787, add.requestCode);
        // The second account is registered with Rail12306 before signing in with it.
        Rail12306.addAccount("second12306", "pw123456");
        login12306(add.intent, "second12306", "pw123456");
        assertTrue(call12306(URL.checkLogin, new RequestParams()).contains("\"flag\":true"));
        // The new account takes row 1, pushing test12306 to row 2.
        assertEquals("test12306", text(cell(list, 2), R.id.account_name));
        cell(list, 0).findViewById(R.id.manager_account_text_view).performClick(); // the gender changed meanwhile stays
        // The account row's sheet item opens EditUserActivity, where the gender is set to 男 before
        // the deletion below.
        assertTrue(sheet("修改个人资料"));
        ActivityController<EditUserActivity> ec = start(EditUserActivity.class, shadowOf(m).getNextStartedActivity());
        ec.get().findViewById(R.id.gender_layout).performClick();
        sheet("男");
        cell(list, 2).findViewById(R.id.delete_button).performClick();
        // Unbinding answers after a request, so the toast is polled for.
        waitFor("unbound", () -> "12306账号移除已经移除".equals(ShadowToast.getTextOfLatestToast()));
        // Three rows are left: the app account, second12306 and the add row.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("second12306", text(cell(list, 1), R.id.account_name));
        assertEquals(1, User.getUser(app()).getAccount12306s().size());
        // The gender set on the edit screen survives the account deletion.
        assertEquals(User.Gender.男, User.getUser(app()).getGender());
        assertEquals("second12306", User.getUser(app()).getAccount12306s().get(0).getAccount());
        assertEquals("second12306", text(pc, R.id.account_12306));
        // The server is polled until its list holds only second12306.
        waitFor("only the added one bound on the app's server", () -> server(u -> u.optJSONArray("account_12306").length() == 1
                && "second12306".equals(u.optJSONArray("account_12306").optJSONObject(0).optString("username"))));

        // signing out: the list and the Mine tab show what is stored, nothing
        cell(list, 0).findViewById(R.id.manager_account_text_view).performClick();
        // sign-out happens within sheet()'s idle, so the following checks need no waiting.
        assertTrue(sheet("退出账号"));
        assertFalse(User.getUser(app()).isLogin());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("未登录", text(cell(list, 0), R.id.manager_account_name_text_view));
        assertEquals("未登录高铁旅行", text(pc, R.id.account_text_view));
        assertEquals("未绑定12306账号", text(pc, R.id.account_12306));
        ec.destroy();
        mc.destroy();
        pcc.destroy();
    }

    /** The older account screens that nothing opens: each works when started. */
    @Test
    public void olderAccountScreensWork() throws Exception {
        String mobile = "13800000005";
        // This screen is started directly.
        MobileLoginActivity ml = start(MobileLoginActivity.class, new Intent(app(), MobileLoginActivity.class)).get();
        ((CheckBox) ml.findViewById(R.id.checkBox1)).setChecked(false);
        // The agreement is checked before the empty fields.
        assertEquals("您未同意《高铁旅行服务条款》", toastAfterClick(ml, R.id.bt_login));
        ((CheckBox) ml.findViewById(R.id.checkBox1)).setChecked(true);
        assertEquals("手机或密码不能为空哦！", toastAfterClick(ml, R.id.bt_login));
        assertEquals(TiaokuanActivity.class.getName(), screen(open(ml, ml.findViewById(R.id.tv_tiaokuan))));

        // register: the SMS check, then the password
        ((EditText) ml.findViewById(R.id.et_mobile)).setText(mobile);
        // Register goes on with the phone number already typed into the login screen.
        RegistMoblileCheckActivity check = start(RegistMoblileCheckActivity.class, open(ml, ml.findViewById(R.id.tv_zhuce))).get();
        assertEquals("手机注册", text(check, R.id.title_text_view));
        check.findViewById(R.id.regist_check_get_code).performClick();
        waitFor("SMS code", () -> AppServers.randCodeFor(mobile) != null);
        ((EditText) check.findViewById(R.id.regist_check_code)).setText(AppServers.randCodeFor(mobile));
        // The next button is clicked on every poll until a click finishes the check screen.
        waitFor("code checked", () -> check.findViewById(R.id.regist_check_next).performClick() && check.isFinishing());
        SetPasswordActivity set = start(SetPasswordActivity.class, shadowOf(check).getNextStartedActivity()).get();
        ((EditText) set.findViewById(R.id.et_password1)).setText("abc123");
        // With only the first password filled, the mismatch message shows.
        assertEquals("请确保输入不为空且密码一致！", toastAfterClick(set, R.id.bt_queren));
        ((EditText) set.findViewById(R.id.et_password2)).setText("abc123");
        ActivityController<UserCenterActivity> cc = start(UserCenterActivity.class, open(set, set.findViewById(R.id.bt_queren)));
        UserCenterActivity center = cc.get();
        assertEquals(mobile, text(center, R.id.tv_username));
        // A new user's points and passenger count arrive after requests, 100 and 0.
        waitFor("points and passengers", () -> text(center, R.id.tv_integral).equals("100")
                && text(center, R.id.tv_passengercount).equals("0"));

        // the password sign-in; the signed-out centre asks for the 12306 sign-in; the wallet shows its page
        ((EditText) ml.findViewById(R.id.et_password)).setText("abc123");
        // Back on the first screen, the new password signs the same number in and opens
        // UserCenterActivity.
        assertEquals(UserCenterActivity.class.getName(), screen(open(ml, ml.findViewById(R.id.bt_login))));
        // that user binds test12306 from the centre: its line shows it; the server keeps it for the next sign-in
        center.findViewById(R.id.tv_bingding12306).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(center).getNextStartedActivityForResult();
        // The centre asks for the binding with request code 300, and the sign-in's own result code
        // and data are handed back to it.
        assertEquals(300, bind.requestCode);
        Login12306Activity la = login12306(bind.intent, "test12306", "test1234");
        shadowOf(center).receiveResult(bind.intent, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
        assertEquals("test12306", text(center, R.id.tv_bingding12306));
        RequestParams me = new RequestParams();
        me.put("username", mobile);
        me.put("password", "abc123");
        // The app server's record for that username and password is polled until it holds the
        // bound 12306 name.
        waitFor("bound on the app's server", () -> call12306("https://admin.example/api/user", me).contains("\"username_12306\":\"test12306\""));
        UserCenter2Activity center2 = start(UserCenter2Activity.class, new Intent(app(), UserCenter2Activity.class)).get();
        // The points row of UserCenter2Activity carries the extra "intent" naming JiFenActivity.
        assertEquals("JiFenActivity", open(center2, center2.findViewById(R.id.ll_jifen)).getStringExtra("intent"));
        QianBaoActivity wallet = start(QianBaoActivity.class, open(center, center.findViewById(R.id.ll_qianbao))).get();
        assertEquals(HuoCheApplication.h5Url + "/index.html#/qianbao",
                shadowOf((WebView) wallet.findViewById(R.id.webview_help)).getLastLoadedUrl());
        // with no SMS-signed-in user the page reads the points of the centre's user (APP_DATA id): 100 + 5 for the day
        WebView page = wallet.findViewById(R.id.webview_help);
        // send issues a page command through the wallet page and returns its answer; checkAccount
        // reports no signed-in user.
        assertFalse(new JSONObject(send(page, "checkAccount", null)).getBoolean("isLogin"));
        // The page's stored id must be the id in the server's record for this user.
        String id = send(page, "getSharePrefence", "id");
        assertTrue(call12306("https://admin.example/api/user", me).contains("\"id\":\"" + id + "\""));
        // The points total updates after a request, so it is polled, with the id passed as a query
        // parameter.
        waitFor("the server's points", () -> call12306(URL.getIntegral + "?id=" + id, null).contains("\"total_jifen\":\"105\""));
        cc.destroy();
    }
}
