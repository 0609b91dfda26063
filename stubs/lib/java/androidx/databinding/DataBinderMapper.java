// Replaces androidx.databinding:databinding-runtime's DataBinderMapper (not served): maps a layout
// id and its inflated root to the layout's binding; the app's DataBinderMapperImpl extends it.
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);
}
