// Stand-in for the Flutter engine's native bridge: log(message) logs, prefetchDefaultFontManager
// warms the engine's font manager (here it only records that it ran).
package io.flutter.embedding.engine;

import android.util.Log;

public class FlutterJNI {
    public boolean fontManagerPrefetched;

    public static void log(String message) {
        Log.i("flutter", message);
    }

    public void prefetchDefaultFontManager() {
        fontManagerPrefetched = true;
    }
}
