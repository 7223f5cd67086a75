// Stand-in for the Flutter key event responder's callback: told whether the framework handled a key.
package input;

public interface KeyEventCallback {
    void onHandled(boolean handled);
}
