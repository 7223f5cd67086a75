/*
 * One method call on the platform channel: the method name in subject and the arguments as the
 * codec decoded them (a Map for named arguments, or any other codec value, or null).
 */
package app.reminder;

import java.util.Map;

public final class NativeRequest {
    /** The method name (a String). */
    public final Object subject;
    public final Object arguments;

    public NativeRequest(String method, Object arguments) {
        this.subject = method;
        this.arguments = arguments;
    }

    /** The value stored under key when arguments is a Map; null otherwise or when absent. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
