/*
 * Refreshes cached reference lists in the background. start queues one task on the application's
 * single-thread executor, and that task issues three HTTP requests in turn: the station list, the
 * school list and the city list. A usable reply body is written as a one-element string list into
 * a file named by the MD5 of its request URL. The station sync also saves the new version to
 * preferences, rebuilds the shared station URL that the application reads at launch, and posts the
 * new file name on the event bus. A failed request is re-issued through retry, with one failure
 * counter per list.
 */
package com.bellalio.utils;

import android.content.Context;
import android.os.SystemClock;

import com.zzwx.utils.MD5;
import com.zzwx.utils.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 更新本地缓存数据
 */
public class DataSync {

    /**
     * Tag of the event-bus post that carries the new station cache file name, so subscribers can
     * reload from that file.
     */
    public static final String EVENT_TAG_UPDATE_STATION = "station_list_updated";
    /**
     * Context used to check, delete and write the cache files.
     */
    private Context context;

    public DataSync(Context ctx) {
        context = ctx;
        sp = new SharedPreferencesUtils(ctx, "APP_DATA");
    }

    public void start() {
        ExecutorService executorService = HuoCheApplication.getInstance().getExecutorService();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // These run one after another on the executor thread; each call starts only when
                // the one before it returns.
                syncStation();
                downLoadSchoolList();
                syncYouHui();

            }
        });
    }

    /**
     * Fetches the current station URL, and on a reply with status true stores the new version and
     * rewrites the station cache. On failure the same request is issued again from the callback,
     * after a pause that grows with each failure, three times at most (the school and city lists alike).
     */
    private void syncStation() {
        OkHttpUtil.get(HuoCheApplication.getStationUrl, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                // retry sleeps on whichever thread runs this callback, so that thread is held for
                // the pause before the request is re-issued.
                if (retry(stationFailures)) syncStation();
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {

                // The whole body is read first because it is both parsed and stored, unchanged, as
                // the cache content.
                String content = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // A missing or false status leaves the URL, the version and the cache
                    // untouched.
                    if (jsonObject.optBoolean("status", false)) {
                        String version = jsonObject.optString("version");
                        // The previous URL is kept so that its file can be deleted once new data
                        // is written.
                        String oldUrl = HuoCheApplication.getStationUrl;
                        // Example: version "5" makes the URL end in "?v=5", the same text
                        // HuoCheApplication rebuilds at launch from the saved version.
                        HuoCheApplication.getStationUrl = "https://api.train.example/source/stationName?v=" + version;
                        SharedPreferencesUtils stationSp = new SharedPreferencesUtils(HuoCheApplication.getInstance(), "APP_STATION_URL");
                        log.i("writeurl:" + HuoCheApplication.getStationUrl + "," + MD5.Md5(HuoCheApplication.getStationUrl));
                        // The version is saved before data is checked, so with an empty data array
                        // the next launch still requests the new version's URL while the old cache
                        // file stays.
                        stationSp.setObject("version", version);
                        JSONArray dataJson = jsonObject.optJSONArray("data");
                        if (dataJson != null && dataJson.length() > 0) {
                            ArrayList<String> datas = new ArrayList<>();
                            datas.add(content);
                            Utils.deleteFile(context, oldUrl);
                            // The file name is the MD5 of the new URL, and the same name is posted
                            // on the bus.
                            String filename = MD5.Md5(HuoCheApplication.getStationUrl);
                            Utils.writeObject(datas, context, filename);
                            EventBus.getDefault().post(filename, EVENT_TAG_UPDATE_STATION);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is logged and dropped, and no retry follows.
                    e.printStackTrace();
                }
            }
        });
    }

    private SharedPreferencesUtils sp;
    /**
     * One failure count per list, kept for the life of this DataSync; nothing in this class lowers
     * them, so each list gets three retries in all.
     */
    private final AtomicInteger stationFailures = new AtomicInteger(), schoolFailures = new AtomicInteger(), cityFailures = new AtomicInteger();

    /** Counts a sync's failure: false after its third retry, else true after a pause of 2 s, 4 s, 6 s. */
    private static boolean retry(AtomicInteger failures) {
        // Example: the fourth failure gives n = 4, so there is no pause and no new request.
        int n = failures.incrementAndGet();
        if (n > 3) return false;
        SystemClock.sleep(2000L * n);
        return true;
    }

    private void downLoadSchoolList() {
        // The request is made only when the check on the school URL finds no file; otherwise
        // nothing runs and no failure is counted.
        boolean exist = Utils.isFileExist(context, HuoCheApplication.getSchoolUrl);
        if (!exist) {
            OkHttpUtil.get(HuoCheApplication.getSchoolUrl, new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                    if (retry(schoolFailures)) downLoadSchoolList();
                }

                @Override
                public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                    String content = response.body().string();
                    ArrayList<String> datas = new ArrayList<>();
                    // Bodies of 1000 characters or fewer are not stored and get no retry, so the
                    // list stays unwritten until the next start.
                    if (content.length() > 1000) {
                        datas.add(content);
                        Utils.writeObject(datas, context, MD5.Md5(HuoCheApplication.getSchoolUrl));
                    }
                }
            });
        }
    }

    private void syncYouHui() {

        boolean exist = Utils.isFileExist(context, HuoCheApplication.getCity2Url);
        // The same existence check and single request as the school list, here for the city URL.
        if (!exist) {
            OkHttpUtil.get(HuoCheApplication.getCity2Url, new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(final com.squareup.okhttp.Request request, final IOException e) {
                    if (retry(cityFailures)) syncYouHui();
                }

                @Override
                public void onResponse(com.squareup.okhttp.Response response) throws IOException {

                    String content = response.body().string();
                    // The same 1000-character threshold as the school list applies.
                    if (content.length() > 1000) {
                        ArrayList<String> datas = new ArrayList<>();
                        datas.add(content);
                        Utils.writeObject(datas, context, MD5.Md5(HuoCheApplication.getCity2Url));
                    }
                }
            });
        }
    }
}
