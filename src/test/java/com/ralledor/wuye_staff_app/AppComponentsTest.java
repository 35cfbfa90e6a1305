/*
 * Checks under Robolectric that the manifest sends each push-message action to the expected
 * service class, that each service logs what it receives, and that the entry activity can be
 * reached by its package-relative name and finishes. deliver resolves a service for an action the
 * way the system would, starts it with the content extra and returns the class name; logs reads
 * back what was written under one tag, so each test compares both the routing and the log lines.
 */
package com.ralledor.wuye_staff_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.heytap.msp.push.service.DataMessageCallbackService;
import com.ralledor.wuye_staff_app.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String deliver(String action, String content) throws Exception {
        // Setting the package limits resolution to this app's own services; if nothing matches,
        // resolveService returns null and the next line throws, which fails the test.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        intent.setComponent(new ComponentName(info.packageName, info.name)).putExtra(DataMessageCallbackService.EXTRA_CONTENT, content);
        // The class is loaded from the resolved name, so the service that runs is whichever class
        // the manifest names; create followed by startCommand(0, 1) follows the system's start
        // order and hands the built intent to onStartCommand.
        Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        return info.name;
    }

    private static List<String> logs(String tag) {
        // Only the message text is kept, in the order it was logged, so lists of strings can be
        // compared directly.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void pushMessageServiceLogsOppoMessages() throws Exception {
        assertEquals("com.ralledor.wuye_staff_app.service.PushMessageService",
                deliver("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE", "工单已派发"));
        assertEquals(List.of("oppo消息：工单已派发"), logs("devlog"));
        assertEquals(List.of("processMessage: 工单已派发"), logs("mcssdk"));
    }

    @Test
    public void appPushMessageServiceHandsMessagesToTheSdk() throws Exception {
        assertEquals("com.ralledor.wuye_staff_app.service.AppPushMessageService",
                deliver("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE", "hello"));
        // The class for this action is not checked; only the mcssdk log below shows that the
        // message was processed.
        deliver("com.heytap.msp.push.RECEIVE_MCS_MESSAGE", "world");
        assertEquals(List.of("processMessage: hello", "processMessage: world"), logs("mcssdk"));
        // An empty devlog shows that this path writes no line of its own, unlike
        // PushMessageService.
        assertEquals(List.of(), logs("devlog"));
    }

    @Test
    public void weChatOpensEntryActivityByTheAppPackageNameAndItFinishes() throws Exception {
        // The name is built from the package name, as a caller outside the app would address it,
        // not from the class.
        ComponentName wechatTarget = new ComponentName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
        assertEquals(WXEntryActivity.class.getName(),
                app.getPackageManager().getActivityInfo(wechatTarget, PackageManager.MATCH_ALL).targetActivity);
        Intent result = new Intent().setComponent(wechatTarget).putExtra("errCode", 0);
        // create alone must lead to finish, because isFinishing is checked straight after onCreate
        // with errCode 0.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, result).create().get().isFinishing());
    }
}
