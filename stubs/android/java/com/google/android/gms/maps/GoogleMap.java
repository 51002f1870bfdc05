package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap, with no renderer: it keeps its markers, polylines and
 * camera (centre and zoom). SupportMapFragment's plain view hands it its touches: a tap becomes a
 * LatLng through the camera's Projection and goes to the click listener; pressing on a draggable
 * marker, moving and releasing drags it and reports to the drag listener.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private int markerCount;
    private Marker dragged;
    View view;

    final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.invalidate();
            }
        }
    };

    GoogleMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        default void onMarkerDragStart(Marker marker) {
        }

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        } else {
            // The bounds' centre in Mercator, and the largest zoom at which they fit inside the
            // view less the padding; before the view has a size the zoom stays.
            double west = Projection.worldX(update.bounds.southwest.longitude);
            double east = Projection.worldX(update.bounds.northeast.longitude);
            double north = Projection.worldY(update.bounds.northeast.latitude);
            double south = Projection.worldY(update.bounds.southwest.latitude);
            target = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 / 256 * 360 - 180);
            int width = width() - 2 * update.padding;
            int height = height() - 2 * update.padding;
            // In Google Maps, newLatLngBounds throws IllegalStateException before the map has a
            // size; this stub instead moves only the centre and keeps the current zoom.
            if (width > 0 && height > 0) {
                double fit = Math.min(width / (east - west), height / (south - north));
                zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
            }
        }
        redraw.run();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * This stub jumps at once and calls onFinish before returning, ignoring durationMs; Google
     * Maps animates over that time and calls onFinish afterwards.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Google Maps returns false when the style cannot be parsed; this stub always returns true and
     * only stores the style, which draw never uses.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    /**
     * In Google Maps this shows the location layer and throws SecurityException without location
     * permission; this stub only stores the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    /** A press at (x, y): starts dragging the nearest draggable marker within radius pixels. */
    void press(float x, float y, float radius) {
        Projection projection = getProjection();
        dragged = null;
        double best = radius;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            // A plain press selects the marker here; in Google Maps a marker drag starts only
            // after a long press.
            if (marker.isDraggable() && distance <= best) {
                best = distance;
                dragged = marker;
            }
        }
        if (dragged != null && markerDragListener != null) {
            markerDragListener.onMarkerDragStart(dragged);
        }
    }

    void move(float x, float y) {
        if (dragged != null) {
            dragged.setPosition(getProjection().fromScreen(x, y));
            if (markerDragListener != null) {
                markerDragListener.onMarkerDrag(dragged);
            }
        }
    }

    /** The release ends a drag, or else is a tap on the map. */
    void release(float x, float y) {
        LatLng latLng = getProjection().fromScreen(x, y);
        Marker marker = dragged;
        dragged = null;
        if (marker != null) {
            marker.setPosition(latLng);
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragEnd(marker);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    /** Polylines as lines and markers as dots over the view's plain background. */
    void draw(Canvas canvas, Paint paint, float dotRadius) {
        Projection projection = getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            Point previous = null;
            for (LatLng point : polyline.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (previous != null) {
                    canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                }
                previous = p;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd32f2f);
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.drawCircle(p.x, p.y, dotRadius, paint);
        }
    }
}
