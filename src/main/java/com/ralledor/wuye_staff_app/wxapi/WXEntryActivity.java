/*
 * Share callback activity whose behavior is all inherited from its base.
 */
package com.ralledor.wuye_staff_app.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
