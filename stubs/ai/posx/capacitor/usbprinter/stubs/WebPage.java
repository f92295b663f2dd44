/*
 * Posts JSON calls to the Bridge's androidBridge interface and reads answers from the script last
 * evaluated on the WebView, numbering callbackIds from 1 per page.
 */
package ai.posx.capacitor.usbprinter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web page that a Capacitor app shows in its WebView: it does what Capacitor's
 * native-bridge.js does there, and no more. Calls go to the "androidBridge" JavaScript interface
 * as JSON messages, and answers and events come back as the script that the native side evaluates.
 */
public class WebPage {

    public final ActivityController<? extends BridgeActivity> app;
    private int lastCallbackId;

    private WebPage(ActivityController<? extends BridgeActivity> app) {
        this.app = app;
    }

    /** Starts the activity under Robolectric, with a WebView package for Bridge's version check. */
    public static WebPage open(Class<? extends BridgeActivity> activity) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new WebPage(Robolectric.buildActivity(activity).setup());
    }

    /** Calls a UsbPrinter method as JavaScript would and returns its answer. */
    public JSObject call(String method, String options) throws JSONException {
        send(method, options);
        return lastMessage();
    }

    /** Adds a listener for a UsbPrinter event and returns the callbackId that its events carry. */
    public String addListener(String eventName) throws JSONException {
        send("addListener", "{\"eventName\":\"" + eventName + "\"}");
        return String.valueOf(lastCallbackId);
    }

    private void send(String method, String options) throws JSONException {
        JSObject message = new JSObject("{\"type\":\"message\",\"pluginId\":\"UsbPrinter\",\"options\":" + options + "}");
        message.put("callbackId", String.valueOf(++lastCallbackId));
        message.put("methodName", method);
        MessageHandler bridge = (MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        idle();
    }

    /**
     * The last message that the native side sent to the page, from window.Capacitor.fromNative(...):
     * an answer ({"callbackId", "success", "data" or "error"}) or an event ({"save": true, ...}).
     */
    public JSObject lastMessage() throws JSONException {
        String script = shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        // Only the latest script is kept, so an answer or event evaluated before it can't be read.
        return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Lets the plugin thread and the main looper run twice over, so that what each hands the other runs too. */
    public static void idle() {
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
