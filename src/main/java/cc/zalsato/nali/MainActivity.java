/*
 * Runs a full-screen WebView that serves bundled assets from a fixed https origin and bridges the
 * page to native speech recognition, text-to-speech, camera and microphone permissions, file
 * picking and backup saving. The page posts JSON requests through a web message listener, receive
 * dispatches them by method, and replies go back through send and fail as 'nali-native'
 * CustomEvents keyed by the request's id, so one request can yield several events such as start,
 * result, end or error. Work that waits on a system dialog or an engine is parked in fields
 * (recognition ids, utterance id, web permission, file picker callback, backup fields) and
 * finished by permission results, activity results or engine callbacks. Text-to-speech progress
 * and backup writes post back through the main handler before touching that state. onStop cancels
 * voice work and denies a waiting web permission, and onDestroy sets destroyed so that later
 * events are dropped.
 */
package cc.zalsato.nali;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Every local page, asset and service worker fetch is served from this origin, but isLocal
     * checks the host as a literal string of its own, so the two must be changed together.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String HOME_URL = ORIGIN + "/index.html";
    /**
     * Request codes that tell apart the two kinds of permission result and the two kinds of
     * activity result.
     */
    private static final int MICROPHONE_PERMISSION = 101;
    private static final int WEB_MEDIA_PERMISSION = 102;
    private static final int PICK_FILE = 201;
    private static final int SAVE_BACKUP = 202;
    /**
     * Applied twice in saveBackup, first to the string's character count and then to its UTF-8
     * byte count, so the bytes written are never more than 16 MiB.
     */
    private static final int MAX_BACKUP_BYTES = 16 * 1024 * 1024;

    /**
     * Brings text-to-speech progress and backup write completions back to the UI thread and
     * schedules the recognition timeout; onDestroy removes everything still queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so backup writes run one at a time and off the UI thread.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();

    private WebView webView;
    private WebViewAssetLoader assetLoader;
    private SpeechRecognizer recognizer;
    private TextToSpeech tts;
    /**
     * A page camera or microphone request waiting on the system permission dialog; only one is
     * held at a time, and while it is held, listen requests that need the microphone permission
     * are rejected as busy.
     */
    private PermissionRequest webPermission;

    /**
     * Listen request waiting on the RECORD_AUDIO dialog; onRequestPermissionsResult resumes it
     * with this language, or drops it if these fields were cleared in the meantime.
     */
    private String pendingRecognitionId;
    private String pendingRecognitionLanguage;
    /**
     * Id of the running recognition; each recognizer callback compares its captured id against
     * this, so callbacks from a cancelled session emit nothing.
     */
    private String recognitionId;
    /**
     * Id of the current or queued utterance, also passed to tts.speak as the utterance id so that
     * progress callbacks can be matched to it.
     */
    private String utteranceId;
    /**
     * Payload of a speak request that arrived before the engine finished initializing; the init
     * callback replays it.
     */
    private JSONObject pendingUtterance;
    /**
     * Chooser callback from the WebView; it is answered, with null or a URI, before it is replaced
     * or dropped.
     */
    private ValueCallback<Uri[]> filePicker;

    /**
     * The three backup fields are set together in saveBackup and cleared together by clearBackup;
     * a non-null id means a save dialog is open.
     */
    private String backupRequestId;
    private String backupFilename;
    private byte[] backupBytes;
    /**
     * ttsInitialized becomes true once the init callback runs, and ttsReady is true only if that
     * init succeeded.
     */
    private boolean ttsReady;
    private boolean ttsInitialized;
    /**
     * Set in onDestroy so that send and fail stop calling into the destroyed WebView.
     */
    private boolean destroyed;

    /**
     * Builds the view tree, configures the WebView and its clients, installs the message bridge,
     * starts the text-to-speech engine and then loads the home page last, after every handler is
     * in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root absorbs the window insets as padding, which keeps the WebView clear of the
        // system bars, the cutout and the keyboard.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(248, 247, 242));
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);

        // On API 30 and later the system bars, the cutout and the IME are combined, so an open
        // keyboard also shrinks the page; older versions use the deprecated system window insets.
        // The insets are consumed so that no child applies them again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime()
                );
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                //noinspection deprecation
                view.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()
                );
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowInsets.CONSUMED
                    //noinspection deprecation
                    : insets.consumeSystemWindowInsets();
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Edge-to-edge drawing is what makes the listener above receive insets to apply by
            // hand.
            getWindow().setDecorFitsSystemWindows(false);
        }

        webView.setBackgroundColor(Color.rgb(248, 247, 242));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        // file: URLs cannot be loaded, while content: URLs, such as those returned by the file
        // chooser, still can.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets the page start audio without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSafeBrowsingEnabled(true);
        // The suffix lets the page detect the native host and its version.
        settings.setUserAgentString(settings.getUserAgentString() + " NaliAndroid/" + BuildConfig.VERSION_NAME);

        // Maps each path under the origin to the APK assets folder; for example, /index.html is
        // read from assets/index.html.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        // Each request passes through localResponse, and requests off the origin return null so
        // that the WebView fetches them itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                return localResponse(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Navigations inside subframes stay in the WebView; only top-level navigations
                // away from the origin are handed to other apps.
                if (!request.isForMainFrame()) return false;
                if (isLocal(uri)) return false;
                openExternal(uri);
                return true;
            }
        });
        // Fetches made by a service worker get the same treatment, so a worker registered by the
        // page can read the local assets.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return localResponse(request.getUrl());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread because it may show the permission dialog and it reads
                // and writes webPermission.
                runOnUiThread(() -> requestWebMedia(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clears the field only if it holds this request; a permission result that arrives
                // later is then ignored, because webPermission is null.
                if (webPermission == request) webPermission = null;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A chooser that is still open is answered with null before its callback is
                // replaced.
                if (filePicker != null) filePicker.onReceiveValue(null);
                filePicker = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
                Set<String> mimeTypes = new LinkedHashSet<>();
                for (String accept : params.getAcceptTypes()) {
                    if (accept.equals("application/json") || accept.equals(".json")) {
                        mimeTypes.add("application/json");
                    } else if (accept.startsWith("audio/") || accept.equals(".wav")) {
                        mimeTypes.add("audio/*");
                    }
                }
                // When no accept type is recognised, any file may be picked.
                if (mimeTypes.isEmpty()) mimeTypes.add("*/*");
                intent.setType(mimeTypes.size() == 1 ? mimeTypes.iterator().next() : "*/*");
                if (mimeTypes.size() > 1) {
                    intent.putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            mimeTypes.toArray(new String[0])
                    );
                }
                try {
                    startActivityForResult(intent, PICK_FILE);
                } catch (ActivityNotFoundException error) {
                    // With no picker app, the callback is answered with null right away so the
                    // page's file input does not hang.
                    filePicker = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(
                            MainActivity.this,
                            "No file picker is available on this device.",
                            Toast.LENGTH_LONG
                    ).show();
                }
                // Returns true in every case, because the callback is answered either here or in
                // onActivityResult.
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Marks console messages as handled, so they are not logged.
                return true;
            }
        });
        // https downloads go to an external app; anything else, such as blob: or data: URLs,
        // cannot be saved here, so the user is pointed to the backup export.
        webView.setDownloadListener((url, userAgent, disposition, mimeType, size) -> {
            if (url.startsWith("https://")) {
                openExternal(Uri.parse(url));
            } else {
                Toast.makeText(
                        MainActivity.this,
                        "Use Export backup in Settings to save your learning data.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });

        // The listener is only injected into frames from ORIGIN; the lambda also drops messages
        // from subframes and from any source that is not exactly the origin string.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    webView,
                    "NaliAndroid",
                    Collections.singleton(ORIGIN),
                    (view, message, sourceUri, isMainFrame, replyProxy) -> {
                        if (!isMainFrame || !ORIGIN.equals(sourceUri.toString())) return;
                        receive(message.getData());
                    }
            );
        } else {
            // Without this feature the page has no bridge, so voice and backup calls never reach
            // receive.
            Toast.makeText(
                    this,
                    "Update Android System WebView to enable voice and backup saving.",
                    Toast.LENGTH_LONG
            ).show();
        }
        // Started early because engine init is asynchronous; speak requests that come before it
        // are queued in beginSpeaking.
        initializeTts();
        // On API 33 and later the back gesture runs the same page-first logic as onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed
            );
        }
        webView.loadUrl(HOME_URL);
    }

    private static boolean isLocal(Uri uri) {
        return "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Returns null for requests off the origin so the WebView fetches them normally; local
     * requests are always answered, from the assets or with a 404, so nothing under the origin
     * goes out to the network.
     */
    private WebResourceResponse localResponse(Uri uri) {
        if (!isLocal(uri)) return null;
        WebResourceResponse response = assetLoader.shouldInterceptRequest(uri);
        if (response == null) {
            response = new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    404,
                    "Not Found",
                    Collections.emptyMap(),
                    new ByteArrayInputStream("Not found".getBytes(StandardCharsets.UTF_8))
            );
        }
        // This header set replaces the headers of both asset responses and the 404 response.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");
        headers.put("Cache-Control", "no-cache");
        // Scripts may load only from the local origin; images, media and connections may also come
        // from https, and frames only from two external domain wildcards.
        headers.put("Content-Security-Policy",
                "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                        + "img-src 'self' data: https:; font-src 'self' data:; "
                        + "media-src 'self' blob: https:; "
                        + "connect-src 'self' https: wss:; "
                        + "frame-src https://*.daily.co https://*.tavus.io; "
                        + "worker-src 'self' blob:; "
                        + "object-src 'none'; base-uri 'self'");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Only http, https, tel and mailto links are opened; other schemes are dropped without a
     * message.
     */
    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (!"https".equals(scheme)
                && !"http".equals(scheme)
                && !"tel".equals(scheme)
                && !"mailto".equals(scheme)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for page requests. Bodies that are null or over the length limit, and requests
     * whose requestId is missing or longer than 128 characters, are dropped without a reply, since
     * there is no id to answer. A missing payload becomes an empty object so that each optString
     * default applies.
     */
    private void receive(String rawBody) {
        if (rawBody == null || rawBody.length() > 100664320) return;
        // Kept outside the try block so a JSONException thrown after the id was read, for example
        // in saveBackup, can still be reported; when the body itself is not valid JSON the id is
        // still empty, and fail drops the reply.
        String requestId = "";
        try {
            JSONObject request = new JSONObject(rawBody);
            requestId = request.optString("requestId", "");
            if (requestId.isEmpty() || requestId.length() > 128) return;
            JSONObject payload = request.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            switch (request.optString("method")) {
                case "capabilities":
                    boolean speech = SpeechRecognizer.isRecognitionAvailable(this);
                    // Reports speech output as available until init finishes, and afterwards only
                    // if the engine started successfully.
                    boolean speechOutput = !ttsInitialized || ttsReady;
                    send(requestId, "result", object(
                            "platform", "android",
                            "version", BuildConfig.VERSION_NAME,
                            "speechRecognition", speech,
                            "tts", speechOutput,
                            "backup", true
                    ));
                    break;
                case "listen":
                    beginListening(requestId, language(payload));
                    break;
                case "stopListening":
                    // Stopping sends a cancelled end to the listen request itself, then a result
                    // to the stop request.
                    stopListening(true);
                    send(requestId, "result", object("stopped", true));
                    break;
                case "speak":
                    beginSpeaking(requestId, payload);
                    break;
                case "stopSpeaking":
                    stopSpeaking(true);
                    send(requestId, "result", object("stopped", true));
                    break;
                case "saveBackup":
                    saveBackup(requestId, payload);
                    break;
                default:
                    fail(requestId, "unsupported", "This action is not supported by this app version.");
            }
        } catch (JSONException error) {
            fail(requestId, "invalid-request", "The request could not be read.");
        }
    }

    /**
     * Only the exact tag "en-US" picks English; anything else, including a missing value or
     * "en-GB", gives zh-CN.
     */
    private static String language(JSONObject payload) {
        return "en-US".equals(payload.optString("lang", "zh-CN")) ? "en-US" : "zh-CN";
    }

    /**
     * Stops speech and any earlier recognition first, sending cancelled ends to them, so only one
     * voice session runs at a time.
     */
    private void beginListening(String requestId, String language) {
        stopSpeaking(true);
        stopListening(true);
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            fail(requestId, "unavailable", "Voice recognition is unavailable on this device. You can type your reply.");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // While a page media dialog is pending, a second permission dialog is refused.
            // Otherwise the request is parked and the dialog shown; a grant re-enters this method,
            // which then passes this check.
            if (webPermission != null) {
                fail(requestId, "busy", "Finish the current microphone permission request first.");
                return;
            }
            pendingRecognitionId = requestId;
            pendingRecognitionLanguage = language;
            requestPermissions(
                    new String[] { Manifest.permission.RECORD_AUDIO },
                    MICROPHONE_PERMISSION
            );
            return;
        }

        // The id is set before the recognizer exists so its callbacks can match against it.
        recognitionId = requestId;
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                if (requestId.equals(recognitionId)) send(requestId, "start", null);
            }

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onRmsChanged(float rmsdB) {}

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEndOfSpeech() {}

            // Partial results are sent as non-final result events.
            @Override
            public void onPartialResults(Bundle partialResults) {
                result(partialResults, false);
            }

            @Override
            public void onResults(Bundle results) {
                // Emits the final result, tears down the recognizer without a cancelled end, then
                // sends a plain end, in that order.
                if (!requestId.equals(recognitionId)) return;
                result(results, true);
                stopListening(false);
                send(requestId, "end", null);
            }

            @Override
            public void onError(int error) {
                if (!requestId.equals(recognitionId)) return;
                // Stopping first clears recognitionId, so the timeout callback finds nothing to
                // do. The error code is "speech-" followed by the recognizer's numeric error.
                stopListening(false);
                String message;
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    message = "Microphone access was denied. Enable it in Android Settings or type your reply.";
                } else if (error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    message = "No speech was recognized. Try again, or type your reply.";
                } else if (error == SpeechRecognizer.ERROR_NETWORK
                        || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                    message = "Voice recognition could not connect. You can still type your reply.";
                } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    message = "The microphone is busy. Please try again.";
                } else {
                    message = "Voice recognition stopped. You can try again or use the keyboard.";
                }
                fail(requestId, "speech-" + error, message);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {}

            // Sends only the first alternative; an empty or missing list sends nothing.
            private void result(Bundle results, boolean finish) {
                if (!requestId.equals(recognitionId)) return;
                ArrayList<String> values =
                        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (values == null || values.isEmpty()) return;
                send(requestId, "result", object("text", values.get(0), "final", finish));
            }
        });
        // Free-form model, the chosen language tag, partial results on and at most one
        // alternative.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            recognizer.startListening(intent);
            // Twenty-five seconds after start, if this request is still the active one,
            // recognition is torn down and a timeout error is sent; if it has already ended,
            // recognitionId no longer matches and nothing happens.
            main.postDelayed(() -> {
                if (requestId.equals(recognitionId)) {
                    stopListening(false);
                    fail(requestId, "timeout",
                            "Voice input timed out. Try a short sentence, or type your reply.");
                }
            }, 25_000);
        } catch (RuntimeException error) {
            // A recognizer that throws on start is torn down, and the page is told to use the
            // keyboard.
            stopListening(false);
            fail(requestId, "unavailable", "Voice input could not start. Please use the keyboard.");
        }
    }

    /**
     * Clears both the active and the parked ids before destroying the recognizer, so late
     * callbacks and a late permission result are ignored. Cancelled end events go out only when
     * sendEnd is true; paths that finish on their own pass false.
     */
    private void stopListening(boolean sendEnd) {
        String active = recognitionId;
        String pending = pendingRecognitionId;
        recognitionId = null;
        pendingRecognitionId = null;
        pendingRecognitionLanguage = null;
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (sendEnd && active != null) send(active, "end", object("cancelled", true));
        if (sendEnd && pending != null) send(pending, "end", object("cancelled", true));
    }

    /**
     * The init callback records the outcome and replays a queued request through beginSpeaking,
     * which re-checks ttsReady, so a failed init answers that request with tts-unavailable.
     */
    private void initializeTts() {
        tts = new TextToSpeech(this, status -> {
            ttsInitialized = true;
            ttsReady = status == TextToSpeech.SUCCESS;
            // The fields are cleared before the replay so that beginSpeaking's own stopSpeaking
            // does not send a cancelled end to the same request.
            if (pendingUtterance != null && utteranceId != null) {
                JSONObject payload = pendingUtterance;
                String pendingId = utteranceId;
                pendingUtterance = null;
                utteranceId = null;
                beginSpeaking(pendingId, payload);
            }
        });
        // Each callback is posted to the main handler and acts only if its id is still
        // utteranceId, so callbacks for stopped or replaced utterances are ignored.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                main.post(() -> {
                    if (id.equals(utteranceId)) send(id, "start", null);
                });
            }

            @Override
            public void onDone(String id) {
                main.post(() -> {
                    // Clearing the id before end keeps a later stopSpeaking from sending a second,
                    // cancelled end.
                    if (id.equals(utteranceId)) {
                        utteranceId = null;
                        send(id, "end", null);
                    }
                });
            }

            @Override
            public void onError(String id) {
                fail(id, "tts-failed", "Speech playback failed. Check this language's speech data in Android Settings, or keep practicing with text.");
            }

            @Override
            public void onError(String id, int errorCode) {
                fail(id, "tts-failed", "Speech playback failed. Check this language's speech data in Android Settings, or keep practicing with text.");
            }

            // Shadows the activity's fail; it clears the id and reports only if this utterance is
            // still the current one.
            private void fail(String id, String code, String message) {
                main.post(() -> {
                    if (id.equals(utteranceId)) {
                        utteranceId = null;
                        MainActivity.this.fail(id, code, message);
                    }
                });
            }
        });
    }

    /**
     * Rejects blank text and text over 6000 characters. Before init the request is parked with no
     * event until the engine is ready.
     */
    private void beginSpeaking(String requestId, JSONObject payload) {
        stopSpeaking(true);
        String text = payload.optString("text", "");
        if (text.trim().isEmpty() || text.length() > 6000) {
            fail(requestId, "invalid-text", "Choose a shorter sentence to play.");
            return;
        }
        if (!ttsInitialized) {
            utteranceId = requestId;
            pendingUtterance = payload;
            return;
        }
        if (!ttsReady) {
            fail(requestId, "tts-unavailable", "Speech playback is unavailable. Install a text-to-speech voice in Android Settings.");
            return;
        }
        // The locale comes from language(), so it is zh-CN or en-US; missing or unsupported voice
        // data fails the request.
        int result = tts.setLanguage(Locale.forLanguageTag(language(payload)));
        if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            fail(requestId, "voice-unavailable",
                    "This language voice is unavailable. Add Chinese or English speech data in Android Settings.");
            return;
        }
        // Defaults to 0.8 and is clamped to [0.3, 2.0]; for example, 5 gives 2.0 and 0.1 gives
        // 0.3. NaN, or a double too large for a float such as 1e300, whose cast is infinite, falls
        // back to 0.8.
        double rate = payload.optDouble("rate", 0.8);
        tts.setSpeechRate(Float.isFinite((float) rate)
                ? Math.max(0.3f, Math.min(2.0f, (float) rate))
                : 0.8f);
        // The id is set before speak so that an onStart posted right away still matches.
        // QUEUE_FLUSH drops anything queued, and an immediate ERROR return fails the request.
        utteranceId = requestId;
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), requestId)
                == TextToSpeech.ERROR) {
            utteranceId = null;
            fail(requestId, "tts-failed", "Speech playback could not start. You can keep practicing with text.");
        }
    }

    /**
     * Clears the id before stopping the engine, so any onDone or onError it posts afterwards is
     * ignored.
     */
    private void stopSpeaking(boolean sendEnd) {
        String id = utteranceId;
        utteranceId = null;
        pendingUtterance = null;
        if (tts != null) tts.stop();
        if (sendEnd && id != null) send(id, "end", object("cancelled", true));
    }

    /**
     * Handles camera and microphone requests from the page or its frames.
     */
    private void requestWebMedia(PermissionRequest request) {
        Uri origin = request.getOrigin();
        String host = origin.getHost();
        // && binds tighter than ||, so the request is allowed from the local origin, or from any
        // https host ending in the fixed suffix.
        boolean allowed = isLocal(origin)
                || "https".equals(origin.getScheme())
                && host != null
                && host.endsWith(".daily.co");
        // Both this flow and a parked listen request use the system permission dialog, so only one
        // may wait at a time.
        if (!allowed || webPermission != null || pendingRecognitionId != null) {
            request.deny();
            return;
        }
        List<String> required = new ArrayList<>();
        // Any resource other than audio or video capture denies the whole request; permissions
        // already held are not asked for again.
        for (String resource : request.getResources()) {
            String permission;
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permission = Manifest.permission.RECORD_AUDIO;
            } else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permission = Manifest.permission.CAMERA;
            } else {
                request.deny();
                return;
            }
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                required.add(permission);
            }
        }
        // When nothing is missing, the request is granted without a dialog.
        if (required.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        webPermission = request;
        requestPermissions(required.toArray(new String[0]), WEB_MEDIA_PERMISSION);
    }

    /**
     * Finishes the flow that started the dialog, chosen by request code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] ignoredPermissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, ignoredPermissions, results);
        if (requestCode == MICROPHONE_PERMISSION) {
            // The parked request is taken and cleared first; if stopListening already cleared it,
            // nothing happens. Only one permission was asked, so only the first result is checked.
            String requestId = pendingRecognitionId;
            String language = pendingRecognitionLanguage;
            pendingRecognitionId = null;
            pendingRecognitionLanguage = null;
            if (requestId == null) return;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                beginListening(requestId, language);
            } else {
                fail(requestId, "permission-denied",
                        "Microphone access was denied. Enable it in Android Settings or type your reply.");
            }
        } else if (requestCode == WEB_MEDIA_PERMISSION && webPermission != null) {
            PermissionRequest request = webPermission;
            webPermission = null;
            // Every result must be a grant; an empty array, as from an interrupted dialog, counts
            // as denied. A grant covers all originally requested resources.
            boolean granted = results.length > 0;
            for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) request.grant(request.getResources());
            else request.deny();
        }
    }

    /**
     * Only one save runs at a time, from here until onActivityResult clears the state.
     */
    private void saveBackup(String requestId, JSONObject payload) throws JSONException {
        if (backupRequestId != null) {
            fail(requestId, "busy", "Finish saving the current backup first.");
            return;
        }
        String content = payload.optString("content", "");
        // The character check comes before encoding so oversized strings are never encoded.
        if (content.isEmpty() || content.length() > MAX_BACKUP_BYTES) {
            fail(requestId, "invalid-backup", "The backup is empty or too large.");
            return;
        }
        // UTF-8 can exceed the character count: 6,000,000 Chinese characters pass the first check
        // but encode to 18,000,000 bytes, over the 16,777,216-byte limit.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BACKUP_BYTES) {
            fail(requestId, "invalid-backup", "The backup is too large.");
            return;
        }
        // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen; for
        // example, "my backup/1" becomes "my-backup-1", which then gets ".json".
        String filename = payload.optString("filename", "nali-backup.json")
                .replaceAll("[^A-Za-z0-9._-]", "-");
        if (filename.length() > 100) filename = filename.substring(0, 100);
        // Truncation can cut off the suffix, in which case it is added again, so names can reach
        // 105 characters; an empty name becomes ".json".
        if (!filename.endsWith(".json")) filename += ".json";
        // Stored before the dialog opens; onActivityResult writes these bytes to the chosen
        // document.
        backupRequestId = requestId;
        backupFilename = filename;
        backupBytes = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, filename);
        try {
            startActivityForResult(intent, SAVE_BACKUP);
        } catch (ActivityNotFoundException error) {
            // State is cleared so the next save is not rejected as busy.
            clearBackup();
            fail(requestId, "save-unavailable", "No document saver is available on this device.");
        }
    }

    private void clearBackup() {
        backupRequestId = null;
        backupFilename = null;
        backupBytes = null;
    }

    /**
     * Completes the file chooser or the backup dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when the user cancelled or no data came back.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs are passed to the page; any other result is answered with null.
        if (requestCode == PICK_FILE && filePicker != null) {
            ValueCallback<Uri[]> callback = filePicker;
            filePicker = null;
            callback.onReceiveValue(uri != null && "content".equals(uri.getScheme())
                    ? new Uri[] { uri }
                    : null);
            return;
        }
        // Results without a waiting backup are ignored.
        if (requestCode != SAVE_BACKUP || backupRequestId == null) return;
        String requestId = backupRequestId;
        String filename = backupFilename;
        byte[] bytes = backupBytes;
        // State is cleared before writing, so a new save may start while this one is still being
        // written.
        clearBackup();
        // A cancelled dialog ends the request with a cancelled end rather than an error.
        if (uri == null) {
            send(requestId, "end", object("cancelled", true));
            return;
        }
        if (!"content".equals(uri.getScheme())) {
            fail(requestId, "save-failed", "Choose a document location to save your backup.");
            return;
        }
        // Writes on the file thread and posts the outcome back to the main handler.
        files.execute(() -> {
            // Mode "wt" truncates, so overwriting a longer file leaves no stale tail.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("No output stream");
                output.write(bytes);
                output.flush();
                main.post(() -> send(requestId, "result", object("saved", true, "filename", filename)));
            } catch (Exception error) {
                main.post(() -> fail(requestId, "save-failed",
                        "The backup could not be saved. Choose another location and try again."));
            }
        });
    }

    /**
     * Builds an object from key-value pairs; a trailing key with no value is ignored, so ("a", 1,
     * "b") gives {"a":1}. A non-String key throws ClassCastException, and a JSONException is
     * rethrown unchecked.
     */
    private static JSONObject object(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index + 1 < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    /**
     * Sends one event to the page; the JSON text of the message is embedded directly as a
     * JavaScript object literal.
     */
    private void send(String requestId, String event, JSONObject data) {
        if (destroyed || requestId == null || requestId.isEmpty()) return;
        JSONObject message = object("requestId", requestId, "event", event);
        if (data != null) {
            try {
                message.put("data", data);
            } catch (JSONException ignored) {
                // Internally constructed values are JSON-compatible.
            }
        }
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('nali-native',{detail:" + message + "}));",
                null
        );
    }

    /**
     * Same envelope as send, with event "error" and an error object holding the code and the
     * message.
     */
    private void fail(String requestId, String code, String message) {
        if (destroyed || requestId == null || requestId.isEmpty()) return;
        JSONObject event = object(
                "requestId", requestId,
                "event", "error",
                "error", object("code", code, "message", message)
        );
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('nali-native',{detail:" + event + "}));",
                null
        );
    }

    /**
     * dispatchEvent returns false when a listener called preventDefault; the negation makes the
     * result "true" exactly when the page handled back. Otherwise the task moves to the background
     * rather than finishing.
     */
    @Override
    public void onBackPressed() {
        webView.evaluateJavascript(
                "!window.dispatchEvent(new CustomEvent('nali-back',{cancelable:true}))",
                value -> {
                    if (!"true".equals(value)) moveTaskToBack(true);
                }
        );
    }

    /**
     * Tells the page it is active again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('nali-app-state',{detail:{active:true}}));",
                    null
            );
        }
    }

    /**
     * Cancels voice work while the WebView can still receive the cancelled ends, denies a waiting
     * page permission, notifies the page, then pauses the WebView.
     */
    @Override
    protected void onStop() {
        stopListening(true);
        stopSpeaking(true);
        if (webPermission != null) {
            webPermission.deny();
            webPermission = null;
        }
        if (webView != null) {
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('nali-app-state',{detail:{active:false}}));",
                    null
            );
            webView.onPause();
        }
        super.onStop();
    }

    /**
     * Stops voice work without events, then sets destroyed so that any later send or fail is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        stopListening(false);
        stopSpeaking(false);
        destroyed = true;
        // Removes the pending timeout, text-to-speech posts and save completions before the
        // WebView is destroyed, then answers any open chooser with null.
        main.removeCallbacksAndMessages(null);
        if (tts != null) tts.shutdown();
        if (filePicker != null) {
            filePicker.onReceiveValue(null);
            filePicker = null;
        }
        clearBackup();
        files.shutdown();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
