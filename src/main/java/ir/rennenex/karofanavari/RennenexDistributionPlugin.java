/*
 * Reports the build's distribution channel to the web layer and rejects every external payment
 * request, so billing goes through the Myket plugin.
 */
package ir.rennenex.karofanavari;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RennenexDistribution")
public final class RennenexDistributionPlugin extends Plugin {
  @PluginMethod
  public void channel(PluginCall call) {
    final JSObject result = new JSObject();
    // The value is a compile-time constant from BuildConfig, so it is the same on every call.
    result.put("channel", BuildConfig.DISTRIBUTION_CHANNEL);
    call.resolve(result);
  }

  @PluginMethod
  public void openPayment(PluginCall call) {
    call.getString("url");
    // External payment is not offered; purchases go through native Myket billing.
    call.reject("External payment unavailable", "PAYMENT_CHANNEL_INVALID");
  }
}
