/*
 * Builds ConstraintLayout params for dialogs, sized from the display's shorter side so the width
 * is the same in portrait and landscape.
 */
package app.qr.qrcode.qrscanner.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

public class UIUtil {
    private UIUtil(){}

    @NonNull
    public static ConstraintLayout.LayoutParams getConstraintLayoutDialogLayoutParams(WindowManager windowManager, boolean isWrapContent) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        final int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Without wrap, the width is that side minus one fifth by integer division, e.g. 1080 −
        // 216 = 864 px.
        return new ConstraintLayout.LayoutParams(isWrapContent ? ConstraintLayout.LayoutParams.WRAP_CONTENT : width - width / 5, ConstraintLayout.LayoutParams.MATCH_PARENT);
    }
}
