/*
 * Wraps the converter's item adapter and adds footer rows and no header. The number of footers and
 * their texts come from CurrencyClickListener. Every item holder it creates gets a click handler
 * that passes the row's view to onCurrencyClick. Stable ids are switched on before the wrapped
 * adapter is attached.
 */
package com.norlelor.mycurrency.converter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;
import com.norlelor.mycurrencylite.R;

/**
 * Wraps the converter's adapter and adds the footer rows below it; a click on an item row is
 * handed to the listener.
 */
public class FooterAdapter extends AbstractHeaderFooterWrapperAdapter<RecyclerView.ViewHolder, FooterAdapter.FooterHolder> {

    public interface CurrencyClickListener {
        void onCurrencyClick(View v);

        int getFooterCount();

        String getLabel(int position);
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        final TextView label;

        FooterHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.converter_footer_label);
        }
    }

    private final CurrencyClickListener listener;

    public FooterAdapter(RecyclerView.Adapter adapter, CurrencyClickListener listener) {
        this.listener = listener;
        // the drag manager finds the touched row by its stable id
        setHasStableIds(true);
        setAdapter(adapter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The wrapper's own creation chooses between an item holder and a footer holder by view
        // type; only item rows get the click handler, and footers are left without one.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (!(holder instanceof FooterHolder)) {
            holder.itemView.setOnClickListener(listener::onCurrencyClick);
        }
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
        // With getHeaderItemCount returning 0, this is not expected to be reached; it throws
        // instead of returning a holder.
        throw new IllegalStateException("The converter has no header");
    }

    @Override
    public FooterHolder onCreateFooterItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.converter_footer, parent, false);
        return new FooterHolder(view);
    }

    @Override
    public void onBindHeaderItemViewHolder(RecyclerView.ViewHolder holder, int localPosition) {
    }

    @Override
    public void onBindFooterItemViewHolder(FooterHolder holder, int localPosition) {
        // localPosition counts from 0 at the first footer, not from the top of the list.
        holder.label.setText(listener.getLabel(localPosition));
    }

    @Override
    public int getHeaderItemCount() {
        return 0;
    }

    @Override
    public int getFooterItemCount() {
        // The listener decides how many rows follow the items; 0 shows the items alone.
        return listener.getFooterCount();
    }
}
