// Stand-in for androidx.webkit's WebViewFeature: WebViewCompat here always offers the web message listener.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        // Answers from a fixed name, whereas the library checks the installed WebView.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
