/*
 * Exercises AudioDevicePlugin by calling its methods through the bridge of a fresh MainActivity,
 * after filling the shadow AudioManager with mocked speaker, headset, Bluetooth, telephony,
 * microphone and FM devices. Each test then checks both the JSON the call answered and the
 * AudioManager state it left behind. Device ids tie everything together: they are set on the
 * mocks, sent as options and read back from the answers. The page helper turns any rejection into
 * a failure, so tests that expect an error call the bridge directly.
 */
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

    /**
     * The output mocks. Telephony (id 5) is expected only in debugDump. a2dp has a null product
     * name, which listDevices is expected to report as an empty string.
     */
    private final AudioDeviceInfo speaker = device(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker", false);
    private final AudioDeviceInfo wired = device(2, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset", false);
    private final AudioDeviceInfo sco = device(3, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds", false);
    private final AudioDeviceInfo a2dp = device(4, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, null, false);
    private final AudioDeviceInfo telephony = device(5, AudioDeviceInfo.TYPE_TELEPHONY, "Tel", false);
    /**
     * The input mocks. wiredMic shares TYPE_WIRED_HEADSET with the wired output but has its own
     * id, 11. fmTuner, like telephony, is expected only in debugDump.
     */
    private final AudioDeviceInfo mic = device(10, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Mic", true);
    private final AudioDeviceInfo wiredMic = device(11, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset", true);
    private final AudioDeviceInfo fmTuner = device(12, AudioDeviceInfo.TYPE_FM_TUNER, "FM", true);

    /**
     * Kept so the last test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private AudioManager audioManager;
    private ShadowAudioManager shadowAudio;

    /**
     * setup() runs the activity through create, start and resume, so the plug-in is already loaded
     * when the device lists are replaced. Robolectric gives each test a new activity and
     * AudioManager, so every test starts from the same eight devices.
     */
    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        audioManager = app.getSystemService(AudioManager.class);
        shadowAudio = shadowOf(audioManager);
        shadowAudio.setOutputDevices(List.of(speaker, wired, sco, a2dp, telephony));
        shadowAudio.setInputDevices(List.of(mic, wiredMic, fmTuner));
    }

    /**
     * Mocks one AudioDeviceInfo whose isSink is always the negation of isSource, so a headset that
     * both plays and records needs two mocks with separate ids. It is static so StartExample can
     * build its devices the same way.
     */
    static AudioDeviceInfo device(int id, int type, String name, boolean source) {
        AudioDeviceInfo d = mock(AudioDeviceInfo.class);
        when(d.getId()).thenReturn(id);
        when(d.getType()).thenReturn(type);
        when(d.getProductName()).thenReturn(name);
        when(d.isSource()).thenReturn(source);
        when(d.isSink()).thenReturn(!source);
        return d;
    }

    /**
     * Answers the data of a resolved call. A rejected call fails the test, with the rejection
     * message as the assertion text.
     */
    private JSONObject page(String method, JSObject options) throws Exception {
        JSObject answer = app.call("AudioDevice", method, options);
        assertFalse(answer.optString("error"), answer.has("error"));
        return answer.getJSONObject("data");
    }

    private static JSObject id(int id) { return new JSObject().put("id", id); }

    /**
     * Keeps the array's order, so the List.of comparisons below also check the order in which the
     * plug-in lists devices.
     */
    private static List<Integer> ids(JSONArray devices) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) ids.add(devices.getJSONObject(i).getInt("id"));
        return ids;
    }

    /**
     * Of the eight devices, listDevices is expected to leave out telephony (5) and the FM tuner
     * (12). The wired output at index 1 reports kind both while the wired input of the same type
     * is also plugged; the Bluetooth output reports out and the mic reports in. The apiLevel check
     * ties this test to the SDK level it runs at; the API 30 test below covers the other branch of
     * supportsCommunicationDevice.
     */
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

    /**
     * A wired headset is pinned as the communication device without leaving MODE_NORMAL.
     */
    @Test
    public void setOutputDevicePinsAWiredDeviceInNormalMode() throws Exception {
        JSONObject r = page("setOutputDevice", id(2));

        assertTrue(r.getBoolean("success"));
        assertTrue(r.getBoolean("commSet"));
        assertEquals(2, r.getInt("id"));
        assertEquals("Wired Headset", r.getString("typeLabel"));
        assertEquals(AudioManager.MODE_NORMAL, r.getInt("mode"));
        assertEquals("Routed via setCommunicationDevice", r.getString("note"));
        assertSame(wired, audioManager.getCommunicationDevice());
    }

    /**
     * lockCommunicationDevice(true) makes the shadow refuse setCommunicationDevice. The call still
     * resolves with success true, but reports commSet false, mode MODE_IN_COMMUNICATION and a note
     * naming the OS default.
     */
    @Test
    public void setOutputDeviceRetriesARefusedPinInCommunicationMode() throws Exception {
        shadowAudio.lockCommunicationDevice(true);

        JSONObject r = page("setOutputDevice", id(1));

        assertTrue(r.getBoolean("success"));
        assertFalse(r.getBoolean("commSet"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, r.getInt("mode"));
        assertEquals("setCommunicationDevice rejected — OS default", r.getString("note"));
    }

    /**
     * SCO (id 3) is pinned in MODE_IN_COMMUNICATION. Choosing A2DP (id 4) afterwards is expected
     * to undo what earlier choices left behind: the pin, speakerphone (turned on by hand here) and
     * Bluetooth SCO. The call then returns to MODE_NORMAL with commSet false.
     */
    @Test
    public void setOutputDeviceRoutesBluetooth() throws Exception {
        JSONObject r = page("setOutputDevice", id(3));
        assertTrue(r.getBoolean("commSet"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, r.getInt("mode"));
        assertEquals("SCO: routed (mic = BT)", r.getString("note"));
        assertSame(sco, audioManager.getCommunicationDevice());

        audioManager.setSpeakerphoneOn(true);
        r = page("setOutputDevice", id(4));
        assertFalse(r.getBoolean("commSet"));
        assertEquals(AudioManager.MODE_NORMAL, r.getInt("mode"));
        assertNull(audioManager.getCommunicationDevice());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    /**
     * A call without an id clears the pin made just before it. An unknown id is rejected, so that
     * call goes through app.call instead of page, which would fail on the error.
     */
    @Test
    public void setOutputDeviceClearsTheRouteWithoutIdAndRejectsAnUnknownId() throws Exception {
        page("setOutputDevice", id(2));

        JSONObject r = page("setOutputDevice", new JSObject());
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getBoolean("cleared"));
        assertNull(audioManager.getCommunicationDevice());

        assertEquals("Output device not found: 99",
                app.call("AudioDevice", "setOutputDevice", id(99)).getString("error"));
    }

    /**
     * At SDK 30 the plug-in reports no communication-device support and routes with the
     * speakerphone and Bluetooth SCO flags instead. Speaker turns speakerphone on, and A2DP swaps
     * it for SCO. Wired turns both off. Clearing from MODE_IN_COMMUNICATION turns speakerphone off
     * and resets the mode to MODE_NORMAL.
     */
    @Test
    @Config(sdk = 30)
    public void belowApi31SetOutputDeviceFallsBackToSpeakerphoneAndSco() throws Exception {
        assertFalse(page("listDevices", new JSObject()).getBoolean("supportsCommunicationDevice"));

        JSONObject r = page("setOutputDevice", id(1));
        assertEquals(1, r.getInt("id"));
        assertTrue(r.getBoolean("fallback"));
        assertTrue(audioManager.isSpeakerphoneOn());

        page("setOutputDevice", id(4));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isBluetoothScoOn());

        page("setOutputDevice", id(2));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isBluetoothScoOn());

        page("setOutputDevice", id(1));
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertTrue(page("setOutputDevice", new JSObject()).getBoolean("success"));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        assertEquals("Output device not found: 99",
                app.call("AudioDevice", "setOutputDevice", id(99)).getString("error"));
    }

    /**
     * Picking the wired input (id 11) is expected to switch to MODE_IN_COMMUNICATION and pin the
     * wired output (id 2), the output of the same type. When the pin is refused, the call still
     * resolves, with success false, rather than rejecting.
     */
    @Test
    public void setInputDevicePinsTheOutputOfTheSameType() throws Exception {
        JSONObject r = page("setInputDevice", id(11));

        assertTrue(r.getBoolean("success"));
        assertEquals(11, r.getInt("id"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertSame(wired, audioManager.getCommunicationDevice());

        shadowAudio.lockCommunicationDevice(true);
        assertFalse(page("setInputDevice", id(11)).getBoolean("success"));
    }

    /**
     * The built-in mic, an unknown id and a missing id all resolve with success, carry no id and
     * pin nothing. Unlike in setOutputDevice, an unknown id here is not an error.
     */
    @Test
    public void setInputDeviceLeavesOtherInputsToTheOs() throws Exception {
        for (JSObject options : List.of(id(10), id(99), new JSObject())) {
            JSONObject r = page("setInputDevice", options);
            assertTrue(r.getBoolean("success"));
            assertFalse(r.has("id"));
        }
        assertNull(audioManager.getCommunicationDevice());
    }

    /**
     * debugDump is expected to list all eight audio devices, hidden types included, and each USB
     * device with its interfaces. Interface class 1 is labelled Audio, while class 18 has no label
     * and is shown in hex as Class 0x12. The mock's unstubbed getProductName returns null, which
     * is reported as an empty string.
     */
    @Test
    public void debugDumpReportsEveryAudioAndUsbDevice() throws Exception {
        UsbInterface audio = usbInterface(1);
        UsbInterface typeC = usbInterface(18);
        UsbDevice dac = mock(UsbDevice.class);
        when(dac.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(dac.getVendorId()).thenReturn(0x1234);
        when(dac.getProductId()).thenReturn(0x5678);
        when(dac.getInterfaceCount()).thenReturn(2);
        when(dac.getInterface(0)).thenReturn(audio);
        when(dac.getInterface(1)).thenReturn(typeC);
        // The second argument grants permission for the device in the shadow UsbManager.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dac, true);

        JSONObject r = page("debugDump", new JSObject());

        assertEquals(List.of(10, 11, 12), ids(r.getJSONArray("allAudioInputs")));
        assertEquals(List.of(1, 2, 3, 4, 5), ids(r.getJSONArray("allAudioOutputs")));
        JSONObject usb = r.getJSONArray("usbDevices").getJSONObject(0);
        assertEquals("/dev/bus/usb/001/002", usb.getString("deviceName"));
        assertEquals("", usb.getString("productName"));
        assertEquals(0x1234, usb.getInt("vendorId"));
        assertEquals(0x5678, usb.getInt("productId"));
        JSONArray interfaces = usb.getJSONArray("interfaces");
        assertEquals("Audio", interfaces.getJSONObject(0).getString("classLabel"));
        assertEquals("Class 0x12", interfaces.getJSONObject(1).getString("classLabel"));
        assertFalse(r.has("usbError"));
        assertEquals(35, r.getInt("apiLevel"));
        assertTrue(r.has("device"));
    }

    private static UsbInterface usbInterface(int interfaceClass) {
        UsbInterface i = mock(UsbInterface.class);
        when(i.getInterfaceClass()).thenReturn(interfaceClass);
        return i;
    }

    /**
     * An interface lookup that throws is expected to leave usbDevices empty. The exception's
     * toString, its class name and message, is reported as usbError instead of rejecting the call.
     */
    @Test
    public void debugDumpRecordsAFailedUsbListing() throws Exception {
        UsbDevice broken = mock(UsbDevice.class);
        when(broken.getDeviceName()).thenReturn("/dev/bus/usb/001/003");
        when(broken.getInterfaceCount()).thenReturn(1);
        when(broken.getInterface(0)).thenThrow(new IllegalStateException("gone"));
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(broken, true);

        JSONObject r = page("debugDump", new JSObject());

        assertEquals("java.lang.IllegalStateException: gone", r.getString("usbError"));
        assertEquals(0, r.getJSONArray("usbDevices").length());
    }

    /**
     * Before any pin, the answer has no output key; after the wired output is pinned, its id, 2,
     * comes back.
     */
    @Test
    public void getCurrentDeviceAnswersTheCommunicationDevice() throws Exception {
        assertFalse(page("getCurrentDevice", new JSObject()).has("output"));

        page("setOutputDevice", id(2));

        assertEquals(2, page("getCurrentDevice", new JSObject()).getJSONObject("output").getInt("id"));
    }

    /**
     * With notify true, the shadow's add and remove calls deliver device callbacks through the
     * main looper, so the looper is idled before each check. Events are expected in the order of
     * the changes, and none after destroy, so destroying the activity must stop the plug-in's
     * updates.
     */
    @Test
    public void devicesChangedReachesThePageUntilTheAppIsDestroyed() {
        List<String> reasons = new ArrayList<>();
        app.addListener("devicesChanged", event -> reasons.add(event.optString("reason")));

        shadowAudio.addOutputDevice(device(6, AudioDeviceInfo.TYPE_USB_HEADSET, "USB", false), true);
        shadowAudio.removeOutputDevice(wired, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("added", "removed"), reasons);

        controller.pause().stop().destroy();
        shadowAudio.addOutputDevice(wired, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("added", "removed"), reasons);
    }
}
