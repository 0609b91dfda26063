/*
 * Concrete binding that fills a history row from a QRModel: the displayed result, the formatted
 * date and time, the capitalised result type and the type's icon. A long bitmask tracks pending
 * work, with bit 1 set by setItem and bit 2 by invalidateAll. executeBindings copies and clears
 * the mask under a lock and rewrites all five views only when either bit was set. QRModel has no
 * observable fields, so an edited model is redrawn only after setItem is called again.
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

import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.util.DataBindingAdapter;

public class HistoryItemBindingImpl extends HistoryItemBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    @Nullable
    private static final SparseIntArray viewIdMap = null;
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * All bits are set at construction, so the first pass always writes every view.
     */
    private long dirtyFlags = -1L;

    public HistoryItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects 6 views: 0 root, 1 image, 2 type, 3 content, 4 date, 5 time; the
        // constructor below casts by these indexes.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includedLayouts, viewIdMap));
    }

    protected void executeBindings() {
        long dirtyFlags = 0;

        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        int imageInt = 0;
        java.lang.String contentString = null;
        java.lang.String dateString = null;
        java.lang.String timeString = null;
        java.lang.String typeString = null;
        QRModel item = this.mItem;
        // Masks bits 1 and 2; both feed the same set of views, so one test covers them.
        long flag = dirtyFlags & 3;
        if (flag != 0L) {
            // A null item leaves every text null and the icon at resource 0. A non-null item must
            // have a non-empty resultType for getFormattedResultType.
            if (item != null) {
                contentString = item.getDisplayedResult();
                dateString = item.getFormattedDate();
                timeString = item.getFormattedTime();
                typeString = item.getFormattedResultType();
                imageInt = item.getDrawable();
            }
        }

        if (flag != 0L) {
            TextViewBindingAdapter.setText(this.content, contentString);
            TextViewBindingAdapter.setText(this.date, dateString);
            DataBindingAdapter.setImageResource(this.image, imageInt);
            TextViewBindingAdapter.setText(this.time, timeString);
            TextViewBindingAdapter.setText(this.type, typeString);
        }
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.dirtyFlags != 0L;
        }
    }

    public void invalidateAll() {
        synchronized(this) {
            // Overwrites the mask with bit 2, which still passes the mask of 3.
            this.dirtyFlags = 2;
        }

        this.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because no observable fields are tracked.
        return false;
    }

    public void setItem(@Nullable QRModel item) {
        this.mItem = item;
        synchronized(this) {
            this.dirtyFlags |= 1;
        }

        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean returnFlag = true;

        // Only variable ID 1, the item, is accepted; other IDs return false, telling the caller
        // the variable does not belong to this layout.
        if (1 == variableId) {
            this.setItem((QRModel)variable);
        } else {
            returnFlag = false;
        }

        return returnFlag;
    }

    private HistoryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatTextView)bindings[3], (AppCompatTextView)bindings[4], (AppCompatImageView)bindings[1], (AppCompatTextView)bindings[5], (AppCompatTextView)bindings[2]);
        this.content.setTag((Object)null);
        this.date.setTag((Object)null);
        this.image.setTag((Object)null);
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag((Object)null);
        this.time.setTag((Object)null);
        this.type.setTag((Object)null);
        this.setRootTag(root);
        // Requests the first full bind after the views are mapped and their tags cleared.
        this.invalidateAll();
    }
}
