/*
 * Abstract binding for the history_item layout: it exposes the content, date, time, type and image
 * views and holds the QRModel shown in one history row. The static bind and inflate methods all
 * resolve to R.layout.history_item, and the shorter forms pass DataBindingUtil's default
 * component. HistoryItemBindingImpl provides setItem and copies the model's display getters into
 * the views.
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
import app.qr.qrcode.qrscanner.data.database.model.QRModel;

public abstract class HistoryItemBinding extends ViewDataBinding {
    @NonNull
    public final AppCompatTextView content;
    @NonNull
    public final AppCompatTextView date;
    @NonNull
    public final AppCompatImageView image;
    @NonNull
    public final AppCompatTextView time;
    @NonNull
    public final AppCompatTextView type;
    /**
     * Set only through setItem; read by getItem and by the subclass when bindings run.
     */
    @Bindable
    protected QRModel mItem;

    protected HistoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatTextView content, AppCompatTextView date, AppCompatImageView image, AppCompatTextView time, AppCompatTextView type) {
        super(_bindingComponent, _root, _localFieldCount);
        this.content = content;
        this.date = date;
        this.image = image;
        this.time = time;
        this.type = type;
    }

    public static HistoryItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static HistoryItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the view was inflated from history_item.
        return (HistoryItemBinding)bind(component, view, R.layout.history_item);
    }

    @NonNull
    public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Forwards to the two-argument form below, which inflates with no parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (HistoryItemBinding)inflateInternal(inflater, R.layout.history_item, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates without a parent and without attaching, so the caller adds the returned root to
        // a hierarchy itself, for example as a list row.
        return (HistoryItemBinding)inflateInternal(inflater, R.layout.history_item, (ViewGroup)null, false, component);
    }

    @Nullable
    public QRModel getItem() {
        return this.mItem;
    }

    /**
     * Implemented by HistoryItemBindingImpl, which also flags the item as dirty and requests a
     * rebind.
     */
    public abstract void setItem(@Nullable QRModel item);
}
