/*
 * Abstract binding for the premium_item layout: it exposes the title, description and image views
 * and holds the PremiumModel shown in one row. The static bind and inflate methods all resolve to
 * R.layout.premium_item, and the shorter forms pass DataBindingUtil's default component.
 * PremiumItemBindingImpl provides setItem and moves the model's title, description and drawable
 * into the views.
 */
package app.qr.qrcode.qrscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.ui.premium.PremiumModel;

public abstract class PremiumItemBinding extends ViewDataBinding {
    @NonNull
    public final AppCompatTextView description;
    @NonNull
    public final AppCompatImageView image;
    @NonNull
    public final AppCompatTextView title;
    /**
     * Written only through setItem, and read by getItem and by the subclass during binding.
     */
    @Bindable
    protected PremiumModel mItem;

    protected PremiumItemBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatTextView description, AppCompatImageView image, AppCompatTextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.image = image;
        this.title = title;
    }

    public static PremiumItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PremiumItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the view was inflated from premium_item.
        return (PremiumItemBinding)bind(component, view, R.layout.premium_item);
    }

    @NonNull
    public static PremiumItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PremiumItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Forwards with the default component; attachToRoot decides whether the new row is added
        // to root at once.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static PremiumItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (PremiumItemBinding)inflateInternal(inflater, R.layout.premium_item, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static PremiumItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent, the caller must attach the returned root view itself.
        return (PremiumItemBinding)inflateInternal(inflater, R.layout.premium_item, (ViewGroup)null, false, component);
    }

    @Nullable
    public PremiumModel getItem() {
        return this.mItem;
    }

    /**
     * Implemented by PremiumItemBindingImpl, which marks the item dirty and requests a rebind.
     */
    public abstract void setItem(@Nullable PremiumModel item);
}
