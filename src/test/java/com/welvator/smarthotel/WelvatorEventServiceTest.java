/*
 * Runs WelvatorEventService against a local HTTPS HotelServer that streams text/event-stream
 * events, and checks what the service does with them. The server's certificate is trusted through
 * the default HttpsURLConnection socket factory. connect saves a config and builds the service
 * from the intent the app asked Android to start; connected waits until the server holds one
 * accepted stream. Results arrive asynchronously, so tests poll with await, for up to 15 seconds,
 * instead of asserting at once. The checks cover the foreground notification, refused and failing
 * connections, revocation, posted notifications, calls and the notification channels.
 */
package com.welvator.smarthotel;

import static com.welvator.smarthotel.MainActivityTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.HotelServer;

@RunWith(RobolectricTestRunner.class)
public class WelvatorEventServiceTest {
  private HotelServer hotel;
  private String origin;
  private ServiceController<WelvatorEventService> service;

  @Before
  public void startTheHotelServer() throws Exception {
    // Port 0 lets the system pick a free port; the keystore under target is made by keytool on
    // first use and reused afterwards.
    hotel = new HotelServer(0, new File("target/hotel.p12"), "device-1", "token-1");
    // Set before any connection is made, so the service's HttpsURLConnection trusts the server's
    // self-signed certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(hotel.context.getSocketFactory());
    origin = "https://localhost:" + hotel.port();
  }

  @After
  public void stop() {
    // service stays null in tests that never connect, such as the channel test.
    if (service != null) service.destroy();
    hotel.close();
  }

  /** Saves the config as configure does and creates the service the app asked Android to start. */
  private void connect(String token) {
    WelvatorConfig.save(app(), origin, origin + "/api/v1", "device-1", token, "Ana");
    WelvatorEventService.start(app());
    Intent started = shadowOf(app()).getNextStartedService();
    // The service is created and started with start id 1 from the exact intent start() produced,
    // as Android would deliver it.
    service = Robolectric.buildService(WelvatorEventService.class, started).create().startCommand(0, 1);
  }

  private void connected() {
    // The server registers a stream only after answering 200, so one stream means the device
    // headers and token were accepted.
    await(() -> hotel.streams() == 1);
  }

  private static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 15_000;
    while (!done.getAsBoolean()) {
      // Polls every 20 ms and fails the test once 15 seconds have passed without the condition
      // holding.
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private static List<Notification> posted(String channel) {
    List<Notification> list = new ArrayList<>();
    for (Notification n : shadowOf(app().getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      // Filtering by channel keeps the foreground notification and the call notifications out of
      // the counts the tests compare.
      if (channel.equals(n.getChannelId())) list.add(n);
    }
    return list;
  }

  private static String title(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  private static String opens(PendingIntent tap) {
    return shadowOf(tap).getSavedIntent().getStringExtra(MainActivity.EXTRA_URL);
  }

  /** A line that handle cannot read: once it is logged, every earlier event was handled. */
  private void handledSoFar() {
    // {illisible is not valid JSON, so the service logs it under WelvatorEvents instead of posting
    // anything.
    hotel.send("notification:new", "{illisible");
    await(() -> ShadowLog.getLogsForTag("WelvatorEvents").stream()
        .anyMatch(log -> log.msg.startsWith("Événement illisible")));
  }

  @Test
  public void followsTheStreamInTheForegroundWithTheDeviceHeaders() {
    connect("token-1");
    connected();
    Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("WELVATOR connecté", title(foreground));
    // Tapping the foreground notification opens the origin's /hors-ligne page.
    assertEquals(origin + "/hors-ligne", opens(foreground.contentIntent));
    assertNotNull(WelvatorConfig.load(app()));
  }

  @Test
  public void aRefusedDeviceIsClearedAndStops() {
    // A wrong token gets HTTP 401 from the server, which must erase the config and stop the
    // service.
    connect("wrong-token");
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    assertNull(WelvatorConfig.load(app()));
  }

  @Test
  public void anotherStatusBacksOffAndRetries() {
    // While failing with 503 the service must log the status and keep trying, with no stop and the
    // config kept, until fail(0) lets a stream through.
    hotel.fail(503);
    connect("token-1");
    await(() -> ShadowLog.getLogsForTag("WelvatorEvents").stream()
        .anyMatch(log -> log.msg.contains("HTTP 503")));
    hotel.fail(0);
    connected();
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    assertNotNull(WelvatorConfig.load(app()));
  }

  @Test
  public void aRevokedEventClearsAndStops() {
    connect("token-1");
    connected();
    // A revoked event carries empty data; receiving it must erase the config and stop the service.
    hotel.send("revoked", "");
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    assertNull(WelvatorConfig.load(app()));
  }

  @Test
  public void notificationsArePostedOnlyWhileTheAppIsHidden() {
    connect("token-1");
    connected();
    hotel.send("notification:new",
        "{\"notification\":{\"id\":\"n1\",\"title\":\"Chambre 12\",\"message\":\"Ménage\",\"link\":\"/hotel/rooms/12\"}}");
    hotel.send("notification:new",
        "{\"notification\":{\"id\":\"n2\",\"title\":\"Lien\",\"link\":\"https://ailleurs.test/x\"}}");
    await(() -> posted(WelvatorEventService.CH_NOTIFS).size() == 2);
    List<Notification> notes = posted(WelvatorEventService.CH_NOTIFS);
    assertEquals("Chambre 12", title(notes.get(0)));
    assertEquals(origin + "/hotel/rooms/12", opens(notes.get(0).contentIntent));
    assertEquals(origin + "/hotel/notifications", opens(notes.get(1).contentIntent));

    // While an activity is launched and shown, n3 must not be posted: the count stays at 2 once
    // handledSoFar shows n3 was processed.
    ActivityController<MainActivity> shown = MainActivityTest.launch(null);
    hotel.send("notification:new", "{\"notification\":{\"id\":\"n3\",\"title\":\"Vue\"}}");
    handledSoFar();
    shown.pause().stop().destroy();
    assertEquals(2, posted(WelvatorEventService.CH_NOTIFS).size());
  }

  @Test
  public void anIncomingCallRingsWithAnswerAndIgnore() {
    connect("token-1");
    connected();
    // A call without a callId must be ignored, so only the second call rings.
    hotel.send("call:incoming", "{\"caller\":{\"fullName\":\"Sans id\"}}");
    hotel.send("call:incoming", "{\"callId\":\"c 1\",\"caller\":{\"fullName\":\"Réception\"}}");
    await(() -> posted(WelvatorEventService.CH_CALLS).size() == 1);
    Notification call = posted(WelvatorEventService.CH_CALLS).get(0);
    assertEquals("Réception", title(call));
    // The call id is URL-encoded in the answerCall parameter: c 1 becomes c%201, and the
    // full-screen intent opens that page.
    assertEquals(origin + "/hotel/mobile?answerCall=c%201", opens(call.fullScreenIntent));
    assertEquals("Répondre", call.actions[0].title.toString());
    assertEquals("Ignorer", call.actions[1].title.toString());

    Intent ignore = shadowOf(call.actions[1].actionIntent).getSavedIntent();
    // The Ignore action's intent goes back to the service as a new start, with start id 2, and
    // must cancel the ringing notification.
    service.withIntent(ignore).startCommand(0, 2);
    assertTrue(posted(WelvatorEventService.CH_CALLS).isEmpty());
  }

  @Test
  public void anEndedCallIsCancelledAndNoticedAsMissedUnlessAnsweredOrUnknown() {
    connect("token-1");
    connected();
    hotel.send("call:incoming", "{\"callId\":\"c2\",\"caller\":{\"fullName\":\"Bar\"}}");
    // c2 answered elsewhere posts nothing, an unknown id timing out posts nothing, and only the
    // ended c3 leaves a missed-call notice with the caller's name that opens /hotel/mobile.
    hotel.send("call:cancelled", "{\"callId\":\"c2\",\"reason\":\"answered_elsewhere\"}");
    hotel.send("call:timeout", "{\"callId\":\"inconnu\"}");
    hotel.send("call:incoming", "{\"callId\":\"c3\",\"caller\":{\"fullName\":\"Spa\"}}");
    hotel.send("call:ended", "{\"callId\":\"c3\"}");
    await(() -> posted(WelvatorEventService.CH_NOTIFS).size() == 1);
    Notification missed = posted(WelvatorEventService.CH_NOTIFS).get(0);
    assertEquals("Appel manqué", title(missed));
    assertEquals("Spa", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(origin + "/hotel/mobile", opens(missed.contentIntent));
    assertTrue(posted(WelvatorEventService.CH_CALLS).isEmpty());
  }

  @Test
  public void createChannelsMakesTheThreeChannels() {
    WelvatorEventService.createChannels(app());
    NotificationManager manager = app().getSystemService(NotificationManager.class);
    // Three channels: calls at high importance for full-screen ringing, and the foreground service
    // channel at minimum importance.
    assertEquals(3, manager.getNotificationChannels().size());
    assertEquals(NotificationManager.IMPORTANCE_HIGH,
        manager.getNotificationChannel(WelvatorEventService.CH_CALLS).getImportance());
    assertEquals(NotificationManager.IMPORTANCE_MIN,
        manager.getNotificationChannel(WelvatorEventService.CH_SERVICE).getImportance());
  }
}
