/*
 * Prints what the app shows on launch: the URL MainActivity loaded, then the status, MIME type and
 * HTML title of the response its WebViewClient serves for that URL as a main-frame request.
 */
package cc.zalsato.nali;

import android.webkit.WebResourceResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The start: `mvn -q test -Dtest=Launch` creates MainActivity and prints what its WebView shows. */
public class Launch extends AppTestCase {
    @Test
    public void launch() throws Exception {
        String url = web().getLastLoadedUrl();
        WebResourceResponse page = web().getWebViewClient()
                .shouldInterceptRequest(webView, request(url, true));
        // The dot does not match line breaks, so a title split across lines prints as (none).
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(body(page));
        System.out.println("Loaded " + url);
        // A response with no status set is answered by the WebView as 200, one with no body as 404.
        int status = page.getData() == null ? 404 : page.getStatusCode() == 0 ? 200 : page.getStatusCode();
        System.out.println("Served " + status + " " + page.getMimeType()
                + ", title: " + (title.find() ? title.group(1) : "(none)"));
    }
}
