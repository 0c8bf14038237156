/*
 * Capacitor bridge activity that registers the order live-status plugin before the bridge starts.
 */
package ru.cymeza.telepizza;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(OrderLiveActivityPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
