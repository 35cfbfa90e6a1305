/*
 * Stand-in for the HeyTap push SDK (served by no registry): the service that the push system starts
 * with a data message; each start becomes one processMessage call.
 */
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
    public static final String EXTRA_CONTENT = "content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            processMessage(this, new DataMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, DataMessage message) {
        Log.d("mcssdk", "processMessage: " + message.getContent());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
