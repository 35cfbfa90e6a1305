/*
 * Stand-in for the uni-app host (DCloud's runtime, which loads this plug-in), for tests and
 * examples: it does the host's part of creating a module from the app's plug-in registration
 * (assets/dcloud_uniplugins.json), handing it its SDK instance, and calling its methods as a
 * script does.
 */
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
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

    /**
     * A method marked to run on the UI thread is posted there and gives the script nothing back;
     * any other runs at once and returns its value to the script.
     */
    public static Object call(UniModule module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod mark = method.getAnnotation(UniJSMethod.class);
            if (mark != null && method.getName().equals(name)) {
                if (!mark.uiThread()) {
                    return method.invoke(module, args);
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        method.invoke(module, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return null;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
