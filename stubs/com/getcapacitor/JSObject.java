// Stand-in for Capacitor's JSObject (Capacitor's Android runtime is not served here): a JSON
// object passed between the page and a plug-in, whose put returns itself and throws nothing checked.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, int value) { return put(name, (Object) value); }

    @Override
    public JSObject put(String name, boolean value) { return put(name, (Object) value); }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // A rejected value throws here; Capacitor's JSObject swallows the exception and
            // returns itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
