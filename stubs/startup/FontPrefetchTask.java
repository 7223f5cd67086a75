// Stand-in for the Flutter loader's font prefetch step: DispatchRunnable kind 4 reaches the
// engine bridge through loader.flutterJNI.
package startup;

import io.flutter.embedding.engine.FlutterJNI;

public class FontPrefetchTask {
    public final Loader loader;

    public FontPrefetchTask(Loader loader) {
        this.loader = loader;
    }

    // Stand-in for the Flutter loader: the engine bridge it starts the engine with.
    public static class Loader {
        public final FlutterJNI flutterJNI;

        public Loader(FlutterJNI flutterJNI) {
            this.flutterJNI = flutterJNI;
        }
    }
}
