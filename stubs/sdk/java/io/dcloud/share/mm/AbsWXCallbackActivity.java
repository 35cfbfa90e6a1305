/*
 * Stand-in for DCloud's WeChat share module (served by no registry): the activity WeChat opens with
 * its result. It takes the intent and finishes; WeChat itself is an outside service.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Log.i("AbsWXCallbackActivity", "WeChat result: " + intent.getExtras());
        finish();
    }
}
