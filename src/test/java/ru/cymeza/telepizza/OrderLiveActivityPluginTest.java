/*
 * Launches MainActivity under Robolectric and drives the OrderLiveActivity plugin as the page
 * would: it posts Capacitor bridge messages and decodes the JavaScript answer the bridge evaluates
 * back. Each test starts from a fresh Robolectric application, so posted notifications and stored
 * versions do not carry over between tests. Orders are written as small single-quoted JSON
 * helpers. Results are checked on the posted notifications, which are found by their title. The
 * notification lookups are static so that the push-message tests can reuse them.
 */
package ru.cymeza.telepizza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's calls, through Capacitor's bridge in the launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderLiveActivityPluginTest.ShadowServiceWorkerController.class)
public class OrderLiveActivityPluginTest {
  /** Stands in for the device's WebView provider, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Returns a new controller whose settings are null and whose client setter does nothing, so
     * startup calls on it succeed without a real provider.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  private Bridge bridge;

  @Before
  public void launch() {
    // Registers a current WebView package so that code reading it during activity startup finds a
    // name and version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() runs the activity through create, start and resume, which is where the bridge gets
    // built.
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
  }

  /** Posts the page's call (options with ' for ") and returns the answer that comes back to it. */
  private JSONObject call(String method, String options) throws Exception {
    // Capacitor's message handler is the JavaScript interface registered on the WebView under this
    // name, so posting to it is the page's own entry point.
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // Swapping every ' for " lets JSON be written inside Java strings without escapes, but it also
    // turns any apostrophe inside a value into a quote.
    handler.postMessage(("{'callbackId':'1','pluginId':'OrderLiveActivity','methodName':'" + method
        + "','options':" + options + "}").replace('\'', '"'));
    // The latch task is queued behind the posted call on the bridge's thread, so it is released
    // once that call has been dispatched; the 10-second limit keeps a stuck call from hanging the
    // test.
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // Idling the main looper runs the answer's JavaScript evaluation, which is posted back to the
    // UI thread.
    shadowOf(Looper.getMainLooper()).idle();
    // The answer arrives as window.Capacitor.fromNative({...}); dropping that prefix and the final
    // ")" leaves the JSON object.
    String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
  }

  /** The state of order id (number 17 for A1, 18 otherwise) at progress current of 4. */
  private static String state(String id, int version, int current, String extra) {
    // The extra part is inserted before the closing brace, so it must begin with a comma. For
    // example, state("A1", 1, 3, "") gives order number 17 at progress 3 of 4.
    return "{'order_id':'" + id + "','event_version':" + version + ",'order_number':" + ("A1".equals(id) ? 17 : 18)
        + ",'progress_current':" + current + ",'progress_total':4,'title':'Готовим'" + extra + "}";
  }

  private JSONObject call(String method, String id, int version, int current) throws Exception {
    return call(method, "{'state':" + state(id, version, current, "") + "}");
  }

  /**
   * A rejected call answers with success false and a message under error, which is compared
   * exactly.
   */
  private static void assertRejected(String message, JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    assertEquals(message, answer.getJSONObject("error").getString("message"));
  }

  /**
   * Static so that OrderLiveMessagingServiceTest can reach the same system service through its
   * static import.
   */
  static NotificationManager notifications() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  /**
   * Returns the first notification whose title matches, or null when none is posted; that null is
   * how cancelled orders are detected.
   */
  static Notification posted(String title) {
    for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
      if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
    }
    return null;
  }

  /**
   * Throws if no notification has this title, which fails the test.
   */
  static String text(String title) {
    return posted(title).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /**
   * Holds the bar position as a percentage of 100, so 3 of 4 reads back as 75.
   */
  static int progress(String title) {
    return posted(title).extras.getInt(Notification.EXTRA_PROGRESS);
  }

  @Test
  public void startUpLoadsThePluginAndItsChannel() {
    assertTrue(bridge.getPlugin("OrderLiveActivity").getInstance() instanceof OrderLiveActivityPlugin);
    assertNotNull(notifications().getNotificationChannel("order_live_status"));
  }

  @Test
  public void isSupportedFollowsTheSystemSetting() throws Exception {
    // Both flags are true on a default device; turning notifications off in the system changes
    // only enabled.
    JSONObject data = call("isSupported", "{}").getJSONObject("data");
    assertTrue(data.getBoolean("supported") && data.getBoolean("enabled"));
    shadowOf(notifications()).setNotificationsEnabled(false);
    assertFalse(call("isSupported", "{}").getJSONObject("data").getBoolean("enabled"));
  }

  @Test
  public void startPostsEachOrdersProgress() throws Exception {
    // The subtitle is joined to the title with " · ". Progress 3 of 4 becomes 75.
    JSONObject first = call("start", "{'state':" + state("A1", 1, 3, ",'subtitle':'15 мин'") + "}").getJSONObject("data");
    assertEquals("A1", first.getString("activityId"));
    // B2 has no order_number, so its title falls back to a fixed name, and 1 of 3 becomes 33, with
    // the fraction dropped.
    String second = "{'state':{'order_id':'B2','event_version':0,'progress_current':1,'progress_total':3,'title':'Едет'}}";
    assertEquals("B2", call("start", second).getJSONObject("data").getString("activityId"));
    Notification posted = posted("Заказ №17");
    assertEquals("Готовим · 15 мин", text("Заказ №17"));
    assertEquals(75, progress("Заказ №17"));
    assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(R.drawable.ic_order_status, posted.getSmallIcon().getResId());
    assertNotNull(posted.getSmallIcon().loadDrawable(RuntimeEnvironment.getApplication()));
    assertEquals("Едет", text("Заказ Acme Foods"));
    assertEquals(33, progress("Заказ Acme Foods"));

    // Starting A1 again at the same version 1 is refused, as are an empty order id and a missing
    // state.
    assertRejected("Некорректное состояние live-заказа", call("start", "A1", 1, 4));
    assertRejected("Некорректное состояние live-заказа", call("start", "", 1, 4));
    assertRejected("Некорректное состояние live-заказа", call("start", "{}"));
  }

  @Test
  public void updateTakesOnlyNewerStates() throws Exception {
    call("start", "A1", 2, 1);
    // Version 3 replaces version 2, so 2 of 4 shows 50; the older version 2 that follows is
    // refused and leaves 50 in place.
    assertTrue(call("update", "A1", 3, 2).getBoolean("success"));
    assertEquals(50, progress("Заказ №17"));
    assertRejected("Состояние устарело или некорректно", call("update", "A1", 2, 4));
    assertEquals(50, progress("Заказ №17"));
  }

  @Test
  public void endFinishesOrCancelsAndLeavesTheActiveList() throws Exception {
    call("start", "A1", 1, 1);
    call("start", "B2", 1, 1);
    // Ending with a final state reposts the order as finished: no longer ongoing, cancelled on
    // tap, and removed after 15 × 60 × 1000 = 900000 ms.
    assertTrue(call("end", "{'orderId':'A1','state':" + state("A1", 2, 4, "") + "}").getBoolean("success"));
    Notification finished = posted("Заказ №17");
    assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);
    assertTrue((finished.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(15 * 60 * 1000L, finished.getTimeoutAfter());
    // Ending without a state removes B2's notification outright.
    assertTrue(call("end", "{'orderId':'B2'}").getBoolean("success"));
    assertNull(posted("Заказ №18"));
    assertRejected("orderId обязателен", call("end", "{}"));
    assertEquals(0, call("getActive", "{}").getJSONObject("data").getJSONArray("activities").length());
  }

  @Test
  public void getActiveListsTheOrdersAcrossProcesses() throws Exception {
    call("start", "A1", 1, 1);
    call("start", "B2", 1, 1);
    JSONArray activities = call("getActive", "{}").getJSONObject("data").getJSONArray("activities");
    assertEquals(2, activities.length());
    for (int i = 0; i < 2; i++) {
      JSONObject item = activities.getJSONObject(i);
      assertEquals(item.getString("orderId"), item.getString("activityId"));
    }
    // A manager created separately reads the same two ids, so the active list is stored outside
    // the plugin instance.
    assertEquals(Set.of("A1", "B2"), new OrderLiveNotificationManager(RuntimeEnvironment.getApplication()).getActiveOrderIds());
  }

  @Test
  public void tapOpensMainActivityOnTheDeepLink() throws Exception {
    call("start", "{'state':" + state("A1", 1, 1, ",'deep_link':'acmefoods://promo/7'") + "}");
    call("start", "B2", 1, 1);
    // A tap opens MainActivity with ACTION_VIEW on the state's deep_link; B2 has none, so it gets
    // a link built from its order id.
    Intent tap = shadowOf(posted("Заказ №17").contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals("acmefoods://promo/7", tap.getDataString());
    assertEquals("acmefoods://orders/B2", shadowOf(posted("Заказ №18").contentIntent).getSavedIntent().getDataString());
  }

  @Test
  public void progressIsCappedAndCancelKeepsTheVersion() throws Exception {
    // Progress 9 of 4 is capped at 100.
    call("start", "A1", 3, 9);
    assertEquals(100, progress("Заказ №17"));
    // Cancelling keeps version 3 on record, so a restart at version 2 is refused while version 4
    // is accepted.
    call("end", "{'orderId':'A1'}");
    assertRejected("Некорректное состояние live-заказа", call("start", "A1", 2, 1));
    assertTrue(call("start", "A1", 4, 1).getBoolean("success"));
  }
}
