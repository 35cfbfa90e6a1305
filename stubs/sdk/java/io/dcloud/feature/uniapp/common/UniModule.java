/*
 * Stand-in for DCloud's uni-app SDK (served by no registry): the base of a native module; the host
 * creates the module and hands it its SDK instance.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }
}
