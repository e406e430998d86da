/*
 * Checks that WelvatorRoutes maps request paths onto the files of an export packed into
 * target/embedded.ap_, reads the API base from it, and maps nothing when the assets hold no
 * export.
 */
package com.welvator.smarthotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelvatorRoutesTest {
  @Test
  public void mapsPathsOntoTheEmbeddedExport() throws Exception {
    // stubs/embedded, packed by res.sh: the route "/hotel/rooms/:id", hotel/index.html and
    // hotel/rooms/_/index.html.
    AssetManager assets = new AssetManager.Builder()
        .addApkAssets(ApkAssets.loadFromPath("target/embedded.ap_")).build();
    WelvatorRoutes routes = new WelvatorRoutes(assets);
    assertTrue(routes.embedded);
    assertEquals("https://localhost:8443/api/v1", routes.api);
    // Only route paths map: a direct index.html path, an unknown section, the root and a path
    // containing .. all give null, while /hotel/rooms/12 matches the :id route and maps to its _
    // directory.
    assertNull(routes.map("/hotel/index.html"));
    assertEquals("hotel/index.html", routes.map("/hotel/"));
    assertEquals("hotel/rooms/_/index.html", routes.map("/hotel/rooms/12"));
    assertNull(routes.map("/hotel/suites/12"));
    assertNull(routes.map("/"));
    assertNull(routes.map("/hotel/rooms/../index.html"));

    // The system's own assets hold no export, so embedded is false and every path maps to null.
    WelvatorRoutes none = new WelvatorRoutes(Resources.getSystem().getAssets());
    assertFalse(none.embedded);
    assertNull(none.map("/hotel/"));
  }
}
