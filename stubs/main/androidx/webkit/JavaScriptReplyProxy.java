// Stand-in for androidx.webkit's JavaScriptReplyProxy; MainActivity never replies through it.
package androidx.webkit;

/**
 * Declares no postMessage, whereas the androidx.webkit class lets the listener post replies back
 * to the page.
 */
public abstract class JavaScriptReplyProxy {
}
