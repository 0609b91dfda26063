/*
 * Backs a ViewPager with a caller-supplied list of prebuilt page views, adding each view to the
 * container when it is instantiated and removing it when it is destroyed, so the page object is
 * the view itself. Each page must contain a button with id allow, which is tinted with the accent
 * color.
 */
package app.qr.qrcode.qrscanner.ui.main;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;

import app.qr.qrcode.qrscanner.R;

import java.util.List;

public class DialogAdapter extends PagerAdapter {

    private final List<View> pages;

    public DialogAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position);
        AppCompatButton allowButton = view.findViewById(R.id.allow);
        ViewCompat.setBackgroundTintList(allowButton, ContextCompat.getColorStateList(view.getContext(), R.color.colorAccent));
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returning POSITION_NONE makes the pager drop and re-create every page after
     * notifyDataSetChanged, so views swapped in by setData replace the old ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Clears the held list in place, so the list given to the constructor must be mutable; null or
     * empty input leaves the pager with no pages.
     */
    public void setData(@Nullable List<View> list) {
        pages.clear();
        if (list != null && !list.isEmpty()) {
            pages.addAll(list);
        }
        notifyDataSetChanged();
    }
}
