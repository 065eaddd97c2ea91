/*
 * Exercises each NaliAndroid bridge method end to end. Requests go in through call or postRaw, and
 * the shadowed speech recognizer, text-to-speech engine and document saver are driven by hand to
 * act as the device. Assertions read the resulting nali-native events through summary. ttsStarted
 * fires the engine's init callback itself, so speech requested before that is held and only spoken
 * once it runs. A new listen ends both a running recognition and any speech with cancelled end
 * events, while a second backup request is refused as busy.
 */
package cc.zalsato.nali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The NaliAndroid bridge's methods, posted as the page posts them. */
public class BridgeTest extends AppTestCase {
    /**
     * Suffix of summary lines for a request ended early: its end event carries {"cancelled":true}.
     */
    private static final String CANCELLED = " end {\"cancelled\":true}";

    private ShadowSpeechRecognizer recognizer() {
        // Each listen creates a new recognizer, so the latest one belongs to the newest request.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    private ShadowTextToSpeech ttsStarted(int status) {
        // The engine MainActivity created. The status passed to its init listener decides whether
        // speech is usable.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        return tts;
    }

    @Test
    public void capabilities() throws Exception {
        call("capabilities", "{}");
        // Before any recognizer is registered, speechRecognition is false, and tts reads true
        // while the engine's init has not been reported yet.
        assertEquals(List.of("capabilities-1 result {\"platform\":\"android\",\"version\":\"1.1.0\","
                + "\"speechRecognition\":false,\"tts\":true,\"backup\":true}"), summary());
        recognizerAvailable(false);
        // A failed init turns tts off in later capability answers.
        ttsStarted(TextToSpeech.ERROR);
        call("capabilities", "{}");
        String answer = summary().get(0);
        assertTrue(answer, answer.contains("\"speechRecognition\":true,\"tts\":false"));
    }

    @Test
    public void listenGivesPartialAndFinalResults() throws Exception {
        recognizerAvailable(true);
        String id = call("listen", "{\"lang\":\"en-US\"}");
        // A well-formed page lang goes to the recognizer intent unchanged.
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(results("hel"));
        recognizer().triggerOnResults(results("hello"));
        // Ready gives start, partial results give final:false, final results give final:true and
        // then end, all under the same id.
        assertEquals(List.of(id + " start", id + " result {\"text\":\"hel\",\"final\":false}",
                id + " result {\"text\":\"hello\",\"final\":true}", id + " end"), summary());
        // The recognizer is released after its final result.
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void listenRules() throws Exception {
        // With no recognizer service on the device, listen fails at once with unavailable.
        call("listen", "{}");
        assertEquals(List.of("listen-1 error unavailable"), summary());

        recognizerAvailable(true);
        List<String> cancelled = new ArrayList<>();
        ShadowSpeechRecognizer previous = null;
        // Missing, empty and lowercase-region tags all fall back to zh-CN. Each new listen
        // destroys the previous recognizer and cancels its request.
        for (String payload : new String[] {"{}", "{\"lang\":\"\"}", "{\"lang\":\"en-us\"}"}) {
            String id = call("listen", payload);
            assertEquals("zh-CN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            if (previous != null) assertTrue(previous.isDestroyed());
            previous = recognizer();
            cancelled.add(id + CANCELLED);
        }
        ttsStarted(TextToSpeech.SUCCESS);
        startSpeaking("speaking");
        String listening = call("listen", "{}");
        // The fourth listen cancels the speech before the previous recognition, so that end lands
        // at index 2, between listen-2's and listen-3's.
        cancelled.add(2, "speaking" + CANCELLED);
        assertEquals(cancelled, summary());

        // Each recognizer error ends the request with code speech-<n> and a message naming the
        // cause. Several codes share one message, such as both network codes reporting that it
        // could not connect.
        int[] codes = {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_CLIENT};
        String[] messages = {"Microphone access was denied", "No speech", "No speech", "could not connect",
                "could not connect", "busy", "Voice recognition stopped"};
        for (int index = 0; index < codes.length; index++) {
            recognizer().triggerOnError(codes[index]);
            JSONObject error = events().get(0).getJSONObject("error");
            assertEquals(listening + " " + codes[index], "speech-" + codes[index], error.getString("code"));
            assertTrue(error.getString("message"), error.getString("message").contains(messages[index]));
            // A new listen after each error gives the next trigger a live recognizer. The last one
            // is left running for the timeout check.
            listening = call("listen", "{}");
        }

        // A listen that hears nothing times out 25 seconds after it started: nothing at 24
        // seconds, then a timeout error one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals(List.of(), summary());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(listening + " error timeout"), summary());

        listening = call("listen", "{}");
        // stopListening cancels the open request and answers its own id with stopped:true.
        String stop = call("stopListening", "{}");
        assertEquals(List.of(listening + CANCELLED, stop + " result {\"stopped\":true}"), summary());
    }

    @Test
    public void listenAsksForTheMicrophone() throws Exception {
        recognizerAvailable(false);
        // Without the microphone, listen asks for RECORD_AUDIO alone. After the grant, the
        // recognizer still receives the page's en-US, so the held request resumes with its
        // payload.
        String granted = call("listen", "{\"lang\":\"en-US\"}");
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals(List.of(granted + " start"), summary());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String denied = call("listen", "{}");
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // The new listen cancels the pending one, and the denied request ends with
        // permission-denied.
        assertEquals(List.of(granted + CANCELLED, denied + " error permission-denied"), summary());
    }

    /** Speaks in English up to the engine's start; its progress callbacks have not run yet. */
    private void startSpeaking(String requestId) throws Exception {
        // Registering US English lets the en-US request pass the voice check, which otherwise
        // fails with voice-unavailable, as the default-language request in speakRules shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        postRaw("{\"requestId\":\"" + requestId + "\",\"method\":\"speak\",\"payload\":{\"text\":\"hi\",\"lang\":\"en-US\"}}");
        // Runs only the posted bridge message, leaving later queued tasks for the test to
        // interrupt.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void speakIsSpokenWithStartAndEnd() throws Exception {
        ShadowTextToSpeech tts = ttsStarted(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        String id = call("speak", "{\"text\":\"Good morning\",\"lang\":\"en-US\",\"rate\":1.2}");
        // The text and the resolved Locale both reach the engine.
        assertEquals("Good morning", tts.getLastSpokenText());
        assertEquals(Locale.US, tts.getCurrentLanguage());
        assertEquals(List.of(id + " start", id + " end"), summary());
    }

    @Test
    public void speakRules() throws Exception {
        // Missing, whitespace-only and 6001-character text are all refused as invalid-text.
        String tooLong = "{\"text\":\"" + "a".repeat(6001) + "\"}";
        for (String payload : new String[] {"{}", "{\"text\":\"  \"}", tooLong}) {
            assertEquals(List.of(call("speak", payload) + " error invalid-text"), summary());
        }

        // Before init is reported, a second speak cancels the first at once. Only the second is
        // spoken once ttsStarted succeeds.
        String first = call("speak", "{\"text\":\"one\"}");
        String second = call("speak", "{\"text\":\"two\",\"lang\":\"en-US\"}");
        assertEquals(List.of(first + CANCELLED), summary());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech tts = ttsStarted(TextToSpeech.SUCCESS);
        assertEquals("two", tts.getLastSpokenText());
        assertEquals(List.of(second + " start", second + " end"), summary());

        String[] rates = {"5", "0.1", "\"NaN\"", "1e300", "null"};
        // Rates go to the engine as the integer param "rate", read back from the shadow's mParams
        // bundle. 5 and 0.1 are clamped to 200 and 30, while NaN, 1e300 and null all fall back to
        // 80.
        int[] expected = {200, 30, 80, 80, 80};
        for (int index = 0; index < rates.length; index++) {
            call("speak", "{\"text\":\"hi\",\"lang\":\"en-US\",\"rate\":" + rates[index] + "}");
            Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
            assertEquals(rates[index], expected[index], params.getInt("rate"));
        }
        // Drains the events the rate calls produced.
        summary();

        // With no lang given and no matching voice registered, the request fails with
        // voice-unavailable.
        assertEquals(List.of(call("speak", "{\"text\":\"你好\"}") + " error voice-unavailable"), summary());

        startSpeaking("failing");
        // The request id doubles as the utterance id, so a synthesis error for "failing" ends that
        // request with tts-failed.
        tts.getUtteranceProgressListener().onError("failing", TextToSpeech.ERROR_SYNTHESIS);
        assertEquals(List.of("failing error tts-failed"), summary());

        startSpeaking("playing");
        // stopSpeaking cancels the speech in progress, stops the engine and answers stopped:true.
        String stop = call("stopSpeaking", "{}");
        assertEquals(List.of("playing" + CANCELLED, stop + " result {\"stopped\":true}"), summary());
        assertTrue(tts.isStopped());

        ttsStarted(TextToSpeech.ERROR);
        // After an init failure, speak fails at once with tts-unavailable.
        assertEquals(List.of(call("speak", "{\"text\":\"hi\"}") + " error tts-unavailable"), summary());
    }

    private ShadowActivity.IntentForResult saver() {
        // The intent the activity last launched for a result, or null if there is none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * The backup is written asynchronously, so this polls summary every 10 ms, 200 times, giving
     * about two seconds before it returns an empty list.
     */
    private List<String> awaitWrite() throws Exception {
        List<String> events = summary();
        for (int tries = 0; events.isEmpty() && tries < 200; tries++) {
            Thread.sleep(10);
            events = summary();
        }
        return events;
    }

    @Test
    public void saveBackupWritesTheChosenDocument() throws Exception {
        // The space in the filename becomes a dash and .json is appended. The content is a JSON
        // string holding the backup text, including non-ASCII characters.
        String id = call("saveBackup", "{\"filename\":\"my backup\",\"content\":\"[{\\\"reply\\\":\\\"你好\\\"}]\"}");
        ShadowActivity.IntentForResult saver = saver();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saver.intent.getAction());
        assertEquals("my-backup.json", saver.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://com.example.documents/document/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // Choosing a document resumes the request, and the content is written to that URI as
        // UTF-8.
        shadowOf(activity).receiveResult(saver.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(List.of(id + " result {\"saved\":true,\"filename\":\"my-backup.json\"}"), awaitWrite());
        assertEquals("[{\"reply\":\"你好\"}]", written.toString("UTF-8"));
    }

    @Test
    public void saveBackupRules() throws Exception {
        // 16 * 1024 * 1024 + 1 = 16,777,217 characters is refused by length. Six million
        // three-byte characters is fewer characters, but it comes to 18,000,000 UTF-8 bytes and is
        // refused too.
        String chars = "{\"content\":\"" + "a".repeat(16 * 1024 * 1024 + 1) + "\"}";
        String bytes = "{\"content\":\"" + "好".repeat(6_000_000) + "\"}";
        for (String payload : new String[] {"{}", "{\"content\":\"\"}", chars, bytes}) {
            assertEquals(List.of(call("saveBackup", payload) + " error invalid-backup"), summary());
        }
        // None of the refused payloads opened the saver.
        assertNull(saver());

        // Slashes and spaces become dashes, and names are cut to 100 characters before .json is
        // added. A name already ending in .json is kept as it is, and no name gives
        // nali-backup.json.
        String[][] names = {{"a/b c.txt", "a-b-c.txt.json"}, {"x".repeat(120), "x".repeat(100) + ".json"},
                {"notes.json", "notes.json"}, {null, "nali-backup.json"}};
        for (String[] name : names) {
            String payload = name[0] == null ? "{\"content\":\"[]\"}"
                    : "{\"filename\":\"" + name[0] + "\",\"content\":\"[]\"}";
            String id = call("saveBackup", payload);
            Intent intent = saver().intent;
            assertEquals(name[1], intent.getStringExtra(Intent.EXTRA_TITLE));
            // While the saver is open, another saveBackup is refused as busy and does not replace
            // it.
            assertEquals(List.of(call("saveBackup", "{\"content\":\"[]\"}") + " error busy"), summary());
            // Cancelling the saver ends the open request as cancelled.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            assertEquals(List.of(id + CANCELLED), summary());
        }

        String notContent = call("saveBackup", "{\"content\":\"[]\"}");
        // A file: URI returned by the saver ends the request with save-failed without any write
        // being awaited.
        shadowOf(activity).receiveResult(saver().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/backup.json")));
        assertEquals(List.of(notContent + " error save-failed"), summary());

        String failing = call("saveBackup", "{\"content\":\"[]\"}");
        Uri document = Uri.parse("content://com.example.documents/document/2");
        // A stream that throws on the first byte makes the asynchronous write fail, reported as
        // save-failed.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                throw new IOException("disk full");
            }
        });
        shadowOf(activity).receiveResult(saver().intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(List.of(failing + " error save-failed"), awaitWrite());
    }

    @Test
    public void badRequestsGetUnsupportedOrNoAnswer() throws Exception {
        // An unknown method name gets an unsupported error under its id.
        assertEquals(List.of(call("translate", "{}") + " error unsupported"), summary());
        // Malformed JSON, a missing or empty requestId and a 129-character one are all dropped
        // with no event.
        postRaw("{not json");
        postRaw("{\"method\":\"capabilities\"}");
        postRaw("{\"requestId\":\"\",\"method\":\"capabilities\"}");
        postRaw("{\"requestId\":\"" + "r".repeat(129) + "\",\"method\":\"capabilities\"}");
        assertEquals(List.of(), summary());
        // 128 characters is still accepted.
        postRaw("{\"requestId\":\"" + "r".repeat(128) + "\",\"method\":\"capabilities\"}");
        assertEquals(1, summary().size());

        // Once the WebView has navigated to another origin, bridge calls get no reply.
        webView.loadUrl("https://example.com/");
        call("capabilities", "{}");
        assertEquals(List.of(), summary());
    }
}
