/*
 * Stand-in for DCloud's uni-app SDK (the host's runtime, served by no registry): the SDK instance
 * the host hands each module, with only what the modules call.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
