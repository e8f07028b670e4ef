/*
 * Response model whose data field carries a list of TicketOrder entries.
 */
package com.bellalio.dahuoji.model;

import com.bellalio.dahuoji.entity.TicketOrder;

import java.util.ArrayList;

public class TicketOrderModel extends BaseModel {
    public ArrayList<TicketOrder> data;
}
