// Stands in for the device camera behind zxing-android-embedded's barcode view
// (DecoratedBarcodeView, which fragment_scan's CompoundBarcodeView extends): nothing touches a
// camera; a run holds a picture up to it with showPicture, and the stand-in decodes it with zxing
// and hands the kept callback a BarcodeResult of that picture, as the real view does for a frame.
package host;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(DecoratedBarcodeView.class)
public class ShadowDecoratedBarcodeView extends ShadowViewGroup {

    private BarcodeCallback callback;
    private boolean previewing;
    private boolean torchOn;

    @Implementation
    protected void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
    }

    @Implementation
    protected void resume() {
        previewing = true;
    }

    @Implementation
    protected void pause() {
        previewing = false;
    }

    @Implementation
    protected void setTorchOn() {
        torchOn = true;
    }

    @Implementation
    protected void setTorchOff() {
        torchOn = false;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Holds the picture up to the camera. While the preview runs and a callback is kept, a code
     * found in it reaches the callback, stamped with the wall-clock time; a picture without a code
     * gives nothing.
     */
    public void showPicture(Bitmap picture) {
        if (!previewing || callback == null) return;
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Result found;
        try {
            found = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return;
        }
        // zxing stamps the result with the wall-clock time of the decode, as for a camera frame.
        // The real result draws its bitmap from the camera frame; here the frame is the picture.
        callback.barcodeResult(new BarcodeResult(found, null) {
            @Override
            public Bitmap getBitmap() {
                return picture;
            }
        });
    }
}
