// Stands in for the Play services map renderer (the host has no Play services app):
// SupportMapFragment.getMapAsync hands out a GoogleMap whose markers, camera, listeners and info
// window adapter keep their state here; Marker, BitmapDescriptorFactory.fromBitmap and
// CameraUpdateFactory.newLatLngZoom are shadowed with it. Nothing is drawn (the fragment shows a blank
// view); the camera moves at once.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private GoogleMap.OnMapClickListener mapClickListener;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        // Robolectric's no-argument constructor leaves out the renderer's delegate: the shadows
        // answer every member the app calls.
        Marker marker = Shadow.newInstanceOf(Marker.class);
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.map = this;
        shadow.position = options.getPosition();
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        cameraPosition = ObjectWrapper.unwrap(update.zzb());
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Test only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Test only: the open info window's view (from the adapter), or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** Test only: a tap on the open info window. */
    public void clickInfoWindow(Marker marker) {
        infoWindowClickListener.onInfoWindowClick(marker);
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        @RealObject
        private Marker marker;
        private ShadowGoogleMap map;
        private LatLng position;
        private Object tag;
        private boolean infoWindowShown;

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setTag(Object tag) {
            this.tag = tag;
        }

        @Implementation
        protected Object getTag() {
            return tag;
        }

        /** The map shows one info window at a time, with the adapter's window or contents. */
        @Implementation
        protected void showInfoWindow() {
            for (Marker other : map.markers)
                ((ShadowMarker) Shadow.extract(other)).infoWindowShown = false;
            infoWindowShown = true;
            GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
            View window = adapter == null ? null : adapter.getInfoWindow(marker);
            map.infoWindow = window != null || adapter == null ? window : adapter.getInfoContents(marker);
        }

        @Implementation
        protected boolean isInfoWindowShown() {
            return infoWindowShown;
        }

        @Implementation
        protected void remove() {
            map.markers.removeIf(other -> other == marker);
            if (infoWindowShown)
                map.infoWindow = null;
            infoWindowShown = false;
        }
    }

    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        private GoogleMap map;

        /** The renderer draws nothing: a blank view where the real fragment says Play services are missing. */
        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        /** The map is handed out once the main looper runs, as a renderer does when it is ready. */
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null)
                map = Shadow.newInstanceOf(GoogleMap.class);
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }

        /** Test only: the map this fragment handed out, or null. */
        public GoogleMap getMap() {
            return map;
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
            return new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
            return ReflectionHelpers.callConstructor(CameraUpdate.class, ClassParameter.from(IObjectWrapper.class,
                    ObjectWrapper.wrap(CameraPosition.fromLatLngZoom(latLng, zoom))));
        }
    }
}
