/*
 * Stand-in for the uni-app host (DCloud's runtime, which loads this plug-in), for tests and
 * examples: it does the host's part of creating a module from the app's plug-in registration
 * (assets/dcloud_uniplugins.json) and handing it its SDK instance.
 */
package standin;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UniAppHost {
    public static UniModule createModule(Context context, String name) throws Exception {
        String registration;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            registration = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Object group : JSON.parseObject(registration).getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                if ("module".equals(entry.getString("type")) && name.equals(entry.getString("name"))) {
                    UniModule module = (UniModule) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
                    module.setUniSDKInstance(new UniSDKInstance(context));
                    return module;
                }
            }
        }
        throw new IllegalStateException("no module registered as " + name);
    }
}
