// Stand-in for Android System WebView, the WebView provider that these machines lack: Robolectric
// shadows, named in src/test/resources/robolectric.properties, for the provider's part that
// MainActivity calls. post() plays the page: it sends a message to the registered channel.
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebViewStandIn {
    public static WebView view;
    public static String channel;
    public static Set<String> origins;
    static WebViewCompat.WebMessageListener listener;

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView v, String name, Set<String> rules, WebViewCompat.WebMessageListener l) {
            view = v;
            channel = name;
            origins = rules;
            listener = l;
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            if (data.getClipData() != null) {
                Uri[] uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
                return uris;
            }
            return data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    /** What the app answers to one message. */
    public static final class Replies extends JavaScriptReplyProxy {
        public final List<String> messages = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }
    }

    /** A page of the given origin posts text; the listener hears it only when that origin is allowed. */
    public static Replies post(String origin, boolean mainFrame, String text) {
        Replies replies = new Replies();
        if (listener != null && origins.contains(origin))
            listener.onPostMessage(view, new WebMessageCompat(text), Uri.parse(origin), mainFrame, replies);
        return replies;
    }
}
