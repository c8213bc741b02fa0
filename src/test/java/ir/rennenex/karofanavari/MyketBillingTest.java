package ir.rennenex.karofanavari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import ir.myket.billingclient.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyketBillingTest {
  private final WebLayer web = new WebLayer();

  @Before
  public void installMyketUnpaid() {
    IabHelper.paid = false;
    final PackageInfo myket = new PackageInfo();
    myket.packageName = "ir.mservices.market";
    shadowOf(web.activity.getPackageManager()).installPackage(myket);
  }

  private static String order(String productId, String payload) {
    return "{\"productId\":\"" + productId + "\",\"developerPayload\":\"" + payload + "\"}";
  }

  @Test
  public void productAnswersTheCatalogueDetails() throws Exception {
    final JSONObject product = web.data("MyketBilling", "product", "{\"productId\":\"rennenex_year_1403_1404\"}");
    assertEquals("rennenex_year_1403_1404", product.getString("productId"));
    assertEquals("1,200,000 IRR", product.getString("price"));
    assertEquals("Year 1403-1404", product.getString("title"));
    assertEquals("All content of the year 1403-1404", product.getString("description"));
  }

  @Test
  public void purchaseIsCanceledUnpaidAndGivesItsProofPaid() throws Exception {
    assertEquals("MYKET_PURCHASE_CANCELED", web.error("MyketBilling", "purchase", order("rennenex_year_1403_1404", "order-7")));
    IabHelper.paid = true;
    final JSONObject proof = web.data("MyketBilling", "purchase", order("rennenex_year_1403_1404", "order-7"));
    final JSONObject signed = new JSONObject(proof.getString("signedData"));
    assertEquals("rennenex_year_1403_1404", signed.getString("productId"));
    assertEquals("order-7", signed.getString("developerPayload"));
    assertFalse(proof.getString("signature").isEmpty());
  }

  @Test
  public void restoreAnswersOwnedPurchasesInSkuOrder() throws Exception {
    IabHelper.paid = true;
    web.data("MyketBilling", "purchase", order("rennenex_year_1404_1405", "a"));
    web.data("MyketBilling", "purchase", order("rennenex_year_1403_1404", "b"));
    final JSONArray purchases = web.data("MyketBilling", "restore", "{}").getJSONArray("purchases");
    assertEquals(2, purchases.length());
    assertTrue(purchases.getJSONObject(0).getString("signedData").contains("rennenex_year_1403_1404"));
    assertTrue(purchases.getJSONObject(1).getString("signedData").contains("rennenex_year_1404_1405"));
  }

  @Test
  public void policyAcceptsYearProductsOfConsecutiveYearsAndNamesPurchaseErrors() {
    assertTrue(MyketBillingPolicy.acceptsProduct("rennenex_year_1402_1403", false));
    assertFalse(MyketBillingPolicy.acceptsProduct("rennenex_sy_1402_1403", false));
    assertTrue(MyketBillingPolicy.acceptsProduct("rennenex_sy_1402_1403", true));
    assertFalse(MyketBillingPolicy.acceptsProduct("rennenex_year_1299_1300", true));
    assertFalse(MyketBillingPolicy.acceptsProduct("rennenex_year_1402_1404", true));
    assertFalse(MyketBillingPolicy.acceptsProduct(null, true));
    assertEquals("MYKET_PURCHASE_CANCELED", MyketBillingPolicy.purchaseError(-1005));
    assertEquals("MYKET_ALREADY_OWNED", MyketBillingPolicy.purchaseError(7));
    assertEquals("MYKET_PURCHASE_FAILED", MyketBillingPolicy.purchaseError(6));
  }

  @Test
  public void refusesInvalidRequestsAndUnknownProducts() throws Exception {
    final String payload = new String(new char[513]).replace('\0', 'p');
    assertEquals("MYKET_REQUEST_INVALID", web.error("MyketBilling", "purchase", order("rennenex_year_1403_1404", payload)));
    assertEquals("MYKET_PRODUCT_UNAVAILABLE", web.error("MyketBilling", "product", "{\"productId\":\"rennenex_year_1500_1501\"}"));
  }

  @Test
  public void missingMyketReleasesTheBusyFlag() throws Exception {
    shadowOf(web.activity.getPackageManager()).removePackage("ir.mservices.market");
    assertEquals("MYKET_NOT_INSTALLED", web.error("MyketBilling", "restore", "{}"));
    installMyketUnpaid();
    assertEquals(0, web.data("MyketBilling", "restore", "{}").getJSONArray("purchases").length());
  }

  @Test
  public void restoreRefusesMoreThan20Purchases() throws Exception {
    IabHelper.paid = true;
    for (int year = 1400; year <= 1420; year++) {
      web.data("MyketBilling", "purchase", order("rennenex_year_" + year + "_" + (year + 1), "a"));
    }
    assertEquals("MYKET_RESTORE_LIMIT", web.error("MyketBilling", "restore", "{}"));
  }
}
