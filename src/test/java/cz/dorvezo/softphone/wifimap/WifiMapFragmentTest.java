/*
 * Robolectric tests of the Wi-Fi hotspot map tab and its data engine, run against a local
 * MapServer. When a location arrives, the tab centres the camera, downloads hotspots and shows
 * them as markers. Tapping a marker shows its details, asking for a route draws a polyline, and
 * back removes it. The engine tests check the fetch states and how a quadrilateral filters
 * results, and the last test decodes an encoded polyline. mMap and mFound are shared between the
 * tests and their helpers, and mFound collects each test's output.
 */
package cz.dorvezo.softphone.wifimap;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.MapServer;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.wiman.WimanEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiMapFragmentTest {
    private GoogleMap mMap;
    /**
     * Starts empty in each test instance. Callbacks and loops append to it.
     */
    private String mFound = "";

    @Test
    public void showsTheHotspotsInViewAndRoutesToOne() throws Exception {
        // The slower link keeps the download snackbar visible long enough to be found.
        MapServer.sSlowLinkMs = 400;
        MapServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity starts, so the tab can request location
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The map is on the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(WifiMapFragment.class.getName());
        View root = fragment.getView();
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(map -> mMap = map);
        await(() -> mMap != null);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Exactly one location listener is registered.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.0876);
        location.setLongitude(14.4214);
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CameraPosition camera = mMap.getCameraPosition();
        // The camera is expected centred on the simulated fix at zoom 15.
        assertEquals("50.0876 14.4214 15.0", camera.target.latitude + " " + camera.target.longitude + " " + camera.zoom);
        await(() -> snackbars(root).contains("[Downloading map data: "));
        await(() -> !mMap.getMarkers().isEmpty());
        for (Marker marker : mMap.getMarkers()) {
            // Each marker adds its hotspot name and the hex ARGB value of its icon pixel at
            // (12,12), which checks each marker's colour.
            mFound += ((Hotspot) marker.getTag()).name + Integer.toHexString(marker.getIcon().getBitmap().getPixel(12, 12));
        }
        assertEquals("Corner Cafeff2e7d32Bridge Hotelffc62828", mFound);

        mMap.tap(mMap.getMarkers().get(0));
        assertEquals("Corner Cafe", ((TextView) root.findViewById(R.id.wifi_name)).getText().toString());
        root.findViewById(R.id.show_map).performClick();
        await(() -> !mMap.getPolylines().isEmpty());
        // The route's fourth point is expected at these coordinates.
        LatLng end = mMap.getPolylines().get(0).getPoints().get(3);
        assertEquals("50.0877 14.4215", end.latitude + " " + end.longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the route is drawn, the only snackbar left shows the distance.
        assertEquals("[13 m]", snackbars(root));
        activity.onBackPressed();
        assertTrue(mMap.getPolylines().isEmpty());

        // Another tab stops the location updates; coming back starts them once.
        tabs.getTabAt(0).select();
        assertEquals(0, locations.getLocationUpdateListeners().size());
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void engineDownloadsProcessesThenAnswersTheQuadrilateral() throws Exception {
        MapServer.start();
        WimanEngine engine = new WimanEngine();
        // Collects the names from each result batch, each followed by ";".
        WifiMapProvider.Results results = hotspots -> {
            for (Hotspot hotspot : hotspots) {
                mFound += hotspot.name + ";";
            }
        };
        // One-element arrays let the lambdas write results back.
        long[] bytes = {0};
        int[] whileProcessing = {0};
        // A fetch made while processing takes the waiting one's place.
        assertEquals(WifiMapProvider.LOADING, engine.fetch(50.09, 14.41, 50.09, 14.43, 50.08, 14.43, 50.08, 14.41, null, b -> bytes[0] = b,
                () -> whileProcessing[0] = engine.fetch(50.09, 14.41, 50.09, 14.43, 50.08, 14.43, 50.08, 14.41, results, null, null)));
        await(() -> !mFound.isEmpty());
        assertEquals(WifiMapProvider.PROCESSING, whileProcessing[0]);
        // The progress callback reported 250 bytes.
        assertEquals(250, bytes[0]);
        assertEquals("Corner Cafe;Bridge Hotel;", mFound);

        // The hotel is in this diamond's bounding box, not in the diamond.
        mFound = "";
        // The corners are given clockwise from the top: north, east, south and west. The data is
        // already loaded, so the fetch reports READY, but the results still arrive asynchronously.
        assertEquals(WifiMapProvider.READY, engine.fetch(50.0885, 14.4215, 50.0877, 14.4223, 50.0869, 14.4215, 50.0877, 14.4207, results, null, null));
        await(() -> !mFound.isEmpty());
        assertEquals("Corner Cafe;", mFound);
    }

    @Test
    public void decodesEncodedPolylines() {
        // Three points are expected from this encoded string.
        for (LatLng point : OverviewPolyLineDecoder.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")) {
            mFound += point.latitude + "," + point.longitude + " ";
        }
        assertEquals("38.5,-120.2 40.7,-120.95 43.252,-126.453 ", mFound);
    }

    private static String snackbars(View view) {
        // Walks the view tree depth-first in child order. Each snackbar text view adds "[text]",
        // and a view that is not a group ends the recursion through the loop condition.
        String texts = view.getId() == android.support.design.R.id.snackbar_text ? "[" + ((TextView) view).getText() + "]" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += snackbars(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each a 10 ms real sleep for background threads plus 10 ms of
        // main-looper time. The final assertion fails the test if the condition never became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }
}
