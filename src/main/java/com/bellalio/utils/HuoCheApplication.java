/*
 * Application entry point that sets up process-wide services when the app starts. onCreate stores
 * the singleton, starts crash reporting and rebuilds the station-list URL from the version
 * DataSync last saved. It then sets the log level and the web page root, and finally starts
 * DataSync and push registration. DataSync relies on the singleton and on that URL, so both must
 * be set before it starts. The class also holds the endpoint constants used across the app and a
 * lazily built single-thread executor that runs DataSync's work.
 */
package com.bellalio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;
import com.tencent.bugly.crashreport.CrashReport;
import com.zzwx.utils.Utility;
import com.zzwx.utils.log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HuoCheApplication extends Application {

    private static HuoCheApplication INSTANCE;
    private static final int MAX_12306_USER = 1;
    /**
     * Created by getExecutorService on demand rather than in onCreate.
     */
    private ExecutorService executorService;

    /**
     * Passed to both setDebug and initRootURL in onCreate.
     */
    public static final boolean IS_DEBUG = false;

    // 接口地址
    public static class URL {

        /**
         * baseURL is a compile-time constant, so BASE_URL gets its value even though it is
         * declared in the outer class further down.
         */
        private static final String BASE_URL = HuoCheApplication.baseURL;

        public static final String checkUserLogin = BASE_URL + "/api/checkLogin";
        public static final String loginAccount = BASE_URL + "/api/loginOrRegister";
        public static final String updateUserInfo = BASE_URL + "/api/updateUserInfo";
        public static final String logoutAccount = BASE_URL + "/api/logout";
        public static final String bind12306 = BASE_URL + "/api/bindAccount";
        public static final String unbind12306 = BASE_URL + "/api/unbindAccount";
        public static final String fetchRandCode = BASE_URL + "/api/sendRandCode";
        public static final String updateUserIcon = "https://service.portal.example/index.php/Home/Api/updateHeadIcon";
        public static final String feedback = "https://service.portal.example/index.php/Home/Api/saveFeedback";
        public static final String getIntegral = "https://service.portal.example/index.php/Home/GetAppInfo/GetUserJifen";
        public static final String integralMall = "https://service.portal.example/index.php/Home/Jifen/Index";
        /**
         * From here on the URLs are static fields that are not final, so any code can reassign
         * them at run time, unlike the constants above.
         */
        public static String loginInit = "https://kyfw.12306.cn/otn/login/init";
        public static String leftTicketInit = "https://kyfw.12306.cn/otn/leftTicket/init";
        public static String getAllOrder = "https://kyfw.12306.cn/otn/queryOrder/queryMyOrder";
        public static String loginOut = "https://kyfw.12306.cn/otn/login/loginOut";
        public static String getPassCode = "https://kyfw.12306.cn/otn/passcodeNew/getPassCodeNew";
        public static String login = "https://kyfw.12306.cn/otn/login/loginAysnSuggest";
        public static String getPassenger = "https://kyfw.12306.cn/otn/passengers/query";
        public static String getKey = "https://kyfw.12306.cn/otn/dynamicJs/";
        public static String checkPassCode = "https://kyfw.12306.cn/otn/passcodeNew/checkRandCodeAnsyn";
        public static String searchTrain = "https://kyfw.12306.cn/otn/lcxxcx/query";
        public static String checkLogin = "https://kyfw.12306.cn/otn/login/checkUser";
        public static String returnTicketAffirm = "https://kyfw.12306.cn/otn/queryOrder/returnTicketAffirm";
        public static String returnTicket = "https://kyfw.12306.cn/otn/queryOrder/returnTicket";
        public static String queryOrderDetail = "https://kyfw.12306.cn/otn/orderdetail/queryOrderDetail";
        public static String resginTicket = "https://kyfw.12306.cn/otn/queryOrder/resginTicket";
        public static String autoSubmitOrderRequest = "https://kyfw.12306.cn/otn/confirmPassenger/autoSubmitOrderRequest";
        public static String getQueueCountAsync = "https://kyfw.12306.cn/otn/confirmPassenger/getQueueCountAsync";
        public static String confirmSingleForQueueAsys = "https://kyfw.12306.cn/otn/confirmPassenger/confirmSingleForQueueAsys";
        public static String queryOrderWaitTime = "https://kyfw.12306.cn/otn/confirmPassenger/queryOrderWaitTime";
        public static String resultOrderForDcQueue = "https://kyfw.12306.cn/otn/confirmPassenger/resultOrderForDcQueue";
        public static String leftTicketLog = "https://kyfw.12306.cn/otn/leftTicket/log";
        public static String leftTicketQuery = "https://kyfw.12306.cn/otn/leftTicket/query";
        public static String queryMyOrderNoComplete = "https://kyfw.12306.cn/otn/queryOrder/queryMyOrderNoComplete";
        public static String cancelNoCompleteMyOrder = "https://kyfw.12306.cn/otn/queryOrder/cancelNoCompleteMyOrder";
        public static String continuePayNoCompleteMyOrder = "https://kyfw.12306.cn/otn/queryOrder/continuePayNoCompleteMyOrder";
        public static String paycheck = "https://kyfw.12306.cn/otn/payOrder/paycheck";

        public static String payGateway = "https://epay.12306.cn/pay/payGateway";
        public static String webBusiness = "https://epay.12306.cn/pay/webBusiness";
        public static String gateway = "https://mapi.alipay.com/gateway.do";
        public static String queryMyOrder = "https://kyfw.12306.cn/otn/queryOrder/queryMyOrder";
        public static String addressInit = "https://kyfw.12306.cn/otn/address/init";
        public static String qrPayLoopCheck = "https://mrmoaprod.alipay.com/acq/qrPayLoopCheck.json";
        public static String forgetPassword = "https://kyfw.12306.cn/otn/forgetPassword/findPasswordByEmail";


    }

    /**
     * getSchoolUrl and getCity2Url are the URLs DataSync requests and hashes into cache file
     * names.
     */
    public static final String getSchoolUrl = "https://api.train.example/source/school";
    public final static String baseURL2 = "https://api.train.example";
    public final static String baseURL = "https://admin.train.example";// 基础地址
    public final static String getCity2Url = "https://api.train.example/source/city";
    public final static String baseUrl3 = "https://service.portal.example/index.php/Home/GetAppInfo/";
    public static final String checkZipVersion = "https://api.train.example/source/update";
    /**
     * Empty until onCreate fills it in; after a successful sync, DataSync replaces it with the URL
     * for the new version.
     */
    public static String getStationUrl = "";
    /**
     * Set by initRootURL to a file URL that points at either the bundled assets or the assets
     * folder under the app data directory.
     */
    public static String h5Url;
    /**
     * Reads the same APP_STATION_URL preferences file that DataSync writes the version into.
     */
    SharedPreferencesUtils stationSp;
    public static final String getHoliday = baseURL2 + "/source/holiday";
    public static final String getAirPortList = baseURL2 + "/source/planeCompany";
    public static final String getPlaneCityList = baseURL2 + "/source/planeCity";
    public static final String getIntegral = "https://service.portal.example/index.php/Home/GetAppInfo/GetUserJifen";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that DataSync, started below, can reach getInstance for its executor and
        // preferences.
        INSTANCE = this;
        // Crash reporting starts before the later setup steps.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        stationSp = new SharedPreferencesUtils(getApplicationContext(), "APP_STATION_URL");
        // The version is stored as DataSync's text, so the URL and its cache file name are the ones it wrote.
        // With nothing stored, the URL ends in "v=".
        if (stationSp.getObject("version", String.class) != null) {
            // getObject is called once to test for a value and again to build the text; for
            // example, a stored "7" gives a URL ending in "?v=7".
            getStationUrl = "https://api.train.example/source/stationName?v=" + stationSp.getObject("version", String.class);
        } else {
            // With no saved version, the first sync requests this URL, and DataSync then deletes
            // and writes cache files keyed by it.
            getStationUrl = "https://api.train.example/source/stationName?v=";
        }
        // Logging follows IS_DEBUG.
        setDebug(IS_DEBUG);
        // IS_DEBUG also serves as the useAssets flag: with false, a downloaded assets folder is
        // used when one exists.
        initRootURL(IS_DEBUG);
        // Runs after getStationUrl is set, because the queued sync task requests that URL first.
        new DataSync(this).start();
        regiterPush();
    }

    private void setDebug(Boolean isDebug) {
        log.setDebug(isDebug);
    }

    /**
     * 设置H5页面的根地址，本地目录不存在或指定时使用assets
     *
     * @param useAssets
     */
    public void initRootURL(boolean useAssets) {
        // The candidate folder is the app data directory plus "/assets".
        File file = new File(Utility.getApplicationDataDirectory(getApplicationContext()) + "/assets");
        if (!file.exists() || useAssets) {
            h5Url = "file:///android_asset";
        } else
            h5Url = "file://" + Utility.getApplicationDataDirectory(getApplicationContext()) + "/assets";
    }

    /**
     * Installs a handler that shows each incoming notification, then registers this device for
     * push using the application context.
     */
    private void regiterPush() {
        // 处理设置的回调
        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
            @Override
            public void handleNotify(XGNotifaction notification) {
                log.i("处理信鸽通知：" + notification);
                // 获取标签、内容、自定义内容
                notification.getTitle();
                notification.getContent();
                notification.getCustomContent();
                // 弹出通知
                notification.doNotify();
            }
        });
        // Success is ignored; on failure, the token data, error code and message go to the warning
        // log.
        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                log.w("+++ register push fail. token:" + data + ", errCode:" + errCode + ",msg:" + msg);
            }
        });
    }

    /**
     * Returns null before onCreate has run, since INSTANCE is set only there.
     */
    public static HuoCheApplication getInstance() {
        return INSTANCE;
    }

    /**
     * 启动页面
     *
     * @param cls
     */
    private void launchActivity(Class<? extends Activity> cls) {
        // A null class does nothing.
        if (cls != null) {
            Intent intent = new Intent(this, cls);
            // NEW_TASK is needed because an Application context, not an Activity, starts the page;
            // CLEAR_TASK then drops any activities already in that task, so cls becomes its only
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * 单线程池
     *
     * @return
     */
    public ExecutorService getExecutorService() {
        // Built on the first call and reused afterwards; with one worker thread, submitted tasks
        // run one at a time in the order they were submitted.
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        return executorService;
    }

}
