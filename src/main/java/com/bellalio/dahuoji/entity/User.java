/*
 * Holds the signed-in user's profile and 12306 accounts, and stores the whole object as Gson JSON
 * in the "APP_DATA" preferences under KEY_USER. parse builds a user from server JSON, registers
 * push with the user id and saves the result through update. getUser reads that JSON back and
 * returns a fresh copy, so changes made to it last only after another update call. logout clears
 * the fields, unregisters push and removes the stored keys. checkUser sends the stored token to
 * the server and calls logout when the reply's status is false. Account12306 keeps its password
 * AES-encrypted and decrypts it on demand.
 */
package com.bellalio.dahuoji.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bellalio.lib.LibSecret;
import com.bellalio.utils.AES;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.android.tpush.XGPushManager;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * Preferences key for the Gson JSON of the whole user; logout removes it.
     */
    public static final String KEY_USER = "key_user";
    /**
     * Starts non-null, but setAccount12306s can replace it with null, which is why getUser and
     * add12306Account check for null.
     */
    private ArrayList<Account12306> account12306s = new ArrayList<>();
    private String headerIconUrl;
    private String nickName;
    private String phone;
    private Gender gender;
    private int integral;
    private String token;
    private String id;

    /**
     * Overwrites every field from the source and ignores a null source. The list is cleared and
     * refilled rather than replaced, so this object keeps its own list instance while the
     * Account12306 elements are shared with the source. The source's list must be non-null.
     */
    public void copy(User user) {
        if (user != null) {
            this.id = user.id;
            this.headerIconUrl = user.headerIconUrl;
            this.nickName = user.nickName;
            this.phone = user.phone;
            this.gender = user.gender;
            this.integral = user.integral;
            this.token = user.token;
            account12306s.clear();
            account12306s.addAll(user.getAccount12306s());
        }
    }

    /**
     * Private, so instances come only from parse, getUser or Gson.
     */
    private User() {
    }

    /**
     * Missing string keys become "" through optString, except gender and id, which fall back to
     * null. A null gender maps to Unknown, so "女" gives 女 and "male" gives Unknown. A null
     * jsonObject yields an empty user that is not saved.
     */
    public static User parse(Context context, JSONObject jsonObject) {
        User user = new User();
        if (jsonObject != null) {
            user.setHeaderIconUrl(jsonObject.optString("head_icon"));
            user.setNickName(jsonObject.optString("nickname"));
            user.phone = jsonObject.optString("mobile");
            String genderVal = jsonObject.optString("gender", null);
            user.token = jsonObject.optString("token");
            user.id = jsonObject.optString("id", null);
            user.gender = genderVal == null ? Gender.Unknown : Gender.valueOfGender(genderVal);
            user.integral = jsonObject.optInt("integral", 0);
            String jsonString = jsonObject.optString("account_12306");
            try {
                // "account_12306" holds a JSON array as a string, so it is parsed separately and
                // each element becomes one Account12306.
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int position = 0; position < jsonArray.length(); ++position) {
                        JSONObject accountObject = jsonArray.optJSONObject(position);
                        Account12306 account12306 = new Account12306(accountObject);
                        user.account12306s.add(account12306);
                    }
                }
                // Push registration sits inside the try, so a malformed account string skips it;
                // the user is still saved below.
                XGPushManager.registerPush(context, user.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Saves the parsed user right away, so a later getUser returns it.
            user.update(context);
        }
        return user;
    }

    public void update(Context context) {
        SharedPreferencesUtils sp = new SharedPreferencesUtils(context, "APP_DATA");
        // Serializes every field, including the token and the stored (encrypted) passwords.
        String json = new Gson().toJson(this);
        sp.putString(KEY_USER, json);
    }

    /**
     * Never returns null: with nothing stored it returns an empty user whose isLogin is false.
     * Each call returns a new object, so changes to it are not seen by other callers until update
     * saves them.
     */
    public static User getUser(Context context) {
        SharedPreferencesUtils sp = new SharedPreferencesUtils(context, "APP_DATA");
        String userJson = sp.getString(KEY_USER, null);
        User stored = new User();
        if (!TextUtils.isEmpty(userJson)) {
            stored = new Gson().fromJson(userJson, User.class);
        }
        User user = new User();
        user.copy(stored);
        if (user.account12306s == null) {
            user.account12306s = new ArrayList<>();
        }
        return user;
    }

    /**
     * Clears the in-memory fields except id, unregisters push, and removes both the user JSON and
     * a separate "id" entry from the preferences.
     */
    public void logout(Context context) {
        token = null;
        headerIconUrl = null;
        nickName = null;
        phone = null;
        gender = null;
        integral = 0;
        account12306s.clear();
        XGPushManager.unregisterPush(context);
        SharedPreferencesUtils sp = new SharedPreferencesUtils(context, "APP_DATA");
        sp.remove(KEY_USER);
        sp.remove("id");
    }

    /**
     * Does nothing unless a token is stored. Otherwise it posts asynchronously with a Base64
     * checksum header, the checksum token, the platform and the user token as JSON. The callback
     * uses the application context, so it does not keep the caller's context alive. A network
     * failure is only logged and leaves the user signed in.
     */
    public static void checkUser(Context ctx) {
        final Context context = ctx.getApplicationContext();
        final User user = User.getUser(ctx);
        if (user.isLogin()) {
            HashMap<String, String> headers = new HashMap<>();
            CheckSum checkSum = Utils.generateCheckSum();
            headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            HashMap<String, String> params = new HashMap<>();
            params.put("token", checkSum.getToken());
            params.put("platform", "android");
            JSONObject json = new JSONObject();
            try {
                json.put("token", user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("data", json.toString());
            OkHttpUtil.post("https://api.example/api/checkLogin", params, headers, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    log.e("failure: " + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body can be read only once, so it is kept in result for both the log and
                    // the parse.
                    String result = response.body().string();
                    log.e("result: " + result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            boolean status = jsonObject.optBoolean("status");
                            // optBoolean defaults to false, so a JSON reply without "status" also
                            // signs the user out.
                            if (!status) {
                                user.logout(context);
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
     * Only the exact strings "男" and "女" match; anything else maps to Unknown.
     */
    public static enum Gender {
        Unknown, 男, 女;

        public static Gender valueOfGender(String val) {
            return "男".equals(val) ? 男 : ("女".equals(val) ? 女 : Unknown);
        }
    }

    public static class Account12306 implements Serializable {
        private String account;
        private String password;
        private boolean isDefault;

        /**
         * Copies the password as received, without the encryption that the other constructor and
         * setPassword apply. Missing keys become "" and false.
         */
        public Account12306(JSONObject jsonObject) {
            this.account = jsonObject.optString("username");
            this.password = jsonObject.optString("password");
            this.isDefault = jsonObject.optBoolean("isDefault");
        }

        /**
         * The password goes through setPassword, so the field holds the AES ciphertext.
         */
        public Account12306(String account, String password, boolean isDefault) {
            this.account = account;
            setPassword(password);
            this.isDefault = isDefault;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setIsDefault(boolean isDefault) {
            this.isDefault = isDefault;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Encrypts with AES using the key from LibSecret.getSecret for the application instance.
         * If encryption throws, the previous value stays.
         */
        public void setPassword(String password) {
            try {
                this.password = AES.encrypt(LibSecret.getSecret(HuoCheApplication.getInstance()), password);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Reverses setPassword and returns "" if decryption throws.
         */
        public String getDecryptPassword() {
            String p = "";
            try {
                p = AES.decrypt(LibSecret.getSecret(HuoCheApplication.getInstance()), password);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return p;
        }

        @Override
        public String toString() {
            return "Account12306{" +
                    "account='" + account + '\'' +
                    ", password='" + password + '\'' +
                    ", isDefault=" + isDefault +
                    '}';
        }
    }

    public ArrayList<Account12306> getAccount12306s() {
        return account12306s;
    }

    public void setAccount12306s(ArrayList<Account12306> account12306s) {
        this.account12306s = account12306s;
    }

    /**
     * Inserts at index 0, so the newest account comes first. Nothing is saved until update is
     * called.
     */
    public void add12306Account(Account12306 account12306) {
        if (account12306s == null) {
            account12306s = new ArrayList<>();
        }
        account12306s.add(0, account12306);
    }

    public String getHeaderIconUrl() {
        return headerIconUrl;
    }

    public void setHeaderIconUrl(String headerIconUrl) {
        this.headerIconUrl = headerIconUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Maps null, which logout sets, to Unknown, so callers never get null.
     */
    public Gender getGender() {
        return gender == null ? Gender.Unknown : gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Signed in exactly when the token is non-empty; logout nulls it, so this then returns false.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(token);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "User{" +
                "account12306s=" + account12306s +
                ", headerIconUrl='" + headerIconUrl + '\'' +
                ", nickName='" + nickName + '\'' +
                ", phone='" + phone + '\'' +
                ", gender=" + gender +
                ", integral=" + integral +
                ", token='" + token + '\'' +
                '}';
    }
}
