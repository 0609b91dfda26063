/*
 * Abstract binding for the detail_item layout: it holds the row's text and image views and the
 * DetailModel variable. Its static bind and inflate entry points all resolve to
 * R.layout.detail_item. DetailItemBindingImpl supplies setItem and the code that copies the model
 * into the views.
 */
package app.qr.qrcode.qrscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.model.DetailModel;

public abstract class DetailItemBinding extends ViewDataBinding {
    @NonNull
    public final TextView dialogContent;
    @NonNull
    public final ImageView image;
    /**
     * The bound model; set only through setItem, and read back by getItem and by the subclass when
     * bindings run.
     */
    @Bindable
    protected DetailModel mItem;

    protected DetailItemBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView dialogContent, ImageView image) {
        super(_bindingComponent, _root, _localFieldCount);
        this.dialogContent = dialogContent;
        this.image = image;
    }

    /**
     * Uses the app-wide default binding component; the cast in the two-argument form assumes the
     * view was inflated from detail_item.
     */
    public static DetailItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DetailItemBinding bind(@NonNull View view, @Nullable Object component) {
        return (DetailItemBinding)bind(component, view, R.layout.detail_item);
    }

    @NonNull
    public static DetailItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Forwards to the two-argument form below, which inflates with no parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DetailItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DetailItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (DetailItemBinding)inflateInternal(inflater, R.layout.detail_item, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static DetailItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates without a parent and without attaching, so the caller must add the returned
        // root view to a hierarchy itself.
        return (DetailItemBinding)inflateInternal(inflater, R.layout.detail_item, (ViewGroup)null, false, component);
    }

    @Nullable
    public DetailModel getItem() {
        return this.mItem;
    }

    /**
     * Implemented by DetailItemBindingImpl, which also marks the binding dirty and schedules a
     * rebind.
     */
    public abstract void setItem(@Nullable DetailModel item);
}
