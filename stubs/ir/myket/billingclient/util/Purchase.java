/* Stand-in for the Myket billing client library (see IabHelper): a purchase read from its signed JSON. */
package ir.myket.billingclient.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  private final String sku;
  private final String developerPayload;
  private final String originalJson;
  private final String signature;

  public Purchase(String originalJson, String signature) throws JSONException {
    final JSONObject data = new JSONObject(originalJson);
    this.sku = data.getString("productId");
    this.developerPayload = data.getString("developerPayload");
    this.originalJson = originalJson;
    this.signature = signature;
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
