package com.welvator.smarthotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsOnCapacitorWithTheBridge() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = activity.getBridge().getWebView();
    System.out.println("URL " + web.getUrl());
    assertTrue(Shadows.shadowOf(web).getJavascriptInterface("WelvatorAndroid") instanceof WelvatorBridge);
    assertEquals(0xFF0B0B0B, activity.getWindow().getStatusBarColor());
  }
}
