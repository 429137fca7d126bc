/*
 * Starts the app's bridge activity with AudioDevicePlugin registered before super.onCreate, which
 * creates and loads the registered plug-ins.
 */
package com.zenvazo.ayamind;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AudioDevicePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
