/*
 * Rewrites WebView requests for localhost paths onto embedded HTML files, guided by a JSON
 * manifest bundled in the assets. The constructor reads the manifest once. map() resolves a path
 * first against files that already exist, then against the route templates, and keeps
 * asset-existence answers in a cache shared across calls. Client sends each localhost request
 * through map(): a non-null target goes to the bridge's local server under the rewritten URL, and
 * anything else falls back to the default handling. If the manifest cannot be opened or parsed,
 * embedded stays false and map() never rewrites.
 */
package com.welvator.smarthotel;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Résolveur de routes natif : lit une seule fois le manifeste
// public/welvator-embedded.json (patrons de routes SPA + "api"), puis réécrit
// les chemins demandés vers les fichiers embarqués.
//
// map(path) renvoie :
//  - null       → laisser Capacitor servir le chemin tel quel (assets déjà
//                 en place, ou chemin non géré) ;
//  - "x/y.html" → réécrire la requête vers ce fichier embarqué.
final class WelvatorRoutes {
    final boolean embedded;
    final String api;
    /**
     * One entry per manifest route, split on '/'. For example, "/rooms/:id" becomes ["", "rooms",
     * ":id"], with an empty first segment from the leading slash.
     */
    private final List<String[]> templates = new ArrayList<>();
    /**
     * Caches has() results by relative path, misses included, so each distinct asset is opened at
     * most once. Concurrent because WebView intercepts requests on several background threads.
     */
    private final Map<String, Boolean> exists = new ConcurrentHashMap<>();
    private final AssetManager assets;

    WelvatorRoutes(AssetManager assets) {
        this.assets = assets;
        boolean em = false;
        String api = null;
        try {
            try (InputStream in = assets.open("public/welvator-embedded.json")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                JSONObject j = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
                JSONArray r = j.optJSONArray("routes");
                if (r != null) for (int i = 0; i < r.length(); i++) {
                    // split(-1) conserve les segments vides ; les segments
                    // ":param" sont remplacés à l'appariement.
                    templates.add(r.getString(i).split("/", -1));
                }
                // Without an "api" key the field stays null.
                api = j.optString("api", null);
            }
            // Reached only after a successful parse, even when "routes" is absent, which leaves
            // templates empty.
            em = true;
        } catch (Exception e) {
            // pas de manifeste : aucune interception
        }
        this.embedded = em;
        this.api = api;
    }

    /**
     * An asset counts as present if it can be opened under public/; any exception counts as
     * absent.
     */
    private boolean has(String rel) {
        Boolean c = exists.get(rel);
        if (c != null) return c;
        boolean e;
        try (InputStream in = assets.open("public/" + rel)) {
            e = true;
        } catch (Exception ex) {
            e = false;
        }
        exists.put(rel, e);
        return e;
    }

    // Chemin servi par Capacitor ("/x/y.html" ou "/index.html", '/' initial)
    // → chemin d'asset embarqué à servir à la place, ou null.
    String map(String rel) {
        // The root path and any path containing ".." are never rewritten.
        if (!embedded || rel == null || rel.equals("/") || rel.contains("..")) return null;
        int slash = rel.lastIndexOf('/');
        String last = rel.substring(slash + 1);
        // A dot in the last segment marks a file. "/rooms/12/app.js" keeps "app.js" as base, while
        // "/rooms/12" is treated as a directory served with "index.html".
        boolean isFile = last.contains(".");
        String dir = isFile ? rel.substring(0, slash) : rel;
        String base = isFile ? last : "index.html";
        while (dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
        // fichier exact sous public/ (assets statiques déjà en place)
        String exact = (dir.isEmpty() ? "" : dir.substring(1) + "/") + base;
        // If the requested file already exists, Capacitor serves it unchanged.
        if (isFile && has(rel.substring(1))) return null;
        // For "/rooms/" the loop strips the slash, giving dir "/rooms" and exact
        // "rooms/index.html".
        if (has(exact)) return exact;
        // route SPA : segments de l'URL appariés aux patrons ; un segment
        // ":param" correspond à tout segment et devient "_" dans le dossier.
        String[] segs = dir.split("/", -1);
        for (String[] t : templates) {
            if (t.length != segs.length) continue;
            StringBuilder sb = new StringBuilder();
            boolean ok = true;
            for (int i = 0; i < t.length; i++) {
                // A literal segment must equal the URL segment, while a ":" segment accepts any
                // value.
                String seg = t[i].startsWith(":") ? "_" : t[i];
                if (!seg.equals(segs[i])) // comparaison exacte : pas de regex d'URL
                    if (!t[i].startsWith(":")) { ok = false; break; }
                if (i > 0) sb.append('/');
                sb.append(t[i].startsWith(":") ? "_" : segs[i]);
            }
            if (!ok) continue;
            // sb holds "/rooms/_"; substring(1) drops the leading slash, giving
            // "rooms/_/index.html".
            String cand = sb.substring(1) + "/" + base; // dossier patché :param→_
            // Templates are tried in manifest order, and the first one whose candidate file exists
            // wins.
            if (has(cand)) return cand;
        }
        return null;
    }

    // Requête d'origine dont seule l'URL est remplacée par le chemin réécrit.
    private static final class Mapped implements WebResourceRequest {
        private final WebResourceRequest base;
        private final Uri url;
        Mapped(WebResourceRequest base, Uri url) { this.base = base; this.url = url; }
        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return base.isForMainFrame(); }
        public boolean isRedirect() { return base.isRedirect(); }
        public boolean hasGesture() { return base.hasGesture(); }
        public String getMethod() { return base.getMethod(); }
        public Map<String, String> getRequestHeaders() { return base.getRequestHeaders(); }
    }

    static final class Client extends BridgeWebViewClient {
        private final Bridge bridge;
        private final WelvatorRoutes routes;

        Client(Bridge bridge, WelvatorRoutes routes) {
            super(bridge);
            this.bridge = bridge;
            this.routes = routes;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Requests to any other host skip rewriting and go to the default client.
            if ("localhost".equals(url.getHost())) {
                String target = routes.map(url.getPath());
                if (target != null) {
                    // buildUpon keeps scheme, host and query and replaces only the path.
                    Uri mapped = url.buildUpon().path("/" + target).build();
                    return bridge.getLocalServer().shouldInterceptRequest(new Mapped(request, mapped));
                }
            }
            return super.shouldInterceptRequest(view, request);
        }
    }
}
