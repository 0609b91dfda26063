// Stands in for the DataBinderMapperImpl that the data-binding compiler normally generates: maps
// the app's three bound layouts to their checked-in binding classes.
package androidx.databinding;

import android.view.View;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.databinding.DetailItemBindingImpl;
import app.qr.qrcode.qrscanner.databinding.HistoryItemBindingImpl;
import app.qr.qrcode.qrscanner.databinding.PremiumItemBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * A view without a tag throws before the layout id is compared, even for a layout this mapper
     * does not know.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // Each known layout needs the root tag layout/<name>_0, for example layout/detail_item_0,
        // before its binding is built.
        if (layoutId == R.layout.detail_item) {
            checkTag("detail_item", tag);
            return new DetailItemBindingImpl(component, view);
        }
        if (layoutId == R.layout.history_item) {
            checkTag("history_item", tag);
            return new HistoryItemBindingImpl(component, view);
        }
        if (layoutId == R.layout.premium_item) {
            checkTag("premium_item", tag);
            return new PremiumItemBindingImpl(component, view);
        }
        // Any other layout id gives null.
        return null;
    }

    private static void checkTag(String layout, Object tag) {
        // Any other tag, including one of a different layout, throws IllegalArgumentException
        // naming the layout and the tag received.
        if (!("layout/" + layout + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + layout + " is invalid. Received: " + tag);
        }
    }
}
