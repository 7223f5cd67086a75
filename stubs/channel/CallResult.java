// Stand-in for the Flutter method channel's result callback (MethodChannel.Result): how a method call
// handler answers one call, exactly once.
package channel;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
