/*
 * Response model whose data field carries a single TicketOrder plus the base fields.
 */
package com.bellalio.dahuoji.model;

import com.bellalio.dahuoji.entity.TicketOrder;

public class TicketOrderDetailModel extends BaseModel {
    public TicketOrder data;
}
