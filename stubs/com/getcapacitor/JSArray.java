// Stand-in for Capacitor's JSArray (Capacitor's Android runtime is not served here): a JSON array
// passed between the page and a plug-in.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Capacitor's JSArray adds helpers such as toList; this stub adds nothing to JSONArray.
 */
public class JSArray extends JSONArray {}
