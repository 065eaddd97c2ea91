/*
 * Checks what MainActivity sets up at launch. The WebView loads index.html from the app-assets
 * https origin, with JavaScript and DOM storage on, and with file access and the user-gesture rule
 * for media off; its user agent ends with a NaliAndroid tag, and its parent pads itself by the
 * system bar insets. The WebViewClient and the service worker client both serve assets with
 * nosniff and a script-src policy. A missing asset gets an empty response, while other origins and
 * plain http get null, which leaves them to the WebView. Theme and launcher color resources are
 * checked last.
 */
package cc.zalsato.nali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import cc.zalsato.nali.stubs.ShadowServiceWorkerController;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestCase {
    @Test
    public void startsAndServesThePageFromItsAssets() throws Exception {
        assertEquals("https://appassets.androidplatform.net/index.html", web().getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getUserAgentString().endsWith(" NaliAndroid/1.1.0"));
        View root = (View) webView.getParent();
        // Top 24 and bottom 48 from the system bars become the root's padding, so the page sits
        // between the bars.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(List.of(0, 24, 0, 48), List.of(root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), root.getPaddingBottom()));

        WebViewClient client = web().getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(web().getLastLoadedUrl(), true));
        assertEquals("text/html", page.getMimeType());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        // The page loads its script as a separate same-origin file, which the script-src 'self'
        // policy allows.
        assertTrue(body(page).contains("<script src=\"app.js\"></script>"));

        WebResourceResponse script = client.shouldInterceptRequest(
                webView, request("https://appassets.androidplatform.net/app.js", false));
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(body(script).contains("NaliAndroid"));

        WebResourceResponse missing = client.shouldInterceptRequest(
                webView, request("https://appassets.androidplatform.net/missing.js", false));
        // A missing asset still gets a response, with no body but with nosniff, rather than null.
        assertNull(missing.getData());
        assertEquals("nosniff", missing.getResponseHeaders().get("X-Content-Type-Options"));
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/index.html", true)));

        // The stub controller keeps the client the app registered, so the test can call it
        // directly.
        ServiceWorkerClient worker = ((ShadowServiceWorkerController.Controller)
                ServiceWorkerController.getInstance()).getServiceWorkerClient();
        assertEquals("text/html", worker.shouldInterceptRequest(
                request("https://appassets.androidplatform.net/index.html", false)).getMimeType());
        // Plain http on the same host is not served.
        assertNull(worker.shouldInterceptRequest(request("http://appassets.androidplatform.net/index.html", false)));

        // The activity runs with AppTheme, and AppThemeBase resolves under the app's package.
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("cc.zalsato.nali:style/AppThemeBase", activity.getResources().getResourceName(R.style.AppThemeBase));
        assertEquals((long) 0xFFF8F7F2, activity.getColor(R.color.launcher_background));
    }
}
