// Replaces LastAdapter's Type (com.github.nitrico:lastadapter, not served): an item layout and its
// click callback.
package com.github.nitrico.lastadapter;

import androidx.databinding.ViewDataBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Type<B extends ViewDataBinding> {
    private final int layout;
    private Function1<? super Holder<B>, Unit> onClick;

    public Type(int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Unlike the library's Type, this stub has no onBind, onLongClick or onRecycle.
     */
    public Type<B> onClick(Function1<? super Holder<B>, Unit> action) {
        this.onClick = action;
        return this;
    }

    Function1<? super Holder<B>, Unit> getOnClick() {
        return onClick;
    }
}
