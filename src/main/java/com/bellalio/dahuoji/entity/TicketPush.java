/*
 * Copies a ticket JSON object's stations, date and train number into a string map saved as
 * "searchInfo" in the "APP_DATA" preferences. The parsed date is also saved as a Date under
 * "dataDate". Both writes happen only after every read and the date parse succeed.
 */
package com.bellalio.dahuoji.entity;

import android.content.Context;
import android.text.TextUtils;

import com.bellalio.dahuoji.sms.DateUtil;
import com.bellalio.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class TicketPush {

  private String id;
  private String startCode;
  private String start;
  private String endCode;
  private String end;
  private String date;
  private String trainNo;
   private ArrayList<Passenger> passengers;
  private String number;

    /**
     * Does nothing when theTicket is null or its startCode is empty. getString throws when any key
     * it reads is absent; the catch prints the trace and returns, and since both setObject calls
     * come after all reads, a missing key leaves the preferences unchanged.
     */
    public static void initHadTicketPush(Context context,JSONObject theTicket){
        if (theTicket != null) {
            try{
                String startCode = theTicket.getString("startCode");
                if (TextUtils.isEmpty(startCode)) {
                    return;
                }
                SharedPreferencesUtils sp = new SharedPreferencesUtils(context,"APP_DATA");
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("DepartureCity", theTicket.getString("startCode"));
                hashMap.put("DestinationCity", theTicket.getString("endCode"));
                hashMap.put("DepartureCityName", theTicket.getString("start"));
                hashMap.put("DestinationCityName", theTicket.getString("end"));
                hashMap.put("DepartureMatch", "true");
                hashMap.put("DestinationMatch", "true");
                hashMap.put("TrainDate", theTicket.getString("date"));
                hashMap.put("isSaveFilter", "false");
                hashMap.put("train_no",theTicket.getString("trainNo"));
                hashMap.put("qpTrainOrderPassenger","");
                // If getDateFromChar returns null, getTime throws a NullPointerException here, the
                // catch takes it, and nothing is saved.
                Date date = DateUtil.getDateFromChar(theTicket.getString("date"));
                // Stores the same instant as dataDate, as milliseconds in text form; a Date 1000
                // ms after the epoch is stored as "1000".
                hashMap.put("dataDateTime", date.getTime() + "");
                sp.setObject("searchInfo", hashMap);
                sp.setObject("dataDate", date);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
