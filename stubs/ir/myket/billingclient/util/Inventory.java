/* Stand-in for the Myket billing client library (see IabHelper): owned purchases and product details. */
package ir.myket.billingclient.util;

import java.util.List;
import java.util.Map;

public class Inventory {
  private final Map<String, SkuDetails> details;
  private final List<Purchase> purchases;

  public Inventory(Map<String, SkuDetails> details, List<Purchase> purchases) {
    this.details = details;
    this.purchases = purchases;
  }

  public SkuDetails getSkuDetails(String sku) {
    return details.get(sku);
  }

  public List<Purchase> getAllPurchases() {
    return purchases;
  }
}
