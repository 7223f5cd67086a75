/*
 * One method call on the platform channel: the method name and the arguments as the
 * codec decoded them (a Map for named arguments, or any other codec value, or null).
 */
package app.reminder;

import java.util.Map;

public final class NativeRequest {
    public final String method;
    public final Object arguments;

    public NativeRequest(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value stored under key when arguments is a Map; null otherwise or when absent. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
