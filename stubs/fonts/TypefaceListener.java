// Stand-in for the Flutter engine's font-loading callback: receives a loaded typeface
// (ActionRunnable kind 2 forwards it).
package fonts;

import android.graphics.Typeface;

public interface TypefaceListener {
    void onTypefaceLoaded(Typeface typeface);
}
