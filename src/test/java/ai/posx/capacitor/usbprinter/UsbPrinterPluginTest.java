/*
 * Exercises UsbPrinterPlugin through MainActivity's real Bridge under Robolectric. Each test opens
 * the activity with one printer already plugged, sends calls through WebPage and checks the
 * answer, or the last event evaluated back on the page. The stubs' public fields let a test choose
 * the user's answer, fill the printer's buffer or claim its interface, then check what the plugin
 * left behind. Every call and plug drains the loopers, so assertions see finished work.
 */
package ai.posx.capacitor.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.posx.capacitor.usbprinter.example.MainActivity;
import ai.posx.capacitor.usbprinter.stubs.PermissionDialog;
import ai.posx.capacitor.usbprinter.stubs.Printer;
import ai.posx.capacitor.usbprinter.stubs.WebPage;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Drives the plugin as the app joins it: MainActivity's real Bridge, called as the web page calls it. */
@RunWith(RobolectricTestRunner.class)
public class UsbPrinterPluginTest {

    /**
     * Ids follow the Device shadow's bus * 1000 + device rule, so /dev/bus/usb/001/002 is 1002 and
     * 001/003 is 1003; 9 matches no plugged printer.
     */
    private static final String FIRST = "{\"deviceId\":1002}";
    private static final String SECOND = "{\"deviceId\":1003}";
    private static final String UNKNOWN = "{\"deviceId\":9}";

    private Printer printer;
    private WebPage page;

    @Before
    public void start() {
        // These fields are static and outlive a test, so each test resets them.
        PermissionDialog.grants = true;
        PermissionDialog.shown = 0;
        printer = new Printer("/dev/bus/usb/001/002", 0x0416, 0x5011, "Acme", "Receipt 80", "SN42", true);
        printer.plug();
        page = WebPage.open(MainActivity.class);
    }

    /**
     * Fails unless the call succeeded, showing the whole answer in the message; answers without
     * data give an empty object.
     */
    private JSObject data(String method, String options) throws JSONException {
        JSObject answer = page.call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.has("data") ? answer.getJSObject("data") : new JSObject();
    }

    /**
     * Fails if the call succeeded and gives only the error message.
     */
    private String error(String method, String options) throws JSONException {
        JSObject answer = page.call(method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private void assertDevice(JSONObject device, int deviceId, String manufacturer, String product, String serial) throws JSONException {
        assertEquals(deviceId, device.getInt("deviceId"));
        assertEquals(0x0416, device.getInt("vendorId"));
        assertEquals(0x5011, device.getInt("productId"));
        // The name is rebuilt from the id: 1003 gives 1003 / 1000 = 1 and 1003 % 1000 = 3, so
        // /dev/bus/usb/001/003.
        assertEquals(String.format("/dev/bus/usb/%03d/%03d", deviceId / 1000, deviceId % 1000), device.getString("deviceName"));
        assertEquals(manufacturer, device.getString("manufacturerName"));
        assertEquals(product, device.getString("productName"));
        assertEquals(serial, device.getString("serialNumber"));
    }

    /**
     * Only a single-digit device gives the three-digit name that the id rule needs, e.g. 3 gives
     * /dev/bus/usb/001/003, id 1003 and serial SN3.
     */
    private Printer plug(int device, String manufacturer, String product, boolean bulkOut) {
        Printer other = new Printer("/dev/bus/usb/001/00" + device, 0x0416, 0x5011, manufacturer, product, "SN" + device, bulkOut);
        other.plug();
        WebPage.idle();
        return other;
    }

    @Test
    public void listDevicesAnswersWithEveryPluggedPrinter() throws Exception {
        data("requestPermission", FIRST);
        // Because grants is false, 1003's attach dialog is refused, so its serial can't be read
        // and is reported empty, like its null manufacturer and product.
        PermissionDialog.grants = false;
        plug(3, null, null, true);
        var devices = data("listDevices", "{}").getJSONArray("devices");
        assertEquals(2, devices.length());
        for (int i = 0; i < 2; i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.getInt("deviceId") == 1002) assertDevice(device, 1002, "Acme", "Receipt 80", "SN42");
            else assertDevice(device, 1003, "", "", "");
        }
    }

    @Test
    public void requestPermissionAnswersWithTheUsersChoice() throws Exception {
        assertEquals(true, data("requestPermission", FIRST).getBoolean("granted"));
        // Once held, permission is answered without showing the dialog again.
        assertEquals(true, data("requestPermission", FIRST).getBoolean("granted"));
        // The stub counts every request it gets, so the plugin answered the second call without
        // asking.
        assertEquals(1, PermissionDialog.shown);
        PermissionDialog.grants = false;
        plug(3, "Acme", "Receipt 80", true);
        assertEquals(false, data("requestPermission", SECOND).getBoolean("granted"));
        assertEquals("Device not found", error("requestPermission", UNKNOWN));
    }

    @Test
    public void connectOpensOnlyAPermittedPrinterWithABulkOutEndpoint() throws Exception {
        // Without permission, the stub's openDevice gives null.
        assertEquals("Failed to connect", error("connect", FIRST));
        data("requestPermission", FIRST);
        printer.claimed = true; // by another app
        assertEquals("Failed to connect", error("connect", FIRST));
        // The connection opened before the refused claim is closed again.
        assertTrue(printer.closed);
        printer.claimed = false;
        assertEquals(true, data("connect", FIRST).getBoolean("connected"));
        assertTrue(printer.claimed);
        // This interface has no bulk OUT endpoint, so connect fails even though permission is
        // granted.
        plug(3, "Acme", "Receipt 80", false);
        assertEquals(true, data("requestPermission", SECOND).getBoolean("granted"));
        assertEquals("Failed to connect", error("connect", SECOND));
        assertEquals("Device not found", error("connect", UNKNOWN));
    }

    @Test
    public void printSendsTheHexBytesToTheBulkOutEndpoint() throws Exception {
        assertEquals("Not connected or transfer failed", error("print", "{\"deviceId\":1002,\"data\":\"0A\"}"));
        data("requestPermission", FIRST);
        data("connect", FIRST);
        data("print", "{\"deviceId\":1002,\"data\":\"1B40ff0a\"}");
        assertArrayEquals(new byte[] {0x1B, 0x40, (byte) 0xFF, 0x0A}, printer.printed.toByteArray());
        assertEquals("No data", error("print", "{\"deviceId\":1002,\"data\":\"\"}"));
        // An odd number of digits is refused before anything is sent, so the printer still holds 4
        // bytes.
        assertEquals("Failed to print", error("print", "{\"deviceId\":1002,\"data\":\"1B4\"}"));
        assertEquals(4, printer.printed.size());
        // The printer takes one of the two bytes and bulkTransfer returns 1, and the plugin
        // reports that short write as a failure.
        printer.room = 1;
        assertEquals("Not connected or transfer failed", error("print", "{\"deviceId\":1002,\"data\":\"0A0B\"}"));
    }

    @Test
    public void getStatusAndDisconnectFollowTheConnection() throws Exception {
        JSObject before = data("getStatus", FIRST);
        assertEquals("{\"connected\":false,\"deviceName\":\"\",\"serialNumber\":\"\"}", before.toString());
        data("requestPermission", FIRST);
        data("connect", FIRST);
        // Here deviceName holds the product name, not the /dev path that listDevices gives.
        assertEquals("{\"connected\":true,\"deviceName\":\"Receipt 80\",\"serialNumber\":\"SN42\"}",
            data("getStatus", FIRST).toString());
        data("disconnect", FIRST);
        assertTrue(printer.closed);
        assertFalse(printer.claimed);
        assertEquals(before.toString(), data("getStatus", FIRST).toString());
        // A second disconnect with nothing open still succeeds.
        data("disconnect", FIRST);
    }

    @Test
    public void deviceAttachedFollowsThePermissionAnswer() throws Exception {
        String listener = page.addListener("deviceAttached");
        // This plug raises the first dialog, which is granted at once, so the event can carry SN3.
        plug(3, "Acme", "Receipt 80", true);
        assertEquals(1, PermissionDialog.shown);
        assertEquals(listener, page.lastMessage().getString("callbackId"));
        assertDevice(page.lastMessage().getJSObject("data"), 1003, "Acme", "Receipt 80", "SN3");

        PermissionDialog.grants = false;
        Printer delivered = new Printer("/dev/bus/usb/001/004", 0x0416, 0x5011, "Acme", "Receipt 80", "SN4", true);
        // An attach intent delivered to the activity is handled like the broadcast, and the
        // refused dialog leaves the serial empty.
        page.app.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, delivered.device));
        WebPage.idle();
        assertEquals(2, PermissionDialog.shown);
        assertEquals(listener, page.lastMessage().getString("callbackId"));
        assertDevice(page.lastMessage().getJSObject("data"), 1004, "Acme", "Receipt 80", "");

        // Two printers plugged in together: each answer reaches only its own printer's request.
        PermissionDialog.grants = null;
        Printer fifth = plug(5, "Acme", "Receipt 80", true), sixth = plug(6, "Acme", "Receipt 80", true);
        // With grants null, both dialogs stay open until this shadow answers them, in the order
        // chosen here.
        PermissionDialog dialog = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        dialog.answer(fifth.device, true);
        WebPage.idle();
        // 1006's dialog is still open, so this event follows 1005's answer.
        assertDevice(page.lastMessage().getJSObject("data"), 1005, "Acme", "Receipt 80", "SN5");
        dialog.answer(sixth.device, false);
        WebPage.idle();
        // A refusal still sends the event, without a serial.
        assertDevice(page.lastMessage().getJSObject("data"), 1006, "Acme", "Receipt 80", "");
    }

    @Test
    public void deviceDetachedClosesTheConnectionAndKeepsItsSerial() throws Exception {
        String listener = page.addListener("deviceDetached");
        data("requestPermission", FIRST);
        data("connect", FIRST);
        printer.unplug();
        WebPage.idle();
        // After the detach broadcast, the connection is released and closed, and the event still
        // carries SN42.
        assertTrue(printer.closed);
        assertFalse(printer.claimed);
        assertEquals(listener, page.lastMessage().getString("callbackId"));
        assertDevice(page.lastMessage().getJSObject("data"), 1002, "Acme", "Receipt 80", "SN42");
    }

    @Test
    public void destroyStopsEventsDropsPendingPermissionsAndClosesConnections() throws Exception {
        data("requestPermission", FIRST);
        data("connect", FIRST);
        // Leaves 1003's attach dialog open while the activity is destroyed.
        PermissionDialog.grants = null;
        plug(3, "Acme", "Receipt 80", true);
        page.app.pause().stop().destroy();
        assertTrue(printer.closed);
        assertFalse(printer.claimed);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        plug(4, "Acme", "Receipt 80", true);
        // The count stays at 2, from requestPermission for 1002 and 1003's dialog; after destroy,
        // plugging 1004 raises no dialog.
        assertEquals(2, PermissionDialog.shown);
    }
}
