package hu.alvavan.connect;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    // Start: the registered channel answers androidSdk, unknown (and hash-colliding) methods and readDiagnostics.
    @Test
    public void channelAnswersTheDartSide() throws Exception {
        DartSide dart = new DartSide(null);
        assertEquals("success 35", dart.call("androidSdk", null).toString());
        assertEquals("notImplemented", dart.call("noSuchMethod", null).kind);
        assertEquals("notImplemented", dart.call("bOdroidSdk", null).kind); // same hashCode as androidSdk
        JSONArray log = new JSONArray((String) dart.call("readDiagnostics", null).value);
        assertEquals("build_started", log.getJSONObject(0).getString("code"));
    }

    // Start: a launch intent carrying an invite link sends incomingBackupReady to the Dart side.
    @Test
    public void inviteLinkAtLaunchNotifiesDart() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_VIEW,
                Uri.parse("alvavan-connect://invite/open?data=s1.AAAAAAAAAAAAAAAA.BBBBBBBBBBBBBBBBBBBBBB")));
        dart.settle(100);
        assertEquals(1, dart.toDart.size());
        assertEquals("incomingBackupReady", dart.toDart.get(0).method);
    }
}
