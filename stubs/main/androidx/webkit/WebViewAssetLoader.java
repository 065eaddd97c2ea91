// Stand-in for androidx.webkit's WebViewAssetLoader, which no registry reachable here serves:
// serves the app's assets under https://appassets.androidplatform.net, with only what MainActivity calls.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    public static final String DEFAULT_DOMAIN = "appassets.androidplatform.net";

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream stream = context.getAssets().open(path);
                String mimeType = URLConnection.guessContentTypeFromName(path);
                return new WebResourceResponse(mimeType == null ? "text/plain" : mimeType, null, stream);
            } catch (IOException missing) {
                // No body: the WebView answers the request with 404.
                return new WebResourceResponse(null, null, null);
            }
        }
    }

    /**
     * Offers no setDomain or setHttpAllowed, so only https requests to DEFAULT_DOMAIN are served,
     * whereas the library's Builder can change both.
     */
    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        /**
         * Accepts any prefix, whereas the library's addPathHandler throws IllegalArgumentException
         * unless the path starts and ends with '/'.
         */
        public Builder addPathHandler(String path, PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !DEFAULT_DOMAIN.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> handler : handlers.entrySet()) {
            if (!path.startsWith(handler.getKey())) continue;
            WebResourceResponse response = handler.getValue().handle(path.substring(handler.getKey().length()));
            if (response != null) return response;
        }
        return null;
    }
}
