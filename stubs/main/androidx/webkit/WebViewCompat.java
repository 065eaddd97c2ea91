// Stand-in for androidx.webkit's WebViewCompat.addWebMessageListener, built on WebView.addJavascriptInterface:
// the page's NaliAndroid.postMessage(text) reaches the listener on the main thread while the page's origin is allowed.
package androidx.webkit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private WebViewCompat() {}

    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                main.post(() -> {
                    String url = webView.getUrl();
                    if (url == null) return;
                    Uri page = Uri.parse(url);
                    String origin = page.getScheme() + "://" + page.getAuthority();
                    // Matches the origin string exactly, whereas the library's allowed-origin
                    // rules also accept wildcard subdomains and "*"; the origin also comes from
                    // the top page's URL, not from the frame that posted.
                    if (!allowedOriginRules.contains(origin)) return;
                    // Always reports the main frame and a null reply proxy, whereas the library
                    // reports the real frame and passes a working proxy.
                    listener.onPostMessage(webView, new WebMessageCompat(message),
                            Uri.parse(origin), true, null);
                });
            }
        }, jsObjectName);
    }
}
