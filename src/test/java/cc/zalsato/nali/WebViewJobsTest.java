/*
 * Drives the WebView-facing callbacks MainActivity installs. It calls the WebViewClient,
 * WebChromeClient and download listener directly with hand-built requests, then checks the
 * intents, toasts and answers they produce. Answer and MediaRequest record how a file chooser or a
 * camera or microphone request was settled, so a test can tell whether it is still open, granted
 * or denied. The last tests cover back presses, which go through a cancelable page event. They
 * also cover pause, stop and destroy, which cancel open bridge work, announce app state to the
 * page and settle any open chooser.
 */
package cc.zalsato.nali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** What MainActivity does for its page beside the bridge: the WebView's clients and the activity's callbacks. */
public class WebViewJobsTest extends AppTestCase {
    private static final String LOCAL = "https://appassets.androidplatform.net";
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    /** A file chooser callback that keeps what it was answered; "unanswered" until then. */
    static final class Answer implements ValueCallback<Uri[]> {
        /**
         * Starts as a non-null marker so that null can mean the app answered with no files.
         */
        Object value = "unanswered";

        @Override
        public void onReceiveValue(Uri[] uris) {
            // Null and an array both count as answered. The array becomes a List so it compares by
            // content.
            value = uris == null ? null : List.of(uris);
        }
    }

    /** The page's request for camera or microphone; outcome says how it was answered. */
    static final class MediaRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * Set by grant or deny. It stays "waiting" while the app still holds the request.
         */
        String outcome = "waiting";

        MediaRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        /**
         * Records exactly which resources the app granted, in the order given.
         */
        @Override public void grant(String[] granted) { outcome = "granted " + String.join(",", granted); }
        @Override public void deny() { outcome = "denied"; }
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Answer choose(String... acceptTypes) {
        Answer answer = new Answer();
        // Only the mode and accept types carry values. The title, filename hint and createIntent
        // are null, so the app must build its picker from the accept types.
        web().getWebChromeClient().onShowFileChooser(webView, answer, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        return answer;
    }

    private MediaRequest askMedia(String origin, String... resources) {
        MediaRequest request = new MediaRequest(origin, resources);
        web().getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test
    public void linksOffTheAppOpenInAnotherApp() {
        WebViewClient client = web().getWebViewClient();
        // Main-frame web, tel and mailto links are handed to another app with ACTION_VIEW and kept
        // out of the WebView.
        for (String url : new String[] {"https://example.com/a", "http://example.com/", "tel:123", "mailto:a@b.cc"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // intent:, file: and javascript: links are also blocked, but they open nothing.
        for (String url : new String[] {"intent://scan#Intent;end", "file:///sdcard/a", "javascript:alert(1)"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
        }
        assertNull(nextStarted());
        // Pages on the app's own origin and subframe loads stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(LOCAL + "/index.html#settings", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/frame", false)));
        assertNull(nextStarted());

        // With activity checking on, an ACTION_VIEW with no handler cannot start, and the app
        // shows a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/b", true)));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsOpenHttpsElseHintAtExport() {
        // Only https downloads open in another app. blob, data and plain http downloads get a
        // toast pointing to export instead.
        web().getDownloadListener().onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 10);
        assertEquals("https://example.com/a.mp3", nextStarted().getDataString());
        for (String url : new String[] {"blob:" + LOCAL + "/1", "data:application/json,[]", "http://example.com/a"}) {
            // Reset so that the toast checked is the one from this download.
            ShadowToast.reset();
            web().getDownloadListener().onDownloadStart(url, "", "", "application/json", 2);
            assertEquals("Use Export backup in Settings to save your learning data.", ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextStarted());
    }

    @Test
    public void fileChooserMapsAcceptTypesAndReturnsTheChosenDocument() {
        // A lone JSON type, given as an extension or a MIME type, sets the picker type directly,
        // with no extra MIME list.
        Answer json = choose(".json", "application/json");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertNull(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri document = Uri.parse("content://com.example.documents/document/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(List.of(document), json.value);

        Answer both = choose("application/json", "audio/wav", "audio/mpeg");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"application/json", "audio/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // An empty accept type means any file. Opening this chooser answers the one still open
        // with null.
        Answer none = choose("");
        assertNull("a second chooser answers the first", both.value);
        assertEquals("*/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        // This result carries a file: URI, and the open chooser receives null rather than that
        // URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.json")));
        assertNull(none.value);

        Answer cancelled = choose(".wav");
        // A cancelled picker answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(cancelled.value);

        // With no activity able to handle the picker, the chooser is answered null at once and a
        // toast explains why.
        shadowOf(activity.getApplication()).checkActivities(true);
        Answer noPicker = choose(".json");
        assertNull(noPicker.value);
        assertEquals("No file picker is available on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraAndMicrophoneForTheAppAndDaily() throws Exception {
        // With RECORD_AUDIO already held, a microphone request from the app's origin is granted
        // immediately.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted " + AUDIO, askMedia(LOCAL, AUDIO).outcome);

        // The external call origin asks for audio and video. Only CAMERA is still missing, so only
        // it is requested, and the page request waits for the answer.
        MediaRequest call = askMedia("https://team.daily.co", AUDIO, VIDEO);
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // While one request waits for the system dialog, another is denied at once rather than
        // queued.
        assertEquals("denied", askMedia(LOCAL, AUDIO).outcome);
        assertEquals("waiting", call.outcome);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // Once the dialog is granted, the waiting request gets every resource it asked for.
        assertEquals("granted " + AUDIO + "," + VIDEO, call.outcome);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MediaRequest refused = askMedia(LOCAL, VIDEO);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.outcome);

        // Other origins, plain http, a host that only starts with the allowed name, and
        // unsupported resource types are all denied.
        for (MediaRequest other : new MediaRequest[] {
                askMedia("https://example.com", AUDIO), askMedia("http://team.daily.co", AUDIO),
                askMedia("https://daily.co.example.com", AUDIO), askMedia(LOCAL, AUDIO, PermissionRequest.RESOURCE_MIDI_SYSEX)}) {
            assertEquals(other.origin + " " + List.of(other.resources), "denied", other.outcome);
        }

        MediaRequest stopped = askMedia(LOCAL, VIDEO);
        // Stopping the activity denies a request that is still waiting.
        controller.pause().stop();
        assertEquals("denied", stopped.outcome);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recognizerAvailable(false);
        // While listen waits on its own RECORD_AUDIO request, a camera request is denied.
        call("listen", "{}");
        assertEquals("denied", askMedia(LOCAL, VIDEO).outcome);
    }

    @Test
    public void backGoesToThePageElseToTheBackground() {
        activity.onBackPressed();
        // Back is offered to the page as a cancelable nali-back event. The script evaluates to
        // true when a listener called preventDefault.
        assertEquals("!window.dispatchEvent(new CustomEvent('nali-back',{cancelable:true}))",
                web().getLastEvaluatedJavascript());
        // true means the page handled back, so the task stays. false moves the task to the
        // background rather than finishing the activity.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void appStateOnResumeStopAndDestroy() throws Exception {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        recognizerAvailable(true);
        String listening = call("listen", "{}");
        String speaking = call("speak", "{\"text\":\"hi\"}");
        // Going to the background cancels both the open listen and the speech, then tells the page
        // active:false.
        controller.pause().stop();
        assertEquals(List.of(listening + " end {\"cancelled\":true}", speaking + " end {\"cancelled\":true}"),
                summary());
        assertTrue(web().getLastEvaluatedJavascript().contains("'nali-app-state',{detail:{active:false}}"));
        // Coming back to the foreground tells the page active:true.
        controller.restart().start().resume();
        assertTrue(web().getLastEvaluatedJavascript().contains("'nali-app-state',{detail:{active:true}}"));

        Answer chooser = choose(".json");
        scripts().clear();
        // Destroy shuts the engine down, answers an open chooser with null and destroys the
        // WebView. The bridge gives no answer afterwards.
        controller.pause().stop().destroy();
        assertTrue(tts.isShutdown());
        assertNull(chooser.value);
        assertTrue(web().wasDestroyCalled());
        call("capabilities", "{}");
        assertEquals(List.of(), summary());
    }
}
