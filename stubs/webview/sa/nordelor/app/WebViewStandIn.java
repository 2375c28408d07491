/*
 * Stand-in for the device's WebView features under Robolectric, which has no WebView APK:
 * Robolectric shadows of androidx.webkit's WebViewFeature and WebViewCompat. The features are on
 * unless a test turns them off, as on an old WebView; the message listener, its origins and the
 * document-start script are kept, and post() hands the listener a message as a page of the given
 * origin would, dropping other origins. Robolectric does not reset them: tests call reset().
 */
package sa.nordelor.app;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebViewStandIn {
    public static boolean supported = true;
    public static WebView web;
    public static String listenerName;
    public static Set<String> listenerOrigins;
    public static WebViewCompat.WebMessageListener listener;
    public static String bootScript;
    public static Set<String> bootOrigins;

    public static void reset() {
        supported = true;
        web = null; listenerName = null; listenerOrigins = null; listener = null;
        bootScript = null; bootOrigins = null;
    }

    /** A message posted through the listener's object by a page of this origin. */
    public static void post(String origin, String data) {
        if (listener != null && listenerOrigins.contains(origin)) {
            listener.onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), true, new JavaScriptReplyProxy() {
                // no page is there to take a reply
                public void postMessage(String message) {}
                public void postMessage(byte[] message) {}
            });
        }
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return supported;
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener l) {
            web = view; listenerName = name; listenerOrigins = origins; listener = l;
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            bootScript = script; bootOrigins = origins;
            return () -> bootScript = null;
        }
    }
}
