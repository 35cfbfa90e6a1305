package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UniAppHost;
import standin.UsbLabelPrinter;

/**
 * Plays the uni-app host: reads the app's plug-in registration, creates the module it names, gives
 * it the app's context, attaches the stand-in USB printer and calls printMedical and hasPAD as
 * JavaScript would. The label comes from -Dlabel='{...}'.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintMedicalExample {
    /**
     * Used when -Dlabel is not given; a codeType of 0 selects a QR code instead of a barcode.
     */
    private static final String DEFAULT_LABEL = "{\"departmentName\":\"科室：内科\",\"time\":\"时间：2026-12-13 10:30\","
            + "\"type\":\"类别：感染性废物\",\"weight\":\"重量：2.5kg\",\"personName\":\"交接人：张三\","
            + "\"code\":\"YF20261213001\",\"codeType\":0}";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The module is looked up by the name the app's plug-in registration gives it.
        UniModule module = UniAppHost.createModule(app, "GainschaModule");
        UsbLabelPrinter printer = new UsbLabelPrinter();
        printer.plugIn(app);

        JSONObject options = JSON.parseObject(System.getProperty("label", DEFAULT_LABEL));
        StringBuilder result = new StringBuilder();
        // Every callback result is appended to one builder, so several results would run together.
        UniAppHost.call(module, "printMedical", options, (UniJSCallback) result::append);
        // The main looper is idled first, so callbacks posted to it have run before the result is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printMedical callback: " + result);
        System.out.println("label commands:\n" + printer.getReceivedText());
        // hasPAD is called without a callback, and its return value is printed.
        System.out.println("hasPAD: " + UniAppHost.call(module, "hasPAD"));
    }
}
