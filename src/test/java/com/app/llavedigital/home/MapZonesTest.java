/*
 * Tests zone handling on the home map, with zones served by the stub server. Moving the location
 * inside or outside a zone toggles the connect button and the warning banner, and a mock fix shows
 * the spoofing banner instead. Geofence.isPointInGeofence is also checked directly on zones parsed
 * from JSON.
 */
package com.app.llavedigital.home;

import static com.app.llavedigital.TestSupport.INSIDE;
import static com.app.llavedigital.TestSupport.OUTSIDE;
import static com.app.llavedigital.TestSupport.moveTo;
import static com.app.llavedigital.TestSupport.openHome;
import static com.app.llavedigital.TestSupport.text;
import static com.app.llavedigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.llavedigital.R;
import com.app.llavedigital.models.GeofenceResponse;
import com.app.llavedigital.TestSupport;
import com.app.llavedigital.stubs.LlaveServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MapZonesTest {
    private LlaveServer server;

    /**
     * Each test has a stored session in place before the home activity opens.
     */
    @Before
    public void startServer() throws IOException {
        server = TestSupport.startServer();
        TestSupport.storeSession();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void insideAZoneShowsConnectAndOutsideHidesIt() {
        // Both false arguments give a non-mock fix; the last test passes true. Inside a zone, the
        // status text names the zone.
        HomeActivity home = openHome(INSIDE, false);
        View connect = home.findViewById(R.id.btnConnectBluetooth);
        moveTo(INSIDE, false);
        waitUntil(() -> connect.getVisibility() == View.VISIBLE);
        assertTrue(text(home.getWindow().getDecorView(), R.id.tvLockStatus).contains("zona autorizada: Bodega Central"));

        // Leaving the zone hides connect and shows the warning text.
        moveTo(OUTSIDE, false);
        waitUntil(() -> connect.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvGeofenceWarning).getVisibility());
        assertEquals("⚠️ Fuera de zona autorizada", text(home.getWindow().getDecorView(), R.id.tvGeofenceWarning));
    }

    @Test
    public void theCircleAndThePolygonZoneAreDrawn() {
        HomeActivity home = openHome(INSIDE, false);
        // The stub's zones draw as one circle of radius 150 and one polygon of 4 points.
        GoogleMap map = TestSupport.map(home);

        assertEquals(1, map.getPolygons().size());
        assertEquals(1, map.getCircles().size());
        assertEquals(150, map.getCircles().get(0).getRadius(), 0);
        assertEquals(4, map.getPolygons().get(0).getPoints().size());
        // zones loaded before any fix: the camera frames their centres
        assertEquals(-33.44445, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-70.66465, map.getCameraPosition().target.longitude, 1e-6);
    }

    /**
     * Parses a single Geofence from JSON with Gson.
     */
    private static GeofenceResponse.Geofence zone(String json) {
        return new Gson().fromJson(json, GeofenceResponse.Geofence.class);
    }

    @Test
    public void zoneMembershipFollowsTheZoneType() {
        // A unit square from 0 to 1 in both latitude and longitude.
        String square = "\"points\":[{\"lat\":0,\"lng\":0},{\"lat\":0,\"lng\":1},{\"lat\":1,\"lng\":1},{\"lat\":1,\"lng\":0}]";
        GeofenceResponse.Geofence circle = zone("{\"type\":\"circle\",\"latitude\":-33.4489,\"longitude\":-70.6693,\"radius\":150}");
        // One degree of latitude is about 111195 m. So +140 m north lies inside the 150 m circle,
        // and +160 m lies outside it.
        assertTrue(circle.isPointInGeofence(-33.4489 + 140 / 111195.0, -70.6693));
        assertFalse(circle.isPointInGeofence(-33.4489 + 160 / 111195.0, -70.6693));
        // Both type spellings act as a polygon: (0.5, 0.5) is inside the square, and (0.5, 1.5)
        // lies past its east edge.
        for (String type : new String[] {"polygon", "poligono"}) {
            GeofenceResponse.Geofence polygon = zone("{\"type\":\"" + type + "\"," + square + "}");
            assertTrue(polygon.isPointInGeofence(0.5, 0.5));
            assertFalse(polygon.isPointInGeofence(0.5, 1.5));
            assertEquals(4, polygon.getPolygonLatLngs().size());
        }
        // An unknown type contains nothing, and so does a polygon with only two points.
        assertFalse(zone("{\"type\":\"zona\"," + square + "}").isPointInGeofence(0.5, 0.5));
        assertFalse(zone("{\"type\":\"polygon\",\"points\":[{\"lat\":0,\"lng\":0},{\"lat\":1,\"lng\":1}]}").isPointInGeofence(0.5, 0.5));
    }

    @Test
    public void aMockLocationShowsTheSpoofingBannerAndNoConnect() {
        // The true arguments make the fix a mock one. The spoofing banner shows, connect stays
        // hidden, and the geofence warning stays hidden too, even inside the zone.
        HomeActivity home = openHome(INSIDE, true);
        moveTo(INSIDE, true);
        waitUntil(() -> home.findViewById(R.id.tvGpsSpoofingWarning).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, home.findViewById(R.id.btnConnectBluetooth).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tvGeofenceWarning).getVisibility());
    }
}
