/*
 * A ViewPager that ignores all touch input, so pages change only when code sets the current item.
 */
package app.qr.qrcode.qrscanner.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Disable touch event
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    // Disable swipe
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
