/*
 * Shows wifi hotspots on a Google map around the user's position and can draw a walking or driving
 * route to one of them. Selecting the fragment requests location permission. A grant starts fused
 * location updates, and each new fix can recentre the camera and trigger onCameraIdle.
 * onCameraIdle enforces a minimum zoom and then asks the WifiMapProvider to fetch the visible
 * region. The provider reports download progress, processing and finally a hotspot array, which is
 * drawn as markers. Tapping a marker fills the bottom sheet, from which a route is requested and
 * kept in mPolyLine. Status snackbars are arbitrated through SnackBarState priorities.
 */
package cz.dorvezo.softphone.wifimap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.SimpleBottomSheetBehavior;
import cz.dorvezo.softphone.wiman.WimanEngine;
import cz.dorvezo.softphone.wiman.WimanHotspot;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is registered as the map's camera and marker listener in onMapReady and as
 * the receiver of permission results. Its LocationListener method also receives every fix from the
 * fused location callback, so all location input goes through onLocationChanged.
 */
public class WifiMapFragment extends HomeFragment implements OnMapReadyCallback, LocationListener,
        Permission.OnResult, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener {
    /**
     * Base URL used to open the facebook page of a wifi spot.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/";
    /**
     * Used both as the zoom applied when centring on the user and as the minimum zoom for loading
     * networks, so a camera centred by onLocationChanged always passes checkZoomSufficient.
     */
    public static final float CAMERA_ZOOM = 15f;
    /**
     * Passed to setSmallestDisplacement, in metres.
     */
    public static final float LOCATION_UPDATE_DISTANCE_INTERVAL = 5;
    /**
     * Passed to setInterval for the fused location request.
     */
    public static final long LOCATION_UPDATE_TIME_INTERVAL_MS = 5 * 1000; // 5 seconds
    public static final long COUNTRY_CODE_UPDATE_INTERVAL_MS = 2 * 60 * 1000; // 2 minutes
    private static final Log LOG = new Log(WifiMapFragment.class);
    private GoogleMap mGoogleMap;
    private FloatingActionButton mFab;
    private View mNavigationModeLayout;
    private TextView mWifiName;
    private TextView mWifiInfo;
    private TextView mWifiVenueText;
    private TextView mWifiSsid;
    private ImageView mWifiTypeImage;
    private ImageView mWifiVenueImage;
    private View mMapButton;
    private View mShowFacebook;
    private AppCompatRadioButton mWalkingRadioButton;
    private AppCompatRadioButton mDrivingRadioButton;
    private RadioGroup mNavigationRadioGroup;
    private BitmapDescriptor mLockedWifiBitmap;
    private BitmapDescriptor mOpenWifiBitmap;
    /**
     * The bottom sheet behaviour.
     */
    private SimpleBottomSheetBehavior mBottomSheetBehavior;
    /**
     * Both coarse and fine location are requested, but initializeLocation only checks the coarse
     * one before starting updates.
     */
    private Permission mPermission = Permission.fromStrings(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
    /**
     * True at start and after a FAB click; cleared by a user camera gesture. While it is false,
     * new fixes are stored but the camera is left where the user put it.
     */
    private boolean mShouldFollowPosition = true;
    private long mLastLocationUpdateTimestamp = 0;
    private WifiMapProvider mProvider;
    private Snackbar mSnackBar;
    private Snackbar mPermissionSnackbar;
    private Snackbar mProgressSnackBar;
    /**
     * Records which state mSnackBar is showing, or NONE; tryShowSnackBar compares priorities
     * against it.
     */
    SnackBarState mSnackBarState = SnackBarState.NONE;
    /**
     * Shows the route distance; it is kept so showNetworksOnMap can show it again after a map
     * clear.
     */
    Snackbar mDistanceSnackbar;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Last fix whose coordinates differed from the previous one; it is the origin for
     * calculateRoute.
     */
    Location mLocation;
    /**
     * Destination of the current route; set by showNavigation and cleared on back.
     */
    private Hotspot mSelectedHotspot;

    /**
     * Current route line. GoogleMap.clear removes every overlay, so showNetworksOnMap rebuilds the
     * line from these points. Non-null also means navigation mode for onBackPressed and suppresses
     * the empty-result snackbar.
     */
    Polyline mPolyLine;

    // Tracks whether this fragment is currently selected
    private boolean mSelected;

    public WifiMapFragment() {
        LOG.info("WifiMapFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There is no return after finish, so the fragment still goes on to create its view.
        if (!Utils.isGooglePlayServicesAvailable()) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_map, null);
        View bottomSheet = root.findViewById(R.id.map_bottom_sheet);
        // Drives the hotspot detail sheet, which is expanded on a marker tap and hidden on
        // gestures, on navigation and on untagged markers.
        mBottomSheetBehavior = SimpleBottomSheetBehavior.from(bottomSheet);

        mWifiName = bottomSheet.findViewById(R.id.wifi_name);
        mWifiInfo = bottomSheet.findViewById(R.id.wifi_info);
        mWifiVenueText = bottomSheet.findViewById(R.id.venue_type);
        mWifiTypeImage = bottomSheet.findViewById(R.id.wifi_image);
        mWifiVenueImage = bottomSheet.findViewById(R.id.venue_icon);
        mWifiSsid = bottomSheet.findViewById(R.id.wifi_ssid);
        mMapButton = bottomSheet.findViewById(R.id.show_map);
        mShowFacebook = bottomSheet.findViewById(R.id.show_facebook);
        mFab = root.findViewById(R.id.gps_fab);
        mFab.setOnClickListener(view -> onFabClicked());

        mNavigationModeLayout = root.findViewById(R.id.navigation_layout);
        mWalkingRadioButton = root.findViewById(R.id.radio_walking);
        mDrivingRadioButton = root.findViewById(R.id.radio_driving);
        mNavigationRadioGroup = root.findViewById(R.id.navigation_radio_group);

        // Created once and indefinite. onPermission shows it on denial and dismisses it on grant,
        // and its action opens the app settings.
        mPermissionSnackbar = Snackbar.make(root, R.string.wifimap_permission_message, Snackbar.LENGTH_INDEFINITE);
        mPermissionSnackbar.setAction(R.string.wifimap_permission_grant, v -> Util.showAppSettings());
        ViewUtil.applyFontToSnackbar(mPermissionSnackbar);

        // The cast requires the FAB's parent to be a CoordinatorLayout. The custom behaviour keeps
        // the FAB just above the bottom sheet or any snackbar.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)mFab.getLayoutParams();
        int bottomMargin = Units.dp(16.f);
        layoutParams.setBehavior(new CoordinatorLayout.Behavior() {
            @Override
            public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
                return dependency.getId() == R.id.map_bottom_sheet || dependency instanceof Snackbar.SnackbarLayout;
            }

            @Override
            public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
                // A dependency with top at or above zero height (not laid out yet, or at the very
                // top) leaves the FAB alone; false reports that the child was not changed.
                if (dependency.getTop() <= 0) {
                    return false;
                }
                // Puts the FAB's bottom bottomMargin above the dependency's top. For example, with
                // top 1500, child bottom 1800 and bottomMargin 48, the translation is -348, so the
                // FAB's bottom sits at 1452.
                child.setTranslationY(dependency.getTop() - child.getBottom() - bottomMargin);
                return true;
            }

            @Override
            public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
                // Once the sheet or snackbar is gone, the FAB returns to its laid-out position.
                child.setTranslationY(0);
                super.onDependentViewRemoved(parent, child, dependency);
            }
        });
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        layoutParams.setMarginEnd(bottomMargin);
        mFab.setLayoutParams(layoutParams);

        // Marker icons are built once and reused for every hotspot, one for open networks and one
        // for locked ones.
        mOpenWifiBitmap = BitmapDescriptorFactory.fromBitmap(ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_wifi_open_24px)));
        mLockedWifiBitmap = BitmapDescriptorFactory.fromBitmap(ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_wifi_locked_24px)));

        // Switching between walking and driving recomputes the route for the hotspot already
        // selected.
        mNavigationRadioGroup.setOnCheckedChangeListener((group, checkedId) -> calculateRoute());

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);
        // onMapReady runs later, so mGoogleMap stays null until then; onPermission, onCameraIdle
        // and getCameraPosition check for that.
        map.getMapAsync(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // mGoogleMap must be assigned first because initializeLocation enables the my-location
        // layer on it.
        initializeLocation();

        mGoogleMap.setOnCameraIdleListener(this);
        mGoogleMap.setOnCameraMoveListener(this);
        mGoogleMap.setOnMarkerClickListener(this);
        mGoogleMap.setOnCameraMoveStartedListener(this);
    }

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
        // Any non-granted status shows the permission snackbar. A grant that arrives before the
        // map exists does nothing here, since onMapReady calls initializeLocation itself.
        if (status != Permission.Status.Granted) {
            mPermissionSnackbar.show();
        } else if (mGoogleMap != null) { // Otherwise wait for MapReady
            initializeLocation(); // Re-get location
            mPermissionSnackbar.dismiss();
        }
    }

    @SuppressLint("MissingPermission")
    private void initializeLocation(){
        if (getActivity() == null) {
            LOG.fail("Not attached to an Activity?");
            return;
        }
        //Must have permission to track location
        final int permission = ContextCompat.checkSelfPermission(AndroidUtil.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        switch (permission){
            case PackageManager.PERMISSION_GRANTED:
                // OK, continue app flow
                break;
            default:
                // Will fallthrough to this point again when permission is eventually granted
                return;
        }

        // Each call creates a new client and callback, after removing the updates of the previous
        // ones. onPause and onDeselected remove the updates too, so the next permission result
        // starts updates again.
        stopLocationUpdates();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_UPDATE_TIME_INTERVAL_MS);
        locationRequest.setSmallestDisplacement(LOCATION_UPDATE_DISTANCE_INTERVAL); // meters
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Forwards only the newest fix of each batch, so fused updates follow the same path as
        // LocationListener callbacks.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                WifiMapFragment.this.onLocationChanged(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };

        // Seeds the map with the cached fix right away instead of waiting for the first update; a
        // null result, when no fix is known, is ignored.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
            if (task.getResult() != null) {
                onLocationChanged(task.getResult());
            }
        });
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);

        // Shows the blue position dot. The built-in button is turned off because the FAB takes its
        // place.
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    //
    // LocationListener
    //

    @Override
    public void onLocationChanged(Location location) {
        // The timestamp is updated before the duplicate check, so even a fix with identical
        // coordinates refreshes it.
        mLastLocationUpdateTimestamp = System.currentTimeMillis();
        // If location unchanged, ignore
        if (mLocation != null && mLocation.getLatitude() == location.getLatitude() && mLocation.getLongitude() == location.getLongitude()) {
            return;
        }
        mLocation = location;

        //If the user has been browsing around and then suddenly we get a location update, we should ignore it.
        if (mShouldFollowPosition && mSelected) {
            // Clearing drops markers and the route line; the onCameraIdle call below reloads the
            // networks, and showNetworksOnMap restores the route.
            mGoogleMap.clear();

            CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), CAMERA_ZOOM);
            // The 500 ms animation is asynchronous. The map also reports camera idle when it ends,
            // which runs the same load for the final position.
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);

            // The tint marks follow mode; onCameraMoveStarted clears it when a gesture ends
            // following.
            mFab.getDrawable().setColorFilter(AndroidUtil.getColor(R.color.location_color), PorterDuff.Mode.SRC_ATOP);

            onCameraIdle();
        }
    }

    /**
     * Required by LocationListener; fixes arrive through the fused callback instead, so the three
     * status methods are empty.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    //
    // Manage network list
    //

    private void updateDownloadProgress(long currentDownloadSize) {
        // Ignored unless the fragment is resumed, since it shows a snackbar on the view.
        if (!isResumed()) {
            return;
        }
        dismissSnackbar();
        String[] bytes = AndroidUtil.getStringArray(R.array.bytes);
        double fullSize = currentDownloadSize;
        int i = 0;
        // Divides by 1024 once per unit step. For example, 3,500,000 bytes becomes 3417.97 and
        // then 3.34 with i at 2, so the third entry of the bytes array is used as the format
        // pattern.
        while (i < bytes.length && fullSize >= 1024) {
            fullSize = fullSize / 1024;
            i++;
        }
        String postfix = bytes[i];
        String formattedDownloadSize = String.format(postfix, fullSize);
        doShowProgressBar(getString(R.string.downloading_map_data, formattedDownloadSize));
    }

    private void onProcessingStarted() {
        if (!isResumed()) {
            return;
        }
        doShowProgressBar(getString(R.string.wifimap_processing_data));
    }

    /**
     * If a progress snackbar is already showing, only its text is replaced, so repeated progress
     * callbacks do not stack new snackbars.
     */
    private void doShowProgressBar(String message) {
        dismissSnackbar();
        if (mProgressSnackBar == null || !mProgressSnackBar.isShownOrQueued()) {
            mProgressSnackBar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
            final ProgressBar progressBar = new ProgressBar(getContext());
            ((ViewGroup)mProgressSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text).getParent()).addView(progressBar);
            ViewUtil.applyFontToSnackbar(mProgressSnackBar);
            mProgressSnackBar.show();
        } else {
            TextView textView = mProgressSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setText(message);
        }
    }

    private void showNetworksOnMap(Hotspot[] hotspots) {
        // Provider results can arrive after the activity starts finishing; then nothing is drawn.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mGoogleMap.clear();
        dismissSnackbar();
        if (mProgressSnackBar != null && mProgressSnackBar.isShownOrQueued()) {
            mProgressSnackBar.dismiss();
            mProgressSnackBar = null;
        }

        // Display the "No network found" message only if no route is shown
        if (hotspots.length == 0 && mPolyLine == null) {
            if (checkZoomSufficient(getCameraPosition())) {
                tryShowSnackBar(SnackBarState.NO_NETWORK_FOUND);
            } else {
                tryShowSnackBar(SnackBarState.ZOOM);
            }
        }
        for (Hotspot hotspot : hotspots) {
            BitmapDescriptor drawable;
            // Protection 0 (unknown) and 1 (public) get the open icon; 2 and 3 get the locked
            // icon, matching getProtectionLabel.
            if (hotspot.protection <= 1) {
                drawable = mOpenWifiBitmap;
            } else {
                drawable = mLockedWifiBitmap;
            }
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(hotspot.latitude, hotspot.longitude)).title(
                    getString(R.string.wifimap_network, hotspot.name, hotspot.ssid)).icon(drawable);
            Marker marker = mGoogleMap.addMarker(markerOptions);
            // The tag lets onMarkerClick get the hotspot back from the marker.
            marker.setTag(hotspot);
        }
        if (mPolyLine != null) {
            PolylineOptions polylineOptions = new PolylineOptions().width(12).color(AndroidUtil.getColor(R.color.map_navigation_line_color));
            // Copies the points of the line that clear just removed. mPolyLine then points to the
            // visible copy, so clearPolyLine removes the right one.
            for (LatLng point: mPolyLine.getPoints()) {
                polylineOptions.add(point);
            }
            mPolyLine = mGoogleMap.addPolyline(polylineOptions);
            // Only one snackbar shows at a time, so the distance snackbar may have been replaced
            // by a status snackbar and is shown again here.
            if (mDistanceSnackbar != null && !mDistanceSnackbar.isShown()) {
                mDistanceSnackbar.show();
            }
        }
    }

    @Override
    public void onCameraIdle() {
        if (mGoogleMap == null) {
            return;
        }
        final CameraPosition cameraPosition = getCameraPosition();
        // Markers are removed on every idle and reappear only when the provider returns results.
        mGoogleMap.clear();

        if (!checkZoomSufficient(cameraPosition)) {
            // enforce zoom level first
            dismissSnackbarForState(SnackBarState.NO_NETWORK_FOUND);
            tryShowSnackBar(SnackBarState.ZOOM);
            return;
        }
        dismissSnackbarForState(SnackBarState.ZOOM);

        // Only load networks while this fragment is selected
        if (mSelected) {
            tryLoadNetworks();
        }
    }

    private void dismissSnackbarForState(SnackBarState state) {
        // Dismisses only when mSnackBar shows the given state, so one state's hint cannot close
        // another's.
        if (mSnackBarState != state) {
            return;
        }
        dismissSnackbar();
    }

    private void dismissSnackbar() {
        // The state goes back to NONE only when a snackbar is actually dismissed here.
        if (mSnackBar != null && mSnackBar.isShownOrQueued()) {
            mSnackBar.dismiss();
            mSnackBar = null;
            mSnackBarState = SnackBarState.NONE;
        }
    }

    /**
     * Shows a snackbar of given state if a snack of higher priority is not currently showing.
     *
     * @param state snackbar state to show.
     */
    public void tryShowSnackBar(SnackBarState state) {
        // A request is dropped, not queued, when its priority is not above the current state's or
        // when mSnackBar is still shown or queued. For example, with ZOOM (2) current,
        // NO_NETWORK_FOUND (1) is ignored. LOADING_NETWORKS (3) appears only once the zoom
        // snackbar is gone.
        if (mSnackBarState != state && mSnackBarState.priority < state.priority) {
            if (mSnackBar == null || !mSnackBar.isShownOrQueued()) {
                if (mSnackBarState == SnackBarState.NONE) {
                    dismissSnackbar();
                }
                doShowSnackBar(state);
            }
        }
    }

    private void doShowSnackBar(SnackBarState state) {
        // Needs an attached view to anchor the snackbar; otherwise mSnackBar and mSnackBarState
        // are left unchanged.
        if (getActivity() == null || getView() == null) {
            return;
        }
        @StringRes int text;
        switch (state) {
            case ZOOM:
                text = R.string.wifimap_zoom;
                break;
            case NO_NETWORK_FOUND:
                text = R.string.wifimap_empty;
                break;
            case LOADING_DATABASE_FAILED:
                text = R.string.wifimap_database_download_failed;
                break;
            case LOADING_NETWORKS:
                text = R.string.wifimap_loading_networks;
                break;
            case PROCESSING_DATA:
                text = R.string.wifimap_parsing_data;
                break;
            // NONE has no text and lands here, so it never becomes the shown state through this
            // method.
            default:
                //Should never happen
                return;
        }

        // Indefinite, so it stays until dismissSnackbar or another snackbar replaces it.
        mSnackBar = Snackbar.make(getView(), text, Snackbar.LENGTH_INDEFINITE);
        mSnackBarState = state;
        ViewUtil.applyFontToSnackbar(mSnackBar);

        mSnackBar.show();
    }

    private boolean checkZoomSufficient(CameraPosition cameraPosition) {
        // Zoom levels at or above CAMERA_ZOOM (15) allow loading, so 14.9 shows the zoom hint.
        return cameraPosition.zoom >= CAMERA_ZOOM;
    }

    //
    // Load Networks
    //

    private void tryLoadNetworks() {
        // The four corners describe the visible quadrilateral, which is not an axis-aligned box
        // when the map is tilted or rotated. They are passed as far-left, far-right, near-right,
        // near-left latitude and longitude pairs.
        VisibleRegion region = mGoogleMap.getProjection().getVisibleRegion();
        int status = mProvider.fetch(
            region.farLeft.latitude, region.farLeft.longitude,
            region.farRight.latitude, region.farRight.longitude,
            region.nearRight.latitude, region.nearRight.longitude,
            region.nearLeft.latitude, region.nearLeft.longitude,
            (result) -> showNetworksOnMap(result),
            (downloadSize) -> updateDownloadProgress(downloadSize),
            () -> onProcessingStarted()
        );
        // Only the LOADING and PROCESSING statuses change the UI here; hotspots themselves arrive
        // through the result callback.
        if (status == WifiMapProvider.LOADING) { // networks are being loaded
            tryShowSnackBar(SnackBarState.LOADING_NETWORKS);
        }
        if (status == WifiMapProvider.PROCESSING) { // data is being processed
            onProcessingStarted();
        }
    }

    private @Nullable CameraPosition getCameraPosition() {
        // Null before onMapReady has stored the map.
        if (mGoogleMap == null) {
            return null;
        }
        return mGoogleMap.getCameraPosition();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true below consumes the click, so the map does not run its default marker
        // handling such as the info window.
        final Hotspot hotspot = (Hotspot)marker.getTag();
        if (hotspot == null) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        mWifiName.setText(hotspot.name);
        mWifiSsid.setText(getString(R.string.wifimap_ssid, hotspot.ssid));
        mWifiInfo.setText(AndroidUtil.getString(getProtectionLabel(hotspot)));
        mWifiVenueText.setText(AndroidUtil.getString(getCategoryLabel(hotspot)));
        mWifiVenueImage.setImageDrawable(AndroidUtil.getDrawable(getCategoryIcon(hotspot)));

        // The listeners are rebound on each tap so that they capture the hotspot tapped last.
        mMapButton.setOnClickListener(v -> showNavigation(hotspot));
        mShowFacebook.setOnClickListener(v -> launchFacebook(hotspot));

        int icon = hotspot.protection <= 1 ? R.drawable.ic_wifi_open_24px : R.drawable.ic_wifi_locked_24px;
        mWifiTypeImage.setImageDrawable(AndroidUtil.getDrawable(icon));

        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return true;
    }

    private void showNavigation(@NonNull final Hotspot hotspot) {
        mSelectedHotspot = hotspot;
        calculateRoute();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void launchFacebook(@NonNull final Hotspot hotspot) {
        // The cast requires the hotspot to come from the Wiman provider created in
        // initializeProvider. With no page id nothing happens, and an intent nothing can handle is
        // not started.
        String id = ((WimanHotspot)hotspot).facebookId;
        if (id != null) {
            Intent intent = getFacebookIntent(getContext(), id);
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

  /**
   * This will try to open and find the facebook page for the wifi spot.
   */
  public Intent getFacebookIntent(Context context, String id) {
    // getPackageInfo throws when the Facebook app is missing, and the catch then falls through to
    // the web URL. The app link is used only if something resolves it.
    try {
      context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id));
      if (intent.resolveActivity(getContext().getPackageManager()) != null) {
        return intent;
      }
    } catch (Exception ignored) {
    }
    return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL
      + id));
  }

    @StringRes
    private int getProtectionLabel(@NonNull final Hotspot hotspot){
        // Codes 2 and 3 both mean password; 0 and any unknown code share the unknown label.
        switch (hotspot.protection){
            case 0:
                return R.string.wifimap_protection_unknown;
            case 1:
                return R.string.wifimap_protection_public;
            case 2:
            case 3:
                return R.string.wifimap_protection_password;
            default:
                return R.string.wifimap_protection_unknown;
        }
    }

    @DrawableRes
    private int getCategoryIcon(@NonNull final Hotspot hotspot){
        // Codes 0 to 4 map to icons; any other code falls back to the generic place icon, matching
        // getCategoryLabel.
        switch (hotspot.category){
            case 0:
                return R.drawable.ic_place_24px;
            case 1:
                return R.drawable.ic_restaurant_24px;
            case 2:
                return R.drawable.ic_hotel_24px;
            case 3:
                return R.drawable.ic_store_24px;
            case 4:
                return R.drawable.ic_local_cafe_24px;
            default:
                return R.drawable.ic_place_24px;
        }
    }

    @StringRes
    private int getCategoryLabel(@NonNull final Hotspot hotspot){
        switch (hotspot.category){
            case 0:
                return R.string.wifimap_category_other;
            case 1:
                return R.string.wifimap_category_restaurant;
            case 2:
                return R.string.wifimap_category_hotel;
            case 3:
                return R.string.wifimap_category_store;
            case 4:
                return R.string.wifimap_category_cafe;
            default:
                return R.string.wifimap_category_other;
        }
    }

    private void onFabClicked() {
        // On a grant, onPermission reinitializes location, and the cached fix then recentres the
        // map through onLocationChanged.
        mShouldFollowPosition = true; // Triggers the map centering in onLocationChanged
        mPermission.request(this); // Result is delivered to onPermission
    }

    @Override
    public void onCameraMoveStarted(final int reason) {
        // Only user gestures end follow mode, so the camera animation started by onLocationChanged
        // does not turn following off.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mShouldFollowPosition = false;
            mFab.getDrawable().clearColorFilter();
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onDestroy() {
        if (mProvider != null) {
            // Stops the provider's work so that its callbacks stop after the fragment is gone.
            mProvider.interrupt();
        }
        mSelected = false;
        super.onDestroy();
    }

    @Override
    protected void onSelected() {
        super.onSelected();

        mSelected = true;

        if (mProvider == null) {
            // The provider is created lazily on first selection and kept across later selections.
            initializeProvider();
        }

        // Requested on every selection because onDeselected stops location updates; the result
        // restarts them through onPermission.
        mPermission.request(this);
    }

    private void initializeProvider() {
        mProvider = new WimanEngine();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        mSelected = false;

        // With mSelected false, fixes no longer move the camera and camera idles no longer fetch
        // networks.
        stopLocationUpdates();
    }

    private void calculateRoute() {
        // The mode selector becomes visible even when the method then returns early for lack of a
        // hotspot or location.
        mNavigationModeLayout.setVisibility(View.VISIBLE);
        if (mSelectedHotspot == null) {
            return;
        }
        if (mLocation == null) {
            AndroidUtil.toast(true, R.string.wifimap_location_unavailable);
            return;
        }
        String method;
        if (mDrivingRadioButton.isChecked()) {
            method = "driving";
        } else {
            method = "walking";
        }
        // Origin and destination are sent as "lat,lng" strings, with the travel mode read from the
        // radio buttons and the API key from resources.
        new DirectionApiService().getDirections(mLocation.getLatitude() + "," + mLocation.getLongitude(),
                mSelectedHotspot.latitude + "," + mSelectedHotspot.longitude,
                method,
                getString(R.string.google_map_key),
                (DirectionApiResult result) -> {
                    // Any earlier route and its distance snackbar are removed before the new one
                    // is drawn, even when the new result yields no points.
                    clearPolyLine();
                    List<LatLng> decodedPath = new ArrayList<>();
                    // Container for polyline coordinates:
                    List<DirectionApiResult.Route> routes = result.getRoutes();
                    if(routes != null && result.getRoutes().size() > 0){
                        DirectionApiResult.Route route = result.getRoutes().get(0);
                        if(route.getLegs().size() > 0) {
                            List<DirectionApiResult.Route.Leg.Step> steps = route.getLegs().get(0).getSteps();

                            if (route.getLegs().get(0).getDistance() != null &&  ! TextUtils.isEmpty(route.getLegs().get(0).getDistance().getText())) {
                                mDistanceSnackbar = Snackbar.make(getView(),route.getLegs().get(0).getDistance().getText(), Snackbar.LENGTH_INDEFINITE);
                                ViewUtil.applyFontToSnackbar(mDistanceSnackbar);
                                mDistanceSnackbar.show();
                            }
                            DirectionApiResult.Route.Leg.Step step;
                            DirectionApiResult.Route.Leg.Step.Location location;
                            // Only the first leg of the first route is used. Each step adds its
                            // start point, its decoded points and its end point, so two steps with
                            // three decoded points each give ten points.
                            for (int i = 0; i < steps.size(); i++) {
                                step = steps.get(i);
                                location = step.getStartLocation();
                                decodedPath.add(new LatLng(location.getLat(), location.getLng()));
                                decodedPath.addAll(OverviewPolyLineDecoder.decodePolyline(step.getPolyline().getPoints()));

                                location = step.getEndLocation();
                                decodedPath.add(new LatLng(location.getLat(), location.getLng()));
                            }
                        }
                    }
                    // With an empty path no line is added and mPolyLine stays null.
                    if (decodedPath.size() > 0) {
                        PolylineOptions polylineOptions = new PolylineOptions().width(12).color(AndroidUtil.getColor(R.color.map_navigation_line_color));
                        for (int i = 0; i < decodedPath.size(); i++) {
                            polylineOptions.add(decodedPath.get(i));
                        }

                        mPolyLine = mGoogleMap.addPolyline(polylineOptions);
                    }
                });
    }

    private void clearPolyLine() {
        // Called from the route callback and onBackPressed; nulling both fields marks that
        // navigation mode has ended.
        if (mPolyLine != null) {
            mPolyLine.remove();
            mPolyLine = null;
        }
        if (mDistanceSnackbar != null) {
            mDistanceSnackbar.dismiss();
            mDistanceSnackbar = null;
        }
    }

    @Override
    protected int getSoftInputMode() {
        // Resize mode makes the window shrink above the soft keyboard instead of letting it cover
        // the content.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves navigation mode: it removes the route, forgets the destination and
        // hides the mode selector. Returning false lets the caller handle back normally.
        if (mPolyLine != null) {
            clearPolyLine();
            mSelectedHotspot = null;
            mNavigationModeLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are started again on the next permission result, which onSelected and the FAB
        // request.
        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        // Both fields are nulled so repeated calls do nothing and initializeLocation starts with a
        // fresh client and callback.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
            mLocationCallback = null;
        }
    }

    /**
     * The priority order decides which snackbar tryShowSnackBar lets through; NONE is lowest, so
     * any state may follow it.
     */
    private enum SnackBarState {
        NONE(0),
        /** No network found in the visible region */
        NO_NETWORK_FOUND(1),
        /** Networks cannot be loaded because the zoom level is too low */
        ZOOM(2),
        /** Networks are being loaded */
        LOADING_NETWORKS(3),
        /** Network database could not be downloaded */
        LOADING_DATABASE_FAILED(4),
        /** Processing data */
        PROCESSING_DATA(5),
        ;

        public final int priority;

        SnackBarState(int priority) {
            this.priority = priority;
        }
    }
}
