/*
 * Exposes an API to the page's JavaScript as window.WelvatorAndroid. WebView calls these methods off
 * the main thread, so any work that touches the window, the WebView or stored settings is posted
 * to the UI thread. Before acting, each posted task checks the URL that is currently loaded.
 * configure requires the page's exact origin to equal the supplied one and both URLs to be https.
 * printHtml and openPdf only require an https page. configure saves credentials through
 * WelvatorConfig, asks for notification permission and starts WelvatorEventService; clear erases the
 * credentials and stops the service.
 */
package com.welvator.smarthotel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * API JavaScript exposée à la page chargée dans le WebView ({@code window.WelvatorAndroid}).
 * Seules les méthodes annotées {@code @JavascriptInterface} sont accessibles.
 */
final class WelvatorBridge {
  private final MainActivity activity;
  private final WebView webView;
  /**
   * Holds the off-screen print WebView from creation until its page finishes loading.
   */
  private WebView printView;

  WelvatorBridge(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @JavascriptInterface
  public boolean isAvailable() {
    // Lets the page detect that it runs inside the app.
    return true;
  }

  @JavascriptInterface
  public void setSystemBars(String color) {
    int parsed;
    try {
      // Accepts forms such as "#RRGGBB" or "#AARRGGBB". Malformed, unknown or null input throws an
      // unchecked exception, which is caught so the call is silently ignored.
      parsed = Color.parseColor(color);
    } catch (RuntimeException error) {
      return;
    }
    // applySystemBars changes the window, which must happen on the UI thread.
    activity.runOnUiThread(() -> activity.applySystemBars(parsed));
  }

  @JavascriptInterface
  public void configure(String json) {
    JSONObject data;
    try {
      // Input that cannot be parsed ends the call silently.
      data = new JSONObject(json);
    } catch (Exception error) {
      return;
    }
    // Missing keys become empty strings, and the checks below then reject them.
    String origin = data.optString("origin", "");
    String deviceId = data.optString("deviceId", "");
    String token = data.optString("token", "");
    String userName = data.optString("userName", "");
    WelvatorRoutes routes = new WelvatorRoutes(activity.getAssets());
    String api = routes.embedded && routes.api != null ? routes.api : origin + "/api/v1";
    if (!origin.startsWith("https://") || !api.startsWith("https://")
        || deviceId.isEmpty() || token.isEmpty()) {
      return;
    }
    webView.post(() -> {
      // getUrl must run on the UI thread, so the origin check happens inside the posted task.
      String current = webView.getUrl();
      String active = originOf(current);
      if (current == null || !origin.equals(active)) return;
      // Save must come before start, because start and the service reload the config and do
      // nothing without it. apply updates the in-memory preferences at once.
      WelvatorConfig.save(activity, origin, api, deviceId, token, userName);
      activity.askNotificationPermission();
      WelvatorEventService.start(activity);
    });
  }

  @JavascriptInterface
  public void clear() {
    // After clearing, the service's loop also finds no config and exits on its next pass.
    webView.post(() -> {
      WelvatorConfig.clear(activity);
      WelvatorEventService.stop(activity);
    });
  }

  // Rend le HTML dans un WebView hors écran et ne lance l'impression système
  // qu'une fois la page chargée.
  @JavascriptInterface
  public void printHtml(final String html, final String title) {
    // Null HTML or more than 5,000,000 characters is ignored.
    if (html == null || html.length() > 5000000) return;
    final String name = title == null || title.isEmpty() ? "WELVATOR" : title;
    webView.post(() -> {
      String current = webView.getUrl();
      if (current == null || !current.startsWith("https://")) return;
      // A new WebView must be created on the UI thread, which is why this happens inside the
      // posted task.
      WebView job = new WebView(activity);
      // Aucun script n'est exécuté dans le document à imprimer.
      job.getSettings().setJavaScriptEnabled(false);
      job.setWebViewClient(new WebViewClient() {
        // Printing starts only here, so the adapter renders the fully loaded document.
        @Override public void onPageFinished(WebView view, String url) {
          PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
          if (pm != null) {
            pm.print(name, view.createPrintDocumentAdapter(name),
                new PrintAttributes.Builder().build());
          }
          printView = null;
        }
      });
      printView = job;
      job.loadDataWithBaseURL(originOf(current), html, "text/html", "UTF-8", null);
    });
  }

  // PDF reçu en base64 : écrit dans le cache privé puis ouvert via FileProvider
  // dans un lecteur PDF de l'appareil.
  @JavascriptInterface
  public void openPdf(final String base64, final String fileName) {
    // Null data or more than 30,000,000 base64 characters is ignored.
    if (base64 == null || base64.length() > 30_000_000) return;
    // Every character outside letters, digits, dot, underscore and hyphen becomes "_". For
    // example, "facture 12/3.pdf" becomes "facture_12_3.pdf", so no path separator can leave the
    // documents folder.
    final String name = (fileName == null ? "document.pdf" : fileName)
        .replaceAll("[^A-Za-z0-9._-]", "_");
    webView.post(() -> {
      String current = webView.getUrl();
      if (current == null || !current.startsWith("https://")) return;
      try {
        File dir = new File(activity.getCacheDir(), "documents");
        // Throwing here sends a failure to create the folder to the toast below.
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("dossier");
        // A name without the extension gets one, e.g. "rapport" becomes "rapport.pdf". A file with
        // the same name is overwritten.
        File file = new File(dir, name.endsWith(".pdf") ? name : name + ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
          // Malformed base64 makes Base64.decode throw IllegalArgumentException, which ends in the
          // toast.
          out.write(Base64.decode(base64, Base64.DEFAULT));
        }
        // getUriForFile throws unless a FileProvider with this authority covers the cache
        // "documents" folder.
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider", file);
        Intent view = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          // The read grant lets the viewer open the content URI without file access of its own.
          activity.startActivity(view);
        } catch (ActivityNotFoundException none) {
          // Pas de lecteur dédié : on propose tout de même de le partager/ouvrir.
          Intent send = new Intent(Intent.ACTION_SEND)
              .setType("application/pdf")
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(send, "Ouvrir le PDF"));
        }
      } catch (Exception error) {
        Toast.makeText(activity, "PDF impossible à ouvrir sur ce téléphone.",
            Toast.LENGTH_LONG).show();
      }
    });
  }

  static String originOf(String url) {
    try {
      Uri uri = Uri.parse(url);
      if (uri.getScheme() == null || uri.getHost() == null) return "";
      return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    } catch (Exception error) {
      return "";
    }
  }
}
