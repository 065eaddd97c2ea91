// Stand-in for androidx.webkit's WebViewAssetLoader, which no registry reachable here serves:
// serves the app's assets under https://appassets.androidplatform.net, with only what MainActivity calls.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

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

    public static final class Builder {
        private final List<String> prefixes = new ArrayList<>();
        private final List<PathHandler> handlers = new ArrayList<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            prefixes.add(path);
            handlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(prefixes, handlers);
        }
    }

    private final List<String> prefixes;
    private final List<PathHandler> handlers;

    private WebViewAssetLoader(List<String> prefixes, List<PathHandler> handlers) {
        this.prefixes = prefixes;
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !DEFAULT_DOMAIN.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (int index = 0; index < prefixes.size(); index++) {
            if (!path.startsWith(prefixes.get(index))) continue;
            WebResourceResponse response =
                    handlers.get(index).handle(path.substring(prefixes.get(index).length()));
            if (response != null) return response;
        }
        return null;
    }
}
