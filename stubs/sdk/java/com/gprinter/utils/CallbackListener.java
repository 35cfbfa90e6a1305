/*
 * Stand-in for the Gprinter SDK (served by no registry): the connection state listener.
 */
package com.gprinter.utils;

import com.gprinter.bean.PrinterDevices;

public interface CallbackListener {
    void onConnecting();

    void onCheckCommand();

    void onSuccess(PrinterDevices printerDevices);

    void onReceive(byte[] bytes);

    void onFailure();

    void onDisconnect();
}
