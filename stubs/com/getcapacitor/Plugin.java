// Stand-in for Capacitor's Plugin (Capacitor's Android runtime is not served here): the base of a
// plug-in that BridgeActivity creates, loads and tears down.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    BridgeActivity bridge;

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() { return bridge; }

    protected void notifyListeners(String eventName, JSObject data) { bridge.notifyListeners(eventName, data); }
}
