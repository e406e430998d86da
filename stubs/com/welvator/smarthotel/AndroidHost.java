/*
 * Stand-in for the Android system, for the start only: runs the real MainActivity under
 * Robolectric and plays the host's part from lines typed on stdin (see README). All logic stays in
 * the app's classes; this prints what they did.
 */
package com.welvator.smarthotel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
  private Application app;
  private ActivityController<MainActivity> activity;
  private ServiceController<WelvatorEventService> service;
  private ValueCallback<String> router;

  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(AndroidHost.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    System.out.println("ready: launch [url] | intent url | home | page url | idle [ms] | back | bridge method [arg [arg]]"
        + " | route path | service | notifications | tap id [action] | grant | deny | quit");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      String[] word = line.trim().split(" ", 2);
      String arg = word.length > 1 ? word[1] : null;
      try {
        command(word[0], arg);
      } catch (Exception error) {
        System.out.println("error: " + error);
      }
      shadowOf(Looper.getMainLooper()).idle();
      report();
    }
  }

  private static Intent open(String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    return url == null ? intent : intent.putExtra(MainActivity.EXTRA_URL, url);
  }

  private void command(String name, String arg) throws Exception {
    WebView web = activity == null ? null : activity.get().getBridge().getWebView();
    switch (name) {
      case "launch": activity = Robolectric.buildActivity(MainActivity.class, open(arg)).setup(); break;
      case "intent": front(open(arg)); break;
      case "home": activity.pause().stop(); break;
      case "page": web.loadUrl(arg); break;
      case "idle": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg == null ? 2000 : Long.parseLong(arg))); break;
      case "back": activity.get().getOnBackPressedDispatcher().onBackPressed(); break;
      // The page's answer to the last evaluated script is typed on stdin and handed to the
      // captured callback, whereas a real WebView passes the script's own result as a JSON string.
      case "js": router.onReceiveValue(arg); break;
      case "bridge": bridge(web, arg.split(" ", 3)); break;
      case "route": route(web, arg); break;
      case "service":
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) { System.out.println("no service start requested"); break; }
        // The service is always started here with start id 1, and each tapped service intent uses
        // start id 2, whereas Android gives each new start a new, increasing id.
        service = Robolectric.buildService(WelvatorEventService.class, started).create().startCommand(0, 1);
        System.out.println("service started: " + title(shadowOf(service.get()).getLastForegroundNotification()));
        break;
      case "notifications": break;
      case "tap": tap(arg.split(" ")); break;
      case "grant": shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); break;
      case "deny": shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS); break;
      default: System.out.println("unknown command " + name);
    }
  }

  private void bridge(WebView web, String[] call) {
    WelvatorBridge bridge = (WelvatorBridge) shadowOf(web).getJavascriptInterface("WelvatorAndroid");
    String a = call.length > 1 ? call[1] : null;
    String b = call.length > 2 ? call[2] : null;
    switch (call[0]) {
      case "isAvailable": System.out.println("isAvailable: " + bridge.isAvailable()); break;
      case "setSystemBars": bridge.setSystemBars(a); break;
      case "configure": bridge.configure(call.length > 2 ? a + " " + b : a); break;
      case "clear": bridge.clear(); break;
      case "printHtml": bridge.printHtml(b, a); break;
      case "openPdf": bridge.openPdf(b, a); break;
      default: System.out.println("no bridge method " + call[0]);
    }
    shadowOf(Looper.getMainLooper()).idle();
    try {
      java.lang.reflect.Field field = WelvatorBridge.class.getDeclaredField("printView");
      field.setAccessible(true);
      WebView job = (WebView) field.get(bridge);
      if (job != null) {
        System.out.println("print page loaded: " + shadowOf(job).getLastLoadDataWithBaseURL().data);
        // onPageFinished is called by hand with about:blank, whereas a real WebView calls it
        // itself when the loaded page finishes, passing that page's URL.
        shadowOf(job).getWebViewClient().onPageFinished(job, "about:blank");
        System.out.println("printed (page finished): " + (field.get(bridge) == null));
      }
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  private void route(WebView web, String path) throws Exception {
    Uri url = Uri.parse(activity.get().getBridge().getAppUrl() + path);
    WebResourceResponse served = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
        new WebResourceRequest() {
          public Uri getUrl() { return url; }
          public boolean isForMainFrame() { return true; }
          public boolean isRedirect() { return false; }
          public boolean hasGesture() { return false; }
          public String getMethod() { return "GET"; }
          public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    System.out.println(served == null ? "not served" : "served " + served.getMimeType() + ":\n"
        + new String(served.getData().readAllBytes(), "UTF-8").replaceAll("(?s)<script.*</script>", "<script>(Capacitor's)</script>"));
  }

  private void tap(String[] arg) throws Exception {
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(arg[0]));
    // A tap replays the PendingIntent's saved intent directly instead of sending the PendingIntent
    // through the system.
    Intent sent = shadowOf(arg.length > 1 ? n.actions[Integer.parseInt(arg[1])].actionIntent : n.contentIntent).getSavedIntent();
    if (sent.getComponent().getClassName().equals(WelvatorEventService.class.getName())) {
      service.withIntent(sent).startCommand(0, 2);
    } else if (activity == null) {
      activity = Robolectric.buildActivity(MainActivity.class, sent).setup();
    } else {
      front(sent);
    }
  }

  // Android brings a stopped activity back to the front around the new intent. Capacitor's pause
  // and resume events are posted, so a script evaluated here is the intent's.
  private void front(Intent intent) {
    boolean stopped = !MainActivity.isVisible();
    if (stopped) activity.restart();
    ShadowWebView web = shadowOf(activity.get().getBridge().getWebView());
    ValueCallback<String> before = web.getLastEvaluatedJavascriptCallback();
    activity.newIntent(intent);
    if (web.getLastEvaluatedJavascriptCallback() != before) {
      router = web.getLastEvaluatedJavascriptCallback();
      System.out.println("intent evaluated js: " + web.getLastEvaluatedJavascript());
    }
    if (stopped) activity.resume();
  }

  private static String title(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  private void report() {
    if (activity != null) {
      MainActivity main = activity.get();
      WebView web = main.getBridge().getWebView();
      System.out.printf("webview: %s%s | bars: #%08X | finishing: %s | over lock screen: %s%n", web.getUrl(),
          shadowOf(web).getGoBackInvocations() > 0 ? " (went back " + shadowOf(web).getGoBackInvocations() + "x)" : "",
          main.getWindow().getStatusBarColor(), main.isFinishing(), shadowOf(main).getShowWhenLocked());
      if (shadowOf(web).getLastEvaluatedJavascript() != null) {
        System.out.println("evaluated js: " + shadowOf(web).getLastEvaluatedJavascript());
      }
      for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
        System.out.println("started activity: " + started + (started.getType() == null ? "" : " " + started.getType()));
      }
      if (shadowOf(main).getLastRequestedPermission() != null) {
        System.out.println("permission request " + shadowOf(main).getLastRequestedPermission().requestCode + ": "
            + String.join(",", shadowOf(main).getLastRequestedPermission().requestedPermissions));
      }
    }
    System.out.println("welvator_events: " + app.getSharedPreferences("welvator_events", 0).getAll()
        + " | welvator_ui: " + app.getSharedPreferences("welvator_ui", 0).getAll());
    if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
      System.out.println("service stop requested");
      if (service != null) service.destroy();
      service = null;
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      System.out.println("service stopped itself");
      service.destroy();
      service = null;
    }
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    for (android.service.notification.StatusBarNotification s : manager.getActiveNotifications()) {
      Notification n = s.getNotification();
      StringBuilder actions = new StringBuilder();
      if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append("]");
      System.out.printf("notification %d (%s): %s / %s%s -> %s%n", s.getId(), n.getChannelId(), title(n),
          n.extras.getCharSequence(Notification.EXTRA_TEXT), actions,
          n.contentIntent == null ? "" : shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_URL));
    }
  }
}
