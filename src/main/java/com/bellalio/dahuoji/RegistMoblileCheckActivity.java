/*
 * Verifies a mobile number by SMS before password setup. The send button asks the server to send a
 * code and starts a 60-second countdown that keeps the button disabled. The next button compares
 * the typed code with the code and number kept from the server's reply. On a match the screen
 * closes and opens SetPasswordActivity with the number and the iszhuce flag, which defaults to
 * true for registration; false means password recovery.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.Utils;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zzwx.utils.HttpRequest;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介:手机号短信验证 (注册或找回密码),通过后设置密码
 */
public class RegistMoblileCheckActivity extends MyActivity implements View.OnClickListener {

    /**
     * Counts down 60 seconds in 1-second ticks. The label shows whole seconds left, so 59500 ms
     * remaining shows 59.
     */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            buttonRandCode.setText(String.format("重新获取 %ds", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            buttonRandCode.setEnabled(true);
            buttonRandCode.setText("获取验证码");
        }
    };

    private EditText mobileEditText;
    private EditText codeEditText;
    private Button buttonRandCode;
    /** 服务器发出的验证码及其手机号 */
    private String randCode;
    /**
     * Records the number the code was sent to, so the code is rejected once the number field is
     * changed.
     */
    private String randCodeMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_mobile_check);
        boolean iszhuce = getIntent().getBooleanExtra("iszhuce", true);
        ((NavigationBar) findViewById(R.id.regist_check_navigation_bar)).setTitle(iszhuce ? "手机注册" : "找回密码");
        mobileEditText = (EditText) findViewById(R.id.regist_check_mobile);
        codeEditText = (EditText) findViewById(R.id.regist_check_code);
        buttonRandCode = (Button) findViewById(R.id.regist_check_get_code);
        buttonRandCode.setOnClickListener(this);
        findViewById(R.id.regist_check_next).setOnClickListener(this);
        String mobile = getIntent().getStringExtra("mobile");
        if (mobile != null) {
            mobileEditText.setText(mobile);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise keep updating the button after the screen is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_check_get_code:
                // The countdown starts as soon as the request is sent, not when the server
                // answers. A failed send still keeps the button disabled for 60 seconds.
                if (getRandCode()) {
                    buttonRandCode.setEnabled(false);
                    timer.start();
                }
                break;
            case R.id.regist_check_next:
                checkRandCode();
                break;
        }
    }

    private boolean checkMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            showToast("手机号码不能为空");
        } else if (!RegisterActivity.isPhoneNumber(mobile)) {
            showToast("您的手机号码填写有误");
        } else {
            return true;
        }
        return false;
    }

    private boolean getRandCode() {
        final String mobile = mobileEditText.getText().toString();
        if (!checkMobile(mobile)) {
            return false;
        }
        // The checksum's check goes Base64-encoded into the Authorization header and its token
        // into a form field, the same scheme as the account binding request.
        HashMap<String, String> headers = new HashMap<>();
        CheckSum checkSum = Utils.generateCheckSum();
        headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("token", checkSum.getToken());
        OkHttpUtil.post("https://admin.app.example/api/sendRandCode", params, headers, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                showToast("获取验证码失败!");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject data = jsonObject.optJSONObject("data");
                    // A reply counts as sent only with status true and a data object. Otherwise
                    // the server's info text is shown, or the default message when info is empty.
                    if (!jsonObject.optBoolean("status", false) || data == null) {
                        String info = jsonObject.optString("info");
                        showToast(TextUtils.isEmpty(info) ? "获取验证码失败!" : info);
                    } else {
                        // A later successful send overwrites both the code and its number.
                        randCode = data.optString("randCode");
                        randCodeMobile = mobile;
                    }
                } catch (JSONException e) {
                    showToast("获取验证码失败!");
                }
            }
        });
        // true means only that the number passed checkMobile and a request went out.
        return true;
    }

    private void checkRandCode() {
        String mobile = mobileEditText.getText().toString();
        String code = codeEditText.getText().toString();
        if (!checkMobile(mobile)) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            showToast("验证码不能为空");
        } else if (TextUtils.isEmpty(randCode) || !randCode.equals(code) || !mobile.equals(randCodeMobile)) {
            showToast("验证码错误!");
        } else {
            // finish is called before startActivity, so going back from the password screen does
            // not return here.
            finish();
            Intent intent = new Intent(this, SetPasswordActivity.class);
            intent.putExtra("mobile", mobile);
            intent.putExtra("iszhuce", getIntent().getBooleanExtra("iszhuce", true));
            startActivity(intent);
        }
    }
}
