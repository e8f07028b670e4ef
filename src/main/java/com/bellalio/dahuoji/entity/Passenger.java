/*
 * Describes one traveller: ID number, name, ticket category code, and the chosen seat and price.
 * The category is one of four string codes. getTypeName maps a code to its Chinese label, and
 * getChildPassenger makes a child-ticket copy of the same person.
 */
package com.bellalio.dahuoji.entity;

import java.io.Serializable;

public class Passenger implements Serializable {
    public static final String KEY_ADULT   = "1";             //成人票
    public static final String KEY_CHILD   = "2";             //儿童票
    public static final String KEY_STUDENT = "3";                   //学生票
    public static final String KEY_SOLDIER = "4";                   //残疾军人、伤残人民警察票
    private String id;              //身份证号
    private String name;            //姓名
    private String type;            //车票旅客类型
    private String seatType;        //座位类型
    private String ticketPrice;     //票价

    public Passenger(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * Copies id, name, seat and price but forces the type to KEY_CHILD, so an adult entry can back
     * an extra child ticket while the original object is left unchanged.
     */
    public Passenger getChildPassenger(){
        Passenger passenger = new Passenger(id,name,KEY_CHILD);
        passenger.seatType = seatType;
        passenger.ticketPrice = ticketPrice;
        return passenger;
    }

    public boolean isChild() {
        return Passenger.KEY_CHILD.equals(type);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Any unknown code falls back to the adult label; a null type throws NullPointerException,
     * because a switch on a null String does.
     */
    public String getTypeName() {
        String typeName;
        switch (type) {
            case KEY_CHILD:
                typeName = "儿童票";
                break;
            case KEY_STUDENT:
                typeName = "学生票";
                break;
            case KEY_SOLDIER:
                typeName = "残疾军人、伤残人民警察票";
                break;
            case KEY_ADULT:
            default:
                typeName = "成人票";
                break;
        }
        return typeName;
    }

    public String getType() {
        return type;
    }

    /**
     * Seat code and price are always set together, so they stay paired for the same seat.
     */
    public void setSeat(String seatCode,String ticketPrice){
        this.seatType = seatCode;
        this.ticketPrice = ticketPrice;
    }

    public String getSeatType() {
        return seatType;
    }

    public String getTicketPrice() {
        return ticketPrice;
    }

}
