/*
 * Hosts UsbPrinterPlugin in a Capacitor BridgeActivity so that the tests reach it through a real
 * Bridge.
 */
package ai.posx.capacitor.usbprinter.example;

import android.os.Bundle;

import ai.posx.capacitor.usbprinter.UsbPrinterPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

/** The host app's activity, as a Capacitor app has it: the plugin is registered before the Bridge starts. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(UsbPrinterPlugin.class);
        // Robolectric's WebView, which stands in for the phone's, can't look up service workers.
        config = new CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create();
        // Both the plugin and config are set before this call, which builds the Bridge from them.
        super.onCreate(savedInstanceState);
    }
}
