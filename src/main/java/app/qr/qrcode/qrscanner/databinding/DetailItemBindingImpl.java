/*
 * Concrete binding that copies a DetailModel's action text and drawable into the detail_item
 * views. A long bitmask records pending work: setItem sets bit 1 and invalidateAll sets bit 2.
 * executeBindings clears the mask under a lock and writes to the views only when either bit was
 * set. The model has no observable fields, so changes are picked up only when setItem is called
 * again.
 */
package app.qr.qrcode.qrscanner.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.qr.qrcode.qrscanner.data.database.model.DetailModel;
import app.qr.qrcode.qrscanner.util.DataBindingAdapter;

public class DetailItemBindingImpl extends DetailItemBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    @Nullable
    private static final SparseIntArray viewIdMap = null;
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Starts with all bits set, so the first executeBindings always writes the views.
     */
    private long dirtyFlags = -1L;

    public DetailItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects 3 views: index 0 is the root ConstraintLayout, 1 the image, 2 the
        // text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includedLayouts, viewIdMap));
    }

    protected void executeBindings() {
        long dirtyFlags = 0;

        // Reading and clearing the mask together under the lock means a setItem that arrives after
        // this point leaves its bit for the next pass instead of losing it.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        int imageInt = 0;
        java.lang.String dialogContentString = null;
        DetailModel item = this.mItem;
        long flag = dirtyFlags & 3;
        if (flag != 0L) {
            // With no item, the text is set to null and the image to resource 0.
            if (item != null) {
                imageInt = item.getDrawable();
                dialogContentString = item.getAction();
            }
        }

        if (flag != 0L) {
            TextViewBindingAdapter.setText(this.dialogContent, dialogContentString);
            DataBindingAdapter.setImageResource(this.image, imageInt);
        }
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.dirtyFlags != 0L;
        }
    }

    public void invalidateAll() {
        synchronized(this) {
            // Replaces the mask instead of ORing into it; bit 2 alone still passes the mask of 3
            // in executeBindings.
            this.dirtyFlags = 2;
        }

        this.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change triggers a rebind.
        return false;
    }

    public void setItem(@Nullable DetailModel item) {
        this.mItem = item;
        synchronized(this) {
            this.dirtyFlags |= 1;
        }

        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean returnFlag = true;

        // Variable ID 1 is the item; any other ID is rejected by returning false.
        if (1 == variableId) {
            this.setItem((DetailModel)variable);
        } else {
            returnFlag = false;
        }

        return returnFlag;
    }

    private DetailItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView)bindings[2], (ImageView)bindings[1]);
        this.dialogContent.setTag((Object)null);
        this.image.setTag((Object)null);
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag((Object)null);
        this.setRootTag(root);
        // Schedules the first full bind once the views are mapped.
        this.invalidateAll();
    }
}
