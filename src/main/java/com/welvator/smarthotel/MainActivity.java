/*
 * Hosts the Capacitor web app and builds native behaviour around its WebView: an optional
 * route-serving client from bundled assets, a JavaScript interface named WelvatorAndroid, back
 * navigation through the WebView history, and system bar colours that persist. Launch and new
 * intents may carry a URL extra, which notification PendingIntents from WelvatorEventService.openApp
 * set. That URL is opened only when it lies under the stored configuration's origin. A static
 * visibility flag is raised on resume and cleared on pause, and the event service checks it before
 * posting notifications. onCreate restores the saved bar colour before applying it and creates
 * notification channels before starting the service.
 */
package com.welvator.smarthotel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Intent extra key for a URL to open; openFromIntent reads it and then removes it from the
   * intent.
   */
  static final String EXTRA_URL = "welvator_url";
  /**
   * Volatile because the main thread writes it in onResume and onPause, while the service's worker
   * thread reads it in handle.
   */
  private static volatile boolean visible = false;

  static boolean isVisible() {
    return visible;
  }

  /**
   * Fallback colour used only when the "welvator_ui" preferences hold no saved value.
   */
  private int barColor = 0xFF0B0B0B;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The custom WebViewClient is installed only when the routes report embedded content.
    WelvatorRoutes routes = new WelvatorRoutes(getAssets());
    if (routes.embedded) {
      getBridge().setWebViewClient(new WelvatorRoutes.Client(getBridge(), routes));
    }

    WebView web = getBridge().getWebView();
    web.addJavascriptInterface(new WelvatorBridge(this, web), "WelvatorAndroid");

    // Bouton retour : d'abord l'historique du WebView, puis le comportement
    // par défaut de l'activité.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (web.canGoBack()) {
          web.goBack();
        } else {
          // Disabling this callback before re-dispatching keeps the dispatcher from calling it
          // again, so the default handling runs; re-enabling it afterwards catches the next press.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });

    // Read back the colour the page last set, so the bars match it before the page loads again.
    barColor = getSharedPreferences("welvator_ui", MODE_PRIVATE).getInt("bar_color", barColor);
    applySystemBars(barColor);
    // The service also creates these channels in its own onCreate; calling it here makes them
    // exist as soon as the activity starts.
    WelvatorEventService.createChannels(this);
    // Notification / appel d'origine : chargé avec un délai, une fois la webview
    // en place. Une URL d'un autre domaine que celui configuré n'est pas ouverte.
    openFromIntent(getIntent(), 1500);
    // Does nothing when no credentials are saved.
    WelvatorEventService.start(this);
  }

  // Applique la couleur aux barres système (icônes claires) et la mémorise.
  void applySystemBars(int color) {
    // Kept in the field so onConfigurationChanged can reapply the colour after a configuration
    // change.
    barColor = color;
    getSharedPreferences("welvator_ui", MODE_PRIVATE).edit().putInt("bar_color", color).apply();
    Window window = getWindow();
    window.getDecorView().setBackgroundColor(color);
    window.setStatusBarColor(color);
    window.setNavigationBarColor(color);
    WindowInsetsControllerCompat insets =
        WindowCompat.getInsetsController(window, window.getDecorView());
    // Passing false gives light icons, which suit the dark default background.
    insets.setAppearanceLightStatusBars(false);
    insets.setAppearanceLightNavigationBars(false);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applySystemBars(barColor);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // BridgeActivity.load also passes the launch intent here, from within onCreate, which opens it
    // itself after the cold-start delay.
    boolean launch = intent == getIntent();
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see this one.
    setIntent(intent);
    if (!launch) openFromIntent(intent, 0);
  }

  @Override
  public void onResume() {
    super.onResume();
    visible = true;
  }

  @Override
  public void onPause() {
    visible = false;
    super.onPause();
  }

  @Override
  public void onStop() {
    // A call shows the app over the lock screen only until it leaves the screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    super.onStop();
  }

  /**
   * Opens the URL extra with a delay: 1500 ms from onCreate on a cold start, 0 from onNewIntent.
   * With 0 and a page already on the same origin, it first asks the page's router to navigate, and
   * falls back to loadUrl.
   */
  private void openFromIntent(Intent intent, long delayMillis) {
    if (intent == null) return;
    String url = intent.getStringExtra(EXTRA_URL);
    if (url == null) return;
    // Removing the extra means a second pass over the same Intent object finds no URL.
    intent.removeExtra(EXTRA_URL);
    WelvatorConfig config = WelvatorConfig.load(this);
    if (config == null || !url.startsWith(config.origin + "/")) return;
    // Un appel réveille l'écran par-dessus le verrouillage, jusqu'à onStop.
    if (url.contains("answerCall=")) {
      // API 27 and later offer activity methods for this; older versions use window flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
      } else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }
    }
    WebView webView = getBridge().getWebView();
    String current = webView.getUrl();
    // À chaud (même origine déjà chargée) : navigation via le routeur de la page
    // plutôt qu'un rechargement complet.
    if (delayMillis == 0 && current != null && current.startsWith(config.origin + "/")) {
      // The script returns true only when window.__welvatorOpen exists and returns a truthy value;
      // any exception gives false. JSONObject.quote turns the URL into a safely escaped string
      // literal.
      String script = "(function(){try{return !!(window.__welvatorOpen&&window.__welvatorOpen("
          + JSONObject.quote(url) + "));}catch(e){return false;}})()";
      webView.evaluateJavascript(script, result -> {
        // The callback receives the JSON-encoded result, so only boolean true matches "true";
        // anything else triggers a full load.
        if (!"true".equals(result)) webView.loadUrl(url);
      });
      return;
    }
    // Cold start or a different page origin: full load once the delay has passed.
    webView.postDelayed(() -> webView.loadUrl(url), delayMillis);
  }

  void askNotificationPermission() {
    // The POST_NOTIFICATIONS runtime permission exists only from API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      // The request is made only when the permission is not granted; this class does not handle
      // the result.
      ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7101);
    }
  }

}
