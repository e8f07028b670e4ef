/*
 * Holds one train-listing record read from a JSON object, with 45 String fields and one double,
 * and moves it between Android components as a Parcelable. The JSONObject constructor fills each
 * field through opt* lookups, so a missing key never throws. writeToParcel and the protected
 * Parcel constructor must walk the fields in the same fixed order, and that order starts at
 * lishiValue, not at the first declared field. CREATOR is how Android rebuilds an instance from a
 * Parcel, and toString prints every field for logging.
 */
package com.bellalio.dahuoji.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A mutable bean: every field has a public getter and setter, and the setters accept null, which
 * the Parcel methods carry through unchanged.
 */
public class TicketInfo implements Parcelable {

    /**
     * Declared first but written to the Parcel third. Declaration order has no effect on
     * parcelling; only the sequence in writeToParcel and TicketInfo(Parcel) matters.
     */
    private String arriveTime;
    /**
     * Read from the camelCase key "lishiValue", while most fields use snake_case keys. It is a
     * separate value from lishi, which comes from the key "lishi". It is the first value written
     * to the Parcel.
     */
    private String lishiValue;
    private String ypEx;
    /**
     * Comes from "train_no" and is kept apart from stationTrainCode ("station_train_code"), so the
     * two can hold different strings for the same record.
     */
    private String trainNo;
    private String startStationName;
    private String toStationTelecode;
    private String controlledTrainMessage;
    private String yzNum;
    private String startStationTelecode;
    private String isSupportCard;
    /**
     * Kept as the raw text of "day_difference". Callers must parse it themselves, and the empty
     * string that a missing key produces will not parse as a number.
     */
    private String dayDifference;
    private String rzNum;
    private String ybNum;
    /**
     * Also read from a camelCase key, "canWebBuy", and stored as text rather than a boolean, so
     * callers compare strings.
     */
    private String canWebBuy;
    /**
     * The only numeric field. A missing or non-numeric "control_day" gives NaN, while 30 or the
     * string "30" gives 30.0. It travels through the Parcel as the 15th value, with writeDouble
     * and readDouble.
     */
    private double controlDay;
    private String saleTime;
    private String zyNum;
    private String controlTrainDay;
    private String trainSeatFeature;
    private String ggNum;
    private String ypInfo;
    private String zeNum;
    private String locationCode;
    private String startTrainDate;
    private String seatTypes;
    private String stationTrainCode;
    private String fromStationTelecode;
    private String toStationName;
    private String qtNum;
    private String ywNum;
    private String tzNum;
    private String fromStationName;
    private String fromStationNo;
    private String grNum;
    private String startTime;
    private String toStationNo;
    private String endStationName;
    private String lishi;
    private String rwNum;
    private String trainClassName;
    private String wzNum;
    private String swzNum;
    private String seatFeature;
    private String note;
    private String endStationTelecode;
    private String controlledTrainFlag;

    /**
     * Leaves every String null and controlDay at 0.0. The JSON constructor gives empty strings
     * instead, so callers cannot assume either null or "" for an unset field.
     */
    public TicketInfo() {
    }

    /**
     * Each optString returns an empty string for an absent key instead of throwing JSONException,
     * so a renamed server key shows up only as "" in that field. jsonObject itself is not
     * null-checked, and a null argument fails on the first line with a NullPointerException.
     */
    public TicketInfo(JSONObject jsonObject) {
        this.lishiValue = jsonObject.optString("lishiValue");
        this.ypEx = jsonObject.optString("yp_ex");
        this.arriveTime = jsonObject.optString("arrive_time");
        this.trainNo = jsonObject.optString("train_no");
        this.startStationName = jsonObject.optString("start_station_name");
        this.toStationTelecode = jsonObject.optString("to_station_telecode");
        this.controlledTrainMessage = jsonObject.optString("controlled_train_message");
        this.yzNum = jsonObject.optString("yz_num");
        this.startStationTelecode = jsonObject.optString("start_station_telecode");
        this.isSupportCard = jsonObject.optString("is_support_card");
        this.dayDifference = jsonObject.optString("day_difference");
        this.rzNum = jsonObject.optString("rz_num");
        this.ybNum = jsonObject.optString("yb_num");
        this.canWebBuy = jsonObject.optString("canWebBuy");
        // optDouble falls back to NaN, and every <, > or == comparison with NaN is false, so a
        // threshold check on controlDay fails both ways when the key was missing.
        this.controlDay = jsonObject.optDouble("control_day");
        this.saleTime = jsonObject.optString("sale_time");
        this.zyNum = jsonObject.optString("zy_num");
        this.controlTrainDay = jsonObject.optString("control_train_day");
        this.trainSeatFeature = jsonObject.optString("train_seat_feature");
        this.ggNum = jsonObject.optString("gg_num");
        this.ypInfo = jsonObject.optString("yp_info");
        this.zeNum = jsonObject.optString("ze_num");
        this.locationCode = jsonObject.optString("location_code");
        this.startTrainDate = jsonObject.optString("start_train_date");
        this.seatTypes = jsonObject.optString("seat_types");
        this.stationTrainCode = jsonObject.optString("station_train_code");
        this.fromStationTelecode = jsonObject.optString("from_station_telecode");
        this.toStationName = jsonObject.optString("to_station_name");
        this.qtNum = jsonObject.optString("qt_num");
        this.ywNum = jsonObject.optString("yw_num");
        this.tzNum = jsonObject.optString("tz_num");
        this.fromStationName = jsonObject.optString("from_station_name");
        this.fromStationNo = jsonObject.optString("from_station_no");
        this.grNum = jsonObject.optString("gr_num");
        this.startTime = jsonObject.optString("start_time");
        this.toStationNo = jsonObject.optString("to_station_no");
        this.endStationName = jsonObject.optString("end_station_name");
        this.lishi = jsonObject.optString("lishi");
        this.rwNum = jsonObject.optString("rw_num");
        this.trainClassName = jsonObject.optString("train_class_name");
        this.wzNum = jsonObject.optString("wz_num");
        this.swzNum = jsonObject.optString("swz_num");
        this.seatFeature = jsonObject.optString("seat_feature");
        this.note = jsonObject.optString("note");
        this.endStationTelecode = jsonObject.optString("end_station_telecode");
        this.controlledTrainFlag = jsonObject.optString("controlled_train_flag");
    }

    /**
     * Returns "" when the record came from JSON without this key, and null only for an instance
     * built with the no-arg constructor and never set.
     */
    public String getLishiValue() {
        return lishiValue;
    }

    public void setLishiValue(String lishiValue) {
        this.lishiValue = lishiValue;
    }

    public String getYpEx() {
        return ypEx;
    }

    public void setYpEx(String ypEx) {
        this.ypEx = ypEx;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getTrainNo() {
        return trainNo;
    }

    public void setTrainNo(String trainNo) {
        this.trainNo = trainNo;
    }

    public String getStartStationName() {
        return startStationName;
    }

    public void setStartStationName(String startStationName) {
        this.startStationName = startStationName;
    }

    public String getToStationTelecode() {
        return toStationTelecode;
    }

    public void setToStationTelecode(String toStationTelecode) {
        this.toStationTelecode = toStationTelecode;
    }

    public String getControlledTrainMessage() {
        return controlledTrainMessage;
    }

    public void setControlledTrainMessage(String controlledTrainMessage) {
        this.controlledTrainMessage = controlledTrainMessage;
    }

    public String getYzNum() {
        return yzNum;
    }

    public void setYzNum(String yzNum) {
        this.yzNum = yzNum;
    }

    public String getStartStationTelecode() {
        return startStationTelecode;
    }

    public void setStartStationTelecode(String startStationTelecode) {
        this.startStationTelecode = startStationTelecode;
    }

    public String getIsSupportCard() {
        return isSupportCard;
    }

    public void setIsSupportCard(String isSupportCard) {
        this.isSupportCard = isSupportCard;
    }

    /**
     * Returns the string as stored; see the field for why it may not parse.
     */
    public String getDayDifference() {
        return dayDifference;
    }

    public void setDayDifference(String dayDifference) {
        this.dayDifference = dayDifference;
    }

    public String getRzNum() {
        return rzNum;
    }

    public void setRzNum(String rzNum) {
        this.rzNum = rzNum;
    }

    public String getYbNum() {
        return ybNum;
    }

    public void setYbNum(String ybNum) {
        this.ybNum = ybNum;
    }

    public String getCanWebBuy() {
        return canWebBuy;
    }

    public void setCanWebBuy(String canWebBuy) {
        this.canWebBuy = canWebBuy;
    }

    /**
     * May return NaN (see the constructor). Use Double.isNaN to test for it, because controlDay ==
     * controlDay is false for NaN.
     */
    public double getControlDay() {
        return controlDay;
    }

    /**
     * Any double is accepted, including NaN and infinities, and writeDouble parcels them
     * unchanged.
     */
    public void setControlDay(double controlDay) {
        this.controlDay = controlDay;
    }

    public String getSaleTime() {
        return saleTime;
    }

    public void setSaleTime(String saleTime) {
        this.saleTime = saleTime;
    }

    public String getZyNum() {
        return zyNum;
    }

    public void setZyNum(String zyNum) {
        this.zyNum = zyNum;
    }

    public String getControlTrainDay() {
        return controlTrainDay;
    }

    public void setControlTrainDay(String controlTrainDay) {
        this.controlTrainDay = controlTrainDay;
    }

    public String getTrainSeatFeature() {
        return trainSeatFeature;
    }

    public void setTrainSeatFeature(String trainSeatFeature) {
        this.trainSeatFeature = trainSeatFeature;
    }

    public String getGgNum() {
        return ggNum;
    }

    public void setGgNum(String ggNum) {
        this.ggNum = ggNum;
    }

    public String getYpInfo() {
        return ypInfo;
    }

    public void setYpInfo(String ypInfo) {
        this.ypInfo = ypInfo;
    }

    public String getZeNum() {
        return zeNum;
    }

    public void setZeNum(String zeNum) {
        this.zeNum = zeNum;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getStartTrainDate() {
        return startTrainDate;
    }

    public void setStartTrainDate(String startTrainDate) {
        this.startTrainDate = startTrainDate;
    }

    public String getSeatTypes() {
        return seatTypes;
    }

    public void setSeatTypes(String seatTypes) {
        this.seatTypes = seatTypes;
    }

    public String getStationTrainCode() {
        return stationTrainCode;
    }

    public void setStationTrainCode(String stationTrainCode) {
        this.stationTrainCode = stationTrainCode;
    }

    public String getFromStationTelecode() {
        return fromStationTelecode;
    }

    public void setFromStationTelecode(String fromStationTelecode) {
        this.fromStationTelecode = fromStationTelecode;
    }

    public String getToStationName() {
        return toStationName;
    }

    public void setToStationName(String toStationName) {
        this.toStationName = toStationName;
    }

    public String getQtNum() {
        return qtNum;
    }

    public void setQtNum(String qtNum) {
        this.qtNum = qtNum;
    }

    public String getYwNum() {
        return ywNum;
    }

    public void setYwNum(String ywNum) {
        this.ywNum = ywNum;
    }

    public String getTzNum() {
        return tzNum;
    }

    public void setTzNum(String tzNum) {
        this.tzNum = tzNum;
    }

    public String getFromStationName() {
        return fromStationName;
    }

    public void setFromStationName(String fromStationName) {
        this.fromStationName = fromStationName;
    }

    public String getFromStationNo() {
        return fromStationNo;
    }

    public void setFromStationNo(String fromStationNo) {
        this.fromStationNo = fromStationNo;
    }

    public String getGrNum() {
        return grNum;
    }

    public void setGrNum(String grNum) {
        this.grNum = grNum;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getToStationNo() {
        return toStationNo;
    }

    public void setToStationNo(String toStationNo) {
        this.toStationNo = toStationNo;
    }

    public String getEndStationName() {
        return endStationName;
    }

    public void setEndStationName(String endStationName) {
        this.endStationName = endStationName;
    }

    public String getLishi() {
        return lishi;
    }

    public void setLishi(String lishi) {
        this.lishi = lishi;
    }

    public String getRwNum() {
        return rwNum;
    }

    public void setRwNum(String rwNum) {
        this.rwNum = rwNum;
    }

    public String getTrainClassName() {
        return trainClassName;
    }

    public void setTrainClassName(String trainClassName) {
        this.trainClassName = trainClassName;
    }

    public String getWzNum() {
        return wzNum;
    }

    public void setWzNum(String wzNum) {
        this.wzNum = wzNum;
    }

    public String getSwzNum() {
        return swzNum;
    }

    public void setSwzNum(String swzNum) {
        this.swzNum = swzNum;
    }

    public String getSeatFeature() {
        return seatFeature;
    }

    public void setSeatFeature(String seatFeature) {
        this.seatFeature = seatFeature;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEndStationTelecode() {
        return endStationTelecode;
    }

    public void setEndStationTelecode(String endStationTelecode) {
        this.endStationTelecode = endStationTelecode;
    }

    public String getControlledTrainFlag() {
        return controlledTrainFlag;
    }

    public void setControlledTrainFlag(String controlledTrainFlag) {
        this.controlledTrainFlag = controlledTrainFlag;
    }

    /**
     * Returns 0 because no field is a file descriptor; the whole content is strings and one
     * double.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the 46 fields in a fixed sequence that TicketInfo(Parcel) reads back one for one.
     * Adding, removing or reordering a line here without the same change there shifts every later
     * value into the wrong field, and the double in slot 15 would then be read as string data or
     * the reverse.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.lishiValue);
        dest.writeString(this.ypEx);
        dest.writeString(this.arriveTime);
        dest.writeString(this.trainNo);
        dest.writeString(this.startStationName);
        dest.writeString(this.toStationTelecode);
        dest.writeString(this.controlledTrainMessage);
        dest.writeString(this.yzNum);
        dest.writeString(this.startStationTelecode);
        dest.writeString(this.isSupportCard);
        dest.writeString(this.dayDifference);
        dest.writeString(this.rzNum);
        dest.writeString(this.ybNum);
        dest.writeString(this.canWebBuy);
        // The only non-string value in the stream. It must stay paired with readDouble at the same
        // step in TicketInfo(Parcel).
        dest.writeDouble(this.controlDay);
        dest.writeString(this.saleTime);
        dest.writeString(this.zyNum);
        dest.writeString(this.controlTrainDay);
        dest.writeString(this.trainSeatFeature);
        dest.writeString(this.ggNum);
        dest.writeString(this.ypInfo);
        dest.writeString(this.zeNum);
        dest.writeString(this.locationCode);
        dest.writeString(this.startTrainDate);
        dest.writeString(this.seatTypes);
        dest.writeString(this.stationTrainCode);
        dest.writeString(this.fromStationTelecode);
        dest.writeString(this.toStationName);
        dest.writeString(this.qtNum);
        dest.writeString(this.ywNum);
        dest.writeString(this.tzNum);
        dest.writeString(this.fromStationName);
        dest.writeString(this.fromStationNo);
        dest.writeString(this.grNum);
        dest.writeString(this.startTime);
        dest.writeString(this.toStationNo);
        dest.writeString(this.endStationName);
        dest.writeString(this.lishi);
        dest.writeString(this.rwNum);
        dest.writeString(this.trainClassName);
        dest.writeString(this.wzNum);
        dest.writeString(this.swzNum);
        dest.writeString(this.seatFeature);
        dest.writeString(this.note);
        dest.writeString(this.endStationTelecode);
        // The last value written. Any new field appended here must also be read last in
        // TicketInfo(Parcel) and added to toString.
        dest.writeString(this.controlledTrainFlag);
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them, and nulls written there come
     * back as nulls. It is normally reached through CREATOR.createFromParcel; being protected, it
     * can also be called from subclasses and from this package.
     */
    protected TicketInfo(Parcel in) {
        this.lishiValue = in.readString();
        this.ypEx = in.readString();
        this.arriveTime = in.readString();
        this.trainNo = in.readString();
        this.startStationName = in.readString();
        this.toStationTelecode = in.readString();
        this.controlledTrainMessage = in.readString();
        this.yzNum = in.readString();
        this.startStationTelecode = in.readString();
        this.isSupportCard = in.readString();
        this.dayDifference = in.readString();
        this.rzNum = in.readString();
        this.ybNum = in.readString();
        this.canWebBuy = in.readString();
        // Reads the 8-byte double written at the same step. No check is made here, so a NaN
        // parcelled from a JSON-built instance comes back as NaN.
        this.controlDay = in.readDouble();
        this.saleTime = in.readString();
        this.zyNum = in.readString();
        this.controlTrainDay = in.readString();
        this.trainSeatFeature = in.readString();
        this.ggNum = in.readString();
        this.ypInfo = in.readString();
        this.zeNum = in.readString();
        this.locationCode = in.readString();
        this.startTrainDate = in.readString();
        this.seatTypes = in.readString();
        this.stationTrainCode = in.readString();
        this.fromStationTelecode = in.readString();
        this.toStationName = in.readString();
        this.qtNum = in.readString();
        this.ywNum = in.readString();
        this.tzNum = in.readString();
        this.fromStationName = in.readString();
        this.fromStationNo = in.readString();
        this.grNum = in.readString();
        this.startTime = in.readString();
        this.toStationNo = in.readString();
        this.endStationName = in.readString();
        this.lishi = in.readString();
        this.rwNum = in.readString();
        this.trainClassName = in.readString();
        this.wzNum = in.readString();
        this.swzNum = in.readString();
        this.seatFeature = in.readString();
        this.note = in.readString();
        this.endStationTelecode = in.readString();
        this.controlledTrainFlag = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds a TicketInfo
     * from a Parcel, for example from an Intent extra. Renaming it breaks unparcelling at run
     * time, not at compile time.
     */
    public static final Creator<TicketInfo> CREATOR = new Creator<TicketInfo>() {
        @Override
        public TicketInfo createFromParcel(Parcel source) {
            return new TicketInfo(source);
        }

        @Override
        public TicketInfo[] newArray(int size) {
            return new TicketInfo[size];
        }
    };

    /**
     * Lists the fields in declaration order, with arriveTime first, which differs from the Parcel
     * order. controlDay is printed without quotes and shows NaN as NaN, while a null String prints
     * as 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "TicketInfo{" +
                "arriveTime='" + arriveTime + '\'' +
                ", lishiValue='" + lishiValue + '\'' +
                ", ypEx='" + ypEx + '\'' +
                ", trainNo='" + trainNo + '\'' +
                ", startStationName='" + startStationName + '\'' +
                ", toStationTelecode='" + toStationTelecode + '\'' +
                ", controlledTrainMessage='" + controlledTrainMessage + '\'' +
                ", yzNum='" + yzNum + '\'' +
                ", startStationTelecode='" + startStationTelecode + '\'' +
                ", isSupportCard='" + isSupportCard + '\'' +
                ", dayDifference='" + dayDifference + '\'' +
                ", rzNum='" + rzNum + '\'' +
                ", ybNum='" + ybNum + '\'' +
                ", canWebBuy='" + canWebBuy + '\'' +
                ", controlDay=" + controlDay +
                ", saleTime='" + saleTime + '\'' +
                ", zyNum='" + zyNum + '\'' +
                ", controlTrainDay='" + controlTrainDay + '\'' +
                ", trainSeatFeature='" + trainSeatFeature + '\'' +
                ", ggNum='" + ggNum + '\'' +
                ", ypInfo='" + ypInfo + '\'' +
                ", zeNum='" + zeNum + '\'' +
                ", locationCode='" + locationCode + '\'' +
                ", startTrainDate='" + startTrainDate + '\'' +
                ", seatTypes='" + seatTypes + '\'' +
                ", stationTrainCode='" + stationTrainCode + '\'' +
                ", fromStationTelecode='" + fromStationTelecode + '\'' +
                ", toStationName='" + toStationName + '\'' +
                ", qtNum='" + qtNum + '\'' +
                ", ywNum='" + ywNum + '\'' +
                ", tzNum='" + tzNum + '\'' +
                ", fromStationName='" + fromStationName + '\'' +
                ", fromStationNo='" + fromStationNo + '\'' +
                ", grNum='" + grNum + '\'' +
                ", startTime='" + startTime + '\'' +
                ", toStationNo='" + toStationNo + '\'' +
                ", endStationName='" + endStationName + '\'' +
                ", lishi='" + lishi + '\'' +
                ", rwNum='" + rwNum + '\'' +
                ", trainClassName='" + trainClassName + '\'' +
                ", wzNum='" + wzNum + '\'' +
                ", swzNum='" + swzNum + '\'' +
                ", seatFeature='" + seatFeature + '\'' +
                ", note='" + note + '\'' +
                ", endStationTelecode='" + endStationTelecode + '\'' +
                ", controlledTrainFlag='" + controlledTrainFlag + '\'' +
                '}';
    }
}
