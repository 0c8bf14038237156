/*
 * Feeds push messages straight into the messaging service and its manager, then checks the
 * notifications they post, using the lookups shared from the plugin tests. Messages are built from
 * one schema-1 live update for order A1, with fields overridden per test.
 */
package ru.cymeza.telepizza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymeza.telepizza.OrderLiveActivityPluginTest.*;

import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages as the push service hands them to the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class OrderLiveMessagingServiceTest {
  /**
   * setupService runs onCreate, so the service's manager exists before any message is received;
   * JUnit builds a new service for each test.
   */
  private final OrderLiveMessagingService service = Robolectric.setupService(OrderLiveMessagingService.class);

  /** A schema 1 update of order A1 (number 17) with the given fields added or replaced. */
  private static Map<String, String> update(String... fields) {
    Map<String, String> data = new HashMap<>(Map.of("type", "order.live_update", "schema_version", "1",
        "order_id", "A1", "event_version", "1", "order_number", "17", "progress_current", "1",
        "progress_total", "4", "title", "Готовим"));
    // Arguments alternate key and value, so update("event_version", "2") replaces "1"; an odd
    // count throws.
    for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
    return data;
  }

  private void receive(String... fields) {
    service.onMessageReceived(new RemoteMessage.Builder("orders@push").setData(update(fields)).build());
  }

  @Test
  public void liveUpdatesPostAndUpdateTheOrder() {
    receive("subtitle", "15 мин");
    assertEquals("Готовим · 15 мин", text("Заказ №17"));
    assertEquals(25, progress("Заказ №17"));
    receive("event_version", "2", "progress_current", "3");
    assertEquals(75, progress("Заказ №17"));
  }

  @Test
  public void otherTypesAndSchemasShowNothing() {
    OrderLiveNotificationManager manager = new OrderLiveNotificationManager(service);
    // A foreign type returns false. The live type with unknown schema 2 still returns true, yet
    // neither posts anything.
    assertFalse(manager.showFromRemote(update("type", "promo")));
    assertTrue(manager.showFromRemote(update("schema_version", "2")));
    assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
  }

  @Test
  public void unparsableNumbersFallBack() {
    // With the unreadable order number the title falls back to the fixed name, and with the
    // unreadable total, current 1 shows as 100.
    receive("event_version", "x", "order_number", "x", "progress_total", "x");
    assertEquals(100, progress("Заказ Acme Foods"));
  }

  @Test
  public void aFinalUpdateFinishesTheOrder() {
    receive();
    // is_final on a newer version clears the ongoing flag and drops A1 from the stored active ids.
    receive("event_version", "2", "is_final", "true");
    assertEquals(0, posted("Заказ №17").flags & Notification.FLAG_ONGOING_EVENT);
    assertTrue(new OrderLiveNotificationManager(service).getActiveOrderIds().isEmpty());
  }
}
