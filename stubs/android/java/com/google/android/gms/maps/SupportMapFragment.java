package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' SupportMapFragment, with no renderer: its view is a plain solid
 * colour with the map's polylines and markers drawn on it, and it passes its touches to the map.
 * getMapAsync hands the map to the callback on the main thread once the map's view is attached to
 * a window (if it already is, on the next main-looper turn), as the real map does once it is laid
 * out on screen.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map.view != null && map.view.isAttachedToWindow()) {
            handOver();
        }
    }

    /** On the next main-looper turn, gives the map to the callbacks that wait for it. */
    private void handOver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!waiting.isEmpty()) {
                    waiting.remove(0).onMapReady(map);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new PlainMapView(inflater.getContext());
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    private class PlainMapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density = getResources().getDisplayMetrics().density;

        PlainMapView(Context context) {
            super(context);
            setBackgroundColor(0xffe8e4dc);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            handOver();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // No pan or pinch zoom: the camera moves only through moveCamera, unlike with Maps'
            // gestures.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    map.press(event.getX(), event.getY(), 24 * density);
                    break;
                case MotionEvent.ACTION_MOVE:
                    map.move(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    map.release(event.getX(), event.getY());
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas, paint, 6 * density);
        }
    }
}
