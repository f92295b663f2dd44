/*
 * Bridges Capacitor JavaScript calls and Android USB broadcasts to one UsbPrinter instance created
 * in load. Attach events, from the registered receiver or from an intent delivered to the
 * activity, first ask for USB permission and then emit "deviceAttached" with the serial number.
 * Detach events close any open connection and emit "deviceDetached". Plugin methods take a
 * "deviceId" option, default -1, and resolve or reject every call, with print taking its bytes as
 * a hex string. handleOnDestroy unregisters the receiver, drops pending permission receivers and
 * closes every connection.
 */
package ai.posx.capacitor.usbprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "UsbPrinter")
public class UsbPrinterPlugin extends Plugin {

    /**
     * Set in load; every other method here uses it without a null check.
     */
    private UsbPrinter implementation;
    private BroadcastReceiver usbReceiver;

    @Override
    public void load() {
        implementation = new UsbPrinter(getContext());

        // Registered for both attach and detach actions, so the action is checked inside to pick
        // the path; intents without a device extra are dropped.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) return;

                JSObject data = deviceToJs(device);

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    // The serial saved at connect time is read first, because disconnect on the
                    // next line removes that entry; with no connection, the device is asked
                    // directly and gives "" when the serial is unavailable or not permitted.
                    UsbPrinter.DeviceConnection conn = implementation.getConnection(device.getDeviceId());
                    data.put("serialNumber", conn != null ? conn.serialNumber : implementation.getSerialNumber(device));
                    implementation.disconnect(device.getDeviceId());
                    notifyListeners("deviceDetached", data);
                } else {
                    // The granted flag is ignored, so "deviceAttached" is emitted even when
                    // permission is denied; the serial is read only after the answer, and is "" if
                    // it cannot be read.
                    implementation.requestPermission(context, device, granted -> {
                        data.put("serialNumber", implementation.getSerialNumber(device));
                        notifyListeners("deviceAttached", data);
                    });
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // An attach intent delivered to the activity gets the same permission-then-event handling
        // as the broadcast path above.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;

            JSObject data = deviceToJs(device);
            implementation.requestPermission(getContext(), device, granted -> {
                data.put("serialNumber", implementation.getSerialNumber(device));
                notifyListeners("deviceAttached", data);
            });
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (usbReceiver != null) {
            getContext().unregisterReceiver(usbReceiver);
            // Cleared so a repeated destroy does not unregister the same receiver twice, which
            // Android rejects with an exception.
            usbReceiver = null;
        }
        // Pending permission receivers are unregistered before connections close, so no permission
        // callback runs after teardown.
        implementation.releasePermissionReceivers(getContext());
        implementation.disconnectAll();
        super.handleOnDestroy();
    }

    private JSObject deviceToJs(UsbDevice device) {
        JSObject obj = new JSObject();
        obj.put("deviceId", device.getDeviceId());
        obj.put("vendorId", device.getVendorId());
        obj.put("productId", device.getProductId());
        obj.put("deviceName", device.getDeviceName());
        // Missing names become "" so JavaScript always receives strings.
        obj.put("manufacturerName", device.getManufacturerName() != null ? device.getManufacturerName() : "");
        obj.put("productName", device.getProductName() != null ? device.getProductName() : "");
        return obj;
    }

    @PluginMethod
    public void listDevices(PluginCall call) {
        try {
            List<UsbDevice> devices = implementation.listDevices();
            JSArray arr = new JSArray();
            for (UsbDevice d : devices) {
                JSObject obj = deviceToJs(d);
                obj.put("serialNumber", implementation.getSerialNumber(d));
                arr.put(obj);
            }
            JSObject result = new JSObject();
            result.put("devices", arr);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to list devices", e);
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            UsbDevice device = implementation.findDevice(deviceId);
            if (device == null) {
                call.reject("Device not found");
                return;
            }
            // The call is resolved inside the callback, immediately when permission is already
            // held; a denial resolves with granted false rather than rejecting.
            implementation.requestPermission(getContext(), device, granted -> {
                JSObject result = new JSObject();
                result.put("granted", granted);
                call.resolve(result);
            });
        } catch (Exception e) {
            call.reject("Failed to request permission", e);
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            UsbDevice device = implementation.findDevice(deviceId);
            if (device == null) {
                call.reject("Device not found");
                return;
            }
            // Returns true without reopening when the device already has a stored connection.
            if (!implementation.connect(device)) {
                call.reject("Failed to connect");
                return;
            }
            JSObject result = new JSObject();
            result.put("connected", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to connect", e);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            // An id with no stored connection is a no-op, and the call still resolves.
            implementation.disconnect(deviceId);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to disconnect", e);
        }
    }

    @PluginMethod
    public void print(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            // Data arrives as a hex string. Odd-length or non-hex input throws inside hexToBytes
            // and is rejected by the catch below.
            String hexData = call.getString("data", "");
            // Rejected here because hexToBytes("") returns an empty array, which would otherwise
            // go to a zero-length transfer.
            if (hexData.isEmpty()) {
                call.reject("No data");
                return;
            }
            byte[] bytes = UsbPrinter.hexToBytes(hexData);
            // A false result covers both a missing connection and a bulk transfer that sent fewer
            // bytes than given, for example 3 of 4, or that timed out after 10 seconds.
            if (implementation.print(deviceId, bytes)) {
                call.resolve();
            } else {
                call.reject("Not connected or transfer failed");
            }
        } catch (Exception e) {
            call.reject("Failed to print", e);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            UsbPrinter.DeviceConnection conn = implementation.getConnection(deviceId);
            JSObject result = new JSObject();
            // Reports only whether a connection is stored; a detach removes it, so a detached
            // device reads as not connected.
            result.put("connected", conn != null);
            result.put("deviceName", conn != null ? conn.deviceName : "");
            result.put("serialNumber", conn != null ? conn.serialNumber : "");
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to get status", e);
        }
    }
}
