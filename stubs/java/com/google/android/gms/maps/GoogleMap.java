package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Play services' GoogleMap (its renderer lives in the Play services app). It draws
 * nothing, but keeps its markers, lines and camera, tells the camera listeners of each move and
 * reports its visible region from the camera and the size of its view. Runs play the user with
 * gesture() and tap().
 */
public class GoogleMap {
    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private OnCameraIdleListener mOnCameraIdle;
    private OnCameraMoveListener mOnCameraMove;
    private OnCameraMoveStartedListener mOnCameraMoveStarted;
    private OnMarkerClickListener mOnMarkerClick;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    GoogleMap(View view) {
        mView = view;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdle = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMove = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStarted = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClick = listener;
    }

    /**
     * The stand-in draws no location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mView.getResources().getDisplayMetrics().density);
    }

    /**
     * The camera takes the new position at once; the idle listener hears of it when the animation
     * time is over.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update.mPosition, OnCameraMoveStartedListener.REASON_API_ANIMATION);
        mView.postDelayed(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            idle();
        }, durationMs);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options.getPoints());
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    /**
     * Run member: the markers the map shows (getPolylines: its lines).
     */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    /**
     * Run member: the user drags or pinches the map to the position and lets go.
     */
    public void gesture(CameraPosition position) {
        move(position, OnCameraMoveStartedListener.REASON_GESTURE);
        idle();
    }

    /**
     * Run member: the user taps the marker.
     */
    public void tap(Marker marker) {
        if (mOnMarkerClick != null) {
            mOnMarkerClick.onMarkerClick(marker);
        }
    }

    private void move(CameraPosition position, int reason) {
        if (mOnCameraMoveStarted != null) {
            mOnCameraMoveStarted.onCameraMoveStarted(reason);
        }
        mCamera = position;
        if (mOnCameraMove != null) {
            mOnCameraMove.onCameraMove();
        }
    }

    private void idle() {
        if (mOnCameraIdle != null) {
            mOnCameraIdle.onCameraIdle();
        }
    }
}
