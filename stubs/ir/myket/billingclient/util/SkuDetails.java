/* Stand-in for the Myket billing client library (see IabHelper): a catalogue product's details. */
package ir.myket.billingclient.util;

public class SkuDetails {
  private final String sku;
  private final String price;
  private final String title;
  private final String description;

  public SkuDetails(String sku, String price, String title, String description) {
    this.sku = sku;
    this.price = price;
    this.title = title;
    this.description = description;
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }
}
