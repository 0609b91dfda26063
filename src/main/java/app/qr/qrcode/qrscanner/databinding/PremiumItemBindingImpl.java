/*
 * Concrete binding that copies a PremiumModel's title, description and drawable into the
 * premium_item views. Pending work is kept in a long bitmask: setItem sets bit 1 and invalidateAll
 * sets bit 2. executeBindings takes and clears the mask under a lock, then writes the three views
 * only if either bit was set. Nothing on the model is observed, so updates appear only when
 * setItem is called again.
 */
package app.qr.qrcode.qrscanner.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.qr.qrcode.qrscanner.ui.premium.PremiumModel;
import app.qr.qrcode.qrscanner.util.DataBindingAdapter;

public class PremiumItemBindingImpl extends PremiumItemBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    @Nullable
    private static final SparseIntArray viewIdMap = null;
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Starts as all ones, so the first pass always binds.
     */
    private long dirtyFlags = -1L;

    public PremiumItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings gathers 4 views: 0 root, 1 image, 2 title, 3 description, matching the casts
        // in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includedLayouts, viewIdMap));
    }

    protected void executeBindings() {
        long dirtyFlags = 0;

        // Taking and zeroing the mask in one locked step keeps a concurrent setItem's bit for the
        // next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        int imageInt = 0;
        java.lang.String titleString = null;
        java.lang.String descriptionString = null;
        PremiumModel item = this.mItem;
        long flag = dirtyFlags & 3;
        if (flag != 0L) {
            // Without an item, both texts become null and the image gets resource 0.
            if (item != null) {
                titleString = item.getTitle();
                descriptionString = item.getDescription();
                imageInt = item.getDrawable();
            }
        }

        if (flag != 0L) {
            TextViewBindingAdapter.setText(this.description, descriptionString);
            DataBindingAdapter.setImageResource(this.image, imageInt);
            TextViewBindingAdapter.setText(this.title, titleString);
        }
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.dirtyFlags != 0L;
        }
    }

    public void invalidateAll() {
        synchronized(this) {
            // Sets the mask to bit 2 only, which is enough to pass the mask of 3.
            this.dirtyFlags = 2;
        }

        this.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so this always reports no change.
        return false;
    }

    public void setItem(@Nullable PremiumModel item) {
        this.mItem = item;
        synchronized(this) {
            this.dirtyFlags |= 1;
        }

        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean returnFlag = true;

        // Only ID 1 maps to the item; returning false tells the caller this layout has no such
        // variable.
        if (1 == variableId) {
            this.setItem((PremiumModel)variable);
        } else {
            returnFlag = false;
        }

        return returnFlag;
    }

    private PremiumItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatTextView)bindings[3], (AppCompatImageView)bindings[1], (AppCompatTextView)bindings[2]);
        this.description.setTag((Object)null);
        this.image.setTag((Object)null);
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag((Object)null);
        this.title.setTag((Object)null);
        this.setRootTag(root);
        // Triggers the initial full bind.
        this.invalidateAll();
    }
}
