/*
 * Holds an immutable snapshot of the device credentials kept in the private "welvator_events"
 * preferences. WelvatorBridge.configure writes them, MainActivity and WelvatorEventService read them,
 * and the bridge's clear and the service's revocation handling erase them. load returns null
 * unless origin, deviceId and token are all present; every caller here treats null as "not
 * configured" and stops.
 */
package com.welvator.smarthotel;

import android.content.Context;
import android.content.SharedPreferences;

/** Identifiants de l'appareil, stockés dans les préférences partagées. */
final class WelvatorConfig {
  private static final String PREFS = "welvator_events";
  final String origin;
  final String api;
  final String deviceId;
  final String token;
  final String userName;

  private WelvatorConfig(String origin, String api, String deviceId, String token, String userName) {
    this.origin = origin; this.api = api; this.deviceId = deviceId; this.token = token; this.userName = userName;
  }

  static WelvatorConfig load(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String origin = prefs.getString("origin", null);
    String deviceId = prefs.getString("deviceId", null);
    String token = prefs.getString("token", null);
    if (origin == null || deviceId == null || token == null) return null;
    // Optional keys get defaults: api becomes origin + "/api/v1", and userName becomes "".
    return new WelvatorConfig(origin,
        prefs.getString("api", origin + "/api/v1"),
        deviceId, token, prefs.getString("userName", ""));
  }

  static void save(Context context, String origin, String api,
      String deviceId, String token, String userName) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("origin", origin).putString("api", api)
        .putString("deviceId", deviceId).putString("token", token)
        .putString("userName", userName == null ? "" : userName)
        .apply();
  }

  static void clear(Context context) {
    // Removes every key in this preferences file, including api and userName.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
  }

}
