/*
 * Handles callbacks from the XG push SDK's base receiver. Shown notifications and in-app text
 * messages both pass their custom content to checkAndParseMsg. For ticket payloads, that method
 * stores the data through TicketPush and posts the two ticket refresh events on the default
 * EventBus. Clicked notifications go to MessageRouter together with their action type. Register
 * and unregister results log a status text; tag results only build one.
 */
package com.bellalio.xgpush;

import android.content.Context;
import android.text.TextUtils;

import com.bellalio.dahuoji.entity.TicketPush;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.zzwx.utils.log;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class MessageReceiver extends XGPushBaseReceiver {
    
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
        // A null context or result stops processing before anything is logged or parsed.
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        log.i("接收通知全文 customContent: " + notifiShowedRlt.toString());
        
        String customContent = notifiShowedRlt.getCustomContent();
        log.i("【通知】 customContent: " + customContent);
        
        checkAndParseMsg(context, customContent);
    }
    
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        
        String customContent = message.getCustomContent();
        
        log.i("【消息】 customContent: " + customContent);
        
        checkAndParseMsg(context, customContent);

    }

    /**
     * 解析与校验下发的信息
     * @param context
     * @param customContent
     */
    private void checkAndParseMsg(Context context, String customContent) {
        // Null or empty content is skipped without parsing.
        if (!TextUtils.isEmpty(customContent)) {
            try {
                // The payload is expected as {"type": int, "data": ...}, so
                // {"type":1,"data":{"id":"42"}} gives ticket id "42". Any missing key or malformed
                // JSON throws and is caught below, and no event is posted.
                JSONObject obj = new JSONObject(customContent);
                int type = obj.getInt("type");
                // data is read as a string and parsed again, so it may arrive either as a nested
                // object or as a string holding JSON.
                JSONObject data = new JSONObject(obj.getString("data"));
                switch (type) {
                    // Other types are ignored.
                    case MessageRouter.TYPE_TICKET:
                        if (data != null) {
                            String ticketId = data.getString("id");
                            // The push data is handed to TicketPush before the events go out.
                            TicketPush.initHadTicketPush(context, data);
                            // This event carries only a placeholder object; subscribers match on
                            // the tag, and the list refresh is posted before the detail refresh
                            // that carries the ticket id.
                            EventBus.getDefault().post(new Object(), "EventTicketRefresh");
                            EventBus.getDefault().post(ticketId, "EventTicketDetailRefresh");
                        }
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = "";
        // An error code of 0 means success; any other value is appended to the failure text.
        if (errorCode == 0) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        log.i( "customContent"+ text);
    }
    
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        
    }
    
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        
    }
    
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        
        String customContent = message.getCustomContent();

        // The SDK reports the action type as a long. The cast to int lets it match MessageRouter's
        // int cases, where 0 and ACTION_MESSAGE are the only handled values.
        int messageType = (int) message.getActionType();

        MessageRouter.doParsePush4JsonObject(context, customContent, messageType);
    }
    
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        
        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            // The message is joined through its string form, so the logged text shows the whole
            // registration result.
            text = message + "注册成功";
            // 在这里拿token
            message.getToken();
            
        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        log.i( "customContent"+ text);
    }
 
}
