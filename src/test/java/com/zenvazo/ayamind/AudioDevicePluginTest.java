package com.zenvazo.ayamind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

/** Plays the page's part: each job is called through the bridge of the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioDevicePluginTest {

    private final AudioDeviceInfo speaker = device(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker", false);
    private final AudioDeviceInfo wired = device(2, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset", false);
    private final AudioDeviceInfo sco = device(3, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds", false);
    private final AudioDeviceInfo a2dp = device(4, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, null, false);
    private final AudioDeviceInfo telephony = device(5, AudioDeviceInfo.TYPE_TELEPHONY, "Tel", false);
    private final AudioDeviceInfo mic = device(10, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Mic", true);
    private final AudioDeviceInfo wiredMic = device(11, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset", true);
    private final AudioDeviceInfo fmTuner = device(12, 16, "FM", true);

    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private AudioManager audioManager;
    private ShadowAudioManager shadowAudio;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        audioManager = app.getSystemService(AudioManager.class);
        shadowAudio = shadowOf(audioManager);
        shadowAudio.setOutputDevices(List.of(speaker, wired, sco, a2dp, telephony));
        shadowAudio.setInputDevices(List.of(mic, wiredMic, fmTuner));
    }

    static AudioDeviceInfo device(int id, int type, String name, boolean source) {
        AudioDeviceInfo d = mock(AudioDeviceInfo.class);
        when(d.getId()).thenReturn(id);
        when(d.getType()).thenReturn(type);
        when(d.getProductName()).thenReturn(name);
        when(d.isSource()).thenReturn(source);
        when(d.isSink()).thenReturn(!source);
        return d;
    }

    private JSONObject page(String method, JSObject options) throws Exception {
        JSObject answer = app.call("AudioDevice", method, options);
        assertFalse(answer.optString("error"), answer.has("error"));
        return answer.getJSONObject("data");
    }

    private static JSObject id(int id) { return new JSObject().put("id", id); }

    private static List<Integer> ids(JSONArray devices) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) ids.add(devices.getJSONObject(i).getInt("id"));
        return ids;
    }

    @Test
    public void listDevicesAnswersThePluggedDevicesWithoutHiddenTypes() throws Exception {
        JSONObject r = page("listDevices", new JSObject());

        assertEquals(List.of(10, 11), ids(r.getJSONArray("inputs")));
        assertEquals(List.of(1, 2, 3, 4), ids(r.getJSONArray("outputs")));
        JSONObject headset = r.getJSONArray("outputs").getJSONObject(1);
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, headset.getInt("type"));
        assertEquals("Wired Headset", headset.getString("typeLabel"));
        assertEquals("Headset", headset.getString("productName"));
        assertFalse(headset.getBoolean("isSource"));
        assertTrue(headset.getBoolean("isSink"));
        assertEquals("both", headset.getString("kind"));
        assertEquals("", r.getJSONArray("outputs").getJSONObject(3).getString("productName"));
        assertEquals("out", r.getJSONArray("outputs").getJSONObject(3).getString("kind"));
        assertEquals("in", r.getJSONArray("inputs").getJSONObject(0).getString("kind"));
        assertEquals(35, r.getInt("apiLevel"));
        assertTrue(r.getBoolean("supportsCommunicationDevice"));
    }
}
