package ir.rennenex.karofanavari;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MyketBillingPlugin.class);
    registerPlugin(RennenexDistributionPlugin.class);
    registerPlugin(RennenexDocumentsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
