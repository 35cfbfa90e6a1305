/*
 * Receives push data messages from the push SDK callback service and hands each one unchanged to
 * the inherited handling.
 */
package com.ralledor.wuye_staff_app.service;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class AppPushMessageService extends DataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context, message);
    }
}
