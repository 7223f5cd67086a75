// Stand-in for the url_launcher plugin's in-app web view screen; PackageEventReceiver finishes it
// on the close action, for which it registers while it lives.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import app.reminder.PackageEventReceiver;

public class WebViewActivity extends Activity {
    private final PackageEventReceiver closeReceiver = new PackageEventReceiver(this, 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(closeReceiver, new IntentFilter("close action"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
