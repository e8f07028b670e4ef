/*
 * Routes push payloads to EventBus posts according to their business type and action type.
 * doParsePush4JsonObject parses the JSON, switchBusinessRoute picks a branch by "type", and
 * switchTicketAction picks a handler by action type. Both ticket handlers post the same two
 * events.
 */
package com.bellalio.xgpush;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class MessageRouter {

    public static final int TYPE_TICKET=1;

    public static final int ACTION_MESSAGE=-1;
    private static Context mContext;

    public static void doParsePush4JsonObject(Context context,String customContent,int actionType){
        // The context from the most recent call is kept in a static field, replacing any earlier
        // one.
        mContext=context;

        if (!TextUtils.isEmpty(customContent)) {
            try {
                JSONObject obj = new JSONObject(customContent);

                int type = obj.getInt("type");
                // Unlike MessageReceiver, data must be a JSON object here. A string holding JSON
                // makes getJSONObject throw, and the exception is swallowed, so nothing is posted.
                JSONObject data = obj.getJSONObject("data");
                switchBusinessRoute(type, actionType, data);
            } catch (Exception e) {


            }

        }
    }
    private static void switchBusinessRoute(int type, int actionType, JSONObject data) {
        // Only TYPE_TICKET (1) is routed; every other type falls through without effect.
        switch (type) {
            case TYPE_TICKET:

                switchTicketAction(actionType, data);

                break;

            default:
                break;

        }
    }



    /**
     * 校验门票消息
     * @param actionType
     * @param data
     */
    private static void switchTicketAction(int actionType, JSONObject data) {
        // Any value other than ACTION_MESSAGE or 0 posts nothing.
        switch (actionType) {
            case ACTION_MESSAGE:
                message4TicketEvents(data);
                break;
            case 0:
                notifacation4TicketClickEvent(data);
                break;

            default:
                break;
        }
    }

    /**
     * Public, so callers can post ticket events directly from an already parsed data object.
     */
    public static void message4TicketEvents(JSONObject data) {
        if (data != null) {
            try {
                // A missing "id" throws before either post, so the two events are posted together
                // or not at all.
                String ticketId = data.getString("id");
                EventBus.getDefault().post(new Object(), "EventTicketRefresh");
                EventBus.getDefault().post(ticketId, "EventTicketDetailRefresh");
            } catch (Exception e) {

            }
        }
    }
    private  static  void notifacation4TicketClickEvent(JSONObject data){
        if (data != null) {
            try {
                String ticketId = data.getString("id");
                EventBus.getDefault().post(new Object(), "EventTicketRefresh");
                EventBus.getDefault().post(ticketId, "EventTicketDetailRefresh");

            } catch (Exception e) {

            }
        }
    }

}
