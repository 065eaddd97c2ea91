/*
 * Base for the Robolectric tests: before each test it builds and resumes MainActivity, finds its
 * WebView and clears the scripts recorded during startup. Tests act as the page by posting JSON
 * through the NaliAndroid interface (call, postRaw). They read the app's replies by parsing the
 * nali-native dispatch scripts that the RecordingWebView shadow captured (events, summary). Bridge
 * work is posted to the main looper, so call and events idle it first. events also clears the
 * recorded scripts, so each read sees only what happened since the previous one.
 */
package cc.zalsato.nali;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognitionService;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to it as its page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.RecordingWebView.class)
public abstract class AppTestCase {
    /** A WebView shadow that keeps every script the app evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds every script in order. It is cleared in start and by each events() read, so it
         * only holds scripts since the last read.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegates, so getLastEvaluatedJavascript and its callback keep working for
            // tests that answer the callback directly.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Prefix of every event script. events() strips it and the trailing four characters "}));",
     * which close detail, CustomEvent and dispatchEvent, leaving the detail object as JSON text.
     */
    private static final String EVENT = "window.dispatchEvent(new CustomEvent('nali-native',{detail:";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    /**
     * Counter behind generated request ids. Each test runs on a fresh instance, so the first call
     * of a test is always named method-1.
     */
    private int nextId;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible, so the page load and any
        // startup scripts have already happened here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the layout MainActivity builds: a container set as content view, with the
        // WebView as its first child. StartTest pads-checks that same container.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Startup scripts are dropped so a test's events() only sees what the test caused.
        scripts().clear();
    }

    /**
     * Minimal GET request handed straight to the WebView or service worker clients. mainFrame
     * decides whether it counts as a top-level navigation, which changes how
     * shouldOverrideUrlLoading answers.
     */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the whole response stream as UTF-8 and closes it. It expects a response with a
     * non-null data stream.
     */
    protected static String body(WebResourceResponse response) throws Exception {
        try (InputStream stream = response.getData()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** A device with a speech recognizer, and with the microphone granted when asked. */
    protected void recognizerAvailable(boolean microphone) {
        // Recognition availability is looked up through services answering the RecognitionService
        // intent, so adding one with that filter makes the device report a recognizer.
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(
                service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Without this grant, listen first has to ask for RECORD_AUDIO, as
        // listenAsksForTheMicrophone exercises.
        if (microphone) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Answers the last permission request as the user would, granting or denying all it asked. */
    protected void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same result code.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        // The shadow grant is set before the callback so that later permission checks agree with
        // the answer delivered.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    protected RecordingWebView web() {
        return Shadow.extract(webView);
    }

    protected List<String> scripts() {
        return web().scripts;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a raw message through the NaliAndroid bridge, as the page's script does; the main looper runs it. */
    protected void postRaw(String message) throws Exception {
        // The object the activity registered under that name. Only Object is known here, so
        // postMessage is found and invoked by reflection.
        Object bridge = web().getJavascriptInterface("NaliAndroid");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // Lets the call through even if the interface class itself is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
    }

    /** Sends {requestId, method, payload} and returns the requestId used. */
    protected String call(String method, String payload) throws Exception {
        // Ids look like "listen-3": the method name plus the per-test counter, preincremented so
        // the first is 1.
        String requestId = method + "-" + ++nextId;
        // payload is spliced in raw, so it must already be JSON text.
        postRaw("{\"requestId\":\"" + requestId + "\",\"method\":\"" + method
                + "\",\"payload\":" + payload + "}");
        // Runs the posted work so replies are already recorded when call returns.
        idle();
        return requestId;
    }

    /** The nali-native events sent since the last call, read back from the evaluated scripts. */
    protected List<JSONObject> events() throws JSONException {
        // Idles first so replies posted from callbacks are recorded before reading.
        idle();
        List<JSONObject> events = new ArrayList<>();
        for (String script : scripts()) {
            if (!script.startsWith(EVENT)) continue;
            events.add(new JSONObject(script.substring(EVENT.length(), script.length() - "}));".length())));
        }
        scripts().clear();
        return events;
    }

    /** The events as "requestId event data-or-error-code" lines, for short assertions. */
    protected List<String> summary() throws JSONException {
        List<String> lines = new ArrayList<>();
        for (JSONObject event : events()) {
            JSONObject error = event.optJSONObject("error");
            // An error's code wins over data. For example,
            // {"requestId":"speak-2","event":"error","error":{"code":"invalid-text"}} becomes
            // "speak-2 error invalid-text", and an end with no data gives just "listen-1 end".
            Object detail = error != null ? error.getString("code") : event.opt("data");
            lines.add(event.getString("requestId") + " " + event.getString("event")
                    + (detail == null ? "" : " " + detail));
        }
        return lines;
    }
}
