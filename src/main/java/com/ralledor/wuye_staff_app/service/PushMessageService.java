/*
 * Receives push data messages through the SDK's compatible callback service. It forwards each one
 * to the inherited handling with the application context, then logs the message content at error
 * level under the devlog tag.
 */
package com.ralledor.wuye_staff_app.service;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/**
 * 接收 OPPO 推送的数据消息并记录内容。
 */
public class PushMessageService extends CompatibleDataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context.getApplicationContext(), message);
        Log.e("devlog", "oppo消息："+message.getContent());
    }
}
