/*
 * Shows a multi-choice list where the user picks departure time buckets, seat classes or trains,
 * with the mode taken from the SELECT_TYPE extra and starting checks taken from KEY_DEFAULT.
 * onCreate builds one of two adapters over checkable items. onItemClick sends each tap through
 * doSelector, which flips one item's flag, refuses new checks at MAX_SELECT, and then triggers a
 * redraw. The navigation bar action gathers the checked items into KEY_DATA and KEY_DESC extras,
 * returns them with RESULT_OK and finishes. An empty selection only shows a toast. Both enums are
 * parcelled by ordinal, so their constant order is part of the data passed between screens.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalio.dahuoji.entity.TicketInfo;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class SelectActivity extends MyActivity implements AdapterView.OnItemClickListener {

    /**
     * The three CHECK_ values are what isSameState returns: a mixed list, a fully checked list, or
     * one with nothing checked.
     */
    private static final int CHECK_NORMAL = 0;

    private static final int CHECK_ALL = 1;

    private static final int CHECK_NONE = 2;

    /**
     * The cap is applied only when the user taps. Preselection from KEY_DEFAULT does not count
     * against it, so more than five items can start out checked.
     */
    private static final int MAX_SELECT = 5;

    /**
     * Set once in onCreate. Both click handlers switch on it and cast mAdapter to match, so it
     * must agree with the adapter that was built.
     */
    private int type = SELECT_TYPE_TIME;

    public static final String KEY_DATA = "data";

    public static final int SELECT_TYPE_TIME = 1;

    public static final int SELECT_TYPE_SEAT = 2;

    public static final int SELECT_TYPE_TRAIN = 3;

    public static final String SELECT_TYPE = "select_type";

    public static final int RETURN_SELECT = 1045;

    /**
     * The element type depends on the mode: Integer ordinals for time, SeatType parcels for seats,
     * and station train code strings for trains.
     */
    public static final String KEY_DEFAULT = "default";

    public static final String KEY_DESC = "desc";

    /**
     * Read only in train mode, as the list of TicketInfo rows to show.
     */
    public static final String KEY_ITEMS = "items";

    /**
     * This is a BaseSelectAdapter for time or seat mode and a TrainAdapter for train mode. If the
     * mode is none of the three it stays null, and the list gets no adapter.
     */
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        // When the extra is absent the screen opens in time mode.
        type = getIntent().getIntExtra(SELECT_TYPE, SELECT_TYPE_TIME);
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);

        navigationBar.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The mode is echoed back so the caller can tell which kind of list follows under
                // KEY_DATA.
                data.putExtra(SELECT_TYPE, type);
                switch (type) {
                    case SELECT_TYPE_TIME:
                        ArrayList<Integer> selectTimeBucket = new ArrayList<>();
                        ArrayList<String> timeBucketDesc = new ArrayList<>();
                        List<TimeItem> timeItems = ((BaseSelectAdapter) mAdapter).mItems;
                        // Index 0 is TIME_BUCKET_ALL. When it is checked, only it is returned and
                        // any other checks are ignored. For example, with ALL and 12:00 ~ 18:00
                        // both checked, the result is KEY_DATA [0] and KEY_DESC ["07:00 ~ 23:00"].
                        if (timeItems.get(0).isChecked) {
                            selectTimeBucket.add(timeItems.get(0).data.ordinal());
                            timeBucketDesc.add(timeItems.get(0).data.toString());
                        } else {
                            boolean hasChecked = false;
                            // The loop starts at 1 because ALL was handled above. Each checked
                            // bucket adds its ordinal and its range text from toString. With
                            // buckets 1 and 3 checked, the result is [1, 3] and ["07:00 ~ 12:00",
                            // "18:00 ~ 23:00"].
                            for (int i = 1; i < timeItems.size(); i++) {
                                if (timeItems.get(i).isChecked) {
                                    selectTimeBucket.add(timeItems.get(i).data.ordinal());
                                    timeBucketDesc.add(timeItems.get(i).data.toString());
                                    hasChecked = true;
                                }
                            }
                            if (!hasChecked) {
                                Toast.makeText(SelectActivity.this, "您没有选择发车时段", Toast.LENGTH_SHORT).show();
                                // Returning here skips setResult and finish, so the screen stays
                                // open and the caller gets nothing yet.
                                return;
                            }
                        }
                        data.putIntegerArrayListExtra(KEY_DATA, selectTimeBucket);
                        data.putStringArrayListExtra(KEY_DESC, timeBucketDesc);
                        break;
                    case SELECT_TYPE_SEAT:
                        ArrayList<SeatType> selectSeatTypes = new ArrayList<SeatType>();
                        ArrayList<String> seatDesc = new ArrayList<>();
                        // The raw cast holds because seat mode built a BaseSelectAdapter over
                        // SeatItem objects, in SeatType.values() order.
                        List<SeatItem> seatItemList = ((BaseSelectAdapter) mAdapter).mItems;
                        for (int i = 0; i < seatItemList.size(); i++) {
                            if (seatItemList.get(i).isChecked) {
                                selectSeatTypes.add(seatItemList.get(i).data);
                                seatDesc.add(seatItemList.get(i).data.name);
                            }
                        }
                        if (selectSeatTypes.isEmpty()) {
                            Toast.makeText(SelectActivity.this, "您没有选择座席", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // SeatType is Parcelable, so the enum values travel as parcels. The
                        // description list uses the Chinese name, not the code that toString
                        // returns.
                        data.putParcelableArrayListExtra(SelectActivity.KEY_DATA, selectSeatTypes);
                        data.putStringArrayListExtra(SelectActivity.KEY_DESC, seatDesc);
                        break;
                    case SELECT_TYPE_TRAIN:
                        ArrayList<String> selectedTrainNo = new ArrayList<>();
                        ArrayList<String> selectedTrainDesc = new ArrayList<>();
                        List<TrainItem> trainItems = ((TrainAdapter) mAdapter).mItems;
                        // Checked trains are collected in the same order as the TicketInfo list
                        // passed in KEY_ITEMS.
                        for (TrainItem trainItem : trainItems) {
                            if (trainItem.isChecked) {
                                selectedTrainDesc.add(trainItem.ticketInfo.getStationTrainCode());
                                selectedTrainNo.add(trainItem.ticketInfo.getTrainNo());
                            }
                        }
                        if (selectedTrainDesc.isEmpty()) {
                            showToast("您还没有选择车次！");
                            return;
                        }
                        data.putStringArrayListExtra(KEY_DATA, selectedTrainDesc);
                        data.putStringArrayListExtra(KEY_DESC, selectedTrainDesc);
                        break;
                }
                // Reached only after a non-empty selection in a known mode. For an unknown mode
                // the switch matches nothing, and the intent carries only SELECT_TYPE.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        // Taps go to onItemClick, which mutates the same item lists the adapter draws and the
        // action handler reads.
        listView.setOnItemClickListener(this);
        if (type == SELECT_TYPE_TIME) {
            navigationBar.setTitle("出发时段");
            ArrayList<Integer> selectTimeBucket = getIntent().getIntegerArrayListExtra(KEY_DEFAULT);
            List<TimeItem> timeItems = new ArrayList<>();
            // With no defaults, every bucket starts checked, ALL included.
            boolean isAllSelect = selectTimeBucket == null || selectTimeBucket.isEmpty();
            for (TimeBucket timeBucket : TimeBucket.values()) {
                TimeItem timeItem = new TimeItem();
                timeItem.data = timeBucket;
                timeItem.isChecked = isAllSelect;
                timeItems.add(timeItem);
            }
            if (!isAllSelect) {
                for (int select : selectTimeBucket) {
                    // Each default is an ordinal used directly as a list index, which works
                    // because the list was built in values() order. A value outside 0 to 3 throws
                    // IndexOutOfBoundsException.
                    timeItems.get(select).isChecked = true;
                }
            }
            mAdapter = new BaseSelectAdapter<TimeItem>(timeItems);
        } else if (type == SELECT_TYPE_SEAT) {
            navigationBar.setTitle("座席选择");

            ArrayList<SeatType> selectSeatTypes = getIntent().getParcelableArrayListExtra(KEY_DEFAULT);
            // Unlike the time branch, having no defaults here leaves every seat unchecked, because
            // isChecked starts out false and is never set in the loop.
            boolean isAllSelect = selectSeatTypes == null || selectSeatTypes.isEmpty();
            List<SeatItem> seatItemList = new ArrayList<>();
            for (SeatType seatType : SeatType.values()) {
                SeatItem seatItem = new SeatItem();
                seatItem.data = seatType;
                seatItemList.add(seatItem);
            }
            if (!isAllSelect) {
                for (SeatType seatType : selectSeatTypes) {
                    // The ordinal is used as the list index, which is valid because seatItemList
                    // was filled from SeatType.values() in the same order.
                    seatItemList.get(seatType.ordinal()).isChecked = true;
                }
            }
            mAdapter = new BaseSelectAdapter<SeatItem>(seatItemList);
        } else if(type == SELECT_TYPE_TRAIN) {
            navigationBar.setTitle("车次选择");
            // TrainAdapter iterates this list directly, so a missing KEY_ITEMS extra throws
            // NullPointerException there.
            ArrayList<TicketInfo> trains = getIntent().getParcelableArrayListExtra(KEY_ITEMS);
            ArrayList<String> selectTrains = getIntent().getStringArrayListExtra(KEY_DEFAULT);
            mAdapter = new TrainAdapter(trains, selectTrains);
        }
        listView.setAdapter(mAdapter);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This stays null for an unknown mode, and doSelector then does nothing.
        List<? extends CheckableItem> items = null;
        switch (type) {
            case SELECT_TYPE_TIME:
            case SELECT_TYPE_SEAT:
                // Time and seat mode share this adapter class. The raw cast only needs mItems,
                // whose elements all extend CheckableItem.
                BaseSelectAdapter<BaseItem> adapter = (BaseSelectAdapter)mAdapter;
                items = adapter.mItems;
                break;
            case SELECT_TYPE_TRAIN:
                TrainAdapter trainAdapter = (TrainAdapter) mAdapter;
                items = trainAdapter.mItems;
                break;
        }
        doSelector(items, position);
        // The redraw makes getView repaint each row's check icon colour from the updated flags.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Scans only until it has seen both a checked and an unchecked item. It returns CHECK_NORMAL
     * for a mix, CHECK_ALL when every item is checked, and CHECK_NONE when none is. An empty list
     * sets neither flag and so gives CHECK_NONE.
     */
    private int isSameState(List<? extends CheckableItem> items) {
        boolean hasSelect = false;
        boolean hasUnSelect = false;
        for (int i= 0; i < items.size(); i++) {
            if (items.get(i).isChecked) {
                hasSelect = true;
                if (hasUnSelect) {
                    break;
                }
            } else {
                hasUnSelect = true;
                if (hasSelect) {
                    break;
                }
            }
        }
        if (hasSelect && hasUnSelect) {
            return CHECK_NORMAL;
        } else if (hasSelect) {
            return CHECK_ALL;
        } else {
            return CHECK_NONE;
        }
    }

    /**
     * The count that doSelector compares against MAX_SELECT.
     */
    private int countChecked(List<? extends CheckableItem> items) {
        int count = 0;
        for (CheckableItem item : items) {
            if (item.isChecked) {
                count++;
            }
        }
        return count;
    }

    // Toggles the item, but refuses to check a new one once MAX_SELECT items are checked
    private void doSelector(List<? extends CheckableItem> items, int position) {
        // The bounds test skips positions past the list end. Unchecking is never refused. With
        // five seats checked, tapping a sixth shows the toast and changes nothing, while tapping a
        // checked one drops the count to four. Time mode has four rows, so the cap never triggers
        // there.
        if (items != null && position < items.size()) {
            int count = countChecked(items);
            if (count == MAX_SELECT && !items.get(position).isChecked) {
                showToast(String.format("最多能选%d个", MAX_SELECT));
            } else {
                items.get(position).isChecked = !items.get(position).isChecked;
            }
        }
    }

    /**
     * Holds the single flag that getView reads to colour the icon, doSelector flips, and the
     * navigation bar handler collects.
     */
    private class CheckableItem {
        boolean isChecked = false;
    }

    /**
     * Pairs the flag with an enum value. getName supplies the row label that BaseSelectAdapter
     * shows.
     */
    private abstract class BaseItem<T> extends CheckableItem {

        T data;

        public abstract String getName();
    }

    private class TimeItem extends BaseItem<TimeBucket> {

        @Override
        public String getName() {
            return data.name;
        }
    }

    private  class SeatItem extends BaseItem<SeatType> {

        @Override
        public String getName() {
            return data.name;
        }
    }

    /**
     * mItems is the same list that onCreate built, not a copy. Toggles made through onItemClick
     * are therefore exactly what the result handler reads.
     */
    private class BaseSelectAdapter <T extends BaseItem>extends BaseAdapter {

        private List<T> mItems;

        public BaseSelectAdapter(List<T> items) {
            super();
            this.mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CommonViewHolder holder;
            if (view == null) {
                // Time and seat rows share one layout. The holder is stored in the view's tag so
                // that recycled rows skip the findViewById lookups.
                view = getLayoutInflater().inflate(R.layout.list_item_time_bucket, null);
                holder = new CommonViewHolder();
                holder.checkableView = (MaterialIconView) view.findViewById(R.id.checkbox);
                holder.textView = (TextView) view.findViewById(R.id.time_bucket_tv);
                view.setTag(holder);
            } else {
                holder = (CommonViewHolder) view.getTag();
            }
            T item = mItems.get(i);
            // Both branches set a colour because a recycled row keeps whatever colour it showed
            // for its previous item.
            if (item.isChecked) {
                holder.checkableView.setColor(getResources().getColor(R.color.theme_color));
            } else {
                holder.checkableView.setColor(getResources().getColor(R.color.uncheck_color));
            }
            holder.textView.setText(item.getName());
            return view;
        }
    }

    private class TrainAdapter extends BaseAdapter {

        private List<TrainItem> mItems;

        public TrainAdapter(ArrayList<TicketInfo> items, ArrayList<String> selectTrain) {
            // Here having no defaults means every train starts unchecked, since each TrainItem is
            // created with isChecked false.
            boolean isAllSelect = (selectTrain == null || selectTrain.isEmpty());
            Map<String, TrainItem> trainItemMap = new HashMap<>();
            List<TrainItem> trainItems = new ArrayList<>();
            for (TicketInfo item : items) {
                TrainItem trainItem = new TrainItem();
                trainItem.isChecked = false;
                trainItem.ticketInfo = item;
                trainItems.add(trainItem);
                // Keyed by station train code; a KEY_DEFAULT code that no item has is skipped. If
                // two items share a code, the later one wins and only it can be pre-checked.
                trainItemMap.put(item.getStationTrainCode(), trainItem);
            }
            if (!isAllSelect) {
                for (String selectTrainCode : selectTrain) {
                    TrainItem trainItem = trainItemMap.get(selectTrainCode);
                    if (trainItem != null) trainItem.isChecked  = true;
                }
            }
            // mItems keeps the order of the incoming tickets. The map is used only for the default
            // lookup above.
            mItems = trainItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TrainItem getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for every position, so getView builds each row from the detailed train
            // picker layout.
            return 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TrainViewHolder holder;
            int currentType = getItemViewType(i);
            if (currentType == 0) {
                CommonViewHolder commonViewHolder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.list_item_time_bucket, null);
                    commonViewHolder = new CommonViewHolder();
                    commonViewHolder.checkableView = (MaterialIconView) view.findViewById(R.id.checkbox);
                    commonViewHolder.textView = (TextView) view.findViewById(R.id.time_bucket_tv);
                    view.setTag(commonViewHolder);
                } else {
                    commonViewHolder = (CommonViewHolder) view.getTag();
                }
                TrainItem item = getItem(i);
                if (item.isChecked) {
                    commonViewHolder.checkableView.setColor(getResources().getColor(R.color.theme_color));
                } else {
                    commonViewHolder.checkableView.setColor(getResources().getColor(R.color.uncheck_color));
                }
                TicketInfo ticketInfo = item.ticketInfo;
                commonViewHolder.textView.setText(ticketInfo.getStationTrainCode());
            } else {
                // The holder caches the check icon and six text views of the detailed row, and the
                // tag hands them back when a row is recycled.
                if (view == null) {
                    holder = new TrainViewHolder();
                    view = getLayoutInflater().inflate(R.layout.layout_train_picker_item, null);
                    holder.checkIconView = (MaterialIconView) view.findViewById(R.id.checkbox);
                    holder.trainNoTextView = (TextView) view.findViewById(R.id.train_no);
                    holder.departureTimeTextView = (TextView) view.findViewById(R.id.depart_time);
                    holder.departureStationTextView = (TextView) view.findViewById(R.id.depart_station_name);
                    holder.arriveTimeTextView = (TextView) view.findViewById(R.id.arrive_time);
                    holder.arriveStationTextView = (TextView) view.findViewById(R.id.arrive_station_name);
                    holder.durationTimeTextView = (TextView) view.findViewById(R.id.duration_time);
                    view.setTag(holder);
                } else {
                    holder = (TrainViewHolder) view.getTag();
                }

                TrainItem item = getItem(i);
                // As in the shared adapter, both colours are set explicitly so a recycled row does
                // not keep the previous train's check state.
                if (item.isChecked) {
                    holder.checkIconView.setColor(getResources().getColor(R.color.theme_color));
                }  else {
                    holder.checkIconView.setColor(getResources().getColor(R.color.uncheck_color));
                }
                TicketInfo ticketInfo = item.ticketInfo;
                holder.trainNoTextView.setText(ticketInfo.getStationTrainCode());
                holder.departureTimeTextView.setText(ticketInfo.getStartTime());
                holder.arriveTimeTextView.setText(ticketInfo.getArriveTime());
                holder.departureStationTextView.setText(ticketInfo.getFromStationName());
                holder.arriveStationTextView.setText(ticketInfo.getToStationName());
                holder.durationTimeTextView.setText(ticketInfo.getLishi());
            }
            return view;
        }
    }

    /**
     * Wraps one TicketInfo with the shared check flag. The result handler reads its station train
     * code and train number.
     */
    private class TrainItem extends CheckableItem {

        TicketInfo ticketInfo;

        @Override
        public String toString() {
            return "TrainItem{isChecked=" + isChecked + ", ticketInfo=" + ticketInfo + "}";
        }
    };

    private class TrainViewHolder {

        public TextView trainNoTextView;

        public TextView arriveTimeTextView;

        public TextView arriveStationTextView;

        public TextView departureTimeTextView;

        public TextView departureStationTextView;

        public TextView durationTimeTextView;

        public MaterialIconView checkIconView;
    }

    private class CommonViewHolder {
        MaterialIconView checkableView;
        TextView textView;
    }

    /**
     * TIME_BUCKET_ALL must stay first, because the result handler treats ordinal 0 as "whole day".
     * The name field is the range text shown as the row label and returned by toString.
     */
    public enum TimeBucket implements Parcelable {

        TIME_BUCKET_ALL("07:00 ~ 23:00"),
        TIME_BUCKET_1("07:00 ~ 12:00"),
        TIME_BUCKET_2("12:00 ~ 18:00"),
        TIME_BUCKET_3("18:00 ~ 23:00");

        final String name;

        TimeBucket(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written. createFromParcel indexes values() with it, so
            // reordering or inserting constants changes how earlier data reads back, and an
            // out-of-range int throws ArrayIndexOutOfBoundsException.
            dest.writeInt(ordinal());
        }

        public static final Creator<TimeBucket> CREATOR = new Creator<TimeBucket>() {

            @Override
            public TimeBucket createFromParcel(Parcel source) {
                int index = source.readInt();
                return values()[index];
            }

            @Override
            public TimeBucket[] newArray(int size) {
                return new TimeBucket[0];
            }
        };

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * name is the Chinese label shown in rows and returned in KEY_DESC. code is what toString
     * returns.
     */
    public enum SeatType implements Parcelable {
        SWZ("商务座","SWZ"),
        TZ("特等座","TZ"),
        ZY("一等座","ZY"),
        ZE("二等座","ZE"),
        GR("高级软卧","GR"),
        RW("软卧","RW"),
        YW("硬卧","YW"),
        RZ("软座","RZ"),
        YZ("硬座","YZ"),
        WZ("无座","WZ");
        final String name;
        final String code;

        SeatType(String name, String code) {
            this.name =name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This uses the same ordinal scheme as TimeBucket. onCreate also relies on the ordinal
            // matching the row index when it applies seat defaults.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<SeatType> CREATOR = new Parcelable.Creator<SeatType>(){
            @Override
            public SeatType createFromParcel(Parcel source) {
                int value = source.readInt();
                return SeatType.values()[value];
            }

            @Override
            public SeatType[] newArray(int size) {
                return new SeatType[0];
            }
        };
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_buttom_out);
    }
}
