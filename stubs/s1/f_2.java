// Stand-in for the shared_preferences plugin's holder of the app's SharedPreferences (the
// "FlutterSharedPreferences" file): a() gives them.
package s1;

import android.content.Context;
import android.content.SharedPreferences;

public final class f_2 {
    public final Context context;

    public f_2(Context context) {
        this.context = context;
    }

    public SharedPreferences a() {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }
}
