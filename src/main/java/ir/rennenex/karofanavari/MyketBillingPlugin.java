/*
 * Connects the web layer to Myket in-app billing through three calls. product fetches one
 * product's price and text, purchase runs the purchase flow, and restore lists owned purchases.
 * Each call first passes begin, which claims a shared busy flag and checks that the Myket app is
 * installed. It then passes withReady, which sets up the billing helper on the UI thread and runs
 * the request. After begin, every outcome ends in resolve or reject, and both release the busy
 * flag, so only one billing request runs at a time.
 */
package ir.rennenex.karofanavari;

import android.content.pm.PackageManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.Purchase;
import ir.myket.billingclient.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "MyketBilling")
public final class MyketBillingPlugin extends Plugin {
  private static final String MYKET_PACKAGE = "ir.mservices.market";

  /**
   * Created by withReadyOnUi and reused while ready is true; it is disposed and cleared when setup
   * fails and on destroy.
   */
  private IabHelper helper;
  private boolean ready;
  /**
   * True from a successful begin until the matching resolve or reject; compareAndSet makes the
   * claim atomic when calls overlap.
   */
  private final AtomicBoolean operationInProgress = new AtomicBoolean(false);

  @PluginMethod
  public void product(PluginCall call) {
    // Only year-type IDs pass here, and an invalid ID is rejected before begin, so the busy flag
    // is never claimed.
    final String productId = productId(call);
    if (productId == null) {
      call.reject("Invalid product", "MYKET_REQUEST_INVALID");
      return;
    }
    if (!begin(call)) return;
    withReady(call, () ->
      helper.queryInventoryAsync(true, Collections.singletonList(productId), (result, inventory) -> {
        // A failed query, a missing inventory and a missing entry all become null, so they share
        // one rejection path.
        final SkuDetails details = result.isFailure() || inventory == null ? null : inventory.getSkuDetails(productId);
        if (details == null || details.getPrice() == null || details.getPrice().isEmpty()) {
          reject(call, "MYKET_PRODUCT_UNAVAILABLE", "Product details are unavailable");
          return;
        }
        final JSObject info = new JSObject();
        info.put("productId", details.getSku());
        info.put("price", details.getPrice());
        info.put("title", details.getTitle());
        info.put("description", details.getDescription());
        resolve(call, info);
      })
    );
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    final String productId = productId(call);
    final String payload = call.getString("developerPayload");
    // The payload must be 1 to 512 characters long; it is sent with the purchase and compared when
    // the result comes back.
    if (productId == null || payload == null || payload.isEmpty() || payload.length() > 512) {
      call.reject("Invalid purchase request", "MYKET_REQUEST_INVALID");
      return;
    }
    if (!begin(call)) return;
    withReady(call, () ->
      helper.launchPurchaseFlow(getActivity(), productId, (result, purchase) -> {
        if (result.isFailure() || purchase == null) {
          reject(call, MyketBillingPolicy.purchaseError(result.getResponse()), "Purchase was not completed");
          return;
        }
        // A purchase whose SKU or payload differs from what this call sent is not returned as
        // proof.
        if (!productId.equals(purchase.getSku()) || !payload.equals(purchase.getDeveloperPayload())) {
          reject(call, "MYKET_PURCHASE_INVALID", "Purchase binding is invalid");
          return;
        }
        resolve(call, proof(purchase));
      }, payload)
    );
  }

  @PluginMethod
  public void restore(PluginCall call) {
    if (!begin(call)) return;
    withReady(call, () ->
      helper.queryInventoryAsync(false, (result, inventory) -> {
        if (result.isFailure() || inventory == null) {
          reject(call, "MYKET_RESTORE_FAILED", "Owned purchases are unavailable");
          return;
        }
        final List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : inventory.getAllPurchases()) {
          // Passing true accepts both year and sy IDs, unlike the year-only check on incoming
          // requests.
          if (MyketBillingPolicy.acceptsProduct(purchase.getSku(), true)) owned.add(purchase);
        }
        // Sorting by SKU gives the web layer the same order on every restore.
        owned.sort(Comparator.comparing(Purchase::getSku));
        // The limit is checked after filtering, so only purchases with valid product IDs count
        // toward the 20.
        if (owned.size() > 20) {
          reject(call, "MYKET_RESTORE_LIMIT", "Too many purchases require support review");
          return;
        }
        final JSArray purchases = new JSArray();
        for (Purchase purchase : owned) purchases.put(proof(purchase));
        final JSObject info = new JSObject();
        info.put("purchases", purchases);
        resolve(call, info);
      })
    );
  }

  private boolean begin(PluginCall call) {
    // When the flag is already taken, this rejects with call.reject instead of reject, because the
    // flag belongs to the running operation and must not be cleared.
    if (!operationInProgress.compareAndSet(false, true)) {
      call.reject("Another billing operation is in progress", "MYKET_BUSY");
      return false;
    }
    // The flag is already claimed at this point, so this rejection goes through reject to release
    // it.
    if (!myketInstalled()) {
      reject(call, "MYKET_NOT_INSTALLED", "Myket is not installed");
      return false;
    }
    return true;
  }

  private void withReady(PluginCall call, Runnable action) {
    // Any runtime exception thrown while starting setup or the request becomes a MYKET_UNAVAILABLE
    // rejection, which also frees the busy flag.
    getActivity().runOnUiThread(() -> {
      try {
        withReadyOnUi(call, action);
      } catch (RuntimeException failure) {
        reject(call, "MYKET_UNAVAILABLE", "Myket billing is unavailable");
      }
    });
  }

  private void withReadyOnUi(PluginCall call, Runnable action) {
    if (ready && helper != null) {
      action.run();
      return;
    }
    helper = new IabHelper(getContext(), BuildConfig.MYKET_PUBLIC_KEY);
    helper.enableDebugLogging(false);
    helper.startSetup(result -> {
      if (result.isFailure()) {
        // Clearing the helper and leaving ready false makes the next request build and set up a
        // new helper.
        helper.dispose();
        helper = null;
        reject(call, "MYKET_UNAVAILABLE", "Myket billing is unavailable");
        return;
      }
      ready = true;
      try {
        action.run();
      } catch (RuntimeException failure) {
        reject(call, "MYKET_UNAVAILABLE", "Myket billing is unavailable");
      }
    });
  }

  private String productId(PluginCall call) {
    final String productId = call.getString("productId");
    return MyketBillingPolicy.acceptsProduct(productId, false) ? productId : null;
  }

  private boolean myketInstalled() {
    try {
      getContext().getPackageManager().getApplicationInfo(MYKET_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  /**
   * The raw purchase JSON and its signature are passed on unchanged, so a verifier can check the
   * signature against the exact signed text.
   */
  private static JSObject proof(Purchase purchase) {
    final JSObject proof = new JSObject();
    proof.put("signedData", purchase.getOriginalJson());
    proof.put("signature", purchase.getSignature());
    return proof;
  }

  private void resolve(PluginCall call, JSObject data) {
    // The flag is cleared before the result is handed back, so a request made from the web layer's
    // callback is not refused as busy.
    operationInProgress.set(false);
    call.resolve(data);
  }

  private void reject(PluginCall call, String code, String message) {
    operationInProgress.set(false);
    call.reject(message, code);
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing ready and the helper forces a fresh setup if the plugin is used again.
    ready = false;
    operationInProgress.set(false);
    if (helper != null) {
      helper.dispose();
      helper = null;
    }
    super.handleOnDestroy();
  }
}
