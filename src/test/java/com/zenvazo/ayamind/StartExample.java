/*
 * Prints a sample session instead of asserting anything. It plugs three outputs and two inputs
 * into the shadow AudioManager and calls every plug-in method once, in order. It then unplugs the
 * SCO headset so that the devicesChanged listener prints its event.
 */
package com.zenvazo.ayamind;

import static com.zenvazo.ayamind.AudioDevicePluginTest.device;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.List;

/**
 * The README's start: starts MainActivity under Robolectric, plugs stand-in devices into its
 * AudioManager and plays the page's part through the bridge, printing each answer. Not a test: the
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept in a variable because this is the device unplugged at the end.
        AudioDeviceInfo scoHeadset = device(3, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "BT Headset", false);
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        audio.setOutputDevices(List.of(
                device(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker", false),
                device(2, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Wired Headset", false),
                scoHeadset));
        audio.setInputDevices(List.of(
                device(10, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in Mic", true),
                device(11, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Wired Headset", true)));
        // Registered before any call so the unplug at the end is printed.
        app.addListener("devicesChanged", event -> System.out.println("devicesChanged event: " + event));

        print(app, "listDevices", new JSObject());
        // The wired output pinned here is what getCurrentDevice is expected to report two calls
        // later.
        print(app, "setOutputDevice", new JSObject().put("id", 2));
        print(app, "setInputDevice", new JSObject().put("id", 11));
        print(app, "getCurrentDevice", new JSObject());
        print(app, "debugDump", new JSObject());
        System.out.println("unplugging the Bluetooth headset");
        audio.removeOutputDevice(scoHeadset, true);
        // The removal event is delivered through the main looper, which runs only when idled, so
        // without this line nothing would print.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints rejections too, since app.call answers them as an error object instead of throwing;
     * toString(2) indents the JSON by two spaces.
     */
    private static void print(MainActivity app, String method, JSObject options) throws Exception {
        System.out.println("AudioDevice." + method + "(" + options + ") -> "
                + app.call("AudioDevice", method, options).toString(2));
    }
}
