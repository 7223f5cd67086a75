// Stand-in for the Flutter key event channel's reply listener: receives the Dart side's decoded
// reply to a key event message.
package channel;

public interface KeyResultListener {
    void onKeyResult(Object reply);
}
