/*
 * Tests that call WelvatorBridge's methods straight from Java, the way the page's script would, on
 * the object the launched activity registered on its WebView as "WelvatorAndroid". Before each
 * test, an https page under ORIGIN is loaded. Checks on the current page's scheme and origin
 * therefore pass, unless a test loads another URL. Tests idle the main looper before asserting, so
 * work the bridge posts to the main thread has run. Results are read back from preferences,
 * started and stopped services, started activities, toasts and the private printView field.
 */
package com.welvator.smarthotel;

import static com.welvator.smarthotel.MainActivityTest.ORIGIN;
import static com.welvator.smarthotel.MainActivityTest.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelvatorBridgeTest {
  private MainActivity activity;
  private WebView web;
  private WelvatorBridge bridge;

  @Before
  public void openTheHotelPage() {
    activity = MainActivityTest.launch(null).get();
    web = MainActivityTest.web(activity);
    bridge = (WelvatorBridge) shadowOf(web).getJavascriptInterface("WelvatorAndroid");
    // ShadowWebView records loadUrl, so getUrl returns this URL; it is the current page that
    // configure and printHtml judge.
    web.loadUrl(ORIGIN + "/hotel/login");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String saved(String key) {
    // Reads one raw key from the welvator_events preferences, which clear is expected to empty of
    // the saved origin and user name.
    return app().getSharedPreferences("welvator_events", Context.MODE_PRIVATE).getString(key, null);
  }

  @Test
  public void isAvailable() {
    assertTrue(bridge.isAvailable());
  }

  @Test
  public void setSystemBarsAppliesAndSavesTheColourAndIgnoresABadOne() {
    bridge.setSystemBars("#336699");
    // The invalid colour comes second and must change nothing: the bars and the saved value keep
    // 0xFF336699, which is #336699 with full alpha added.
    bridge.setSystemBars("golden");
    assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());
    assertEquals(0xFF336699, app().getSharedPreferences("welvator_ui", Context.MODE_PRIVATE)
        .getInt("bar_color", 0));
  }

  @Test
  public void configureSavesAndStartsOnlyForHttpsOnTheCurrentOrigin() {
    // Rejected in turn: an http origin, an origin other than the loaded page's, and an empty
    // token; none may save a config or start the service.
    bridge.configure("{\"origin\":\"http://hotel.test\",\"deviceId\":\"d1\",\"token\":\"t1\"}");
    bridge.configure("{\"origin\":\"https://other.test\",\"deviceId\":\"d1\",\"token\":\"t1\"}");
    bridge.configure("{\"origin\":\"https://hotel.test\",\"deviceId\":\"d1\",\"token\":\"\"}");
    idle();
    assertNull(WelvatorConfig.load(app()));
    assertNull(shadowOf(app()).getNextStartedService());

    bridge.configure("{\"origin\":\"https://hotel.test\",\"deviceId\":\"d1\",\"token\":\"t1\","
        + "\"userName\":\"Ana\"}");
    idle();
    WelvatorConfig config = WelvatorConfig.load(app());
    assertEquals(ORIGIN + "/api/v1", config.api);
    assertEquals("d1", config.deviceId);
    assertEquals("t1", config.token);
    assertEquals("Ana", config.userName);
    assertEquals(WelvatorEventService.class.getName(),
        shadowOf(app()).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void clearErasesTheConfigAndStopsTheService() {
    WelvatorConfig.save(app(), ORIGIN, ORIGIN + "/api/v1", "d1", "t1", "Ana");
    bridge.clear();
    idle();
    assertNull(saved("origin"));
    assertNull(saved("userName"));
    assertEquals(WelvatorEventService.class.getName(),
        shadowOf(app()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void printHtmlRendersOffScreenOnlyFromAnHttpsPage() throws Exception {
    // printView is private, so reflection tells whether an off-screen print WebView currently
    // exists.
    Field printView = WelvatorBridge.class.getDeclaredField("printView");
    printView.setAccessible(true);
    bridge.printHtml(null, "Facture");
    // Null HTML, HTML one character over five million, and a call from an http page must all leave
    // printView null.
    bridge.printHtml(new String(new char[5_000_001]), "Facture");
    web.loadUrl("http://hotel.test/hotel");
    bridge.printHtml("<p>Facture</p>", "Facture");
    idle();
    assertNull(printView.get(bridge));

    web.loadUrl(ORIGIN + "/hotel/invoices/7");
    bridge.printHtml("<p>Facture</p>", null);
    idle();
    WebView job = (WebView) printView.get(bridge);
    // The job loads the HTML with the page's origin as base URL, not the full invoice URL, so
    // relative links resolve against the hotel.
    assertEquals(ORIGIN, shadowOf(job).getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("<p>Facture</p>", shadowOf(job).getLastLoadDataWithBaseURL().data);
    // Simulating the end of rendering must release the job, leaving printView null again.
    shadowOf(job).getWebViewClient().onPageFinished(job, ORIGIN);
    assertNull(printView.get(bridge));
  }

  @Test
  public void openPdfWritesASafeNameAndOffersItElseTheChooserElseAToast() throws Exception {
    byte[] pdf = "%PDF-1.4 facture".getBytes("UTF-8");
    // The name ../facture 12/3 becomes .._facture_12_3.pdf: spaces and slashes turn into
    // underscores, so the file stays inside the cache's documents folder.
    bridge.openPdf(Base64.encodeToString(pdf, Base64.DEFAULT), "../facture 12/3");
    idle();
    File file = new File(app().getCacheDir(), "documents/.._facture_12_3.pdf");
    assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    // The file is offered through the app's FileProvider authority as a content URI rather than a
    // file path.
    assertEquals("content://com.welvator.smarthotel.fileprovider/documents/.._facture_12_3.pdf",
        view.getData().toString());

    // No PDF viewer: only the system chooser resolves.
    shadowOf(app()).checkActivities(true);
    ResolveInfo chooser = new ResolveInfo();
    chooser.activityInfo = new ActivityInfo();
    chooser.activityInfo.packageName = "android";
    chooser.activityInfo.name = "ChooserActivity";
    shadowOf(app().getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_CHOOSER), chooser);
    // With no name given, the file falls back to document.pdf, and it is shared through a chooser
    // wrapping an ACTION_SEND that carries the file as EXTRA_STREAM.
    bridge.openPdf(Base64.encodeToString(pdf, Base64.DEFAULT), null);
    idle();
    assertTrue(new File(app().getCacheDir(), "documents/document.pdf").exists());
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, started.getAction());
    Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

    // Input that is not Base64 must end in the toast, not in a thrown error.
    bridge.openPdf("pas base64!", "x");
    idle();
    assertEquals("PDF impossible à ouvrir sur ce téléphone.", ShadowToast.getTextOfLatestToast());
  }
}
