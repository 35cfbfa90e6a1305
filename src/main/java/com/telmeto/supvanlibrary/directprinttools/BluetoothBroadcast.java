/*
 * Turns Bluetooth ACL link broadcasts into Callback results: a connected link reports a successful
 * open, a disconnected link a successful close, and any other action is ignored.
 */
package com.telmeto.supvanlibrary.directprinttools;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙广播接收：链路建立与断开报告给 Callback。
 */
public class BluetoothBroadcast extends BroadcastReceiver {
    private final Callback callback;

    public BluetoothBroadcast(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // Both results are always reported as true; this receiver never reports a failed open
            // or close.
            callback.openPrinterResult(true);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            callback.closePrinterResult(true);
        }
    }
}
