/*
 * One step of an order's progress timeline: a date string, a type that holds a status code from 0
 * to 4, and a step index from 0 to 3. getTypeName maps type to a TicketOrderStatus label. getTitle
 * builds a step title that depends on type as well for steps 2 and 3.
 */
package com.bellalio.dahuoji.entity;

public class TicketsType {
    private String date;
    private int type;
    /**
     * Public and also exposed through getStep and setStep, so it can be written either way.
     */
    public int step;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Any type outside 0 to 4 returns an empty string.
     */
    public String getTypeName() {
        String name = "";
        switch (type) {
            case 0:
                name = TicketOrder.TicketOrderStatus.UNKNOW.name;
                break;
            case 1:
                name = TicketOrder.TicketOrderStatus.DOING.name;
                break;
            case 2:
                name = TicketOrder.TicketOrderStatus.SUCCESS.name;
                break;
            case 3:
                name = TicketOrder.TicketOrderStatus.FAILURE.name;
                break;
            case 4:
                name = TicketOrder.TicketOrderStatus.CANCEL.name;
                break;
        }
        return name;
    }


    /**
     * Switches on the step argument, not the step field. Steps outside 0 to 3 return "". For
     * example, step 3 gives "抢票失败，再抢一次" when type is 3 and "完成抢票" when type is 0.
     */
    public String getTitle(int step) {
        String name = "";
        switch (step) {
            case 0:
                name = "订单提交";
                break;
            case 1:
                name = "开始抢票";
                break;
            case 2:
                if (type == 1) {
                    name = "监控中..";
                }else if (type == 2) {
                    name = "监控完成";
                } else {
                    name = "抢票监控";
                }
                break;
            case 3:
                if (type == 2) {
                    name = "抢票成功，前往支付";
                }else if (type == 3) {
                    name = "抢票失败，再抢一次";
                }else{
                    name = "完成抢票";
                }
                break;
        }
        return name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

}
