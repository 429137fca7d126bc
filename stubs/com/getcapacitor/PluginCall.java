// Stand-in for Capacitor's PluginCall (Capacitor's Android runtime is not served here): one call
// from the page, with its options, and the answer the plug-in resolved or rejected.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    JSObject resolved;
    String rejected;

    PluginCall(JSObject data) { this.data = data; }

    /** The option as an integer, or null when it is missing or not a number. */
    public Integer getInt(String name) {
        Object value = data.opt(name);
        // Any Number is truncated to int here; Capacitor gives null unless the value is an
        // Integer.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public void resolve(JSObject data) { resolved = data; }

    public void reject(String message) { rejected = message; }
}
