/*
 * Handles Firebase Cloud Messaging callbacks for the app. On a new token it subscribes to a fixed
 * list of topics, then posts the token to the backend when the session holds both a username and
 * an auth token, and saves the token in the session only after an HTTP 200. A data message
 * carrying an "eventType" key becomes an EventBus event. Any other message becomes a system
 * notification built from its notification payload. The registration method blocks the calling
 * thread until the request finishes.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import ar.com.zalmeza.tangotaxips.events.NuevoTaxiInteresadoEvent;
import ar.com.zalmeza.tangotaxips.model.Session;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;

public class TangoFcmListenerService extends FirebaseMessagingService {
  private static final String TAG = "TangoFcmListenerService";
  /**
   * Each topic here is subscribed again on every new token.
   */
  private static final String[] TOPICS = {"global",  "pasajeros"};

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    try {
      // Topics are subscribed before the upload, so a failed upload still leaves the subscriptions
      // in place. Registration errors are only printed, so the session keeps its previous token.
      subscribeTopics();
      sendRegistrationToServer(this, token);
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // A message with an "eventType" key never shows a notification, even when it also carries a
    // notification payload.
    if (data.containsKey("eventType")) {
      String eventTypeData = data.get("eventType");
      try {
        // valueOf needs the exact constant name, case included. Unknown names throw
        // IllegalArgumentException, which is caught below, so the message is dropped.
        EventType eventType = EventType.valueOf(eventTypeData);
        switch (eventType) {
          case NUEVO_TAXI_INTERESADO:
            EventBus.getDefault().post(new NuevoTaxiInteresadoEvent());
            break;
        }
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    } else {
      displayNotification(message);
    }
  }

  private void displayNotification(RemoteMessage message) {
    // A data-only message without "eventType" reaches this point and produces nothing.
    if (message.getNotification() != null) {
      RemoteMessage.Notification notificacion = message.getNotification();
      String icono = notificacion.getIcon();
      // getIdentifier returns 0 when no drawable has that name. Both 0 and a missing icon fall
      // back to the taximap drawable.
      int iconResId = icono == null ? 0 : getResources().getIdentifier(icono, "drawable", getPackageName());
      Uri soundUri = null;
      // A missing sound or "default" uses the system notification sound. Any other name is looked
      // up as a raw resource of this package.
      if (notificacion.getSound() == null || notificacion.getSound().equals("default")){
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      } else {
        soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(notificacion.getSound(), "raw", getPackageName()));
      }
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
              .setSmallIcon(iconResId != 0 ? iconResId : R.drawable.taximap)
              .setContentTitle(notificacion.getTitle())
              .setContentText(notificacion.getBody())
              .setVibrate(new long[] { 0, 500, 500, 500, 500, 500 })
              .setAutoCancel(true)
              .setSound(soundUri);

      Intent targetIntent;
      // The click action is limited to this package, so only this app's activities can receive it.
      // Without a click action, the app's launcher intent is used.
      if (notificacion.getClickAction() != null) {
        targetIntent = new Intent(notificacion.getClickAction());
        targetIntent.setPackage(getPackageName());
      } else {
        targetIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      }

      // The notification tag serves as the object id: it becomes an intent extra, the
      // PendingIntent request code and the notification tag.
      String objectId = notificacion.getTag();
      if (objectId != null) {
        targetIntent.putExtra("objectId", objectId);
      }

      Map<String, String> data = message.getData();
      if (data.get("chat") != null) {
        targetIntent.putExtra("chat", true);
      }

      // Using the tag's hash as request code gives each object its own PendingIntent. With
      // FLAG_UPDATE_CURRENT, a later notification with the same tag replaces the extras of the
      // earlier one.
      PendingIntent contentIntent = PendingIntent.getActivity(this, objectId != null ? objectId.hashCode() : 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setContentIntent(contentIntent);
      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Tag "42" posts with tag "42" and id 42. Tag "abc" posts with tag "abc" and id 700.
      // Untagged notifications all share id 700, so each one replaces the previous.
      if (objectId != null) {
        int notificationId = 700;
        try {
          notificationId = Integer.parseInt(objectId);
        } catch (NumberFormatException e) { }
        notificationManager.notify(objectId, notificationId, notificationBuilder.build());
      } else {
        notificationManager.notify(700, notificationBuilder.build());
      }
    }
  }

  public static void sendRegistrationToServer(Context context, String token) throws ExecutionException, InterruptedException {
    // Without both a username and an auth token, nothing is sent and the token is not stored.
    if (Session.instance().getUsername() != null && Session.instance().getAuthToken() != null) {
      Map<String, String> map = new HashMap<>();
      map.put("token", token);
      try {
        // get() blocks until the request completes. A failed request surfaces as
        // ExecutionException, which is printed and rethrown to the caller.
        Response<String> res = Ion.with(context)
                .load("POST", "https://api.backend.example:28080/app/rest/usuarios/gcmtoken")
                .setJsonPojoBody(map)
                .asString()
                .withResponse()
                .get();
        // Only a 200 response persists the token. Any other status leaves the session and its
        // preferences unchanged.
        if (res.getHeaders().code() == HttpURLConnection.HTTP_OK) {
          Session.instance().setGcmToken(token);
          Session.instance().save(PreferenceManager.getDefaultSharedPreferences(context));
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
        throw e;
      } catch (ExecutionException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  private void subscribeTopics() {
    FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
    for (String topic : TOPICS) {
      pubSub.subscribeToTopic(topic);
    }
  }

  /**
   * Constant names must match the incoming "eventType" string exactly.
   */
  public enum EventType {
    NUEVO_TAXI_INTERESADO,
  }
}
