/*
 * Runs the home screen of a train-ticket search: it holds the departure station, destination
 * station and travel date, restores them and a list of recent routes from SharedPreferencesUtils
 * storage at startup, and opens picker activities whose results come back through
 * onActivityResult. Pressing search saves the current choice, moves the route to the front of the
 * history (at most five entries, no repeats), builds a search-condition map and opens
 * TrainListActivity. At startup it also loads a holiday text and compares a resource version with
 * the stored one; on a mismatch it downloads and unzips a resource archive, and saves the new
 * version only after the unzip succeeds. StationSwitchManager animates swapping the two station
 * views and shares isReverse/isAnimating with dispatchTouchEvent, which settles the views once the
 * animation is over. The back key exits only when pressed twice within two seconds.
 */
package com.bellalio.dahuoji;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivadex.web.JSONUtility;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.ScreenInfo;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileHttpResponseHandler;
import com.squareup.timessquare.ToastView;
import com.zzwx.utils.Utility;
import com.zzwx.utils.log;
import com.bellalio.view.swipemenulist.SwipeMenu;
import com.bellalio.view.swipemenulist.SwipeMenuCreator;
import com.bellalio.view.swipemenulist.SwipeMenuItem;
import com.bellalio.view.swipemenulist.SwipeMenuListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MyActivity implements View.OnClickListener {

  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
   * the returning screens apart.
   */
  public static final int REQUEST_CITY_DEPT = 200, REQUEST_CITY_DEST = 201, REQUEST_CALENDAR = 202, REQUEST_TRAIN_LIST = 203, REQUEST_ACCOUNT_LOGIN = 204;
  protected Button btDeparture, btDestination;
  /**
   * The stations currently chosen. onCreate fills them from storage or from the Beijing/Shanghai
   * defaults, and the swap button, history taps and city pickers replace them.
   */
  private SortModel dataDeparture = null, dataDestination = null;
  /**
   * The chosen travel date. It is kept as a full Date and formatted into the date field and the
   * three date labels whenever it changes.
   */
  private Date nowSelectedDate;
  private ImageButton btnSwitch;
  private View layoutDeparture, layoutDestination;
  private StationSwitchManager stationSwitchManager;

  private String date;// 传递给火车列表界面日期的字符串
  private TextView tv_date_main, tv_dayofmonth_main, tv_dayofmonth_main2;// 根据选择的日期，在左边显示第一行第二行日期，右边大字日期

  private SwipeMenuListView historyListView;
  private SearchHistoryAdapter mAdapter;
  /**
   * Each entry maps the keys "dataDeparture" and "dataDestination" to a station. Index 0 is the
   * newest route, and the stored copy is cut to five entries.
   */
  private List<HashMap<String, SortModel>> trainCityHistorys = new ArrayList<HashMap<String, SortModel>>(); // 车次查询历史记录
  /**
   * Runs when the delayed message from exit() arrives two seconds later. It clears isExit, so a
   * second back press only quits within that window.
   */
  private Handler.Callback callback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      isExit = false;
      return true;
    }
  };

  Handler mHandler = new Handler(callback);

  private boolean isExit;

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    super.onPanelClosed(featureId, menu);
  }

  private SharedPreferencesUtils sp;
  private Animation animation;
  private String downLoadMain;// 正在下载的资源版本，解压成功后才保存为当前版本

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    animation = Utils.refreshAnim(this);
    sp = new SharedPreferencesUtils(MainActivity.this, "APP_DATA");
    // Today at midnight, used as the base for the day difference below. Milliseconds are not
    // cleared, so the value can lie up to a second past midnight.
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MINUTE, 0);
    // A saved departure is taken as a sign that a search was saved before, because the search
    // click handler writes departure, destination and date together.
    if (sp.getObject("dataDeparture", SortModel.class) != null) {
      dataDeparture = sp.getObject("dataDeparture", SortModel.class);
      dataDestination = sp.getObject("dataDestination", SortModel.class);
      nowSelectedDate = sp.getObject("dataDate", Date.class);
      trainCityHistorys = (List<HashMap<String, SortModel>>) sp.getObject("trainCityHistorys", List.class);
      // Removes entries from the end, so the five newest entries at the front are kept. The
      // shortened list is written back to storage.
      if (trainCityHistorys.size() > 5) {
        for (int i = trainCityHistorys.size() - 1; i > 4; i--) {
          trainCityHistorys.remove(i);
        }
        sp.setObject("trainCityHistorys", trainCityHistorys);
      }

      // Whole days between the saved date and midnight today. Example: saved date three days ahead
      // at 10:00 gives 3*86400+36000 seconds, so daysAhead is 3 and the date is kept. A date later
      // today gives 0 and the same day-of-month, so it is kept too. Yesterday gives a negative
      // value and a different day-of-month, so the date is replaced with now.
      long intervalSeconds = nowSelectedDate.getTime() / 1000 - today.getTimeInMillis() / 1000;
      SimpleDateFormat sdf = new SimpleDateFormat("dd");
      int daysAhead = (int) (intervalSeconds / (24 * 60 * 60));
      if (!(daysAhead > 0)) {
        if (!sdf.format(new Date(nowSelectedDate.getTime())).equals(sdf.format(new Date(today.getTimeInMillis())))) {
          nowSelectedDate = new Date();
        }
      }
    } else {
      // First launch with nothing stored: the defaults are Beijing to Shanghai, each with its list
      // of station names, and today's date.
      ArrayList<String> beijingCities = new ArrayList<String>();
      beijingCities.add("北京");
      beijingCities.add("北京北");
      beijingCities.add("北京南");
      beijingCities.add("北京西");

      ArrayList<String> shanghaiCities = new ArrayList<String>();
      shanghaiCities.add("上海");
      shanghaiCities.add("上海南");
      shanghaiCities.add("上海虹桥");
      shanghaiCities.add("上海西");

      dataDeparture = new SortModel("北京", "beijing", "bj", "BJP", "北京", beijingCities, "");
      dataDestination = new SortModel("上海", "shanghai", "sh", "SHH", "上海", shanghaiCities, "");
      nowSelectedDate = new Date();
    }
    // findByid must run before the adapter and labels are set below, because it assigns
    // historyListView, the buttons and the date TextViews.
    findByid();// 初始化view
    getHolidays();
    // 搜索历史
    mAdapter = new SearchHistoryAdapter();
    historyListView.setAdapter(mAdapter);

    // The yearMonthDay string is what the search map and postSearchInfo send as the travel date.
    date = TimeFormat.yearMonthDay.format(new Date(nowSelectedDate.getTime()));
    tv_date_main.setText(TimeFormat.monthDayChinese.format(new Date(nowSelectedDate.getTime())));// 左中等大小字体
    tv_dayofmonth_main.setText(Utils.getFetrueTime(nowSelectedDate.getTime()));
    tv_dayofmonth_main2.setText(TimeFormat.weekday.format(new Date(nowSelectedDate.getTime())));// 右大字头号，小字头周
    btDeparture.setText(dataDeparture.getName());
    btDestination.setText(dataDestination.getName());
    checkZipVersion();
    // Each history row gets one swipe action, a 60 dp wide delete item.
    SwipeMenuCreator creator = new SwipeMenuCreator() {

      @Override
      public void create(SwipeMenu menu) {
        // create "open" item
        SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
        // set item background
        openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.swipe_menu_item_background)));
        // set item width
        openItem.setWidth(dp2px(60));
        // set item title
        openItem.setTitle("删除");
        // set item title fontsize
        openItem.setTitleSize(14);
        // set item title font color
        openItem.setTitleColor(Color.WHITE);
        // add to menu
        menu.addMenuItem(openItem);
      }

    };
    // set creator
    historyListView.setMenuCreator(creator);

    // listener item click event
    historyListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {


      @Override
      public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
        // The removal runs 300 ms later on the UI thread, using the position captured when the
        // item was tapped. It then refreshes the list, saves the shortened history and hides the
        // history section once it is empty.
        historyListView.postDelayed(new Runnable() {

          @Override
          public void run() {
            trainCityHistorys.remove(position);
            mAdapter.notifyDataSetChanged();
            sp.setObject("trainCityHistorys", trainCityHistorys);
            if (trainCityHistorys.isEmpty()) {
              findViewById(R.id.rl_searchhitory).setVisibility(View.INVISIBLE);
            }

          }
        }, 300);

        return false;
      }
    });
    historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a history row only fills in the two stations. The date stays unchanged and no
        // search is started.
        dataDeparture = trainCityHistorys.get(position).get("dataDeparture");
        dataDestination = trainCityHistorys.get(position).get("dataDestination");
        btDeparture.setText(dataDeparture.getName());
        btDestination.setText(dataDestination.getName());
      }
    });

  }

  /**
   * Asks the server for the current resource version under key "main" and compares it with the
   * version stored under "main" after the last successful unzip.
   */
  private void checkZipVersion() {
    GetResponBody request = new GetResponBody(null, this, "https://app.example/source/update", "GET", null);
    request.setResponseListener(new GetResponBody.ResponseListener() {
      @Override
      public void onSuccess(String content) {
        String main = "";
        HashMap<String, Object> map = JSONUtility.jsonString2Map(content);
        // When the key is missing, main keeps its initial value, which then cannot match a stored
        // version and so leads to a download.
        if (map.get("main") != null) {
          main = (String) map.get("main");
        }
        // If the versions match, nothing is downloaded. For one hard-coded version the unpacked
        // assets directory is deleted and the root URL is set up again. In every other case,
        // including when no version is stored, the new version is kept in downLoadMain and the
        // archive is fetched.
        if (sp.getObject("main", String.class) != null&&sp.getObject("main", String.class).equals(main)) {
          Log.i("HashMap", sp.getObject("main", String.class));
          if ("1.5.9".equals(main)) {
            File file = new File(Utility.getApplicationDataDirectory(getApplicationContext()) + "/assets");
            if (file.exists()) {
              Utils.deleteFile(file);
            }
            HuoCheApplication.getInstance().initRootURL(true);
          }
        } else {
          Log.i("HashMap", "false");
          downLoadMain = main;
          downLoad("https://app.example/source/getzip");
        }

      }

      @Override
      public void onFailure(Throwable error) {

      }

      @Override
      public void onNotConnectivity(String message) {

      }
    });
    request.HttpPostDate(false, false, false, "正在初始化", 0);
  }

  /**
   * 初始化Views
   */
  private void findByid() {
    // 搜索历史
    if (trainCityHistorys.size() == 0) {
      // The history section is shown only when restored history exists. The swipe-delete handler
      // and the train-list result update this visibility later.
      findViewById(R.id.rl_searchhitory).setVisibility(View.INVISIBLE);
    } else {
      findViewById(R.id.rl_searchhitory).setVisibility(View.VISIBLE);
    }
    historyListView = (SwipeMenuListView) findViewById(R.id.history_listview);

    layoutDeparture = findViewById(R.id.departure_layout);
    layoutDestination = findViewById(R.id.destination_layout);
    btDeparture = (Button) findViewById(R.id.bt_departure_main);
    btDestination = (Button) findViewById(R.id.bt_destination_main);

    tv_date_main = (TextView) findViewById(R.id.tv_date_main);
    tv_dayofmonth_main = (TextView) findViewById(R.id.tv_dayofmonth_main);
    tv_dayofmonth_main2 = (TextView) findViewById(R.id.tv_dayofmonth_main2);
    TextView tv_chufariqi = (TextView) findViewById(R.id.tv_chufariqi);
    ScreenInfo si = new ScreenInfo(this);
    // On screens with density 1.5 or lower, the middle date label is hidden and the date caption
    // text is replaced, to save space.
    if (si.getDensity() <= 1.5) {
      tv_dayofmonth_main.setVisibility(View.GONE);
      tv_chufariqi.setText("出发日期");
    }

    btnSwitch = (ImageButton) findViewById(R.id.ib_jiaohuan_main);

    // Every clickable view here sends its clicks to onClick, which dispatches on the view id.
    btnSwitch.setOnClickListener(this);
    findViewById(R.id.iv_sousuoquan_main).setOnClickListener(this);
    findViewById(R.id.ib_usercenter_main).setOnClickListener(this);
    findViewById(R.id.ll_calendar).setOnClickListener(this);
    layoutDeparture.setOnClickListener(this);
    layoutDestination.setOnClickListener(this);
    btDeparture.setOnClickListener(this);
    btDestination.setOnClickListener(this);
    findViewById(R.id.ib_ticket_monitor).setOnClickListener(this);
    findViewById(R.id.ib_receive_messages).setOnClickListener(this);
  }

  /**
   * Callback for checkLogin. It receives the boolean read from the response's data.flag.
   */
  public static interface CheckLoginListener {
    public void onCheck(Boolean isLogin);
  }

  /**
   * Static, so any MyActivity can call it. It posts to the check-login URL, reads data.flag from
   * the JSON reply and passes it to the listener. If the JSON cannot be parsed, or the request
   * fails or has no connection, the listener is never called.
   */
  public static void checkLogin(final MyActivity activity, final CheckLoginListener listener) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("_json_att", "");
    map.put("_async", "false");
    GetResponBody request = new GetResponBody(map, activity, HuoCheApplication.URL.checkLogin, "POST", null);
    request.setResponseListener(new GetResponBody.ResponseListener() {

      @Override
      public void onSuccess(String content) {
        log.i(content);
        try {
          JSONObject json = new JSONObject(content);
          boolean flag = json.getJSONObject("data").getBoolean("flag");
          listener.onCheck(flag);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable error) {

      }

      @Override
      public void onNotConnectivity(String message) {

      }
    });
    request.HttpPostDate(false, true, false, "正在加载", 0);
  }

  /**
   * Fetches the holiday text and places the raw response body into tv_holidays without parsing it.
   */
  public void getHolidays() {
    GetResponBody request = new GetResponBody(null, this, "https://app.example/source/holiday", "GET", null);
    request.setResponseListener(new GetResponBody.ResponseListener() {

      @Override
      public void onSuccess(String content) {
        log.i(content);
        TextView tv_holidays = (TextView) findViewById(R.id.tv_holidays);
        tv_holidays.setText(content);
      }

      @Override
      public void onFailure(Throwable error) {

      }

      @Override
      public void onNotConnectivity(String message) {

      }
    });
    request.HttpPostDate(false, false, false, "正在加载", 0);
  }

  /**
   * Reads the outer trainCityHistorys field on every call. Because onActivityResult assigns a new
   * list to that field, the adapter always shows whichever list the field points to at that
   * moment.
   */
  class SearchHistoryAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return trainCityHistorys != null ? trainCityHistorys.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return trainCityHistorys.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = getLayoutInflater().inflate(R.layout.item_search_history, null);
        holder.tv_history = (TextView) convertView.findViewById(R.id.tv_history);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Row text is the departure name and the destination name joined by a spaced dash.
      holder.tv_history.setText(trainCityHistorys.get(position).get("dataDeparture").getName() + "  —  " + trainCityHistorys.get(position).get("dataDestination").getName());
      return convertView;
    }

    class ViewHolder {
      TextView tv_history;
    }
  }

  /**
   * Converts dp to pixels with the display density. Example: dp2px(60) on a density of 2.0 returns
   * 120.
   */
  private int dp2px(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  /**
   * 下载资源文件并解压
   */
  private void downLoad(final String downLoadUrl) {
    // The archive goes to h5.zip in the app data directory, the same path the download handler
    // writes to. An existing file is deleted first so the new download does not mix with an old
    // one.
    final File zipFile = new File(Utility.getApplicationDataDirectory(getApplicationContext()), "h5.zip");
    if (!zipFile.exists()) {
      try {
        zipFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      zipFile.delete();
    }
    AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    asyncHttpClient.get(downLoadUrl, new FileHttpResponseHandler(Utility.getApplicationDataDirectory(getApplicationContext()) + "/h5.zip") {
      @Override
      public void onStart() {
        super.onStart();
        showDialog("正在更新资源文件！");
      }

      @Override
      public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        // On failure only the dialog is closed. The stored version is not updated, so the next
        // launch sees a mismatch again and retries.
        dimissDialog();
      }

      @Override
      public void onSuccess(AsynHttpResponse response) {
        super.onSuccess(response);
        try {
          // Unpacks the archive into the data directory. The version is saved only if the unzip
          // does not throw, so a failed unzip leaves the old version stored and forces another
          // download next time.
          Utils.upZipFile(zipFile, Utility.getApplicationDataDirectory(getApplicationContext()));
          sp.setObject("main", downLoadMain);
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        dimissDialog();
      }

      @Override
      public void onProgress(long total, long current, long speed) {
        super.onProgress(total, current, speed);
        log.i(current + "/" + total);
      }
    });
  }

  /**
   * Reports the search (user id, station names, date, type "1") to a service in the background.
   * Its response is ignored.
   */
  private void postSearchInfo() {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("id", sp.getObject("id", String.class));
    map.put("no", "");
    map.put("fromname", dataDeparture.getName());
    map.put("toname", dataDestination.getName());
    map.put("date", date);
    map.put("type", "1");
    GetResponBody request = new GetResponBody(map, this, "https://service.example/index.php/Home/GetAppInfo/Soso", "POST", null);
    request.setResponseListener(new GetResponBody.ResponseListener() {

      @Override
      public void onSuccess(String content) {

      }

      @Override
      public void onFailure(Throwable error) {

      }

      @Override
      public void onNotConnectivity(String message) {

      }
    });
    request.HttpPostDate(false, false, false, "", 0);
  }


  /**
   * isReverse is true once a swap animation has finished while the views are still drawn at their
   * moved positions (the animations use fill-after). isAnimating is true between the start and end
   * callbacks of the swap animation.
   */
  private boolean isReverse = false, isAnimating = false;

  @TargetApi(11)
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // After a completed swap, the next touch clears the animations, so the views jump back to
    // their layout positions. The button texts are then set from the already swapped station data,
    // so the swap looks the same but becomes permanent, and later swaps start from clean
    // positions.
    boolean result = super.dispatchTouchEvent(ev);
    if (isReverse && !isAnimating) {
      isReverse = false;
      layoutDeparture.clearAnimation();
      layoutDestination.clearAnimation();
      btDeparture.clearAnimation();
      btDestination.clearAnimation();
      btDeparture.setText(dataDeparture.getName());
      btDestination.setText(dataDestination.getName());
    }
    return result;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ib_ticket_monitor:
        // Ticket monitoring needs a login. Otherwise RegisterActivity is opened, and its result
        // (REQUEST_ACCOUNT_LOGIN) continues to the monitor if the login succeeded.
        if (User.getUser(this).isLogin()) {
          gotoTicketMonitor();
        } else {
          Intent intent = new Intent(this, RegisterActivity.class);
          startActivityForResult(intent, REQUEST_ACCOUNT_LOGIN);
        }
        break;
      case R.id.departure_layout:
      case R.id.bt_departure_main:
        Intent intent = new Intent(this, SelectCityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(SelectCityActivity.KEY_STATION, dataDeparture);
        bundle.putBoolean(SelectCityActivity.KEY_SELECTOR_TYPE, SelectCityActivity.KEY_SELECTOR_DEPART);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CITY_DEPT);
        overridePendingTransition(R.anim.push_bottom_in, 0);
        break;
      case R.id.ib_jiaohuan_main:
        // The swap button stays disabled until onAnimationEnd enables it again, so swaps cannot
        // overlap. The station data is swapped at once, while the button texts are only rewritten
        // later in dispatchTouchEvent.
        v.setEnabled(false);
        SortModel tempData = dataDestination;
        dataDestination = dataDeparture;
        dataDeparture = tempData;
        // The manager is created on the first swap, after layout, so the view positions it reads
        // in its constructor are real.
        if (stationSwitchManager == null) {
          stationSwitchManager = new StationSwitchManager(layoutDeparture, layoutDestination, btDeparture, btDestination);
        }
        stationSwitchManager.toggle();
        break;
      case R.id.destination_layout:
      case R.id.bt_destination_main:
        Intent destinationIntent = new Intent(this, SelectCityActivity.class);
        Bundle destinationBundle = new Bundle();
        destinationBundle.putSerializable(SelectCityActivity.KEY_STATION, dataDestination);
        destinationIntent.putExtras(destinationBundle);
        // The destination picker gets the selector type as a direct extra, while the departure
        // picker gets it inside the bundle. Both use the same key.
        destinationIntent.putExtra(SelectCityActivity.KEY_SELECTOR_TYPE, SelectCityActivity.KEY_SELECTOR_DEST);
        startActivityForResult(destinationIntent, REQUEST_CITY_DEST);
        overridePendingTransition(R.anim.push_bottom_in, 0);
        break;
      case R.id.ll_calendar:
        Intent calendarIntent = new Intent(this, CalendarActivity.class);
        Bundle calendarBundle = new Bundle();
        calendarBundle.putSerializable("date", nowSelectedDate);
        calendarIntent.putExtras(calendarBundle);
        startActivityForResult(calendarIntent, REQUEST_CALENDAR);
        overridePendingTransition(R.anim.push_bottom_in, 0);

        break;
      case R.id.iv_sousuoquan_main:
        // Search flow: report the search, save the current choice, update the recent-route
        // history, then build the condition map and open the train list.
        postSearchInfo();
        String data = "";

        // Saved so that the next onCreate restores this choice. It also marks that a search has
        // happened.
        sp.setObject("dataDeparture", dataDeparture);
        sp.setObject("dataDestination", dataDestination);
        sp.setObject("dataDate", nowSelectedDate);

        List<HashMap<String, SortModel>> temp_trainCityHistory = new ArrayList<HashMap<String, SortModel>>();
        HashMap<String, SortModel> trainCityHistoryMap = new HashMap<String, SortModel>();
        trainCityHistoryMap.put("dataDeparture", dataDeparture);
        trainCityHistoryMap.put("dataDestination", dataDestination);
        // With an empty history the route is simply added. data stays empty, so the duplicate
        // handling below is skipped.
        if (trainCityHistorys.isEmpty()) {
          trainCityHistorys.add(0, trainCityHistoryMap);
        } else {
          // Joins every saved route as departure+destination names followed by a comma, so the
          // current route can be checked with a single contains call.
          for (HashMap<String, SortModel> h : trainCityHistorys) {
            data += h.get("dataDeparture").getName() + h.get("dataDestination").getName() + ",";
          }
        }
        log.e("data is: " + data);
        log.e("sourceData; " + dataDeparture + ", " + dataDestination);
        // 存储搜索历史
        if (!TextUtils.isEmpty(data)) {
          // A route already present is removed and added again at the front. A new route pushes
          // out the oldest entry when the history already holds five.
          if (data.contains(dataDeparture.getName() + dataDestination.getName())) {
            for (HashMap<String, SortModel> h : trainCityHistorys) {
              String d = h.get("dataDeparture").getName() + h.get("dataDestination").getName();
              log.e("d: " + d);
              if (d.equals(dataDeparture.getName() + dataDestination.getName())) {
                trainCityHistorys.remove(h);
                break;
              }
            }

          } else {
            if (trainCityHistorys.size() == 5) {
              trainCityHistorys.remove(4);
            }
          }
          trainCityHistorys.add(0, trainCityHistoryMap);
        }
        // Only the first five entries, the newest ones, are written to storage.
        for (int i = 0; i < trainCityHistorys.size(); i++) {
          if (temp_trainCityHistory.size() < 5) {
            temp_trainCityHistory.add(trainCityHistorys.get(i));
          } else {
            break;
          }
        }
        sp.setObject("trainCityHistorys", temp_trainCityHistory);
        // Search conditions for TrainListActivity, also saved under "searchInfo". The Match flags
        // are the negation of each station's isRelation.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("DepartureCity", dataDeparture.getCode());
        map.put("DestinationCity", dataDestination.getCode());
        map.put("DepartureCityName", dataDeparture.getName());
        map.put("DepartureMatch", !dataDeparture.isRelation() + "");
        map.put("DestinationMatch", !dataDestination.isRelation() + "");
        map.put("DestinationCityName", dataDestination.getName());
        map.put("DepartureCity_Plane", dataDeparture.getCity());
        map.put("DestinationCity_Plane", dataDestination.getCity());
        map.put("TrainDate", date);
        map.put("isSaveFilter", "false");
        map.put("train_no", "D1234");
        map.put("dataDateTime", nowSelectedDate.getTime() + "");
        map.put("Week", TimeFormat.weekday.format(new Date(nowSelectedDate.getTime())));
        sp.setObject("searchInfo", map);

        Intent listIntent = new Intent(this, TrainListActivity.class);
        Bundle listBundle = new Bundle();
        listBundle.putSerializable("searchCondition", map);// 查询字段
        listIntent.putExtras(listBundle);
        startActivityForResult(listIntent, REQUEST_TRAIN_LIST);
        break;
      case R.id.ib_usercenter_main:
        Intent centerIntent = new Intent(this, PersonalCenter.class);
        startActivity(centerIntent);
        overridePendingTransition(R.anim.push_bottom_in, 0);
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    log.e("requestCode is  : " + requestCode);
    switch (requestCode) {
      case REQUEST_CITY_DEPT:
        log.e("data is: " + data);
        if (data != null) {
          SortModel station = (SortModel) data.getSerializableExtra(SelectCityActivity.KEY_STATION);
          log.e("return station is: " + station);
          // Picking the same station as the destination is rejected with a toast, and the current
          // departure stays unchanged.
          if (station.getName().equals(dataDestination.getName())) {
            Toast.makeText(MainActivity.this, "您还是选择走路吧!", Toast.LENGTH_SHORT).show();
          } else {
            dataDeparture = station;
            btDeparture.setText(dataDeparture.getName());
          }
        }
        break;
      case REQUEST_CITY_DEST:
        if (data != null) {
          SortModel station = (SortModel) data.getSerializableExtra(SelectCityActivity.KEY_STATION);
          // The same check as for departure: a destination equal to the departure is rejected.
          if (station.getName().equals(dataDeparture.getName())) {
            Toast.makeText(MainActivity.this, "您还是选择走路吧!", Toast.LENGTH_SHORT).show();
          } else {
            dataDestination = station;
            btDestination.setText(dataDestination.getName());
          }
        }
        break;
      case REQUEST_CALENDAR:
        if (data != null) {
          // The calendar returns the new date under "date". The date string and all three labels
          // are refreshed from it.
          nowSelectedDate = (Date) data.getSerializableExtra("date");
          date = TimeFormat.yearMonthDay.format(nowSelectedDate);
          tv_date_main.setText(TimeFormat.monthDayChinese.format(nowSelectedDate));
          tv_dayofmonth_main.setText(Utils.getFetrueTime(nowSelectedDate.getTime()));
          tv_dayofmonth_main2.setText(TimeFormat.weekday.format(nowSelectedDate));
        }
        break;
      case REQUEST_TRAIN_LIST:
        mAdapter.notifyDataSetChanged();
        // Reloads the history and the date from storage, since the train list screen may have
        // changed them. The list field is reassigned, and the section is shown or hidden by its
        // size.
        trainCityHistorys = (List<HashMap<String, SortModel>>) sp.getObject("trainCityHistorys", List.class);
        if (trainCityHistorys.size() == 0) {
          findViewById(R.id.rl_searchhitory).setVisibility(View.INVISIBLE);
        } else {
          findViewById(R.id.rl_searchhitory).setVisibility(View.VISIBLE);
        }
        nowSelectedDate = sp.getObject("dataDate", Date.class);
        date = TimeFormat.yearMonthDay.format(new Date(nowSelectedDate.getTime()));
        tv_date_main.setText(TimeFormat.monthDayChinese.format(new Date(nowSelectedDate.getTime())));
        tv_dayofmonth_main.setText(Utils.getFetrueTime(nowSelectedDate.getTime()));
        tv_dayofmonth_main2.setText(TimeFormat.weekday.format(new Date(nowSelectedDate.getTime())));
        break;
      case REQUEST_ACCOUNT_LOGIN:
        // Back from the login screen: the monitor opens only if the user is now logged in, so
        // cancelling the login does nothing.
        User user = User.getUser(this);
        if (user.isLogin()) {
          gotoTicketMonitor();
        }
        break;
      default:
        break;
    }
  }

  private void gotoTicketMonitor() {

    Intent ticketIntent = new Intent(this, TicketActivity.class);

    startActivity(ticketIntent);
    overridePendingTransition(R.anim.push_bottom_in, 0);
  }

  /**
   * Animates the swap of the two station areas and their buttons. It shares isReverse, isAnimating
   * and btnSwitch with the activity so that dispatchTouchEvent can settle the views afterwards.
   */
  private class StationSwitchManager {

    private TranslateAnimation departureAnimation, destinationAnimation, departureTextAnimation, destinationTextAnimation;
    private Animation.AnimationListener animationListener;
    private final int duration;
    private final float departureX, destinationX;
    private View layoutDeparture, layoutDestination;
    private Button buttonDeparture, buttonDestination;
    private boolean isReverseSwitcher = false;

    @TargetApi(11)
    public StationSwitchManager(View layoutDeparture, View layoutDestination, Button departureButton, Button destinationButton) {
      this.layoutDeparture = layoutDeparture;
      this.layoutDestination = layoutDestination;
      this.buttonDeparture = departureButton;
      this.buttonDestination = destinationButton;
      animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          isAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Runs only for destinationTextAnimation, the one carrying the listener. It flips both
          // reverse flags, marks the animation as finished and enables the swap button again.
          isReverse = !isReverse;
          isReverseSwitcher = !isReverseSwitcher;
          isAnimating = false;
          btnSwitch.setEnabled(true);
        }
      };

      // Positions are read once at construction, and every toggle moves the views by these same
      // offsets from their layout positions.
      this.destinationX = layoutDestination.getX();
      this.departureX = layoutDeparture.getX();
      this.duration = 500;
    }

    @TargetApi(11)
    public void toggle() {
      // All offsets start at 0 from the layout position. Example: departureX 0 and destinationX
      // 400 move the departure area by +400 and the destination area by -400. Each button also
      // moves by the width difference between its area and the button.
      departureAnimation = new TranslateAnimation(0.0f, destinationX, 0.0f, 0.0f);
      destinationAnimation = new TranslateAnimation(0.0f, departureX - destinationX, 0.0f, 0.0f);
      departureTextAnimation = new TranslateAnimation(0.0f, layoutDeparture.getWidth() - buttonDeparture.getWidth(), 0.0f, 0.0f);
      destinationTextAnimation = new TranslateAnimation(0.0f, buttonDestination.getWidth() - layoutDestination.getWidth(), 0.0f, 0.0f);
      for (TranslateAnimation anim : new TranslateAnimation[]{departureAnimation, destinationAnimation, departureTextAnimation, destinationTextAnimation}) {
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
      }
      // Only one animation gets the listener. All four share the same duration and start together,
      // so its end marks the end of the whole swap.
      destinationTextAnimation.setAnimationListener(animationListener);
      layoutDeparture.startAnimation(departureAnimation);
      buttonDeparture.startAnimation(departureTextAnimation);
      layoutDestination.startAnimation(destinationAnimation);
      buttonDestination.startAnimation(destinationTextAnimation);

      // The switch icon is rotated only when no animation is flagged as running: 180 degrees while
      // isReverseSwitcher is false, and 0 degrees once it has flipped. The direction therefore
      // alternates with each completed swap.
      if (!isAnimating) {
        btnSwitch.setRotationX(0.5f);
        btnSwitch.setRotationY(0.5f);
        btnSwitch.setRotation(isReverseSwitcher ? 0.0f : 180.0f);
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean bl = true;
    // The back key is always consumed here and goes through the double-press exit logic instead of
    // finishing the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      exit();
      bl = false;
    } else {
      bl = super.onKeyDown(keyCode, event);
    }

    return bl;
  }

  public void exit() {
    // First press: show a toast and start the two-second timer that clears isExit. A second press
    // inside that window sends the user to the home screen and ends the process.
    if (!isExit) {
      isExit = true;
      ToastView.toast(this, "再按一次退出程序", "s");
      mHandler.sendEmptyMessageDelayed(0, 2000);
    } else {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      startActivity(intent);
      System.exit(0);
    }
  }

}
