/*
 * Lets the user pick a departure and an arrival city from one list read from a text file, sorted
 * by pinyin initial, with a letter sidebar that jumps to sections. Both text fields filter that
 * same list, and whichever field has focus decides whether a tapped row sets the departure or the
 * arrival. When the arrival is tapped with a departure already picked, or when the confirm button
 * is pressed, both picks are stored as nested maps under "city2Info" in the "APP_DATA"
 * preferences. An EventBus event of type 2 is then posted and the screen closes.
 */
package com.bellalio.dahuoji;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellalio.dahuoji.entity.SchoolBean;
import com.bellalio.dahuoji.entity.SortSchoolModel;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.view.ClearEditText;
import com.bellalio.view.MyActivity;
import com.bellalio.view.PinyinSchoolComparator;
import com.bellalio.view.SchoolSortAdapter;
import com.bellalio.view.SideBar;
import com.zzwx.utils.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

public class SelectCity2Activity extends MyActivity implements View.OnClickListener {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SchoolSortAdapter adapter;
	private ClearEditText et_chufachengshi, et_daodachengshi, et_school;
	private List<SchoolBean> list;// 初始数据
	// 根据拼音来排列ListView里面的数据类
	private PinyinSchoolComparator pinyinComparator;
	/**
	 * Built from empty strings rather than left null, so their getters can be called before any
	 * row is picked.
	 */
	private SortSchoolModel chufadi = new SortSchoolModel("", "", "", "", "");
	private SortSchoolModel mudidi = new SortSchoolModel("", "", "", "", "");
	/**
	 * Full sorted list, built once in initViews; an empty filter hands this very list to the
	 * adapter.
	 */
	private List<SortSchoolModel> SourceDateList;
	/**
	 * Scratch value used only inside filledData for the current entry's initial.
	 */
	private String sortString;
	private boolean isFromDestination;// 是否从目的地进入页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city2);

		// Defaults to false; when true the arrival field takes focus, so the first tapped row
		// fills the arrival.
		isFromDestination = getIntent().getBooleanExtra("isFromDestination",
				false);
		initViews();
	}

	private void initViews() {

		findViewById(R.id.ib_back_citysearch).setOnClickListener(this);
		findViewById(R.id.tv_queding).setOnClickListener(this);
		// 实例化拼音排序类
		pinyinComparator = new PinyinSchoolComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		et_chufachengshi = (ClearEditText) findViewById(R.id.et_chufachengshi);// 出发城市
		// Text is set before the watcher is attached because filterData uses adapter, which is
		// only created at the end of initViews.
		et_chufachengshi.setText(chufadi.getChineseName());
		// 根据输入框输入值的改变来过滤搜索
		et_chufachengshi.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_daodachengshi = (ClearEditText) findViewById(R.id.et_daodachengshi);// 到达城市
		if (isFromDestination) {
			et_daodachengshi.requestFocus();
		}
		et_daodachengshi.setText(mudidi.getChineseName());
		// 根据输入框输入值的改变来过滤搜索
		et_daodachengshi.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Focus is the only thing that tells which city a tapped row fills.
				if (et_chufachengshi.hasFocus()) {
					chufadi = (SortSchoolModel) adapter.getItem(position);// 出发城市
					et_chufachengshi
							.setText(((SortSchoolModel) adapter.getItem(position))
									.getChineseName());
					// setText above already refiltered by the departure name; this refilter
					// replaces that with the arrival field's own text.
					et_daodachengshi.requestFocus();
					filterData(et_daodachengshi.getText().toString());
				} else if (et_daodachengshi.hasFocus()) {
					mudidi = (SortSchoolModel) adapter.getItem(position);// 到达城市
					et_daodachengshi
							.setText(((SortSchoolModel) adapter.getItem(position))
									.getChineseName());

					// If the departure is still empty or was never picked from a row, focus moves
					// back there. Otherwise both cities are saved and the page closes, just as with
					// the confirm button.
					if (et_chufachengshi.getText().toString().equals("") || chufadi.getChineseName().equals("")) {
						et_chufachengshi.requestFocus();
						filterData(et_chufachengshi.getText().toString());
					} else {
						// Same payload as the confirm button builds, only typed with Object
						// values.
						HashMap<String, Object> city2 = new HashMap<String, Object>();

						HashMap<String, String> city1Info = new HashMap<String, String>();
						city1Info.put("chineseName", chufadi.getChineseName());
						city1Info.put("stationTelecode",
								chufadi.getStationTelecode());

						HashMap<String, String> city2Info = new HashMap<String, String>();
						city2Info.put("chineseName", mudidi.getChineseName());
						city2Info.put("stationTelecode",
								mudidi.getStationTelecode());

						city2.put("chufadi", city1Info);
						city2.put("mudidi", city2Info);
						new SharedPreferencesUtils(SelectCity2Activity.this,
								"APP_DATA").setObject("city2Info", city2);

						PassengerEditActivity.MyEvent myEvent = new PassengerEditActivity.MyEvent();
						myEvent.type = 2;
						EventBus.getDefault().post(myEvent);
						finish();
					}

				}
			}
		});

		// Raw text at HuoCheApplication.getCity2Url, parsed by SchoolBean.getData into the
		// entries.
		String txt = Utils
				.ReadTxtFile(SelectCity2Activity.this,
						HuoCheApplication.getCity2Url);
		list = SchoolBean.getData(txt);// 字母列表数据

		SourceDateList = filledData(list);

		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SchoolSortAdapter(SelectCity2Activity.this,
				SourceDateList);
		sortListView.setAdapter(adapter);

	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param data
	 */
	private List<SortSchoolModel> filledData(List<SchoolBean> data) {
		// Copies each bean into a model and derives its section letter from the first character of
		// the simple pinyin, e.g. "bj" gives "B".
		List<SortSchoolModel> mSortList = new ArrayList<SortSchoolModel>();

		for (int i = 0; i < data.size(); i++) {
			SortSchoolModel sortModel = new SortSchoolModel("", "", "", "", "");
			sortModel.setChineseName(data.get(i).getChineseName());
			sortModel.setAllPin(data.get(i).getAllPin());
			sortModel.setSimplePin(data.get(i).getSimplePin());
			sortModel.setStationTelecode(data.get(i).getStationTelecode());

			// 取拼音简写
			String pinyin = data.get(i).getSimplePin();

			if (pinyin.length() >= 1) {
				sortString = pinyin.substring(0, 1).toUpperCase();
			} else {
				// An empty simple pinyin is logged by name and grouped under "#".
				log.i(data.get(i).getChineseName());
				sortString = "#";
			}

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// A row matches when its Chinese name starts with the input (case-sensitive) or its full
		// or simple pinyin starts with it ignoring case; e.g. "BJ" matches a simple pinyin "bj".
		// An empty input shows every row.
		List<SortSchoolModel> filterDateList = new ArrayList<SortSchoolModel>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortSchoolModel sortModel : SourceDateList) {
				if (sortModel.getChineseName().startsWith(filterStr)
						|| sortModel.getAllPin().toLowerCase()
								.startsWith(filterStr.toLowerCase())
						|| sortModel.getSimplePin().toLowerCase()
								.startsWith(filterStr.toLowerCase())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves without saving anything or posting the event.
		case R.id.ib_back_citysearch:
			finish();
			break;
		// Saves the current picks without checking them, unlike the row-tap path, so a side never
		// picked is stored from its empty-built model.
		case R.id.tv_queding:
			HashMap<String, HashMap<String, String>> city2 = new HashMap<String, HashMap<String, String>>();

			HashMap<String, String> city1Info = new HashMap<String, String>();
			city1Info.put("chineseName", chufadi.getChineseName());
			city1Info.put("stationTelecode", chufadi.getStationTelecode());

			HashMap<String, String> city2Info = new HashMap<String, String>();
			city2Info.put("chineseName", mudidi.getChineseName());
			city2Info.put("stationTelecode", mudidi.getStationTelecode());

			city2.put("chufadi", city1Info);
			city2.put("mudidi", city2Info);
			new SharedPreferencesUtils(this, "APP_DATA").setObject("city2Info",
					city2);
			PassengerEditActivity.MyEvent myEvent = new PassengerEditActivity.MyEvent();
			myEvent.type = 2;
			// Posted after the preferences write, so a receiver can already read the new
			// "city2Info".
			EventBus.getDefault().post(myEvent);

			finish();
			break;
		}
	}
}
