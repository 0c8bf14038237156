/*
 * Turns order status states, from the plugin or a remote message map, into one progress
 * notification per order, and records in private preferences each order's last event version and
 * the set of active order ids. show is the central path: it rejects stale or id-less states, posts
 * the notification, and only after a successful post calls remember. cancel removes a notification
 * but keeps its version.
 */
package ru.cymeza.telepizza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class OrderLiveNotificationManager {
  private static final String CHANNEL_ID = "order_live_status";
  private static final String PREFS = "jps_order_live_status";
  private static final String ACTIVE_IDS = "active_order_ids";
  private final Context context;
  private final SharedPreferences preferences;

  /**
   * Uses the application context for preferences and notifications, and creates the channel before
   * any show.
   */
  OrderLiveNotificationManager(Context context) {
    this.context = context.getApplicationContext();
    this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    createChannel();
  }

  /**
   * Returns false only for a type other than order.live_update; a schema_version other than "1"
   * returns true without showing anything. Numeric fields replace the copied strings, falling back
   * on missing or bad values (progress_total to 1).
   */
  boolean showFromRemote(Map<String, String> data) {
    if (!"order.live_update".equals(data.get("type"))) return false;
    if (!"1".equals(data.get("schema_version"))) return true;
    JSObject state = new JSObject();
    for (Map.Entry<String, String> entry : data.entrySet()) state.put(entry.getKey(), entry.getValue());
    state.put("schema_version", parseInt(data.get("schema_version"), 0));
    state.put("event_version", parseInt(data.get("event_version"), 0));
    state.put("order_number", parseInt(data.get("order_number"), 0));
    state.put("progress_current", parseInt(data.get("progress_current"), 0));
    state.put("progress_total", parseInt(data.get("progress_total"), 1));
    state.put("is_final", Boolean.parseBoolean(data.get("is_final")));
    show(state, Boolean.TRUE.equals(state.getBool("is_final")));
    return true;
  }

  boolean show(JSObject state, boolean ended) {
    String orderId = state.getString("order_id", "");
    int version = state.getInteger("event_version", 0);
    // lastVersion is -1 when nothing is stored, so a first event with version 0 or more passes;
    // with 3 stored, 3 is rejected and 4 accepted.
    if (orderId.isEmpty() || version <= lastVersion(orderId)) return false;
    int current = Math.max(0, state.getInteger("progress_current", 0));
    int total = Math.max(1, state.getInteger("progress_total", 1));
    boolean finished = ended || Boolean.TRUE.equals(state.getBool("is_final"));
    // The clamps above avoid division by zero: 3 of 4 gives 75, while 5 of 4 gives 125, capped to
    // 100.
    int percent = Math.min(100, Math.round((current * 100f) / total));
    String status = state.getString("title", "Статус заказа");
    String subtitle = state.getString("subtitle", null);
    int orderNumber = state.getInteger("order_number", 0);
    String deepLink = state.getString("deep_link", "acmefoods://orders/" + orderId);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink), context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The notification id as request code gives each order its own PendingIntent, and
    // FLAG_UPDATE_CURRENT puts the latest deep link in it.
    PendingIntent pending = PendingIntent.getActivity(
      context,
      notificationId(orderId),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // One segment of length 100 lets percent serve directly as the progress value.
    NotificationCompat.ProgressStyle style = new NotificationCompat.ProgressStyle()
      .setProgress(percent)
      .addProgressSegment(new NotificationCompat.ProgressStyle.Segment(100).setColor(Color.rgb(188, 207, 23)));
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_order_status)
      .setContentTitle(orderNumber > 0 ? "Заказ №" + orderNumber : "Заказ Acme Foods")
      .setContentText(subtitle != null && !subtitle.isEmpty() ? status + " · " + subtitle : status)
      .setSubText(status)
      .setContentIntent(pending)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setOngoing(!finished)
      .setAutoCancel(finished)
      .setOnlyAlertOnce(true)
      .setRequestPromotedOngoing(!finished)
      .setShortCriticalText(subtitle != null && !subtitle.isEmpty() ? subtitle : status)
      .setStyle(style)
      .setColor(Color.rgb(228, 27, 71));
    // Finished notifications can be dismissed and are removed after 15 minutes (900000 ms).
    if (finished) builder.setTimeoutAfter(15 * 60 * 1000L);
    try {
      NotificationManagerCompat.from(context).notify(notificationId(orderId), builder.build());
    } catch (SecurityException error) {
      return false;
    }
    remember(orderId, version, !finished);
    return true;
  }

  /**
   * Keeps the stored version so older events stay rejected; only active-set membership changes.
   */
  void cancel(String orderId) {
    NotificationManagerCompat.from(context).cancel(notificationId(orderId));
    remember(orderId, lastVersion(orderId), false);
  }

  Set<String> getActiveOrderIds() {
    return Collections.unmodifiableSet(preferences.getStringSet(ACTIVE_IDS, Collections.emptySet()));
  }

  private void createChannel() {
    // Channels exist only from Android 8.0; low importance posts updates without sound.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Статус заказа",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Приготовление и доставка активного заказа");
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  private int lastVersion(String orderId) {
    return preferences.getInt("version_" + orderId, -1);
  }

  private void remember(String orderId, int version, boolean active) {
    // Copies the stored set because the one getStringSet returns must not be modified in place.
    Set<String> ids = new HashSet<>(preferences.getStringSet(ACTIVE_IDS, Collections.emptySet()));
    if (active) ids.add(orderId);
    else ids.remove(orderId);
    preferences.edit()
      .putInt("version_" + orderId, version)
      .putStringSet(ACTIVE_IDS, ids)
      .apply();
  }

  // Stable per-order id kept within a fixed range
  private static int notificationId(String orderId) {
    // Keeps the low 20 bits of the hash under fixed high bits, giving 0x4a500000 to 0x4a5fffff;
    // hashes sharing those bits map to one notification.
    return 0x4a500000 | (orderId.hashCode() & 0x000fffff);
  }

  /**
   * Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so both
   * yield fallback.
   */
  private static int parseInt(String value, int fallback) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }
}
