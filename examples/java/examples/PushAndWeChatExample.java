package examples;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.heytap.msp.push.service.DataMessageCallbackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Android for the push services and the WeChat callback activity: each service is found by
 * its push action in the app's manifest and started with two data messages (-Dmessage1=...,
 * -Dmessage2=...), then the app's (devlog) and the push SDK's (mcssdk) log lines are printed. The
 * activity is opened by the name WeChat uses, <app package>.wxapi.WXEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndWeChatExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] messages = {System.getProperty("message1", "订单已派发"), System.getProperty("message2", "工单已完成")};
        // Each action must resolve to a service in the app's manifest; otherwise resolveService
        // returns null and reading serviceInfo throws.
        for (String action : new String[]{"com.coloros.mcs.action.RECEIVE_MCS_MESSAGE", "com.heytap.msp.push.RECEIVE_MCS_MESSAGE"}) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
            System.out.println(action + " -> " + info.name);
            for (String message : messages) {
                // The same intent is reused. The component stays the same, and putExtra replaces
                // the previous message under the same key, so each start carries exactly one
                // message.
                intent.setComponent(new ComponentName(info.packageName, info.name))
                        .putExtra(DataMessageCallbackService.EXTRA_CONTENT, message);
                // A new service instance is created for each message; asSubclass throws if the
                // manifest class is not a Service.
                Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
        // ShadowLog holds every line logged during the test, so only the two tags are kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("devlog") || item.tag.equals("mcssdk")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }

        Intent result = new Intent().setComponent(new ComponentName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity"))
                .putExtra("errCode", 0);
        // getActivityInfo throws NameNotFoundException when the manifest has no such component.
        ActivityInfo info = app.getPackageManager().getActivityInfo(result.getComponent(), PackageManager.MATCH_ALL);
        // An activity-alias has no class of its own, so its targetActivity names the class to
        // build.
        String className = info.targetActivity != null ? info.targetActivity : info.name;
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), result).create().get();
        // Shows whether the activity finished itself during create.
        System.out.println(result.getComponent().getClassName() + " -> " + className + " finished: " + activity.isFinishing());
    }
}
