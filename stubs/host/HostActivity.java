// Stand-in for the Flutter activity that hosts the engine: onCreate makes the engine's messenger
// (the in-memory app.channel.Messenger) and hands it to configureMessenger, which the app overrides
// to open its channels.
package host;

import android.app.Activity;
import android.os.Bundle;

import app.channel.Messenger;

public class HostActivity extends Activity {
    public Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger();
        configureMessenger(messenger);
    }

    /** Called once from onCreate with the new messenger; empty here. */
    public void configureMessenger(Messenger messenger) {
    }
}
