// Replaces LastAdapter (com.github.nitrico:lastadapter, not served): a RecyclerView adapter that
// inflates each item's layout through its binding, sets the item on one variable id and forwards
// clicks to the item type's callback.
package com.github.nitrico.lastadapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LastAdapter extends RecyclerView.Adapter<Holder<ViewDataBinding>> {
    private final List<?> list;
    private final int variable;
    private final Map<Class<?>, Type<?>> map = new LinkedHashMap<>();
    private final List<Type<?>> viewTypes = new ArrayList<>();

    /**
     * Unlike the library, this stub registers no callback on an ObservableList, so changes to list
     * show only after an explicit notify call.
     */
    public LastAdapter(List<?> list, int variable) {
        this.list = list;
        this.variable = variable;
    }

    public LastAdapter map(Class<?> clazz, Type<?> type) {
        map.put(clazz, type);
        return this;
    }

    public LastAdapter map(Class<?> clazz, int layout) {
        return map(clazz, new Type<>(layout));
    }

    public LastAdapter into(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setAdapter(this);
        return this;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * This stub numbers view types by the order in which they first appear, while the library
     * returns the item type's layout id.
     */
    @Override
    public int getItemViewType(int position) {
        Type<?> type = typeOf(list.get(position));
        int index = viewTypes.indexOf(type);
        if (index < 0) {
            viewTypes.add(type);
            index = viewTypes.size() - 1;
        }
        return index;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Holder<ViewDataBinding> onCreateViewHolder(ViewGroup parent, int viewType) {
        Type<ViewDataBinding> type = (Type<ViewDataBinding>) viewTypes.get(viewType);
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                type.getLayout(), parent, false);
        Holder<ViewDataBinding> holder = new Holder<>(binding);
        Function1<? super Holder<ViewDataBinding>, Unit> onClick = type.getOnClick();
        if (onClick != null) {
            holder.itemView.setOnClickListener(view -> {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onClick.invoke(holder);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder<ViewDataBinding> holder, int position) {
        holder.getBinding().setVariable(variable, list.get(position));
        holder.getBinding().executePendingBindings();
    }

    private Type<?> typeOf(Object item) {
        Type<?> type = map.get(item.getClass());
        if (type == null) {
            throw new IllegalStateException("No type mapped for " + item.getClass().getName());
        }
        return type;
    }
}
