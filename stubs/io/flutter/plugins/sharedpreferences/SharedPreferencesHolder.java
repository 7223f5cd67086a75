// Stand-in for the shared_preferences plugin's holder of the app's SharedPreferences (the
// "FlutterSharedPreferences" file): getPreferences() gives them.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesHolder {
    public final Context context;

    public SharedPreferencesHolder(Context context) {
        this.context = context;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }
}
