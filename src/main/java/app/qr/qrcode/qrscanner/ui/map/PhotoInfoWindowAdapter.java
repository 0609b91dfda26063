/*
 * Supplies the contents of a map marker's info window: a popup layout that shows one fixed bitmap,
 * inside the map's default frame because getInfoWindow returns null. The layout is inflated on
 * first use and reused for later calls, with the image set again each time.
 */
package app.qr.qrcode.qrscanner.ui.map;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.qr.qrcode.qrscanner.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class PhotoInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Bitmap bitmap;

    private View infoView = null;
    private LayoutInflater inflater = null;

    PhotoInfoWindowAdapter(LayoutInflater inflater, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // use the default window frame with getInfoContents
        return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoContents(Marker marker) {
        if (infoView == null) {
            infoView = inflater.inflate(R.layout.popup, null);
        }

        // The same bitmap is set on every call, whichever marker asks.
        AppCompatImageView imageView = infoView.findViewById(R.id.image);
        imageView.setImageBitmap(bitmap);

        return infoView;
    }
}
