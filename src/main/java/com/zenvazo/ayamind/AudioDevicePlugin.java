/*
 * Exposes Android audio routing to a Capacitor web layer: callers can list input and output
 * devices, pin one as the voice output, ask which device is pinned, or pull a raw dump of audio
 * and USB hardware. Each plugin method fetches the AudioManager afresh through am(), turns
 * AudioDeviceInfo objects into JSON with deviceToJson, and resolves the call with a JSObject. The
 * only shared state is the device callback, registered in load and removed in handleOnDestroy,
 * which pushes a devicesChanged event when devices are added or removed. Routing branches on API
 * 31: newer systems use the communication-device API, and older ones toggle speakerphone and
 * Bluetooth SCO.
 */
package com.zenvazo.ayamind;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AudioDevice Capacitor plugin.
 *
 * Lists audio devices and selects the voice chat output:
 *   - Android API 31+ : AudioManager.setCommunicationDevice().
 *   - Older APIs: setSpeakerphoneOn() / setBluetoothScoOn().
 */
@CapacitorPlugin(name = "AudioDevice")
public class AudioDevicePlugin extends Plugin {

    /**
     * Kept as a field so handleOnDestroy can unregister the same instance that load registered; it
     * stays null if load never ran, which the destroy path checks.
     */
    private AudioDeviceCallback deviceCallback;

    @Override
    public void load() {
        super.load();
        // Both callbacks send only a reason string, not the devices involved, so a listener that
        // wants the new device set has to call listDevices afterwards.
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                notifyListeners("devicesChanged", new JSObject().put("reason", "added"));
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                notifyListeners("devicesChanged", new JSObject().put("reason", "removed"));
            }
        };
        try {
            // Callbacks are delivered on the main looper. Any exception from registration is
            // swallowed, so the plugin still loads but devicesChanged events will not fire.
            am().registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
        } catch (Exception ignored) {}
    }

    @Override
    protected void handleOnDestroy() {
        // A failure while unregistering is ignored, so teardown still reaches
        // super.handleOnDestroy.
        try { if (deviceCallback != null) am().unregisterAudioDeviceCallback(deviceCallback); }
        catch (Exception ignored) {}
        super.handleOnDestroy();
    }

    /**
     * Looked up on every call rather than cached, and cast without a null check.
     */
    private AudioManager am() { return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); }

    /**
     * Maps an AudioDeviceInfo type constant to a display name; any type not listed falls back to
     * "Device " followed by the raw number.
     */
    private static String typeLabel(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:       return "Phone Speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:      return "Earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:      return "Wired Headphones";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:         return "Wired Headset";
            case AudioDeviceInfo.TYPE_USB_HEADSET:           return "USB Headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE:            return "USB Microphone";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:         return "USB Accessory";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:         return "Bluetooth (SCO)";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:        return "Bluetooth (A2DP)";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:           return "Phone Mic";
            case AudioDeviceInfo.TYPE_HEARING_AID:           return "Hearing Aid";
            case AudioDeviceInfo.TYPE_HDMI:                  return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:              return "HDMI ARC";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:           return "Line (Analog)";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:          return "Line (Digital)";
            case AudioDeviceInfo.TYPE_DOCK:                  return "Dock";
            case AudioDeviceInfo.TYPE_TELEPHONY:             return "Telephony";
            case AudioDeviceInfo.TYPE_AUX_LINE:              return "Aux Line";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:         return "Remote Submix";
            // The safe speaker is labelled and classed like the built-in speaker, so both show as
            // "Phone Speaker".
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:  return "Phone Speaker";
            case AudioDeviceInfo.TYPE_FM:                    return "FM";
            case AudioDeviceInfo.TYPE_FM_TUNER:              return "FM Tuner";
            case AudioDeviceInfo.TYPE_TV_TUNER:              return "TV Tuner";
            default:                                         return "Device " + t;
        }
    }

    /**
     * Types for which this returns true are dropped from listDevices only; debugDump does not call
     * it, so those types still appear in the dump.
     */
    private static boolean shouldHide(int t) {
        return t == AudioDeviceInfo.TYPE_TELEPHONY ||
               t == AudioDeviceInfo.TYPE_REMOTE_SUBMIX ||
               t == AudioDeviceInfo.TYPE_FM || t == AudioDeviceInfo.TYPE_FM_TUNER ||
               t == AudioDeviceInfo.TYPE_TV_TUNER;
    }

    /**
     * Coarse direction hint derived from the type alone: only the built-in mic is "in", the listed
     * speakers, earpiece, HDMI, A2DP and dock are "out", and every other type, including wired and
     * USB headsets and SCO, is "both", whatever isSource or isSink say for the actual device.
     */
    private static String kind(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:    return "in";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_HDMI: case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_DOCK:     return "out";
            default:                             return "both";
        }
    }

    /**
     * productName becomes an empty string when the system reports none; isSource and isSink come
     * from the device itself, while kind and typeLabel are computed from its type.
     */
    private JSObject deviceToJson(AudioDeviceInfo d) {
        JSObject o = new JSObject();
        o.put("id",          d.getId());
        o.put("type",        d.getType());
        o.put("typeLabel",   typeLabel(d.getType()));
        o.put("productName", d.getProductName() != null ? d.getProductName().toString() : "");
        o.put("isSource",    d.isSource());
        o.put("isSink",      d.isSink());
        o.put("kind",        kind(d.getType()));
        return o;
    }

    @PluginMethod
    public void listDevices(PluginCall call) {
        AudioManager am = am();
        JSArray inputs  = new JSArray();
        JSArray outputs = new JSArray();

        // Inputs and outputs are queried separately, so a device type with both an input and an
        // output port can show up in both arrays.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS))
            if (!shouldHide(d.getType())) inputs.put(deviceToJson(d));

        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (!shouldHide(d.getType())) outputs.put(deviceToJson(d));

        JSObject ret = new JSObject();
        ret.put("inputs",  inputs);
        ret.put("outputs", outputs);
        ret.put("apiLevel", Build.VERSION.SDK_INT);
        // Tells the caller which branch setOutputDevice will take: true on API 31 (S) and above,
        // where the communication-device API is used.
        ret.put("supportsCommunicationDevice", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
        call.resolve(ret);
    }

    @PluginMethod
    public void setOutputDevice(PluginCall call) {
        // A missing id means "clear the choice and return to the system default"; otherwise it is
        // matched against AudioDeviceInfo ids.
        Integer id = call.getInt("id");
        AudioManager am = am();
        // Mode is reset to normal at the start of every call; only the branches below that need it
        // raise it to MODE_IN_COMMUNICATION.
        am.setMode(AudioManager.MODE_NORMAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (id == null) {
                // Clear BT-SCO pin + communication device → OS default
                try { am.stopBluetoothSco(); am.setBluetoothScoOn(false); } catch (Exception ignored) {}
                // The reply carries cleared: true and no commSet, since nothing was pinned.
                am.clearCommunicationDevice();
                JSObject r = new JSObject(); r.put("success", true); r.put("cleared", true);
                call.resolve(r); return;
            }
            // Linear search of current outputs by id; the int comparison unboxes id, which is
            // non-null here because the null case has already returned.
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getId() != id) continue;
                int t = d.getType();
                boolean commSet = false;
                String note;

                // A2DP is not pinned as a communication device: SCO, speakerphone and any pinned
                // device are switched off and mode stays normal, so commSet remains false in the
                // reply.
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    // Natural OS routing: stop SCO, let STREAM_MUSIC go to A2DP
                    try {
                        am.stopBluetoothSco();
                        am.setBluetoothScoOn(false);
                        am.setSpeakerphoneOn(false);
                        am.clearCommunicationDevice();
                        am.setMode(AudioManager.MODE_NORMAL);
                    } catch (Exception ignored) {}
                    note = "A2DP: routing via STREAM_MUSIC (natural OS routing)";
                } else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    // BT-SCO: MODE_IN_COMMUNICATION + pin as comm device
                    try {
                        // For SCO the mode is raised before pinning, and the boolean from
                        // setCommunicationDevice becomes commSet and selects the note.
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        commSet = am.setCommunicationDevice(d);
                    } catch (Exception ignored) {}
                    note = commSet ? "SCO: routed (mic = BT)" : "SCO rejected by OS";
                } else {
                    // Wired / USB / earpiece / speaker: pin as comm device
                    try { am.stopBluetoothSco(); am.setBluetoothScoOn(false); } catch (Exception ignored) {}
                    // First attempt runs in the normal mode set at the top; only if the system
                    // refuses is the mode raised to MODE_IN_COMMUNICATION and the same device
                    // tried again. A wired headset accepted on the first try, for example, reports
                    // MODE_NORMAL in the reply.
                    try { commSet = am.setCommunicationDevice(d); } catch (Exception ignored) {}
                    if (!commSet) {
                        try {
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            commSet = am.setCommunicationDevice(d);
                        } catch (Exception ignored) {}
                    }
                    note = commSet ? "Routed via setCommunicationDevice"
                                   : "setCommunicationDevice rejected — OS default";
                }

                JSObject r = new JSObject();
                // success is true whenever the device was found, even if pinning was rejected;
                // commSet and note show whether routing actually changed.
                r.put("success", true);
                r.put("id", id); r.put("type", t);
                r.put("typeLabel", typeLabel(t));
                r.put("commSet", commSet);
                // Reports the mode actually left set, which differs by branch and by whether the
                // retry was needed.
                r.put("mode", am.getMode());
                r.put("note", note);
                call.resolve(r); return;
            }
            // Reached only when no current output has the id, for example if the device was
            // unplugged after listDevices.
            call.reject("Output device not found: " + id);
        } else {
            // ── API < 31 fallback: speakerphone / BT-SCO ──────────────────
            if (id == null) {
                // Undoes both toggles this older branch can set and returns to normal mode; the
                // reply carries fallback: true instead of cleared.
                am.setSpeakerphoneOn(false); am.stopBluetoothSco();
                am.setBluetoothScoOn(false); am.setMode(AudioManager.MODE_NORMAL);
                JSObject r = new JSObject(); r.put("success", true); r.put("fallback", true);
                call.resolve(r); return;
            }
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getId() != id) continue;
                int t = d.getType();
                // On older APIs both Bluetooth types take the SCO path, unlike the API 31+ branch
                // where A2DP turns SCO off.
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    am.setSpeakerphoneOn(false); am.startBluetoothSco(); am.setBluetoothScoOn(true);
                } else if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) {
                    am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setSpeakerphoneOn(true);
                } else {
                    // Any other type, such as wired or USB, switches both SCO and speakerphone off
                    // and leaves routing to the system default.
                    am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setSpeakerphoneOn(false);
                }
                // There is no commSet or note here: the calls above give no result to check, so
                // the reply only confirms that the device was found.
                JSObject r = new JSObject(); r.put("success", true); r.put("fallback", true); r.put("id", id);
                call.resolve(r); return;
            }
            call.reject("Output device not found: " + id);
        }
    }

    @PluginMethod
    public void setInputDevice(PluginCall call) {
        // On API 31+ the input follows the communication device; otherwise input routing is left to the OS.
        Integer id = call.getInt("id");
        // Routing is attempted only on API 31+ with an id; every other case, including an id that
        // matches no input, falls through to the generic success reply below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && id != null) {
            AudioManager am = am();
            // Find the output type matching this input and pin communication device
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (d.getId() != id) continue;
                for (AudioDeviceInfo out : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    // The first output whose type equals the chosen input's type is pinned.
                    // Choosing a Bluetooth SCO mic, for example, pins the first SCO output, while
                    // choosing the built-in mic finds no output of that type, so the loop ends and
                    // the generic reply is sent.
                    if (out.getType() == d.getType()) {
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        boolean ok = am.setCommunicationDevice(out);
                        // success here is the result of setCommunicationDevice, unlike the
                        // fallback reply below, which always reports true.
                        JSObject r = new JSObject(); r.put("success", ok); r.put("id", id);
                        r.put("note", "Input follows communication device");
                        call.resolve(r); return;
                    }
                }
            }
        }
        JSObject r = new JSObject();
        r.put("success", true);
        r.put("note", "Input routing handled by OS; plug USB mic or enable BT headset before starting call");
        call.resolve(r);
    }

    @PluginMethod
    public void debugDump(PluginCall call) {
        // Nothing is filtered by shouldHide, so every device the AudioManager reports is included,
        // under different keys from listDevices.
        JSObject out = new JSObject();

        JSArray allInputs = new JSArray();
        for (AudioDeviceInfo d : am().getDevices(AudioManager.GET_DEVICES_INPUTS))
            allInputs.put(deviceToJson(d));
        out.put("allAudioInputs", allInputs);

        JSArray allOutputs = new JSArray();
        for (AudioDeviceInfo d : am().getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            allOutputs.put(deviceToJson(d));
        out.put("allAudioOutputs", allOutputs);

        JSArray usbList = new JSArray();
        // Any USB failure is caught and reported as usbError, while the audio lists above and any
        // USB entries already collected are still returned.
        try {
            UsbManager usb = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usb != null) {
                for (UsbDevice d : usb.getDeviceList().values()) {
                    JSObject u = new JSObject();
                    u.put("deviceName",        d.getDeviceName());
                    u.put("productName",       d.getProductName()      != null ? d.getProductName()      : "");
                    u.put("manufacturerName",  d.getManufacturerName() != null ? d.getManufacturerName() : "");
                    u.put("vendorId",          d.getVendorId());
                    u.put("productId",         d.getProductId());
                    u.put("deviceClass",       d.getDeviceClass());
                    u.put("deviceSubclass",    d.getDeviceSubclass());
                    u.put("deviceProtocol",    d.getDeviceProtocol());
                    JSArray ifaces = new JSArray();
                    // Each interface is listed with its raw class, subclass and protocol codes,
                    // plus a readable label from usbClassLabel.
                    for (int i = 0; i < d.getInterfaceCount(); i++) {
                        UsbInterface iface = d.getInterface(i);
                        JSObject jo = new JSObject();
                        jo.put("id",             iface.getId());
                        jo.put("class",          iface.getInterfaceClass());
                        jo.put("subclass",       iface.getInterfaceSubclass());
                        jo.put("protocol",       iface.getInterfaceProtocol());
                        jo.put("classLabel",     usbClassLabel(iface.getInterfaceClass()));
                        ifaces.put(jo);
                    }
                    u.put("interfaces", ifaces);
                    usbList.put(u);
                }
            }
        } catch (Exception e) {
            out.put("usbError", e.toString());
        }
        out.put("usbDevices", usbList);

        out.put("apiLevel", Build.VERSION.SDK_INT);
        out.put("device",   Build.MODEL);
        call.resolve(out);
    }

    /**
     * Unlisted class codes are shown in hex; for example, c = 66 yields "Class 0x42".
     */
    private static String usbClassLabel(int c) {
        switch (c) {
            case UsbConstants.USB_CLASS_AUDIO:               return "Audio";
            case UsbConstants.USB_CLASS_COMM:                return "Communications";
            case UsbConstants.USB_CLASS_HID:                 return "HID";
            case UsbConstants.USB_CLASS_PHYSICA:             return "Physical";
            case UsbConstants.USB_CLASS_STILL_IMAGE:         return "Image";
            case UsbConstants.USB_CLASS_PRINTER:             return "Printer";
            case UsbConstants.USB_CLASS_MASS_STORAGE:        return "Mass Storage";
            case UsbConstants.USB_CLASS_HUB:                 return "Hub";
            case UsbConstants.USB_CLASS_CDC_DATA:            return "CDC-Data";
            case UsbConstants.USB_CLASS_CSCID:               return "Smart Card";
            case UsbConstants.USB_CLASS_VIDEO:               return "Video";
            case 220:                                        return "Diagnostic";
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER: return "Wireless Controller";
            case UsbConstants.USB_CLASS_MISC:                return "Miscellaneous";
            case UsbConstants.USB_CLASS_APP_SPEC:            return "Application Specific";
            case UsbConstants.USB_CLASS_VENDOR_SPEC:         return "Vendor Specific";
            default:                                         return "Class 0x" + Integer.toHexString(c);
        }
    }

    @PluginMethod
    public void getCurrentDevice(PluginCall call) {
        JSObject ret = new JSObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only API 31+ can report a pinned device; when none is pinned, or on older APIs, the
            // reply is an empty object with no output key.
            AudioDeviceInfo d = am().getCommunicationDevice();
            if (d != null) ret.put("output", deviceToJson(d));
        }
        call.resolve(ret);
    }
}
