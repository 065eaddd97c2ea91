// Stand-in for androidx.webkit's WebMessageCompat: a message that the page posted.
package androidx.webkit;

/**
 * Carries only string data, whereas androidx.webkit's WebMessageCompat also carries message ports.
 */
public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
