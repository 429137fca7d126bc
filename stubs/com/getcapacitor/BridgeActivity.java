// Stand-in for Capacitor's BridgeActivity (Capacitor's Android runtime and its WebView are not
// served here): an Activity that creates, loads and tears down the registered plug-ins, and the
// bridge through which the page calls their methods and listens to their events.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Unlike Capacitor's BridgeActivity, this stub builds no WebView or Bridge and creates the
 * plug-ins itself in onCreate. The page's part is played by call, which invokes a method
 * synchronously and reads its answer at once, and by addListener, whose Java listeners get events
 * on the caller's thread.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    /**
     * The page's call of a plug-in method: answers {"data": what it resolved} or {"error": the
     * message it rejected with}.
     */
    public JSObject call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException ignored) {}
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Unknown plugin method: " + pluginName + "." + methodName);
        } else {
            try {
                method.invoke(plugin, call);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return call.rejected != null ? new JSObject().put("error", call.rejected)
                                     : new JSObject().put("data", call.resolved);
    }

    /** The page's listener for a plug-in event. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) listener.accept(data);
    }
}
