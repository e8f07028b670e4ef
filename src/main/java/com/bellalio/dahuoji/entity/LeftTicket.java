/*
 * Holds one ticket-grab task: departure and arrival stations, travel date, wanted train numbers,
 * seat types, passengers and notice options. It moves between Android components as a Parcelable
 * and is turned into JSON by getJson with Gson. A new instance starts with today's date, empty
 * lists and three preselected seat types. The station getters fall back to fixed Beijing and
 * Shanghai entries when no station has been set.
 */
package com.bellalio.dahuoji.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.bellalio.dahuoji.SelectActivity;
import com.bellalio.utils.TimeFormat;

import java.util.ArrayList;
import java.util.Date;

public class LeftTicket implements Parcelable {

    /**
     * Both stations stay null until they are set or first read; the getters below fill in a
     * default on first access.
     */
    private SortModel             fromStation;
    private SortModel             toStation;
    private String                date;
    private ArrayList<String>     trainNumber;

    private ArrayList<Passenger>  passengers;

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Creator<LeftTicket> CREATOR = new Creator<LeftTicket>() {
        @Override
        public LeftTicket createFromParcel(Parcel source) {
            return new LeftTicket(source);
        }

        @Override
        public LeftTicket[] newArray(int size) {
            return new LeftTicket[size];
        }
    };
    private ArrayList<SelectActivity.SeatType> seatType;        //坐席类型
    private boolean                            hasRingtone;     //开启铃声
    private boolean                            hasSmsNotice;    //短信通知
    /**
     * contact is never written to the Parcel and is rebuilt from passengers each time getJson
     * runs, so it is current only in the JSON output.
     */
    private ArrayList<String>                  contact;         //参与的抢票的乘车人
    private ArrayList<String> trainNo; //车次编号

    public String getDate() {
        return date;
    }

    /**
     * The date is kept only as text formatted by TimeFormat.yearMonthDay, so getDate returns that string.
     */
    public void setDate(Date date) {
        this.date = TimeFormat.yearMonthDay.format(date);
    }

    /**
     * Defaults: stations stay null so the getters can supply Beijing and Shanghai, the date is
     * today, and seat types ZY, ZE and YZ are preselected in that order.
     */
    public LeftTicket() {
        fromStation = null;
        toStation = null;
        setDate(new Date());
        passengers = new ArrayList<>();
        contact = new ArrayList<>();
        trainNumber = new ArrayList<>();
        trainNo = new ArrayList<>();
        seatType = new ArrayList<>();
        seatType.add(SelectActivity.SeatType.ZY);
        seatType.add(SelectActivity.SeatType.ZE);
        seatType.add(SelectActivity.SeatType.YZ);
    }

    public SortModel getFromStation() {
        // A missing departure becomes a Beijing entry listing its four stations, and it is stored,
        // so later calls return the same object.
        if (fromStation == null) {
            ArrayList<String> codes = new ArrayList<>();
            codes.add("北京");
            codes.add("北京北");
            codes.add("北京南");
            codes.add("北京西");
            fromStation = new SortModel("北京", "beijing", "bj", "BJP", "北京" , codes,"");
        }
        return fromStation;
    }

    public void setFromStation(SortModel fromStation) {
        this.fromStation = fromStation;
    }

    public SortModel getToStation() {
        // Same lazy default as getFromStation, using Shanghai and its four stations.
        if (toStation == null) {
            ArrayList<String> codes = new ArrayList<>();
            codes.add("上海");
            codes.add("上海南");
            codes.add("上海虹桥");
            codes.add("上海西");
            toStation = new SortModel("上海", "shanghai", "sh", "SHH", "上海"  , codes,"");
        }
        return toStation;
    }

    public void setToStation(SortModel toStation) {
        this.toStation = toStation;
    }

    public boolean isHasRingtone() {
        return hasRingtone;
    }

    public void setHasRingtone(boolean hasRingtone) {
        this.hasRingtone = hasRingtone;
    }

    public boolean isHasSmsNotice() {
        return hasSmsNotice;
    }

    public void setHasSmsNotice(boolean hasSmsNotice) {
        this.hasSmsNotice = hasSmsNotice;
    }

    public ArrayList<Passenger> getPassengers() {
        return passengers;
    }

    public void setPassengers(ArrayList<Passenger> passengers) {
        this.passengers = passengers;
    }

    public ArrayList<SelectActivity.SeatType> getSeatType() {
        return seatType;
    }

    public void setSeatType(ArrayList<SelectActivity.SeatType> seatType) {
        this.seatType = seatType;
    }

    public ArrayList<String> getTrainNumber() {
        return trainNumber;
    }

    public void setTrainNumber(ArrayList<String> trainNumber) {
        this.trainNumber = trainNumber;
    }

    public ArrayList<String> getTrainNo() {
        return trainNo;
    }

    public void setTrainNo(ArrayList<String> trainNo) {
        this.trainNo = trainNo;
    }

    /**
     * Appends to the existing list rather than replacing it; a null argument is ignored and
     * duplicates are kept.
     */
    public void addPassengers(ArrayList<Passenger> newPassenger) {
        if(newPassenger!=null){
            this.passengers.addAll(newPassenger);
        }
    }

    /**
     * Rebuilds contact from passengers before serializing, one name per passenger with children
     * marked; for example an adult "A" and a child "B" give contact ["A", "B(儿童)"]. Gson then
     * writes the object's non-static fields, contact included.
     */
    public String getJson() {
        contact = new ArrayList<>();
        for (Passenger p : passengers) {
            String name = p.getName();
            if (Passenger.KEY_CHILD.equals(p.getType())) {
                name += "(儿童)";
            }
            contact.add(name);
        }
        Gson      gson   = new Gson();
        return gson.toJson(this);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.fromStation);
        dest.writeSerializable(this.toStation);
        dest.writeString(this.date);
        dest.writeStringList(this.trainNumber);
        dest.writeStringList(this.trainNo);
        dest.writeTypedList(this.seatType);
        dest.writeList(this.passengers);
        dest.writeByte(this.hasRingtone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasSmsNotice ? (byte) 1 : (byte) 0);
    }


    /**
     * Reads in writeToParcel order; contact is not restored here, so it stays null until getJson
     * rebuilds it.
     */
    protected LeftTicket(Parcel in) {
        this.fromStation = (SortModel) in.readSerializable();
        this.toStation = (SortModel) in.readSerializable();
        this.date = in.readString();
        this.trainNumber = in.createStringArrayList();
        this.trainNo = in.createStringArrayList();
        this.seatType = in.createTypedArrayList(SelectActivity.SeatType.CREATOR);
        this.passengers = new ArrayList<Passenger>();
        // Passes Passenger's class loader so the list elements are read back as Passenger objects.
        in.readList(this.passengers, Passenger.class.getClassLoader());
        this.hasRingtone = in.readByte() != 0;
        this.hasSmsNotice = in.readByte() != 0;
    }
}
