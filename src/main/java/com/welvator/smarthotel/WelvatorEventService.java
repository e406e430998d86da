/*
 * Runs a foreground service with a worker thread that holds a long-lived server-sent-events
 * connection to config.api + "/sync/stream". The thread parses event and data blocks and passes
 * each complete one to handle. New notifications and incoming calls are posted only while
 * MainActivity is not visible. End-of-call events cancel the call notification, and they can post
 * a missed-call notice using the callers map that showIncomingCall fills. Taps return to the app
 * through openApp PendingIntents that carry a URL extra. The loop reconnects after a delay that
 * starts at 5 s, doubles up to 60 s and resets to 5 s after a 200 response. The service stops
 * itself when no config is saved, when the server rejects the credentials, or when a revoked event
 * arrives.
 */
package com.welvator.smarthotel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Service au premier plan : il se connecte au flux SSE de l'appareil et affiche
 * les notifications et les appels entrants lorsque l'application n'est pas
 * visible. Les appels s'affichent en plein écran avec sonnerie et vibration.
 * La connexion est rétablie avec un délai croissant.
 */
public class WelvatorEventService extends Service {
  private static final String TAG = "WelvatorEvents";
  // Accent doré des notifications.
  private static final int WELVATOR_GOLD = 0xFFC9A24B;
  /**
   * Channel IDs shared by the builders below and by createChannels.
   */
  static final String CH_SERVICE = "welvator_service";
  static final String CH_NOTIFS = "welvator_notifications";
  static final String CH_CALLS = "welvator_calls";
  /**
   * Sent by the "Ignore" action; onStartCommand handles it before anything else.
   */
  static final String ACTION_DISMISS_CALL = "com.welvator.smarthotel.DISMISS_CALL";
  static final int ID_SERVICE = 1;

  /**
   * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread (the
   * revoked event) both write it, and the loop reads it.
   */
  private volatile boolean running;
  /**
   * Set by the worker and read by onDestroy on the main thread, which disconnects it to unblock a
   * pending read.
   */
  private HttpURLConnection connection;
  private Thread worker;
  private static Bitmap logoBitmap;

  // Grand logo arrondi des notifications, décodé une seule fois.
  private static Bitmap logo(Context context) {
    if (logoBitmap == null) {
      logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.welvator_logo_round);
    }
    return logoBitmap;
  }
  /**
   * Maps callId to the caller's display name. showIncomingCall fills it and endCall empties it,
   * both on the worker thread. With no entry, endCall posts no missed-call notice.
   */
  private final Map<String, String> callers = new HashMap<>();

  static void start(Context context) {
    // Without saved credentials nothing is started; onStartCommand also checks this and stops
    // itself.
    if (WelvatorConfig.load(context) == null) return;
    Intent intent = new Intent(context, WelvatorEventService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 a service started this way must call startForeground promptly; onStartCommand
      // does so once it finds a config.
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, WelvatorEventService.class));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // On API 26 and later a notification posts only to a channel that already exists.
    createChannels(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The dismiss action only cancels the call notification. The callers entry stays, so a later
    // end event for that call can still post a missed-call notice.
    if (intent != null && ACTION_DISMISS_CALL.equals(intent.getAction())) {
      NotificationManagerCompat.from(this)
          .cancel(callNotifId(intent.getStringExtra("callId")));
      return START_STICKY;
    }
    WelvatorConfig config = WelvatorConfig.load(this);
    if (config == null) {
      // Not sticky, so the system does not recreate a service that has nothing to connect with.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Android 14 : le type de service `remoteMessaging` est déclaré explicitement
    // au passage au premier plan.
    Notification notification =
        new NotificationCompat.Builder(this, CH_SERVICE)
            // Petite icône monochrome ; accent doré.
            .setSmallIcon(R.drawable.ic_stat_welvator)
            .setColor(WELVATOR_GOLD)
            .setLargeIcon(logo(this))
            .setContentTitle("WELVATOR connecté")
            .setContentText("Notifications et appels reçus même application fermée.")
            .setOngoing(true)
            .setContentIntent(openApp(this, config.origin + "/hors-ligne", 0))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
          ID_SERVICE,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else {
      startForeground(ID_SERVICE, notification);
    }

    // Repeated starts, such as configure calling start again, only refresh the foreground
    // notification; a new worker is created only when none is alive.
    if (worker == null || !worker.isAlive()) {
      running = true;
      worker = new Thread(this::loop, "welvator-events");
      worker.start();
    }
    // Sticky: after the process is killed the system recreates the service with a null intent,
    // which skips the dismiss branch and reconnects.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported.
    return null;
  }

  @Override
  public void onDestroy() {
    // The order matters. Clearing running lets the loop exit, disconnect unblocks readLine, and
    // interrupt wakes a pending sleep, which then breaks out.
    running = false;
    HttpURLConnection current = connection;
    if (current != null) current.disconnect();
    if (worker != null) worker.interrupt();
    super.onDestroy();
  }

  /**
   * The config is reloaded on every pass, so cleared or replaced credentials take effect on the
   * next connection. The delay sequence is: 5000 ms after the first failure, then 10000, 20000,
   * 40000, and 60000 from then on. A 200 response resets it to 5000; a stream that later ends
   * still waits 5000 ms, and the delay then doubles.
   */
  private void loop() {
    long delay = 5000;
    while (running) {
      WelvatorConfig config = WelvatorConfig.load(this);
      if (config == null) break;
      try {
        URL url = new URL(config.api + "/sync/stream");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Welvator-Device", config.deviceId);
        connection.setRequestProperty("Authorization", "Bearer " + config.token);
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setConnectTimeout(15_000);
        // If no bytes arrive for 70 s, the read throws and a new connection is made after the
        // delay.
        connection.setReadTimeout(70_000);
        int status = connection.getResponseCode();
        // A 401 or 403 erases the credentials and ends the loop, and stopSelf runs below; start
        // will not run the service again until configure saves new credentials.
        if (status == 401 || status == 403) {
          // appareil révoqué : effacer les identifiants, ne plus tenter
          Log.i(TAG, "Accès de l'appareil retiré par le serveur.");
          WelvatorConfig.clear(this);
          break;
        }
        // Any other status is logged and retried with backoff.
        if (status != 200) throw new Exception("HTTP " + status);
        delay = 5000;
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream(), StandardCharsets.UTF_8));
        String event = null;
        StringBuilder data = new StringBuilder();
        String line;
        // A blank line ends a block, and the block is passed on only when an "event:" line set its
        // type. Several data lines are concatenated after trimming; other lines, such as ":"
        // comments, are ignored. For example, "event: call:incoming", "data: {...}", "" calls
        // handle(config, "call:incoming", "{...}").
        while (running && (line = reader.readLine()) != null) {
          if (line.isEmpty()) {
            if (event != null) handle(config, event, data.toString());
            event = null;
            data.setLength(0);
          } else if (line.startsWith("event:")) {
            event = line.substring(6).trim();
          } else if (line.startsWith("data:")) {
            data.append(line.substring(5).trim());
          }
        }
      } catch (Exception error) {
        Log.w(TAG, "Flux interrompu : " + error.getMessage());
      } finally {
        if (connection != null) connection.disconnect();
        connection = null;
      }
      // When the service is stopping, exit at once without sleeping.
      if (!running) break;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException interrupted) {
        break;
      }
      delay = Math.min(delay * 2, 60000);
    }
    stopSelf();
  }

  private void handle(WelvatorConfig config, String type, String raw) {
    try {
      // Empty data gives an empty object. Invalid JSON is caught and logged below, and unknown
      // event types are ignored.
      JSONObject data = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
      switch (type) {
        case "notification:new":
          if (!MainActivity.isVisible()) {
            showNotification(config, data.optJSONObject("notification"));
          }
          break;
        case "call:incoming":
          if (!MainActivity.isVisible()) showIncomingCall(config, data);
          break;
        case "call:ended":
        case "call:cancelled":
        case "call:timeout":
        case "call:rejected":
          // End events are processed even while the app is visible, so a ringing notification
          // never outlives its call.
          endCall(config, data);
          break;
        case "revoked":
          WelvatorConfig.clear(this);
          // The inner read loop exits on its next line, the outer loop breaks, and stopSelf runs.
          running = false;
          break;
      }
    } catch (Exception error) {
      Log.w(TAG, "Événement illisible " + type + " : " + error.getMessage());
    }
  }

  private void showNotification(WelvatorConfig config, JSONObject notification) {
    if (notification == null) return;
    // Without an id, the current time is used, so each such notification gets its own slot.
    String id = notification.optString("id", String.valueOf(System.currentTimeMillis()));
    String link = notification.optString("link", "");
    // Only a relative link beginning with "/" is kept: "/hotel/rooms/12" gives origin +
    // "/hotel/rooms/12", and any other value opens "/hotel/notifications".
    String target = config.origin + (link.startsWith("/") ? link : "/hotel/notifications");
    // The same server id replaces the earlier notification. This value also serves as the
    // PendingIntent request code, so each notification keeps its own URL extra.
    int notifId = ("notif:" + id).hashCode();
    // The priority matters only below API 26; from 26 the channel importance decides.
    boolean urgent = "URGENT".equals(notification.optString("priority"));
    Notification built =
        new NotificationCompat.Builder(this, CH_NOTIFS)
            .setSmallIcon(R.drawable.ic_stat_welvator)
            .setColor(WELVATOR_GOLD)
            .setLargeIcon(logo(this))
            .setContentTitle(notification.optString("title", "WELVATOR"))
            .setContentText(notification.optString("message", ""))
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(notification.optString("message", "")))
            .setPriority(urgent ? NotificationCompat.PRIORITY_MAX
                : NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openApp(this, target, notifId))
            .build();
    post(notifId, built);
  }

  private void showIncomingCall(WelvatorConfig config, JSONObject data) {
    String callId = data.optString("callId", "");
    // Without a callId the call could not be cancelled later, so it is not shown.
    if (callId.isEmpty()) return;
    JSONObject caller = data.optJSONObject("caller");
    String name = caller != null ? caller.optString("fullName", "Appel WELVATOR") : "Appel WELVATOR";
    callers.put(callId, name);
    int notifId = callNotifId(callId);
    // The answerCall parameter makes MainActivity show over the lock screen and turn the screen
    // on. The callId is URL-encoded.
    PendingIntent answer = openApp(this,
        config.origin + "/hotel/mobile?answerCall=" + Uri.encode(callId),
        notifId);
    PendingIntent dismiss = PendingIntent.getService(
        this,
        notifId + 1,
        new Intent(this, WelvatorEventService.class)
            .setAction(ACTION_DISMISS_CALL)
            .putExtra("callId", callId),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Adds 5 s to the server's ring time: the default 30000 gives 35000 ms, and a timeoutMs of
    // 45000 gives 50000.
    long ringMs = data.optLong("timeoutMs", 30_000) + 5000;
    Notification notification =
        new NotificationCompat.Builder(this, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_welvator)
            .setColor(WELVATOR_GOLD)
            .setLargeIcon(logo(this))
            .setContentTitle(name)
            .setContentText("Appel entrant WELVATOR")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            // Non balayable pendant la sonnerie.
            .setOngoing(true)
            .setAutoCancel(true)
            // Retirée automatiquement après le délai de sonnerie du serveur (+5 s).
            .setTimeoutAfter(ringMs)
            .setFullScreenIntent(answer, true)
            .setContentIntent(answer)
            .addAction(0, "Répondre", answer)
            .addAction(0, "Ignorer", dismiss)
            .build();
    // The sound repeats until endCall, the dismiss action, the timeout or the user removes the
    // notification.
    notification.flags |= Notification.FLAG_INSISTENT;
    post(notifId, notification);
  }

  private void endCall(WelvatorConfig config, JSONObject data) {
    String callId = data.optString("callId", "");
    if (callId.isEmpty()) return;
    // Cancelled for every end reason, before deciding whether a missed-call notice is needed.
    NotificationManagerCompat.from(this).cancel(callNotifId(callId));
    String reason = data.optString("reason", "");
    String name = callers.remove(callId);
    // A notice appears only if this device showed the call (it was not visible then) and the call
    // was neither answered elsewhere nor rejected. A repeated end event finds no entry and posts
    // nothing.
    if (name == null || "answered_elsewhere".equals(reason)
        || "rejected".equals(reason)) {
      return;
    }
    // The "missed:" prefix gives an id different from callNotifId, so the notice does not reuse
    // the cancelled call's slot.
    int notifId = ("missed:" + callId).hashCode();
    post(notifId,
        new NotificationCompat.Builder(this, CH_NOTIFS)
            .setSmallIcon(R.drawable.ic_stat_welvator)
            .setColor(WELVATOR_GOLD)
            .setLargeIcon(logo(this))
            .setContentTitle("Appel manqué")
            .setContentText(name)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(openApp(this, config.origin + "/hotel/mobile", notifId))
            .build());
  }

  private void post(int id, Notification notification) {
    try {
      // If notifications are denied, a SecurityException is logged and the notification is
      // dropped.
      NotificationManagerCompat.from(this).notify(id, notification);
    } catch (SecurityException denied) {
      Log.w(TAG, "Notifications refusées par l'utilisateur.");
    }
  }

  static int callNotifId(String callId) {
    // The same id links showIncomingCall, endCall and the dismiss action.
    return ("call:" + callId).hashCode();
  }

  static PendingIntent openApp(Context context, String url, int requestCode) {
    // SINGLE_TOP routes the intent to an existing top MainActivity through onNewIntent (the
    // delay-0 path). NEW_TASK is needed to start an activity from a service context.
    Intent intent = new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .putExtra(MainActivity.EXTRA_URL, url)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same request
    // code, so the latest URL wins.
    return PendingIntent.getActivity(
        context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void createChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel service =
        new NotificationChannel(CH_SERVICE, "Connexion WELVATOR", NotificationManager.IMPORTANCE_MIN);
    service.setDescription("Indique que WELVATOR reste joignable (notifications et appels).");
    NotificationChannel notifs =
        new NotificationChannel(
            CH_NOTIFS, "Notifications WELVATOR", NotificationManager.IMPORTANCE_HIGH);
    notifs.setDescription("Opérations, messages et alertes de l’établissement.");
    NotificationChannel calls = new NotificationChannel(
        CH_CALLS, "Appels WELVATOR", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Appels entrants de WELVATOR PHONE.");
    // Sonnerie du téléphone et vibration ; la notification d'appel répète la
    // sonnerie (FLAG_INSISTENT).
    calls.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    calls.enableVibration(true);
    // The first value is the delay before vibrating; the rest alternate on and off: 800 ms on, 600
    // off, 800 on, 600 off.
    calls.setVibrationPattern(new long[] { 0, 800, 600, 800, 600 });
    calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Creating an existing channel updates only its name and description; sound and vibration set
    // after the first creation are not applied.
    manager.createNotificationChannel(service);
    manager.createNotificationChannel(notifs);
    manager.createNotificationChannel(calls);
  }
}
