package ir.rennenex.karofanavari;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Starts the app and calls its plugins the way the web layer does, through the bridge. */
final class WebLayer {
  final MainActivity activity;
  final WebView webView;
  private int calls;

  WebLayer() {
    final PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(provider);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a call and returns its callback ID. */
  String post(String pluginId, String method, String options) throws Exception {
    final String callbackId = "call" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", method)
      .put("options", new JSONObject(options))
      .toString());
    return callbackId;
  }

  /** Runs the main looper until found gives a value; plugins answer from their own thread. */
  <T> T await(Callable<T> found) throws Exception {
    for (int tries = 0; tries < 1000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      final T value = found.call();
      if (value != null) return value;
      Thread.sleep(10);
    }
    throw new AssertionError("Nothing came in time");
  }

  /** The answer to the call, once the WebView gets it. */
  JSONObject answer(String callbackId) throws Exception {
    return await(() -> {
      final String script = shadowOf(webView).getLastEvaluatedJavascript();
      return script == null || !script.contains("\"callbackId\":\"" + callbackId + "\"")
        ? null
        : new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    });
  }

  JSONObject data(String pluginId, String method, String options) throws Exception {
    final JSONObject answer = answer(post(pluginId, method, options));
    if (!answer.getBoolean("success")) throw new AssertionError(answer);
    return answer.optJSONObject("data");
  }

  /** The code of a refused call, or its message where it has no code. */
  String error(String pluginId, String method, String options) throws Exception {
    return error(answer(post(pluginId, method, options)));
  }

  static String error(JSONObject answer) throws Exception {
    if (answer.getBoolean("success")) throw new AssertionError(answer);
    final JSONObject error = answer.getJSONObject("error");
    return error.optString("code", error.getString("message"));
  }
}
