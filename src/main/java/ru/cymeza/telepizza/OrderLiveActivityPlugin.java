/*
 * Exposes order live-status calls to JavaScript as the OrderLiveActivity plugin and forwards each
 * call to one notification manager created in load. start and update show a state, end finishes or
 * cancels it, and getActive lists order ids from the manager's stored active set.
 */
package ru.cymeza.telepizza;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "OrderLiveActivity")
public class OrderLiveActivityPlugin extends Plugin {
  private OrderLiveNotificationManager manager;

  @Override
  public void load() {
    manager = new OrderLiveNotificationManager(getContext());
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject result = new JSObject();
    // supported is always true; enabled reflects whether the user allows notifications for the
    // app.
    result.put("supported", true);
    result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    call.resolve(result);
  }

  @PluginMethod
  public void start(PluginCall call) {
    JSObject state = call.getObject("state");
    // Rejects when the state is missing or show refuses it: empty order_id, an event_version not
    // newer than the stored one, or a failed post.
    if (state == null || !manager.show(state, false)) {
      call.reject("Некорректное состояние live-заказа");
      return;
    }
    JSObject result = new JSObject();
    result.put("activityId", state.getString("order_id", ""));
    call.resolve(result);
  }

  @PluginMethod
  public void update(PluginCall call) {
    JSObject state = call.getObject("state");
    if (state == null || !manager.show(state, false)) call.reject("Состояние устарело или некорректно");
    else call.resolve();
  }

  @PluginMethod
  public void end(PluginCall call) {
    String orderId = call.getString("orderId");
    JSObject state = call.getObject("state");
    if (orderId == null) {
      call.reject("orderId обязателен");
      return;
    }
    // A given state is shown as finished and its result is not checked, so the call resolves
    // either way; without a state the notification for orderId is cancelled.
    if (state != null) manager.show(state, true);
    else manager.cancel(orderId);
    call.resolve();
  }

  @PluginMethod
  public void getActive(PluginCall call) {
    List<JSObject> activities = new ArrayList<>();
    for (String orderId : manager.getActiveOrderIds()) {
      JSObject item = new JSObject();
      item.put("orderId", orderId);
      // activityId repeats the order id, matching what start returns.
      item.put("activityId", orderId);
      activities.add(item);
    }
    JSObject result = new JSObject();
    result.put("activities", new JSArray(activities));
    call.resolve(result);
  }
}
