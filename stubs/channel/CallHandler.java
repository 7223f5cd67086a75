// Stand-in for the Flutter method channel's call handler (MethodChannel.MethodCallHandler).
package channel;

import app.reminder.NativeRequest;

public interface CallHandler {
    void onMethodCall(NativeRequest call, CallResult result);
}
