/*
 * Evaluates JavaScript in a hidden WebView that is only used on the main thread. Every call posts
 * its work to one main-looper Handler, so WebView setup, binding registration, evaluations and
 * destroy run in the order they were issued. evaluate then blocks the calling background thread on
 * a ResultHolder until the page reports back or 60 seconds pass. Console errors are kept in
 * lastError and turned into ConditionException.
 */
package com.velnenor.getmore.client.intelligence.script;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.getmore.client.util.StateException;
import com.velnenor.getmore.client.util.ThreadUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class WebViewScriptEngine extends ScriptEngine {
    /**
     * Using the main looper lets the engine be built from any thread while the WebView is still
     * created and used on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set and read only inside runnables on the main thread, and it stays null when WebView
     * creation fails.
     */
    WebView webView;
    /**
     * Written on the main thread and read by the evaluating thread, which is why it is volatile.
     */
    volatile String lastError;
    private boolean released;

    public WebViewScriptEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The constructor returns before this runs, and later posts queue behind it, so they see
        // the finished WebView.
        handler.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                try {
                    webView = new WebView(applicationContext);
                } catch (Exception e) { // Appears to be missing
                    Log.e("ScriptEngine", "WebView is missing", e);
                    return;
                }
                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(chromeClient);
                webView.setWillNotDraw(true);
                WebSettings settings = webView.getSettings();
                settings.setAllowContentAccess(false);
                settings.setGeolocationEnabled(false);
                settings.setAllowFileAccess(false);
                settings.setBlockNetworkLoads(true);
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setJavaScriptEnabled(true);
                // Loads an empty page so evaluateJavascript has a document to run in.
                webView.loadUrl("about:blank");
            }
        });
    }

    final WebViewClient webViewClient = new WebViewClient() {
    };


    final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                // Uncaught script errors arrive here; remember the last one
                lastError = "Line " + consoleMessage.lineNumber() + ": "
                        + consoleMessage.message();
            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // disable JS alerts.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // disable confirm dialogs
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            // disable prompt dialogs
            result.cancel();
            return true;
        }
    };

    @Override
    public Object evaluate(final String script)
            throws JSONException, ConditionException, InterruptedException, TimeoutException {
        // evaluate waits for a main-thread callback. Calling it on the main thread would block the
        // very thread that must run the posted work, and the call could only end in
        // TimeoutException.
        ThreadUtils.assertOnBackgroundThread();
        if (released) throw new StateException("Script engine released");
        // A null script returns JSONObject.NULL without touching the WebView.
        if (script == null) return JSONObject.NULL;
        final ResultHolder holder = new ResultHolder();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing here, on the main thread just before evaluation, keeps an error from an
                // earlier script from failing this one.
                lastError = null;
                if (webView == null) {
                    lastError = "WebView is missing";
                    // "null" parses to JSONObject.NULL below, and lastError then turns the result
                    // into a ConditionException.
                    holder.setResult("null");
                    return;
                }
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String jsonString) {
                        holder.setResult(jsonString);
                    }
                });
            }
        });
        // Throws TimeoutException after 60000 ms without a result, and the posted work is not
        // cancelled.
        String jsonString = (String) holder.awaitResult(60000);

        // The callback string is JSON, so "2" gives an Integer and "\"ok\"" a String. Malformed
        // text throws JSONException before lastError is checked.
        Object result = new JSONTokener(jsonString).nextValue();
        if (lastError != null) {
            throw new ConditionException(lastError);
        }
        return result;
    }

    @Override
    public void close() {
        if (released) return;
        released = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Destroy runs after any work posted earlier, including a pending evaluation.
                    webView.destroy();
                }
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void registerBindings(final Map bindings) {
        if (released) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) bindings.entrySet()) {
                        // Each map key is the object and its value is the name scripts use, so the
                        // Strings binding is reached as Strings.get().
                        webView.addJavascriptInterface(entry.getKey(), (String) entry.getValue());
                    }
                }
            }
        });
    }
}
