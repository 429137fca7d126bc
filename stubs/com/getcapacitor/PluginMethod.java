// Stand-in for Capacitor's PluginMethod (Capacitor's Android runtime is not served here): marks a
// plug-in method that the page may call through the bridge.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Capacitor's PluginMethod also has a returnType element; this stub has none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
