// Stand-in for a plugin's operation result callback (library internal): an operation reports a
// result or an error with its data and message. ShareChannel records either.
package app.operations;

public interface ResultSink {
    void success(Object result);

    void error(Object data, String message);
}
