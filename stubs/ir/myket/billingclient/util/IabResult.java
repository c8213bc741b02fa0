/* Stand-in for the Myket billing client library (see IabHelper): the response of one billing call. */
package ir.myket.billingclient.util;

public class IabResult {
  private final int response;

  public IabResult(int response) {
    this.response = response;
  }

  public int getResponse() {
    return response;
  }

  public boolean isFailure() {
    return response != 0;
  }
}
