/*
 * Validation-message holder with no fields; both constructors do nothing with their input.
 */
package com.bellalio.dahuoji.entity;

import org.json.JSONObject;

/**
 * <p/>
 * 注册、登录等接口的错误验证信息对象
 */
public class ValidateMessages {

    public ValidateMessages() {
    }

    public ValidateMessages(JSONObject jsonObject) {
    }
}
