/*
 * Runs one printer through the plugin's calls in the order they depend on and prints each answer:
 * permission before connect, connect before print, then status and disconnect. Every call uses id
 * 1002, which the Device shadow derives from /dev/bus/usb/001/002. Unplugging at the end lets
 * deviceDetached reach the page once the loopers are drained.
 */
package ai.posx.capacitor.usbprinter.example;

import ai.posx.capacitor.usbprinter.stubs.Printer;
import ai.posx.capacitor.usbprinter.stubs.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app under Robolectric with a stand-in printer plugged in, and calls UsbPrinter as a web page would. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Printer printer = new Printer("/dev/bus/usb/001/002", 0x0416, 0x5011, "Acme", "Receipt 80", "SN42", true);
        printer.plug();
        WebPage page = WebPage.open(MainActivity.class);
        System.out.println("deviceAttached listener: " + page.addListener("deviceAttached"));
        System.out.println("deviceDetached listener: " + page.addListener("deviceDetached"));
        System.out.println("listDevices: " + page.call("listDevices", "{}"));
        System.out.println("requestPermission: " + page.call("requestPermission", "{\"deviceId\":1002}"));
        System.out.println("connect: " + page.call("connect", "{\"deviceId\":1002}"));
        // ESC @ (initialise), the text, then a line feed.
        System.out.println("print: " + page.call("print", "{\"deviceId\":1002,\"data\":\"1B4048656C6C6F0A\"}"));
        System.out.println("getStatus: " + page.call("getStatus", "{\"deviceId\":1002}"));
        System.out.println("disconnect: " + page.call("disconnect", "{\"deviceId\":1002}"));
        // Signum 1 reads the bytes as one unsigned number, so a leading zero byte would vanish
        // from the hex, but the first byte here is 1B.
        System.out.println("the printer took: " + new java.math.BigInteger(1, printer.printed.toByteArray()).toString(16));
        printer.unplug();
        WebPage.idle();
        System.out.println("deviceDetached: " + page.lastMessage());
    }
}
