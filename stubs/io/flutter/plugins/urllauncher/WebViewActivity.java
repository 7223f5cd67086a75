// Stand-in for the url_launcher plugin's in-app web view screen; PackageEventReceiver finishes it
// on the close action.
package io.flutter.plugins.urllauncher;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
