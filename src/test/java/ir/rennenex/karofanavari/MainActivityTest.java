package ir.rennenex.karofanavari;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeAndAnswersTheDistributionChannel() throws Exception {
    final WebLayer web = new WebLayer();
    assertEquals("https://localhost", shadowOf(web.webView).getLastLoadedUrl());
    web.activity.getAssets().open("public/index.html").close();
    assertEquals("MYKET", web.data("RennenexDistribution", "channel", "{}").getString("channel"));
  }

  @Test
  public void refusesExternalPayment() throws Exception {
    assertEquals("PAYMENT_CHANNEL_INVALID", new WebLayer().error("RennenexDistribution", "openPayment", "{\"url\":\"https://pay.example/\"}"));
  }
}
