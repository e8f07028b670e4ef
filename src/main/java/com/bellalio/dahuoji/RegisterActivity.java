/*
 * Registers or logs in a user with a phone number and an SMS verification code. Tapping the
 * get-code button checks the number, posts a send request and starts a 60-second countdown that
 * keeps the button disabled. The server's reply may store a code in randCode, and registerUser
 * compares the entered code against it before posting the login-or-register request. A successful
 * reply is parsed into a User, and the active 12306 account is logged out unless it belongs to
 * that user. The user is then posted on EventBus, its id is saved, and any Intent passed under
 * KEY_PENDING_INTENT is launched.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.MyActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class RegisterActivity extends MyActivity implements View.OnClickListener {

    /**
     * Extra key under which a caller may pass a Parcelable Intent; startNext launches it after a
     * successful registration, and nothing is launched when it is absent.
     */
    public static final String KEY_PENDING_INTENT = "key_next_intent";

    private static final int enableTime = 60;//单位s
    private static final String promptText = "重新获取 %ds";
    private boolean counting;//倒计时中不能再获取验证码
    /**
     * Counts down 60 000 ms in 1 000 ms steps, and onTick shows whole seconds left by integer
     * division, so 42 700 ms remaining shows as 42. It is started only from onClick after a send
     * request has been queued, and it is cancelled in onDestroy.
     */
    private CountDownTimer timer = new CountDownTimer(enableTime * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            buttonRandCode.setText(String.format(promptText, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Clearing counting lets the account TextWatcher manage the button again; the button
            // is re-enabled here unconditionally, and the phone number is only re-checked on the
            // next edit.
            counting = false;
            buttonRandCode.setEnabled(true);
            buttonRandCode.setText("获取验证码");
        }
    };

    private CheckBox checkBox;
    private EditText accountEditText;
    private EditText passwordEditText;
    private Button buttonRandCode;
    private static HashMap<String, String> phoneCouter = new HashMap<>();
    private String randCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.action_right).setOnClickListener(this);
        findViewById(R.id.register_code).setOnClickListener(this);
        findViewById(R.id.action_register).setOnClickListener(this);
        checkBox = (CheckBox) findViewById(R.id.protocol_checkbox);
        TextView protocolTextView = (TextView) findViewById(R.id.protocol_text);
        // The clickable and coloured range 3 to 11 covers exactly the characters between the two
        // book-title brackets, which is the agreement name, so 同意 and both brackets stay plain
        // text.
        SpannableString ss = new SpannableString(Html.fromHtml("同意《高铁旅行服务协议》"));
        ss.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
                intent.putExtra("title", "服务条款");
                intent.putExtra("url", "xieyi");
                intent.putExtra("show_dialog", false);
                startActivity(intent);
            }
        }, 3, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color)), 3, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolTextView.setText(ss);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span is
        // drawn but never reacts.
        protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());

        accountEditText = (EditText) findViewById(R.id.register_account);
        // The field read as the password is the one holding the verification code: registerUser
        // validates it as a code and sends it as the password parameter.
        passwordEditText = (EditText) findViewById(R.id.register_code);
        buttonRandCode = (Button) findViewById(R.id.register_get_code);
        buttonRandCode.setOnClickListener(this);
        accountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, the button is enabled only while no countdown runs
                // and the whole text matches isPhoneNumber; the counting check stops typing from
                // re-enabling it mid-countdown.
                buttonRandCode.setEnabled(!counting && isPhoneNumber(accountEditText.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops any later tick or finish from touching buttonRandCode after the
        // activity is gone.
        timer.cancel();
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.action_right:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "帮助中心");
                intent.putExtra("url", "help");
                intent.putExtra("show_dialog", false);
                startActivity(intent);
                break;
            case R.id.register_get_code:
                // The countdown starts as soon as getRandCode has queued the request, not when the
                // server answers, so a failed or rejected send still locks the button for 60
                // seconds.
                if(this.buttonRandCode.isEnabled() && getRandCode()){
                    this.buttonRandCode.setEnabled(false);
                    counting = true;
                    timer.start();
                }
                break;
            case R.id.action_register:
                registerUser();
                break;
        }
    }

    /**
     * Returns true only when the number passed validation and the send request was queued; an
     * empty or malformed number shows a toast and returns false. The reply is handled
     * asynchronously by showResult.
     */
    private boolean getRandCode() {
        String account = accountEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showToast("手机号码不能为空");
        } else if (!isPhoneNumber(account)) {
            showToast("您的手机号码填写有误");
        } else {
            HashMap<String, String> headers = new HashMap<>();
            CheckSum checkSum = Utils.generateCheckSum();
            // The CheckSum from Utils.generateCheckSum supplies both its check value,
            // Base64-encoded as the Authorization header, and its token as a form parameter.
            headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            HashMap<String, String> params = new HashMap<>();
            params.put("mobile", account);
            params.put("token", checkSum.getToken());
            OkHttpUtil.post("https://admin.app.example/api/sendRandCode", params, headers, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("获取验证码失败!");
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    String result = response.body().string();
                    LogUtils.json(result);
                    showResult(result);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * A false or missing status shows the server's info text, or a default message when that is
     * empty; a true status stores data.randCode for the local comparison in registerUser, and
     * malformed JSON shows the default failure toast.
     */
    private void showResult(String result) {
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(result);
            boolean status = jsonObject.optBoolean("status", false);
            if (!status) {
                String info = jsonObject.optString("info");
                if (TextUtils.isEmpty(info))
                    info = "获取验证码失败!";
                showToast(info);
            } else {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // optString gives an empty string when randCode is absent, which makes
                    // registerUser skip the local code check.
                    this.randCode = data.optString("randCode");
                }
            }
        } catch (JSONException e) {
            showToast("获取验证码失败!");
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: account present, account a
     * phone number, code present, agreement checked, and finally the code equals randCode when one
     * was received.
     */
    private void registerUser() {

        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showToast("用户名不能为空");
        } else if (!isPhoneNumber(account)) {
            showToast("您的手机号码填写有误");
        } else if (TextUtils.isEmpty(password)) {
            showToast("验证码不能为空");
        } else if (!checkBox.isChecked()) {
            showToast("您还未同意《高铁旅行服务协议》");
        } else if (!TextUtils.isEmpty(randCode) && !randCode.equals(password)) {
            //如果randCode有值则进行判断，如果没有则跳过
            showToast("验证码错误!");
        } else {
            HashMap<String, String> headers = new HashMap<>();
            CheckSum checkSum = Utils.generateCheckSum();
            headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            HashMap<String, String> params = new HashMap<>();
            params.put("username", account);
            params.put("password", password);
            params.put("type", "1");
            params.put("token", checkSum.getToken());
            params.put("platform", "android");
            OkHttpUtil.post("https://admin.app.example/api/loginOrRegister", params, headers, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("无法链接到服务器，请检查网络！");
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    String result = response.body().string();
                    log.e("status: " + response.isSuccessful());

                    // Non-2xx replies and malformed JSON end without any toast; only a successful
                    // HTTP reply is parsed.
                    if (response.isSuccessful()) {

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            boolean status = jsonObject.optBoolean("status");
                            if (!status) {
                                showToast(jsonObject.optString("info"));
                            } else {

                                //获取data部分
                                JSONObject data = jsonObject.optJSONObject("data");
                                // A true status with no data object is treated like a failure and
                                // shows the info text.
                                if (data == null) {
                                    showToast(jsonObject.optString("info"));
                                } else {
                                    User user = User.parse(getApplicationContext(), data);
                                    String userName = new SharedPreferencesUtils(getApplicationContext(), "APP_DATA").getString("actived_user_name", null);
                                    ArrayList<User.Account12306> accounts = user.getAccount12306s();
                                    boolean ownsActiveAccount = false;
                                    for (User.Account12306 account : accounts) {
                                        // When no active account name is stored, equals(null) is
                                        // false for every account, so the logout below always runs
                                        // in that case.
                                        if (account.getAccount().equals(userName))
                                            ownsActiveAccount = true;
                                    }
                                    //当前激活的12306账号不属于该用户时退出登录
                                    if (!ownsActiveAccount)
                                        Request12306Client.logout(RegisterActivity.this);
                                    // Subscribers registered for the manager_login tag receive the
                                    // parsed User.
                                    EventBus.getDefault().post(user, "manager_login");
                                    //保存用户信息
                                    SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(getApplicationContext(), "APP_DATA");
                                    sharedPreferencesUtils.setObject("id", user.getId());

                                    // finish only schedules teardown, so startNext can still read
                                    // this activity's launching Intent and start the pending one
                                    // afterwards.
                                    finish();
                                    startNext();

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Without a pending Intent the screen just closes, returning to whatever launched it.
     */
    private void startNext() {
        Intent intent = getIntent().getParcelableExtra(KEY_PENDING_INTENT);
        if(intent != null){
            startActivity(intent);
        }
    }

    /**
     * 判断输入字符串是否为电话号码
     */
    public static boolean isPhoneNumber(String str) {
        // The whole string must fit one branch: a 3- or 4-digit prefix, a hyphen and 7 or 8
        // digits; or one or more 1s, one or more of 3, 4, 5, 7, 8, then nine digits; or a bare 7-
        // or 8-digit number. For example 13812345678 is 1, 3, then nine digits and matches, while
        // 138-1234 fails every branch.
        Pattern patternNum = Pattern
                .compile("\\d{3}-\\d{8}|\\d{3}-\\d{7}|\\d{4}-\\d{8}|\\d{4}-\\d{7}|1+[34578]+\\d{9}|\\d{8}|\\d{7}");
        Matcher matcher = patternNum.matcher(str);
        if (matcher.matches())
            return true;
        else
            return false;
    }
}
