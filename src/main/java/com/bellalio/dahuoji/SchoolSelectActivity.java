/*
 * Lets the user pick a school from a list read from a text file, sorted by pinyin and indexed by a
 * letter side bar. initViews converts the parsed SchoolBean records into SortSchoolModel rows
 * through filledData, sorts them and hands them to SchoolSortAdapter. Typing in the search box
 * re-filters sourceDataList through filterData, and touching a side-bar letter scrolls the list to
 * that letter's position. Choosing a row stores its name and station telecode under schoolInfo in
 * the APP_DATA preferences, posts a PassengerEditActivity.MyEvent with type 1 and closes the
 * screen.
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

public class SchoolSelectActivity extends MyActivity {

	private ClearEditText et_school;
	private SideBar sideBar;
	private TextView dialog;
	private SchoolSortAdapter adapter;
	private ListView sortListView;
	private PinyinSchoolComparator pinyinComparator;
	private List<SchoolBean> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_select);
		
		initViews();
	}
	
	/**
	 * 为ListView填充数据
	 */
	private List<SortSchoolModel> filledData(List<SchoolBean> list){
		// Builds one row per bean in input order, copying name, full and short pinyin and
		// telecode. The sort letter comes from the first character of the short pinyin, so bjdx
		// gives B.
		List<SortSchoolModel> sortList = new ArrayList<SortSchoolModel>();
		
		for(int i = 0; i < list.size(); i++){
			SortSchoolModel sortModel = new SortSchoolModel("", "", "", "","");
			sortModel.setChineseName(list.get(i).getChineseName());
			sortModel.setAllPin(list.get(i).getAllPin());
			sortModel.setSimplePin(list.get(i).getSimplePin());
			sortModel.setStationTelecode(list.get(i).getStationTelecode());
			String pinyin = list.get(i).getSimplePin();
			if(pinyin.length() >= 1){
				sortString = pinyin.substring(0, 1).toUpperCase();
			}else{
				// Rows with an empty short pinyin are logged by Chinese name and filed under #.
				log.i(list.get(i).getChineseName());
				sortString = "#";
			}
			
			// A first character that is not A to Z after upper-casing, such as a digit, also goes
			// under #, so that section gathers every unsortable row.
			if(sortString.matches("[A-Z]")){
				sortModel.setSortLetters(sortString.toUpperCase());
			}else{
				sortModel.setSortLetters("#");
			}
			sortList.add(sortModel);
		}
		
		return sortList;
		
	}
	
	private List<SortSchoolModel> sourceDataList;
	/**
	 * Scratch value written by each filledData iteration for the current row's candidate letter;
	 * it carries no meaning between calls.
	 */
	private String sortString;
	
	private void initViews(){
		
		pinyinComparator = new PinyinSchoolComparator();
		sideBar = (SideBar)findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		
		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A position of -1 is skipped, leaving the list where it is.
				if(position != -1){
					sortListView.setSelection(position);
				}
				
			}
		});
		
		et_school = (ClearEditText)findViewById(R.id.et_school);
		
		et_school.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Every keystroke filters again from the full sourceDataList, so deleting
				// characters widens the result again.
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
		sortListView = (ListView)findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				//这里要利用adapter.getItem(position)来获取当前position所对应的对象
				HashMap<String,String> map = new HashMap<>();
				map.put("chineseName",((SortSchoolModel) adapter.getItem(position)).getChineseName());
				map.put("stationTelecode",((SortSchoolModel) adapter.getItem(position)).getStationTelecode());
				SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(
						SchoolSelectActivity.this, "APP_DATA");
				// The selection travels through the APP_DATA preferences as a map of chineseName
				// and stationTelecode; the posted event carries only type 1, so a receiver has to
				// read schoolInfo from the preferences.
				sharedPreferencesUtils.setObject("schoolInfo",map);
				PassengerEditActivity.MyEvent event = new PassengerEditActivity.MyEvent();
				event.type = 1;
				EventBus.getDefault().post(event);
				finish();
			}
		});
		
		//读取学校数据
		String str = Utils.ReadTxtFile(this, HuoCheApplication.getSchoolUrl);
		list = SchoolBean.getData(str);
		
		//根据a-z进行排序源数据
		sourceDataList = filledData(list);
		// Sorting happens here once; sourceDataList keeps this order and is the base for every
		// later filter.
		Collections.sort(sourceDataList, pinyinComparator);
		adapter = new SchoolSortAdapter(this, sourceDataList);
		sortListView.setAdapter(adapter);
	}
	
	/**
	 * 根据输入框中的值来过滤数据，并更新ListView
	 */
	private void filterData(String filterStr){
		List<SortSchoolModel> filterDataList = new ArrayList<SortSchoolModel>();
		
		// An empty query reuses sourceDataList itself rather than a copy, so the sort below also
		// runs on the master list.
		if(TextUtils.isEmpty(filterStr)){
			filterDataList = sourceDataList;
		}else{
			filterDataList.clear();
			for(SortSchoolModel sortModel : sourceDataList){
				// A row matches when its Chinese name starts with the query as typed, or when
				// either pinyin form starts with it ignoring case; for example the query BJ
				// matches the short pinyin bjdx.
				if(sortModel.getChineseName().startsWith(filterStr)
					||sortModel.getAllPin().toLowerCase()
					.startsWith(filterStr.toLowerCase())
					||sortModel.getSimplePin().toLowerCase()
					.startsWith(filterStr.toLowerCase())){
					filterDataList.add(sortModel);
				}
			}
		}
		
		//根据a-z进行排序
		Collections.sort(filterDataList, pinyinComparator);
		adapter.updateListView(filterDataList);
	}

}
