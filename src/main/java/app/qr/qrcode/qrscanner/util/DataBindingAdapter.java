/*
 * Lets layouts bind an integer drawable resource ID through android:src, passing it to
 * ImageView.setImageResource.
 */
package app.qr.qrcode.qrscanner.util;

import android.widget.ImageView;

import androidx.databinding.BindingAdapter;

public class DataBindingAdapter {

    @BindingAdapter("android:src")
    public static void setImageResource(ImageView imageView, int resource){
        imageView.setImageResource(resource);
    }
}
