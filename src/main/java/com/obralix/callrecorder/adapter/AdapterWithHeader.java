/*
 * Forwards RecyclerView.Adapter's four core callbacks (view type, item count, holder creation and
 * binding) unchanged to abstract *Impl methods, so a subclass implements those four and inherits
 * the framework overrides. Positions and view types reach the subclass exactly as the RecyclerView
 * passes them, with no offset applied.
 */
package com.obralix.callrecorder.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter whose subclasses fill the *Impl methods.
 */
public abstract class AdapterWithHeader<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getItemViewTypeImpl(int position);

    public abstract int getItemCountImpl();

    public abstract VH onCreateViewHolderImpl(ViewGroup parent, int viewType);

    public abstract void onBindViewHolderImpl(VH holder, int position);

    @Override
    public int getItemViewType(int position) {
        return getItemViewTypeImpl(position);
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolderImpl(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolderImpl(holder, position);
    }
}
