/*
 * Stand-in for the Myket billing client library and the Myket app's billing service, which no
 * registry serves. It answers unpaid: a purchase flow ends without payment unless a test sets paid.
 * The store's catalogue is catalogue.json beside this file; owned purchases are kept in the
 * device's shared preferences. No network; callbacks run on the calling thread.
 */
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;
import ir.myket.billingclient.util.SkuDetails;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
  /** Set by tests alone: the user pays in each purchase flow. */
  public static boolean paid;

  // Responses: 0 OK, 1 user canceled, 3 billing unavailable, 6 error, 7 item already owned.
  private final Context context;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public IabHelper(Context context, String publicKey) {
    this.context = context.getApplicationContext();
  }

  public void enableDebugLogging(boolean enable) {
  }

  /** Setup succeeds when the Myket app is installed. */
  public void startSetup(OnIabSetupFinishedListener listener) {
    try {
      context.getPackageManager().getApplicationInfo("ir.mservices.market", 0);
      listener.onIabSetupFinished(new IabResult(0));
    } catch (PackageManager.NameNotFoundException missing) {
      listener.onIabSetupFinished(new IabResult(3));
    }
  }

  public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
    queryInventoryAsync(querySkuDetails, Collections.emptyList(), listener);
  }

  /** Answers the owned purchases and, when asked, the details of each requested SKU in the catalogue. */
  public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
    final Inventory inventory;
    try {
      final List<Purchase> purchases = new ArrayList<>();
      for (Object json : owned().getAll().values()) purchases.add(purchase((String) json));
      final Map<String, SkuDetails> details = new HashMap<>();
      if (querySkuDetails) {
        final JSONObject catalogue;
        try (InputStream in = IabHelper.class.getResourceAsStream("catalogue.json")) {
          catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String sku : moreSkus) {
          final JSONObject item = catalogue.optJSONObject(sku);
          if (item != null) {
            details.put(sku, new SkuDetails(sku, item.getString("price"), item.getString("title"), item.getString("description")));
          }
        }
      }
      inventory = new Inventory(details, purchases);
    } catch (Exception failure) {
      listener.onQueryInventoryFinished(new IabResult(6), null);
      return;
    }
    listener.onQueryInventoryFinished(new IabResult(0), inventory);
  }

  /** Paid, the SKU becomes owned unless it already was. */
  public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String developerPayload) {
    if (!paid || owned().contains(sku)) {
      listener.onIabPurchaseFinished(new IabResult(paid ? 7 : 1), null);
      return;
    }
    final Purchase purchase;
    try {
      final String json = new JSONObject()
        .put("productId", sku)
        .put("developerPayload", developerPayload)
        .put("packageName", context.getPackageName())
        .put("purchaseTime", System.currentTimeMillis())
        .toString();
      purchase = purchase(json);
      owned().edit().putString(sku, json).apply();
    } catch (Exception failure) {
      listener.onIabPurchaseFinished(new IabResult(6), null);
      return;
    }
    listener.onIabPurchaseFinished(new IabResult(0), purchase);
  }

  public void dispose() {
  }

  private SharedPreferences owned() {
    return context.getSharedPreferences("myket-owned-purchases", Context.MODE_PRIVATE);
  }

  /** The signature is the Base64 SHA-256 digest of the purchase's JSON. */
  private static Purchase purchase(String json) throws Exception {
    final byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
    return new Purchase(json, Base64.getEncoder().encodeToString(digest));
  }
}
