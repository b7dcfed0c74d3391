package com.ralvodor.lib.utils;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Map;

/**
 * Wrappers for new APIs not part of the support library
 */
public class V8Helper {
    public static void loadWebViewUrl(WebView wv, String url, Map<String, String> additionalHttpHeaders) {
        // The extra headers are sent with this request only.
        wv.loadUrl(url, additionalHttpHeaders);
    }

    public static void scrollListViewToTop(ListView lv) {
        // Scrolls with animation, not an immediate jump.
        lv.smoothScrollToPosition(0);
    }

    /**
     * A chrome client that logs every JavaScript console message as a warning.
     */
    public static class LoggingWebChromeClient extends WebChromeClient {
        private static final String TAG = LoggingWebChromeClient.class.getSimpleName();

        /**
         * Log a javascript console message as a warning.
         */
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            Log.warning(TAG, "%s - line %d - [%s]", message, lineNumber, sourceID);
        }

        /**
         * Log a javascript console message as a warning.
         *
         * @param cm console message to log
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Logs through the three-argument overload, so each message is logged once in one
            // format. It returns the default result, false, so the platform's own handling is
            // kept; the base method is not called, as it would call that overload again.
            onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
            return false;
        }
    }
}
