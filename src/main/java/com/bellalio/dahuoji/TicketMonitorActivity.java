/*
 * Builds and submits a ticket-monitoring request: a train route, date, train numbers, seat types,
 * passengers and a contact phone, all held in one shared LeftTicket. The form is restored from
 * stored preferences and, when opened from a train detail screen, from the stored search info.
 * Pickers for stations, date, trains, seats, login and passengers are launched with request codes,
 * and onActivityResult writes their results back into the ticket and its header labels. Submitting
 * checks the form, re-queries trains for the route, then posts the ticket with the default 12306
 * account to the remote endpoint and opens the detail screen with the returned id.
 */
package com.bellalio.dahuoji;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalio.dahuoji.entity.LeftTicket;
import com.bellalio.dahuoji.entity.Passenger;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.TicketInfo;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.dahuoji.sms.DateUtil;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.LoadingDialog;
import com.bellalio.view.MyActivity;
import com.bellalio.view.PassengerView;
import com.bellalio.view.StationView;
import com.roamer.slidelistview.SlideBaseAdapter;
import com.roamer.slidelistview.SlideListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.timessquare.ToastView;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.zcw.togglebutton.ToggleButton;
import com.zzwx.utils.log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class TicketMonitorActivity extends MyActivity implements StationView.OnStationListener, View.OnClickListener {
    /**
     * Remote endpoint that doSubmit posts the completed ticket form to.
     */
    private static final String GRAB_TICKET = "https://piao.example/api/getQiangpiao";
    /**
     * Intent extra key that carries result data back from the passenger picker and the select
     * screen.
     */
    public static final String KEY_DATA = "data";
    /**
     * Boolean intent extra; when true, onCreate overrides the train number and date with the
     * stored search info.
     */
    public static final String KEY_FROM_SEARDETAIL = "KEY_FROM_SEARDETAIL";//来自车次详情
    /**
     * Preference key holding a previously saved LeftTicket; onCreate uses it before building a
     * fresh ticket.
     */
    private static final String KEY_SP_LEFT_TICKET = "left_ticket_q";
    private static final String KEY_SP_SEARCHINFO = "searchInfo";
    /**
     * Preference key where the ringtone toggle stores its on/off state.
     */
    private static final String KEY_SP_TICKET_NOTICE = "ticket_notice";
    /**
     * Request code for the login screen opened from addPassenger; a non-cancelled result leads
     * straight to the passenger picker.
     */
    private static final int LOGIN_FROM_ADD = 1296;
    private static final int RETURN_GOTO_TICKETLIST = 1312;
    /**
     * Request code for the passenger picker; its result is passed to reloadPassengers.
     */
    private static final int RETURN_PASSENGER = 1280;
    /**
     * Adapter for the passenger rows; it wraps the ticket's own passenger list, so changes to that
     * list show up after notifyDataSetChanged.
     */
    private PassengerAdapter mAdapter;
    private StationView stationSelectView;
    private TextView departDateTextView;
    private TextView departTimeBucketTextView;
    private TextView trainNumberTextView;
    private TextView seatTypeTextView;
    /**
     * The single form model that every picker result, toggle and submit step reads or writes.
     */
    private LeftTicket ticket;
    private boolean isFromSeatDetail = false;
    private LinearLayout ticket_departure_date_layout;
    private LinearLayout ticket_train_number_layout;
    private LinearLayout ticket_seat_type_layout;
    private View phoneLayout;
    private EditText phoneNumberView;
    private SharedPreferencesUtils sp;
    /**
     * Loading dialog shared by the network calls; shown through showDialog and hidden through
     * dismissDialog.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up order matters: the ticket has to be resolved before the adapter and header views
        // are bound to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_monitor);
        isFromSeatDetail = getIntent().getBooleanExtra(KEY_FROM_SEARDETAIL, false);
        sp = new SharedPreferencesUtils(this, "APP_DATA");
        // Writes the string "true" under "clearPassenger" every time this screen is created.
        sp.setObject("clearPassenger", new String("true"));
        // Prefer a stored ticket. Without one, a new ticket is seeded from the last chosen
        // departure, destination and date, with an empty train list meaning all trains.
        ticket = (LeftTicket) sp.getObject(KEY_SP_LEFT_TICKET);
        if (ticket == null) {
            ticket = new LeftTicket();
            SortModel dataDeparture = sp.getObject("dataDeparture", SortModel.class);
            SortModel dataDestination = sp.getObject("dataDestination", SortModel.class);
            Date nowSelectedDate = sp.getObject("dataDate", Date.class);
            if (dataDeparture != null) {
                ticket.setFromStation(dataDeparture);
            }
            if (dataDestination != null) {
                ticket.setToStation(dataDestination);
            }
            // No stored date falls back to the current moment.
            if (nowSelectedDate == null) {
                nowSelectedDate = new Date();
            }
            ticket.setDate(nowSelectedDate);
            ticket.setTrainNumber(new ArrayList<String>());
        }

        // When opened from a train detail, the stored search info replaces the train list with
        // that single train and replaces the date. Empty values leave the earlier choices alone,
        // and a date that DateUtil cannot read becomes today.
        if (isFromSeatDetail) {
            HashMap<String, String> searchInfoMap = (HashMap<String, String>) sp.getObject(KEY_SP_SEARCHINFO);
            if (searchInfoMap != null) {
                String trainDate = searchInfoMap.get("TrainDate");
                String trainCode = searchInfoMap.get("train_no");
                if (!TextUtils.isEmpty(trainCode)) {
                    ArrayList<String> trainNumber = new ArrayList<String>();
                    trainNumber.add(trainCode);
                    ticket.setTrainNumber(trainNumber);
                }
                if (!TextUtils.isEmpty(trainDate)) {
                    Date nowSelectedDate = DateUtil.getDateFromChar(trainDate);
                    if (nowSelectedDate == null) {
                        nowSelectedDate = new Date();
                    }
                    ticket.setDate(nowSelectedDate);
                }
            }
        }

        SlideListView listView = (SlideListView) findViewById(R.id.slide_listview);
        // Item click and long-click are cleared; row actions come only from the delete and
        // add-child buttons wired in getView.
        listView.setOnItemLongClickListener(null);
        listView.setOnItemClickListener(null);
        View headerView = getLayoutInflater().inflate(R.layout.layout_ticket_list_header, null);
        View footerView = getLayoutInflater().inflate(R.layout.layout_ticket_list_footer, null);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        // The adapter and the ticket share the same passenger list object, so the listener below
        // edits the ticket's list directly.
        mAdapter = new PassengerAdapter(this, ticket.getPassengers());
        mAdapter.setOnActionListener(new OnActionListener() {
            @Override
            public void onDeleteClick(PassengerAdapter adapter, int position) {
                // Delegates to PassengerAdapter.remove, which can drop more than one row for an
                // adult.
                adapter.remove(position);
            }

            @Override
            public void onAddClick(PassengerAdapter adapter, int position) {
                // Builds a child passenger from the tapped row and inserts it just after that row.
                // For example, tapping row 0 of [A, B] gives [A, childOfA, B].
                Passenger passenger = adapter.getItem(position);
                passenger = passenger.getChildPassenger();
                ticket.getPassengers().add(position + 1, passenger);
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(mAdapter);


        ticket_departure_date_layout = (LinearLayout) headerView.findViewById(R.id.ticket_departure_date_layout);
        ticket_train_number_layout = (LinearLayout) headerView.findViewById(R.id.ticket_train_number_layout);
        ticket_seat_type_layout = (LinearLayout) headerView.findViewById(R.id.ticket_seat_type_layout);
        ticket_departure_date_layout.setOnClickListener(this);
        ticket_train_number_layout.setOnClickListener(this);
        ticket_seat_type_layout.setOnClickListener(this);
        stationSelectView = (StationView) headerView.findViewById(R.id.station_view);
        departDateTextView = (TextView) headerView.findViewById(R.id.ticket_departure_date);
        departTimeBucketTextView = (TextView) headerView.findViewById(R.id.ticket_departure_time_bucket);
        trainNumberTextView = (TextView) headerView.findViewById(R.id.ticket_train_number);
        seatTypeTextView = (TextView) headerView.findViewById(R.id.ticket_seat_type);
        View addPassengerLayout = footerView.findViewById(R.id.add_passenger_layout);
        ToggleButton sendMessageToggleButton = (ToggleButton) footerView.findViewById(R.id.ticket_sms_notifiy_ring_togglebutton);
        ToggleButton ticketRemindToggleButton = (ToggleButton) footerView.findViewById(R.id.ticket_find_ring_togglebutton);
        phoneNumberView = (EditText) footerView.findViewById(R.id.phone_number_text);
        phoneLayout = footerView.findViewById(R.id.layout_phone);
        stationSelectView.setOnStationClick(this);
        stationSelectView.setStations(ticket);
        departDateTextView.setText(ticket.getDate());
        addPassengerLayout.setOnClickListener(this);
        // SMS toggle sets the ticket flag and shows or hides the phone number row.
        sendMessageToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                ticket.setHasSmsNotice(on);
                phoneLayout.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        });
        // Ringtone toggle sets the ticket flag and also persists the choice in preferences.
        ticketRemindToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                ticket.setHasRingtone(on);
                sp.putBoolean(KEY_SP_TICKET_NOTICE, on);
            }
        });
        findViewById(R.id.submit).setOnClickListener(this);
        // The label strips the list brackets: ArrayList.toString gives "[G1, G2]" and substring(1,
        // length - 1) leaves "G1, G2". An empty list keeps the layout's default text.
        if (ticket.getTrainNumber() != null) {
            if (ticket.getTrainNumber().size() > 0) {
                String text = ticket.getTrainNumber().toString();
                trainNumberTextView.setText(text.substring(1, text.length() - 1));
            }
        }

        // Seat type names are joined the same way. With no seat types, "[]" becomes an empty
        // label.
        ArrayList<String> seatTypeName = new ArrayList<String>();
        for (SelectActivity.SeatType type : ticket.getSeatType()) {
            seatTypeName.add(type.getName());
        }
        String text = seatTypeName.toString();
        seatTypeTextView.setText(text.substring(1, text.length() - 1));
        // Creates the loading dialog once the views exist; onPause and the show/dismiss helpers
        // rely on it being set.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new LoadingDialog(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any visible loading dialog before the screen leaves the foreground.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Row actions raised by PassengerAdapter's delete and add-child buttons; the position is the
     * row index in the shared passenger list.
     */
    interface OnActionListener {
        void onDeleteClick(PassengerAdapter adapter, int position);

        void onAddClick(PassengerAdapter adapter, int position);
    }

    /**
     * StationView callback. It opens the city picker with the current station and uses request
     * code 200 for departure or 201 for destination, and onActivityResult tells the two apart by
     * that code.
     */
    @Override
    public void onClick(boolean isDeparture) {
        SortModel station;
        if (isDeparture) {
            station = stationSelectView.getDepartureStation();
        } else {
            station = stationSelectView.getDestinationStation();
        }
        Intent intent = new Intent(this, SelectCityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("station", station);
        bundle.putBoolean("isFromDestination", !isDeparture);
        intent.putExtras(bundle);
        startActivityForResult(intent, isDeparture ? 200 : 201);
        overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    /**
     * StationView toggle callback. It resets the train selection to all trains because the chosen
     * trains no longer match the route.
     */
    @Override
    public void onToggle() {
        if (ticket != null) {
            ticket.setTrainNumber(new ArrayList<String>());
            trainNumberTextView.setText("全部车次");
        }
    }

    /**
     * Caches a row's passenger view and its two action buttons so recycled rows skip the
     * findViewById calls.
     */
    private class ViewHolder {
        PassengerView passengerView;
        View delete;
        View addChild;
    }

    /**
     * Swipe-list adapter over the ticket's passenger list. Each row shows a passenger on the front
     * view, and a right back view holds the delete and add-child buttons.
     */
    private class PassengerAdapter extends SlideBaseAdapter {
        private ArrayList<Passenger> mItems;
        private OnActionListener mListener;

        public PassengerAdapter(Context context, ArrayList<Passenger> items) {
            super(context);
            mItems = items;
        }

        public void setOnActionListener(OnActionListener listener) {
            mListener = listener;
        }

        /**
         * Removes a child by identity, so only that exact row goes. For an adult it removes every
         * entry with the same id, which also drops the children that carry that id. For example,
         * [A, childOfA, B] minus A leaves [B].
         */
        public void remove(int position) {
            Passenger passenger = mItems.get(position);
            Iterator<Passenger> iterator = mItems.iterator();
            while (iterator.hasNext()) {
                Passenger p = iterator.next();
                if (passenger.isChild() ? p == passenger : p.getId().equals(passenger.getId())) {
                    iterator.remove();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Passenger getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; they are not stable across inserts or removals.
            return position;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.row_front_view;
        }

        @Override
        public int getLeftBackViewId(int position) {
            // Returns 0 for the left back view, while the right back view returns a layout.
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return R.layout.row_right_back_view;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                // New rows come from the swipe adapter's createConvertView; recycled rows reuse
                // the holder stored in the tag.
                view = createConvertView(position);
                holder = new ViewHolder();
                holder.passengerView = (PassengerView) view.findViewById(R.id.passenger_item);
                holder.delete = view.findViewById(R.id.delete);
                holder.addChild = view.findViewById(R.id.add_child);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Add-child is hidden on child rows and once the list has 5 rows; the same limit of 5
            // appears in reloadPassengers.
            if (mItems.get(position).isChild() || getCount() == 5) {
                holder.addChild.setVisibility(View.GONE);
            } else {
                holder.addChild.setVisibility(View.VISIBLE);
            }
            holder.passengerView.setPassenger(mItems.get(position));
            // Click listeners are bound again on every getView call so they capture the row's
            // current position, not the position the view had when first created.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onDeleteClick(PassengerAdapter.this, position);
                    }
                }
            });
            holder.addChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onAddClick(PassengerAdapter.this, position);
                    }
                }
            });
            return view;
        }
    }

    /**
     * 处理返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below runs only when the launched screen did not cancel.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case RETURN_PASSENGER:
                    // The passenger picker returns its selection as a JSON string under KEY_DATA.
                    String pData = data.getStringExtra(KEY_DATA);
                    reloadPassengers(pData);
                    break;
                case 200:
                    if (data != null) {
                        SortModel station = (SortModel) data.getSerializableExtra("station");
                        // Picking the same name as the destination shows a toast and returns
                        // without changing the ticket.
                        if (station.getName().equals(stationSelectView.getDestinationStation().getName())) {
                            Toast.makeText(this, "您还是选择走路吧!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A different departure code invalidates the chosen trains, so they are
                        // reset to all trains before the station is stored.
                        if (!ticket.getFromStation().getCode().equals(station.getCode())) {
                            ticket.setTrainNumber(new ArrayList<String>());
                            trainNumberTextView.setText("全部车次");
                        }
                        ticket.setFromStation(station);
                        stationSelectView.setDepartureStation(station);
                    }
                    break;
                case 201:
                    if (data != null) {
                        SortModel station = (SortModel) data.getSerializableExtra("station");
                        if (station.getName().equals(stationSelectView.getDepartureStation().getName())) {
                            Toast.makeText(this, "您还是选择走路吧!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The destination may still be unset here, and that also counts as a
                        // change that resets the trains.
                        if (ticket.getToStation() == null || !ticket.getToStation().getCode().equals(station.getCode())) {
                            ticket.setTrainNumber(new ArrayList<String>());
                            trainNumberTextView.setText("全部车次");
                        }
                        ticket.setToStation(station);
                        stationSelectView.setDestinationStation(station);
                    }
                    break;
                case 202:
                    if (data != null) {
                        // The label shows the date formatted by TimeFormat.yearMonthDay, followed
                        // by Utils.getFetrueTime of the same date in parentheses.
                        Date nowSelectedDate = (Date) data.getSerializableExtra("date");
                        String date = String.format("%s(%s)", TimeFormat.yearMonthDay.format(nowSelectedDate), Utils.getFetrueTime(nowSelectedDate.getTime()));
                        ticket.setDate(nowSelectedDate);
                        departDateTextView.setText(date);
                    }
                    break;
                // One request code serves both the seat and the train select screens; SELECT_TYPE
                // in the result says which field to update. The display text is the KEY_DESC list
                // with its brackets stripped.
                case SelectActivity.RETURN_SELECT:
                    String text = data.getStringArrayListExtra(SelectActivity.KEY_DESC).toString();
                    text = text.substring(1, text.length() - 1);
                    switch (data.getIntExtra(SelectActivity.SELECT_TYPE, 0)) {
                        case SelectActivity.SELECT_TYPE_SEAT:
                            ArrayList<SelectActivity.SeatType> seatTypes = data.getParcelableArrayListExtra(KEY_DATA);
                            ticket.setSeatType(seatTypes);
                            seatTypeTextView.setText(text);
                            break;
                        case SelectActivity.SELECT_TYPE_TRAIN:
                            ArrayList<String> trains = data.getStringArrayListExtra(KEY_DATA);
                            ticket.setTrainNumber(trains);
                            trainNumberTextView.setText(text);
                            break;
                    }
                    break;
                // Returning from a login started by addPassenger goes on to the passenger picker.
                case LOGIN_FROM_ADD:
                    gotoPassenger();
                    break;
                case RETURN_GOTO_TICKETLIST:
                    gotoTicketOrders();
                    break;
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Every click first checks for an active, available network; without one, nothing runs and
        // a toast is shown.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {

            switch (view.getId()) {
                case R.id.submit:
                    commit();
                    break;
                case R.id.add_passenger_layout:
                    addPassenger();
                    break;
                case R.id.ticket_departure_date_layout:
                    // The dialog is shown before the calendar opens; onPause dismisses it when
                    // this screen is covered.
                    dialog.setContentText("请稍候");
                    dialog.show();
                    Intent intent = new Intent(this, CalendarActivity.class);
                    Bundle bundle = new Bundle();
                    Date date = null;
                    try {
                        // The ticket date is parsed back from its yearMonthDay string. If parsing
                        // fails, today is sent as the calendar's starting date.
                        date = TimeFormat.yearMonthDay.parse(ticket.getDate());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date == null) {
                        date = Calendar.getInstance(Locale.getDefault()).getTime();
                    }
                    bundle.putSerializable("date", date);
                    // DAY_OF_YEAR is passed to the calendar screen as 60.
                    bundle.putInt("DAY_OF_YEAR", 60);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 202);
                    overridePendingTransition(R.anim.push_bottom_in, 0);
                    break;
                case R.id.ticket_train_number_layout:
                    showDialog("加载中...");
                    // Logs the current ticket JSON, then queries trains for the chosen route and
                    // date. On success the list goes to getTicketNumbers; on failure the dialog
                    // closes and the message is appended to a toast.
                    String ticketJson = ticket.getJson();
                    log.e("ticket: " + ticketJson);
                    Request12306Client.queryTrain(ticket.getFromStation(), ticket.getToStation(), ticket.getDate(), new Request12306Client.OnTrainQueryListener() {

                        @Override
                        public void onResult(ArrayList<TicketInfo> ticketInfos) {
                            log.e("on:" + ticketInfos.size());
                            getTicketNumbers(ticketInfos);
                        }

                        @Override
                        public void onFailure(String msg) {
                            dismissDialog();
                            showToast("获取车次信息失败!"+msg);
                        }
                    });
                    break;
                case R.id.ticket_seat_type_layout:
                    // Opens the select screen in seat mode, preselecting the ticket's current seat
                    // types.
                    Intent selectIntent = new Intent(this, SelectActivity.class);
                    selectIntent.putExtra(SelectActivity.SELECT_TYPE, SelectActivity.SELECT_TYPE_SEAT);
                    selectIntent.putParcelableArrayListExtra(SelectActivity.KEY_DEFAULT, ticket.getSeatType());
                    startActivityForResult(selectIntent, SelectActivity.RETURN_SELECT);
                    overridePendingTransition(R.anim.push_bottom_in, 0);
                    break;
            }

            // Re-enables the clicked view 500 ms after handling the click.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 500);
        } else {
            showToast("无法链接到服务器，请检查网络！");
        }
    }

    @Override
    protected void showToast(final String text) {
        // Callbacks can arrive off the main thread, so the call re-posts itself to the UI thread
        // before making the Toast.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(text);
                }
            });
        } else {
            Toast.makeText(TicketMonitorActivity.this, text, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void showDialog(final String text) {
        // Same thread hop as showToast. An empty text keeps the dialog's current message, and an
        // already visible dialog is not shown twice.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(text);
                }
            });
        } else {
            if (!TextUtils.isEmpty(text)) {
                dialog.setContentText(text);
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public void dismissDialog() {
        // Always posts to the UI thread, so network callbacks can call it directly; it does
        // nothing when the dialog is missing or hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 返回联系人，
     */
    private void reloadPassengers(String data) {
        // Rebuilds the passenger list from the picker's JSON, where each value is one adult.
        // Existing children are kept after their adult, matched by id. Children are dropped from
        // the end until children + adults is at most 5. For example, 2 children and 4 adults gives
        // 2 + 4 - 5 = 1, so the last child is dropped.
        if (!TextUtils.isEmpty(data)) {
            try {

                ArrayList<Passenger> childPassenger = new ArrayList<Passenger>();
                for (Passenger p : ticket.getPassengers()) {
                    if (p.isChild()) {
                        childPassenger.add(p);
                    }
                }
                JSONObject jsonObject = new JSONObject(data);
                int len = jsonObject.length();
                int removeSize = childPassenger.size() + len - 5;
                for (int i = childPassenger.size() - 1; i >= 0; i--) {
                    if (removeSize > 0) {
                        childPassenger.remove(i);
                        removeSize--;
                    } else {
                        break;
                    }
                }
                Iterator<String> iterator = jsonObject.keys();
                // The list is cleared in place rather than replaced, because the adapter holds
                // this same list object.
                ticket.getPassengers().clear();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject json = jsonObject.optJSONObject(key);
                    // Each adult is built from passenger_id_no, passenger_name and passenger_type;
                    // optString yields an empty string for a missing field.
                    Passenger passenger = new Passenger(json.optString("passenger_id_no"),
                            json.optString("passenger_name"),
                            json.optString("passenger_type"));
                    ticket.getPassengers().add(passenger);
                    for (Passenger p : childPassenger) {
                        if (p.getId().equals(passenger.getId())) {
                            ticket.getPassengers().add(p);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Pre-fills the phone field with the mobile_no from the stored passengerSelf map, only
        // when the field is still empty.
        String mobile = ((HashMap<String, String>) sp.getObject("passengerSelf")).get("mobile_no");
        if (TextUtils.isEmpty(phoneNumberView.getText().toString()) && !TextUtils.isEmpty(mobile)) {
            phoneNumberView.setText(mobile);
        }
    }

    /**
     * Handles the train query result. A non-empty list opens the select screen in train mode with
     * the current trains preselected; an empty or null list shows a toast naming both stations.
     */
    private void getTicketNumbers(ArrayList<TicketInfo> ticketInfos) {
        dialog.dismiss();
        if (ticketInfos != null && ticketInfos.size() > 0) {
            Intent intent = new Intent(this, SelectActivity.class);
            intent.putExtra(SelectActivity.SELECT_TYPE, SelectActivity.SELECT_TYPE_TRAIN);
            intent.putParcelableArrayListExtra(SelectActivity.KEY_ITEMS, ticketInfos);
            intent.putStringArrayListExtra(SelectActivity.KEY_DEFAULT, ticket.getTrainNumber());
            startActivityForResult(intent, SelectActivity.RETURN_SELECT);
            overridePendingTransition(R.anim.push_bottom_in, 0);
        } else {
            String toastMsg = "未找到" + ticket.getFromStation().getName() + "到" + ticket.getToStation().getName() + "车次";
            ToastView.toast(this, toastMsg, "s");
        }

    }

    /**
     * 跳转订单列表页面
     */
    private void gotoTicketOrders() {
        // Opens the ticket order list; it is reached through the RETURN_GOTO_TICKETLIST result.
        Intent intent = new Intent(this, TicketActivity.class);
        startActivity(intent);
    }

    /**
     * 添加联系人
     */
    private void addPassenger() {
        /**
         * 判断12306帐号是否登录
         * 如没登录，则显示登录界面，
         * 如登录，跳转乘客列表
         */
        showDialog("加载中...");
        // The dialog closes in the callback. A logged-in account goes straight to the passenger
        // picker, and otherwise the login screen is opened with LOGIN_FROM_ADD so that a
        // successful login continues to the picker.
        Request12306Client.checkLogin(this, new Request12306Client.OnCheckListener() {
            @Override
            public void onFinish(boolean isLogin) {
                dismissDialog();
                if (isLogin) {
                    gotoPassenger();
                } else {
                    gotoLogin(LOGIN_FROM_ADD);
                }
            }
        });
    }

    private void gotoLogin(int requestCode) {
        Intent intent = new Intent(this, Login12306Activity.class);
        // Asks the login screen to bind the account and starts it with the caller's request code.
        intent.putExtra("key_bind_account", true);
        startActivityForResult(intent, requestCode);
    }

    private void gotoPassenger() {
        Intent intent = new Intent(this, PassengerActivity.class);
        // The selection returns under RETURN_PASSENGER and is handled by reloadPassengers.
        startActivityForResult(intent, RETURN_PASSENGER);
    }

    /**
     * 提交
     */
    private void commit() {
        // Checks run in this order: at least one passenger, a valid phone number, at least one
        // seat type, then the network. Only after these pass are trains re-queried for the route,
        // and only a non-empty result leads to doSubmit.
        if (ticket.getPassengers().size() == 0) {
            showToast("您还没有选择乘车人");
        } else {
            String mobile = phoneNumberView.getText().toString();
            if (!RegisterActivity.isPhoneNumber(mobile)) {
                showToast("请正确填写您的手机号码");
            } else if (ticket.getSeatType() != null && ticket.getSeatType().size() > 0) {
                showDialog("正在准备提交...");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    Request12306Client.queryTrain(ticket.getFromStation(), ticket.getToStation(), ticket.getDate(), new Request12306Client.OnTrainQueryListener() {

                        @Override
                        public void onResult(ArrayList<TicketInfo> ticketInfos) {
                            if (ticketInfos != null && ticketInfos.size() > 0) {
                                try {
                                    // doSubmit closes the dialog from its own callbacks; an
                                    // encoding failure here is only logged.
                                    doSubmit();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // No trains for the route stops submission with a toast naming
                                // both stations.
                                String toastMsg = "未找到" + ticket.getFromStation().getName() + "到" + ticket.getToStation().getName() + "车次";
                                showToast(toastMsg);
                                dismissDialog();
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            dismissDialog();
                            showToast("获取车次信息失败!"+msg);
                        }
                    });
                } else {
                    showToast("无法链接到服务器，请检查网络！");
                    dismissDialog();
                }

            } else {
                showToast("您还未选择座席");
            }
        }

    }

    /**
     * Picks the 12306 account flagged as default, or else the first one; with no accounts,
     * username and password stay null. The post carries the ticket JSON, user id, phone, the push
     * token when there is one, and a fresh checksum pair.
     */
    private void doSubmit() throws UnsupportedEncodingException {
        String ticketJson = ticket.getJson();
        log.e("ticket: " + ticketJson);
        String username = null;
        String password = null;
        User user = User.getUser(TicketMonitorActivity.this);
        if (user.getAccount12306s().size() > 0) {
            User.Account12306 defAccount = user.getAccount12306s().get(0);
            for (User.Account12306 account12306 : user.getAccount12306s()) {
                if (account12306.isDefault()) {
                    defAccount = account12306;
                    break;
                }
            }
            username = defAccount.getAccount();
            password = defAccount.getPassword();
        }
        String udid = XGPushConfig.getToken(this);
        CheckSum checkSum = Utils.generateCheckSum();
        OkHttpUtil.RequestParams params = new OkHttpUtil.RequestParams();
        params.put("ticket", ticketJson);
        params.put("username", username);
        params.put("uid", user.getId());
        params.put("password", password);
        String mobile = phoneNumberView.getText().toString();
        params.put("mobile", mobile);
        if (udid != null) {
            params.put("udid", udid);
        }
        params.put("check", checkSum.getCheck());
        params.put("token", checkSum.getToken());
        params.put("platform", "Android");
        // On failure only the dialog closes. On a successful response the refresh event is posted
        // whether or not the server reports success. A true success reads the id from "data",
        // defaulting to -1, and opens the detail page on the UI thread; otherwise the server's msg
        // is shown.
        OkHttpUtil.post(GRAB_TICKET, params, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dismissDialog();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                dismissDialog();
                if (response.isSuccessful()) {
                    // A non-empty body that is not valid JSON is only logged, and the user sees no
                    // message.
                    String result = response.body().string();
                    log.e("GRAB_TICKET result: " + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(result);
                            boolean status = jsonObject.optBoolean("success");
                            EventBus.getDefault().post(new Object(), "EventTicketRefresh");
                            if (!status) {
                                showToast(jsonObject.optString("msg"));
                            } else {
                                final long id = jsonObject.optLong("data", -1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gotoNextPage(id);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast("提交失败");
                    }
                } else {
                    dismissDialog();
                    showToast("提交失败! " + response.code());
                }
            }
        });
        // Push registration with the user id is started right after the post call returns, not
        // from inside its callback.
        XGPushManager.registerPush(getApplicationContext(), user.getId(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
                log.d("注册成功，设备token为：" + o);
            }

            @Override
            public void onFail(Object o, int i, String s) {
                log.d("注册失败，错误码：" + i + ",错误信息：" + s);
            }
        });
    }

    private void saveTicket(String account12306) {
        // Stores the current ticket JSON in preferences under the given account string.
        sp.setObject(account12306, ticket.getJson());
    }

    /**
     * 提交后页面跳转
     */
    private void gotoNextPage(long id) {
        // The id is sent as a string extra. Finishing this screen afterwards means Back does not
        // return to the submitted form.
        Intent intent = new Intent(this, TicketsDetailActivity.class);
        intent.putExtra("id", "" + id);
        startActivity(intent);
        showAnim();
        finish();

    }

    private void showAnim() {
        // Forward transition applied right after starting the detail screen.
        overridePendingTransition(R.anim.forward_enter, R.anim.forward_out);
    }

}
