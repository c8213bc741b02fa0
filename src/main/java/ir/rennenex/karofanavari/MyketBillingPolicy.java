package ir.rennenex.karofanavari;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MyketBillingPolicy {
  /**
   * Matches IDs such as rennenex_year_1402_1403. The type is year or sy, followed by two four-digit
   * years.
   */
  private static final Pattern PRODUCT = Pattern.compile("^rennenex_(year|sy)_([0-9]{4})_([0-9]{4})$");

  static boolean acceptsProduct(String productId, boolean allowAnyType) {
    if (productId == null) return false;
    final Matcher matcher = PRODUCT.matcher(productId);
    if (!matcher.matches() || (!allowAnyType && !"year".equals(matcher.group(1)))) {
      return false;
    }
    final int start = Integer.parseInt(matcher.group(2));
    final int end = Integer.parseInt(matcher.group(3));
    // Years must fall in 1300 to 1700, and the end year must be the start plus one, so
    // rennenex_year_1402_1404 fails.
    return start >= 1300 && start <= 1700 && end == start + 1;
  }

  // 1 and -1005 mean the user canceled, 7 means the item is already owned.
  static String purchaseError(int response) {
    return response == 1
      || response == -1005
      ? "MYKET_PURCHASE_CANCELED"
      : response == 7
        ? "MYKET_ALREADY_OWNED"
        : "MYKET_PURCHASE_FAILED";
  }
}
