/*
 * Describes one ticket-grabbing order as a Serializable set of public fields, plus a nested status
 * enum and two static helpers that read an order. getRidersChar joins the contact names into one
 * display string. initTicketProcess turns the four state and time pairs into four TicketsType
 * steps, which TicketsType then labels by step and type.
 */
package com.bellalio.dahuoji.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, not Parcelable. Java serialization requires every non-null element of passengers
 * to be Serializable as well, otherwise writing the order throws NotSerializableException.
 */
public class TicketOrder implements Serializable {
    public String id;
    public String username;
    public String ticketId;
    public String start; // 出发地
    public String startCode; // 出发地代码
    public String end; // 到达地
    public String endCode; // 到达地代码
    public String date; //日期
    public String trainNo; // 列车号
    public ArrayList<Passenger> passengers; // 乘客
    public ArrayList<String> contact; // 联系人
    public int state; // 状态 0未开始，1抢票中，2成功 3失败  4取消
    public int status; // 订单状态，TicketOrderStatus 的 code：0未开始，1抢票中，2成功 3失败  4取消
    public int state1; // 状态1
    public int state2; // 状态 1监控中，2监控结束
    public int state2_status;
    public String state2_msg; // 状态2消息
    public int state3; // 状态3
    public long created_time; // 创建时间
    public String state_time; // 状态0时间
    public String state1_time; // 状态1时间
    public String state2_time; // 状态2时间
    public String state3_time; // 状态3时间
    public ArrayList<String> auto_seats; // 可选座位
    public ArrayList<String> auto_trainNum; // 可选车次
    public String trainCode; // 成功火车
    /**
     * 状态枚举，code 与 ordinal 一致
     */
    public enum TicketOrderStatus implements Parcelable {
        /**
         * TicketsType.getTypeName picks these constants through a hand-written switch on 0 to 4,
         * so adding or reordering constants needs the same change there.
         */
        UNKNOW("待开始","准备抢票...",0),
        DOING("正在执行","正在抢票...",1),
        SUCCESS("完成","抢票成功，前往支付",2),
        FAILURE("失败","抢票失败，重新抢票",3),
        CANCEL("取消","已取消，重新抢票",4);
        /**
         * Differs from Enum.name(): this field holds the Chinese label, while name() still returns
         * the constant identifier, such as "UNKNOW".
         */
        public final String name;
        public final String desc;
        public final int code;
        TicketOrderStatus(String name,String desc,int code) {
            this.name = name;
            this.desc = desc;
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcels the ordinal, not code. The two agree only while the constants stay declared
            // in code order.
            dest.writeInt(this.ordinal());
        }

        public static final Creator<TicketOrderStatus> CREATOR = new Creator<TicketOrderStatus>() {
            // 反序列化对象
            @Override
            public TicketOrderStatus createFromParcel(Parcel p) {
                //读取顺序，要和上面写入的顺序一致
                int index = p.readInt();
                // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException. values() builds a
                // fresh array on every call.
                return   TicketOrderStatus.values()[index];
            }

            @Override
            public TicketOrderStatus[] newArray(int i) {
                return new TicketOrderStatus[i];
            }
        };
    }


    /**
     * Joins the contact names with '、': for example ["A","B"] becomes "A、B、" and is trimmed to
     * "A、B". A null order, null list or empty list returns "Unkown". The trim removes one final
     * character, and only when the last '、' is past index 0, so [""] gives "、" untrimmed, and a
     * null entry contributes "null、".
     */
    public static String getRidersChar(TicketOrder ticketOrder){
        String nameChar = "";
        if(ticketOrder == null || ticketOrder.contact == null
                || ticketOrder.contact.size() <1){
            nameChar = "Unkown";
        }else{
            for(String tr:ticketOrder.contact){
                nameChar +=tr+"、";
            }
            if(!TextUtils.isEmpty(nameChar) && nameChar.lastIndexOf("、")>0){
                nameChar = nameChar.substring(0,nameChar.length() -1);
            }

        }
        return nameChar;
    }

    /**
     * Returns null for a null order. Otherwise it always returns four entries with steps 0 to 3,
     * pairing state with state_time, state1 with state1_time, state2 with state2_time and state3
     * with state3_time. Those step numbers are the cases TicketsType.getTitle switches on.
     */
    public static ArrayList<TicketsType> initTicketProcess(TicketOrder ticketOrder){
        ArrayList<TicketsType> ticketsTypes = null;
        if(ticketOrder != null){
            ticketsTypes = new ArrayList<TicketsType>();
            TicketsType ticketsType1 = new TicketsType();
            ticketsType1.setStep(0);
            ticketsType1.setDate(ticketOrder.state_time);
            ticketsType1.setType(ticketOrder.state);
            ticketsTypes.add(ticketsType1);
            TicketsType ticketsType2 = new TicketsType();
            ticketsType2.setStep(1);
            ticketsType2.setDate(ticketOrder.state1_time);
            ticketsType2.setType(ticketOrder.state1);
            ticketsTypes.add(ticketsType2);
            TicketsType ticketsType3 = new TicketsType();
            ticketsType3.setStep(2);
            ticketsType3.setDate(ticketOrder.state2_time);
            ticketsType3.setType(ticketOrder.state2);
            ticketsTypes.add(ticketsType3);
            TicketsType ticketsType4 = new TicketsType();
            ticketsType4.setStep(3);
            ticketsType4.setDate(ticketOrder.state3_time);
            ticketsType4.setType(ticketOrder.state3);
            ticketsTypes.add(ticketsType4);
        }
        return  ticketsTypes;
    }
}
