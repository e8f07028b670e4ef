/*
 * Lets the user pick a station as departure or destination and returns it to the caller as the
 * Serializable extra KEY_STATION with RESULT_OK. initViews builds the starting list from saved
 * recent picks plus a clear-history row. Meanwhile initStation parses the full station JSON on a
 * background thread into stationList and stationMap, and typing in the search box runs filterData
 * against stationList. registerGPS starts a location lookup; the city it reports, minus its last
 * character, is matched in stationMap to offer a one-tap choice. EventBus delivers
 * station_list_updated to reload the data, and onDestroy unregisters and stops location.
 */
package com.bellalio.dahuoji;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.LocationProvider;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.view.ClearEditText;
import com.bellalio.view.MyActivity;
import com.bellalio.view.PinyinComparator;
import com.bellalio.view.SortAdapter;
import com.zzwx.utils.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class SelectCityActivity extends MyActivity implements
		OnClickListener {
	public static final String KEY_STATION = "station";
	public static final String KEY_RECENT_STATION = "recent_station";
	/**
	 * Boolean intent extra that chooses the title; KEY_SELECTOR_DEST (true) shows the destination
	 * title, and a missing extra falls back to departure.
	 */
	public static final String KEY_SELECTOR_TYPE = "isFromDestination";
	public static final boolean KEY_SELECTOR_DEPART = false;
	public static final boolean KEY_SELECTOR_DEST = true;

	 /**
	  * Shared empty relation list given to the placeholder rows built in this class.
	  */
	 private ArrayList<String> emptyRelation = new ArrayList<String>();

	private SortAdapter adapter;
	private ClearEditText searchEditText;
	private PinyinComparator pinyinComparator;
	private ListView sortListView;
	/**
	 * Volatile because the loader thread replaces the whole list while filterData reads it on the
	 * UI thread; until loading finishes it is the empty list from initViews, so searches match
	 * nothing.
	 */
	private volatile List<SortModel> stationList;
	private List<SortModel> recentDataList;
	/**
	 * Rows shown while the search box is empty: recent picks followed by the clear-history row; it
	 * is also the list the adapter starts with.
	 */
	private List<SortModel> dataSourceList;
	private Timer timer;

	private SortModel station = new SortModel("", "", "", "", "",emptyRelation, "");
	/**
	 * Name-to-station index filled by initData on the loader thread and read on the UI thread by
	 * the location code; a later entry with the same name replaces an earlier one.
	 */
	private Map<String, SortModel> stationMap = new ConcurrentHashMap<String, SortModel>();

	private TextView tv_location;
	private AnimationDrawable mLoadAnim;
	/**
	 * City from the last location fix; it stays null when GPS is off or no city came back, and a
	 * null value makes the location row open system settings.
	 */
	private String locationCity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
		boolean isDestination = getIntent().getBooleanExtra(
				KEY_SELECTOR_TYPE, false);
		TextView titleTextView = (TextView) findViewById(R.id.tv_title_city);
		if (isDestination) {
			titleTextView.setText("选择目的地");
		} else {
			titleTextView.setText("选择出发地");
		}
		initViews();
		EventBus.getDefault().register(this);
		showSoftMethod();
	}

	/**
	 * Asks for the soft keyboard 500 ms after onCreate through a one-shot Timer, then drops the
	 * reference.
	 */
	private void showSoftMethod() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				showInputMethod();
				timer = null;
			}
		}, 500);
	}

	private void showInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.showSoftInput(searchEditText, 0);
		}
	}

	/**
	 * Order matters here: stationList is set to an empty list before initStation starts its
	 * thread, and searchEditText is found before the loader reads its text.
	 */
	private void initViews() {
		findViewById(R.id.ll_location).setOnClickListener(this);
		findViewById(R.id.ib_back_citysearch).setOnClickListener(this);
		tv_location = (TextView) findViewById(R.id.tv_location);

		registerGPS();
		// Preselected station from the caller; it replaces the placeholder created when the field
		// was initialised.
		station = (SortModel) getIntent().getSerializableExtra(KEY_STATION);
		pinyinComparator = new PinyinComparator();

		searchEditText = (ClearEditText) findViewById(R.id.searchStationEditText);

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters, and clearing the box this way brings the recent list
				// back.
				filterData(s.toString());
			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SortModel model = (SortModel) adapter.getItem(position);
				// The no-match placeholder row carries this name, so tapping it does nothing.
				if (model.getName().equals("没有搜索到相应站点")) {
					return;
				}
				station = (SortModel) adapter.getItem(position);
				// head type 5 is the "clear history" entry
				if (station.getHeadType() == SortAdapter.HEAD_CLEAR_HISTORY) {
					// Removes rows from the tapped one back to the top, then clears the saved
					// recent list and the rest of the shown list. It returns without finishing, so
					// the user stays on this screen.
					for (int i = position; i >= 0; i--) {
						dataSourceList.remove(i);
					}
					recentDataList.clear();
					saveRecentData();
					dataSourceList.clear();
					adapter.notifyDataSetChanged();
					return;
				}

				// A real pick moves to the front of the recent list before it is returned to the
				// caller.
				addRecentData(station);
				log.e("station is: " + station);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(KEY_STATION, station);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		stationList = new ArrayList<SortModel>();
		initStation();
		initRecentData();
		dataSourceList = new ArrayList<SortModel>();
		if (recentDataList != null && !recentDataList.isEmpty()) {
			dataSourceList.addAll(0, recentDataList);
			// The clear-history row reuses the placeholder constructor, then gets its own name, a
			// sort letter and the HEAD_CLEAR_HISTORY head type. It goes right after the recent
			// rows; for example, 3 recent picks put it at index 3.
			SortModel clearHistoryDataModel = new SortModel("没有搜索到相应站点", "", "", "",
					"",emptyRelation, "#");
			clearHistoryDataModel.setName("清除历史");
			clearHistoryDataModel.setSortLetters("最");
			clearHistoryDataModel
					.setHeadType(SortAdapter.HEAD_CLEAR_HISTORY);
			dataSourceList.add(recentDataList.size(), clearHistoryDataModel);
		}
		adapter = new SortAdapter(this, dataSourceList);
		sortListView.setAdapter(adapter);
	}

	/**
	 * Reads the file named by HuoCheApplication.getStationUrl, then parses and pinyin-sorts it on
	 * a new thread; assigning stationList publishes the result. If the user typed before loading
	 * finished, filterData is rerun on the UI thread with the current text so results appear.
	 */
	private void initStation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				String content = Utils.ReadTxtFile(SelectCityActivity.this,
						HuoCheApplication.getStationUrl);
				long readFileEndTime = System.currentTimeMillis();
				List<SortModel> list = initData(content);
				long initCityEndTime = System.currentTimeMillis();
				Collections.sort(list, pinyinComparator);
				stationList = list;
				long sortCityEndTime = System.currentTimeMillis();
				log.e("read from dist cost: " + (readFileEndTime - startTime)
						+ "ms, init city cost time : "
						+ (initCityEndTime - readFileEndTime) + "ms, sort cost: "
						+ (sortCityEndTime - initCityEndTime) + "ms, total cost: "
						+ (initCityEndTime - startTime) + "ms");
				final String searchString = searchEditText.getText().toString();
				if (!TextUtils.isEmpty(searchString)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							filterData(searchString);
						}
					});
				}
			}

		}).start();
	}

    /**
     * Reloads stations when another part of the app posts this tag, then retries the location
     * label. initStation runs asynchronously, so this lookup uses whatever stationMap holds at
     * this moment.
     */
    @Subscriber(tag = "station_list_updated")
    public void onReceiveEvent(String fileName) {
       initStation();
        if (locationCity !=null) {
            // Drops the city's last character to form the station key, as registerGPS does; for
            // example, a four-character city looks up its first three characters.
            SortModel model = stationMap.get(locationCity.substring(0,locationCity.length()-1));
            if (model !=null) {
                tv_location.setText(Html.fromHtml(model.getName() + "<font color=\"#c3c3c3\">(包含:" + Utils.arrayListToString(model.getRelation()) + ")</font>" ));
                tv_location.setEnabled(true);
            }
        }
    }

	/**
	 * Loads the saved recent list from APP_DATA preferences, or an empty list if none is stored.
	 * Every entry is marked HEAD_RECENT so the adapter groups them under the recent header.
	 */
	private void initRecentData() {
		recentDataList = new ArrayList<SortModel>();
		SharedPreferencesUtils sp = new SharedPreferencesUtils(this,
				"APP_DATA");
		recentDataList = (List<SortModel>) sp.getObject(KEY_RECENT_STATION);
		if (recentDataList == null) {
			recentDataList = new ArrayList<SortModel>();
		}
		for (SortModel model : recentDataList) {
			model.setHeadType(SortAdapter.HEAD_RECENT);
		}
	}

	/**
	 * Keeps recent picks newest-first, unique by name and at most 5 long. A name already present
	 * moves its stored model to index 0 without growing the list. A new one goes to index 0 and
	 * the tail is trimmed: 5 entries plus one new makes 6, and the oldest is dropped. Every path
	 * saves the list.
	 */
	private void addRecentData(SortModel data) {
		for (int i = 0; i < recentDataList.size(); i++) {
			SortModel model = recentDataList.get(i);
			if (model.getName().equals(data.getName())) {
				recentDataList.remove(i);
				recentDataList.add(0, model);
				saveRecentData();
				return;
			}
		}
		recentDataList.add(0, data);
		while (recentDataList.size() > 5) {
			recentDataList.remove(recentDataList.size() - 1);
		}
		saveRecentData();
	}

	/**
	 * Writes the whole recent list to APP_DATA under KEY_RECENT_STATION.
	 */
	private void saveRecentData() {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(this,
				"APP_DATA");
		sp.setObject(KEY_RECENT_STATION, recentDataList);
	}

	/**
	 * Shows a locating label with a spinner and disables the row. If the GPS provider is off, the
	 * label asks the user to turn it on and becomes clickable, and onClick turns that tap into a
	 * settings visit. Otherwise LocationProvider reports a fix to the callback.
	 */
	private void registerGPS() {
		tv_location.setText("正在定位");
		tv_location.setEnabled(false);
		final ImageView mLoadingView = (ImageView) findViewById(R.id.loading_icon);
		mLoadAnim = (AnimationDrawable) mLoadingView.getBackground();
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadAnim.start();

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			tv_location.setText("(GPS未开启，点击我开启)");
			tv_location.setEnabled(true);
		} else {
			LocationProvider.getInstance().start(
					new LocationProvider.OnLocationListener() {

						@Override
						public void onLocationFinish(BDLocation location) {
							String city = location.getCity();
							if (!TextUtils.isEmpty(city)) {
                                String msg = "当前位置";
								// The source note reads as current position unless the fix type is
								// GPS.
								if (location.getLocType() == BDLocation.TypeGpsLocation) {
									msg = "GPS定位";
								}
								SortModel model = stationMap.get(city.substring(0,
										city.length()-1));
									// A matched station shows its name with its related stations
									// in grey and enables the row. An unmatched city is shown as
									// plain text with the source note, and the row stays disabled.
									if (model != null) {
										model.setIsRelation(true);
                                        tv_location.setText(Html.fromHtml(model.getName() + "<font color=\"#c3c3c3\">(包含:" + Utils.arrayListToString(model.getRelation()) + ")</font>" ));
										tv_location.setEnabled(true);
									} else {
										tv_location.setText(Html.fromHtml(String.format("<font color=\"#000000\">%s</font>(%s)", city, msg)));
                                    }
								// Set even when no station matched, so a later tap on the row
								// finds nothing and does nothing.
								locationCity = city;
							}
							// The spinner stops once any fix arrives, with or without a city.
							mLoadAnim.stop();
							mLoadingView.setVisibility(View.GONE);
						}

					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		LocationProvider.getInstance().stop();
	}

	/**
	 * Parses {"data":[...]} into models. Empty content, a missing array or a JSONException yield
	 * whatever was built so far, possibly an empty list. Each entry is also stored in stationMap
	 * by name.
	 */
	private List<SortModel> initData(String content) {
		ArrayList<SortModel> values = new ArrayList<SortModel>();
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject root = new JSONObject(content);
				JSONArray array = root.optJSONArray("data");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.optJSONObject(i);
						SortModel model = new SortModel();
						model.setName(object.optString("name", ""));
						model.setSpinyin(object.optString("spinyin", ""));
						model.setCode(object.optString("code", ""));
						model.setCity(object.optString("city", ""));
						JSONArray relationArray = object.optJSONArray("relation");
                        ArrayList<String> relation = new ArrayList<String>();
						if (relationArray != null) {
                            for (int j = 0; j < relationArray.length(); j++) {
                                String relationItem = relationArray.optString(j);
                                relation.add(relationItem);
                            }
						}
                        model.setRelation(relation);
						String pinyin = object.optString("pinyin", "");
						model.setPinyin(pinyin);
						// 取拼音首字母作为分组字母
						String sortString;
						if (pinyin.length() >= 1) {
							sortString = pinyin.substring(0, 1).toUpperCase();
						} else {
							sortString = "#";
						}
						if (sortString.matches("[A-Z]")) {
							model.setSortLetters(sortString.toUpperCase());
						} else {
							model.setSortLetters("#");
						}
						model.setIsRelation(true);
						values.add(model);
						stationMap.put(model.getName(), model);
                        // A station with two or more related stations appears twice: the one kept
                        // in stationMap stays isRelation true, and a second model built from it is
                        // false. With zero or one related station it appears once, set to false.
                        if (relation.size()>1) {
                            SortModel sortModel = new SortModel(model);
                            sortModel.setIsRelation(false);
                            values.add(sortModel);
                        } else {
                            model.setIsRelation(false);
                        }

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return values;
	}

	/**
	 * Shows dataSourceList when the filter is empty. Otherwise it shows every station in
	 * stationList whose name starts with the text, or whose pinyin or spinyin starts with it
	 * ignoring case. An empty result gets the placeholder row, then the adapter refreshes and the
	 * list scrolls to the top.
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = dataSourceList;
		} else {
			filterDateList.clear();
			String lowerFilter = filterStr.toLowerCase();
			for (SortModel model : stationList) {
				if (model.getName().startsWith(filterStr)
						|| model.getPinyin().toLowerCase()
								.startsWith(lowerFilter)
						|| model.getSpinyin().toLowerCase()
								.startsWith(lowerFilter)) {
					filterDateList.add(model);
				}
			}
		}
		if (filterDateList.isEmpty()) {
			SortModel model = new SortModel("没有搜索到相应站点", "", "", "", "",emptyRelation, "#");
			filterDateList.add(model);
		}
		// Only search results are sorted, so the recent list keeps its newest-first order.
		if (filterDateList != dataSourceList) {
			Collections.sort(filterDateList, pinyinComparator);
		}
		adapter.updateListView(filterDateList);
		sortListView.setSelection(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the location-settings visit started in onClick, so location is tried
		// again on return.
		if (requestCode == 0) {
			registerGPS();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back_citysearch:
			doFinish();
			break;
		case R.id.ll_location:
			if (locationCity != null) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Uses the same last-character key as registerGPS; if no station matches, the
				// activity stays open.
				SortModel station = stationMap.get(locationCity.substring(0,
						locationCity.length()-1));
				if (station == null) {
					break;
				}
                // The returned station is flagged isRelation true, like the entries held in
                // stationMap.
                station.setIsRelation(true);
				bundle.putSerializable(KEY_STATION, station);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// With no city yet, this opens system location settings, and the result comes back
				// through onActivityResult.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the keyboard, then finishes 200 ms later on a Timer.
	 */
	private void doFinish() {
		hideInputMethod(searchEditText);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
			}
		}, 200);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_buttom_out);
	}
}
