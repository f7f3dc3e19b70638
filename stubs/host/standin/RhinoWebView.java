/*
 * Stand-in for the WebView's JavaScript engine, which Robolectric lacks: a WebView shadow that
 * runs evaluateJavascript on Mozilla Rhino. Each WebView keeps one global scope across calls;
 * the completion value reaches the callback as JSON text on the main looper, as WebView delivers
 * it. Objects given to addJavascriptInterface expose only their public @JavascriptInterface
 * methods, with the WebView bridge's argument and result conversions. Uncaught errors and
 * console messages go to the WebChromeClient's onConsoleMessage.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    private ScriptableObject scope;

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    private ScriptableObject scope(Context cx) {
        if (scope == null) {
            // The global holds only the ECMAScript built-ins plus window and console, with no DOM
            // or timers. It lasts across page loads until destroy(), whereas a real WebView starts
            // a fresh global with each navigation.
            scope = cx.initSafeStandardObjects();
            scope.put("window", scope, scope);
            NativeObject console = new NativeObject();
            console.put("log", console, new ConsoleFunction(ConsoleMessage.MessageLevel.LOG));
            console.put("info", console, new ConsoleFunction(ConsoleMessage.MessageLevel.LOG));
            console.put("debug", console, new ConsoleFunction(ConsoleMessage.MessageLevel.DEBUG));
            console.put("warn", console, new ConsoleFunction(ConsoleMessage.MessageLevel.WARNING));
            console.put("error", console, new ConsoleFunction(ConsoleMessage.MessageLevel.ERROR));
            scope.put("console", scope, console);
        }
        return scope;
    }

    private void console(String message, int line, ConsoleMessage.MessageLevel level) {
        WebChromeClient client = getWebChromeClient();
        if (client != null) {
            client.onConsoleMessage(new ConsoleMessage(message, "", line, level));
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String json = "null";
        // The script runs here, on the calling thread, before evaluateJavascript returns; only the
        // callback is posted. A real WebView returns at once and runs the script later in the
        // page's renderer.
        Context cx = enter();
        try {
            ScriptableObject global = scope(cx);
            Object value = cx.evaluateString(global, script, "", 1, null);
            if (value != null && !(value instanceof Undefined)) {
                Object text = NativeJSON.stringify(cx, global, value, null, null);
                if (text instanceof CharSequence) {
                    json = text.toString();
                }
            }
        } catch (RhinoException e) {
            console("Uncaught " + describe(e), e.lineNumber(), ConsoleMessage.MessageLevel.ERROR);
        } finally {
            Context.exit();
        }
        if (callback != null) {
            final String result = json;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }

    private static String describe(RhinoException e) {
        if (e instanceof EcmaError) {
            return ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage();
        } else if (e instanceof EvaluatorException) {
            return "SyntaxError: " + e.details();
        } else if (e instanceof JavaScriptException) {
            return String.valueOf(ScriptRuntime.toString(((JavaScriptException) e).getValue()));
        }
        return e.details();
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        Context cx = enter();
        try {
            ScriptableObject global = scope(cx);
            NativeObject bridge = new NativeObject();
            List<String> names = new ArrayList<>();
            for (Method method : object.getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)
                        && !names.contains(method.getName())) {
                    names.add(method.getName());
                    bridge.put(method.getName(), bridge, new BridgeFunction(object, method.getName()));
                }
            }
            // The bridge can be used at once, unlike in a real WebView, where an injected object
            // appears in JavaScript only after the page is next loaded.
            global.put(name, global, bridge);
        } finally {
            Context.exit();
        }
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        scope = null;
    }

    /** console.log and its siblings. */
    private class ConsoleFunction extends BaseFunction {
        private final ConsoleMessage.MessageLevel level;

        ConsoleFunction(ConsoleMessage.MessageLevel level) {
            this.level = level;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            StringBuilder message = new StringBuilder();
            for (Object arg : args) {
                message.append(message.length() > 0 ? " " : "").append(ScriptRuntime.toString(arg));
            }
            // An error built here carries the line of the script that is running.
            console(message.toString(), ScriptRuntime.constructError("Error", "").lineNumber(), level);
            return Undefined.instance;
        }
    }

    /** One Java method name of a bridged object; overloads are told apart by argument count. */
    private static class BridgeFunction extends BaseFunction {
        private final Object target;
        private final String name;

        BridgeFunction(Object target, String name) {
            this.target = target;
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Method method = null;
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)
                        && m.getParameterCount() == args.length) {
                    method = m;
                }
            }
            if (method == null) {
                throw ScriptRuntime.constructError("Error", "Method not found");
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(args[i], types[i]);
            }
            Object result;
            try {
                // The Java method runs synchronously on the thread that called evaluateJavascript,
                // while a real WebView calls bridged methods on a private background thread.
                result = method.invoke(target, values);
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw ScriptRuntime.constructError("Error",
                        "Java exception was raised during method invocation");
            }
            if (result == null) {
                return Undefined.instance;
            }
            if (result instanceof Number && !(result instanceof Double)) {
                return ((Number) result).doubleValue();
            }
            return result instanceof String || result instanceof Boolean || result instanceof Double
                    ? result : result.toString();
        }

        private static Object convert(Object value, Class<?> type) {
            boolean isString = type == String.class;
            if (value instanceof CharSequence) {
                return isString ? value.toString() : zero(type);
            } else if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (isString) {
                    return d == Math.rint(d) && !Double.isInfinite(d)
                            ? String.valueOf((long) d) : String.format(Locale.US, "%.6g", d);
                }
                return number(d, type);
            } else if (value instanceof Boolean) {
                if (isString) {
                    return value.toString();
                }
                return type == boolean.class || type == Boolean.class ? value : zero(type);
            } else if (value == null) {
                return type.isPrimitive() ? zero(type) : null;
            }
            // undefined, arrays and other objects
            return isString ? "undefined" : (type.isPrimitive() ? zero(type) : null);
        }

        private static Object number(double d, Class<?> type) {
            if (type == int.class || type == Integer.class) return (int) d;
            if (type == long.class || type == Long.class) return (long) d;
            if (type == double.class || type == Double.class) return d;
            if (type == float.class || type == Float.class) return (float) d;
            if (type == short.class || type == Short.class) return (short) d;
            if (type == byte.class || type == Byte.class) return (byte) d;
            return zero(type);
        }

        private static Object zero(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == char.class) return (char) 0;
            if (!type.isPrimitive()) return null;
            return number(0, type);
        }
    }
}
