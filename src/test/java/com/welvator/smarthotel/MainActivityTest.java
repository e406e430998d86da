/*
 * Robolectric tests that launch MainActivity through the Capacitor bridge and check its start-up
 * bar colour, its back handling, its routing of a URL extra and its notification permission
 * request. The static helpers launch, web, app and open are shared with the other test classes in
 * this package. These are the WebView registration, the bridge's WebView, the application and an
 * explicit intent carrying a URL. Tests either save state before launching or drive the main
 * looper by hand to reach delayed work.
 */
package com.welvator.smarthotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Origin saved as the hotel's in the routing test and reused by the other test classes; a URL
   * extra counts as this hotel's only when it starts with this origin.
   */
  static final String ORIGIN = "https://hotel.test";

  /** Starts MainActivity as Android would, on a WebView provider Capacitor accepts. */
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Robolectric's setup() runs create, start, postCreate, resume and visible, so the returned
    // activity is already resumed and its bridge WebView exists.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView web(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static Intent open(String url) {
    // Explicit intent to MainActivity with the URL in EXTRA_URL, the extra the activity and
    // notification taps use to say which page to open.
    return new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_URL, url);
  }

  @Test
  public void startsOnCapacitorWithTheBridgeAndTheSavedBarColour() {
    // Saved before launch so the activity finds it while starting; 0xFF123456 is an opaque ARGB
    // colour, and both bars are expected to take it.
    app().getSharedPreferences("welvator_ui", Context.MODE_PRIVATE).edit()
        .putInt("bar_color", 0xFF123456).apply();
    MainActivity activity = launch(null).get();
    assertTrue(shadowOf(web(activity)).getJavascriptInterface("WelvatorAndroid")
        instanceof WelvatorBridge);
    assertEquals(0xFF123456, activity.getWindow().getStatusBarColor());
    assertEquals(0xFF123456, activity.getWindow().getNavigationBarColor());
  }

  @Test
  public void backGoesBackInTheWebViewElseFinishes() {
    MainActivity activity = launch(null).get();
    // First press with history: exactly one goBack and the activity keeps running; the second
    // press, with no history, leaves the count at 1 and finishes the activity.
    shadowOf(web(activity)).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web(activity)).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void opensTheUrlExtraOnlyUnderTheSavedOrigin() {
    WelvatorConfig.save(app(), ORIGIN, ORIGIN + "/api/v1", "device", "token", "Ana");
    String answer = ORIGIN + "/hotel/mobile?answerCall=c1";
    ActivityController<MainActivity> controller = launch(open(answer));
    MainActivity activity = controller.get();
    WebView web = web(activity);
    // A launch carrying a URL extra must also mark the activity to show over the lock screen and
    // turn the screen on, so an incoming call can be answered from a locked phone.
    assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
    // Cold start: after 1000 ms the page is still not loaded, and after 1500 ms in all it is, so
    // the load waits somewhere between 1000 and 1500 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertFalse(answer.equals(web.getUrl()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(answer, web.getUrl());

    // Warm: the page's router is asked first; a falsy answer falls back to loadUrl.
    String rooms = ORIGIN + "/hotel/rooms";
    controller.newIntent(open(rooms));
    // The URL is passed JSON-escaped, with each slash written as \/, and the WebView keeps its old
    // URL until the script's callback answers.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript()
        .contains("window.__welvatorOpen(\"https:\\/\\/hotel.test\\/hotel\\/rooms\")"));
    assertEquals(answer, web.getUrl());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(rooms, web.getUrl());

    Intent other = open("https://other.test/hotel");
    // A URL on another origin is neither routed nor loaded, even 2000 ms later, and its extra is
    // removed from the intent.
    controller.newIntent(other);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(rooms, web.getUrl());
    assertNull(other.getStringExtra(MainActivity.EXTRA_URL));

    // Locking the phone stops the activity, which no longer shows over the lock screen.
    controller.pause().stop();
    assertFalse(shadowOf(activity).getShowWhenLocked() || shadowOf(activity).getTurnScreenOn());
  }

  @Test
  public void asksForNotificationsOnlyWhenNotGranted() {
    MainActivity activity = launch(null).get();
    activity.askNotificationPermission();
    // 7101 is the request code the activity is expected to use for POST_NOTIFICATIONS.
    assertEquals(7101, shadowOf(activity).getLastRequestedPermission().requestCode);
    MainActivity granted = launch(null).get();
    // The second activity sees the permission already granted and so must not ask again.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    granted.askNotificationPermission();
    assertNull(shadowOf(granted).getLastRequestedPermission());
  }
}
