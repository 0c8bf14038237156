/*
 * Hands each push message's data map to one notification manager, built once at creation, which
 * decides whether the message is shown.
 */
package ru.cymeza.telepizza;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives the app's push messages and shows the live-order updates among them. */
public class OrderLiveMessagingService extends FirebaseMessagingService {
  private OrderLiveNotificationManager manager;

  @Override
  public void onCreate() {
    super.onCreate();
    // Built here so that every later onMessageReceived call finds the manager ready.
    manager = new OrderLiveNotificationManager(this);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    manager.showFromRemote(message.getData());
  }
}
