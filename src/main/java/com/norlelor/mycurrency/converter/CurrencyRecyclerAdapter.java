/*
 * Binds each row from ItemActionListener, which owns the list: counts, items, rate text, removals
 * and moves all go through it, and the adapter only reports changes to RecyclerView. dragEnabled
 * switches between two modes. When it is set, rows can be dragged but can be neither swiped nor
 * long-pressed. When it is clear, a row can be swiped away horizontally, and a long press passes
 * its currency to CurrencySelectedListener. Row ids are the currencies' database ids.
 */
package com.norlelor.mycurrency.converter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrencylite.R;

import app.util.CurrencyFlags;

/**
 * Rows of the converter: flag, code, name and the converted amount of each favorite currency. A
 * swipe removes the row, a drag moves it while dragEnabled is set, and a long press selects the
 * row's currency as the base.
 */
public class CurrencyRecyclerAdapter extends RecyclerView.Adapter<CurrencyRecyclerAdapter.ViewHolder>
        implements DraggableItemAdapter<CurrencyRecyclerAdapter.ViewHolder>,
        SwipeableItemAdapter<CurrencyRecyclerAdapter.ViewHolder> {

    /** The list behind the rows. */
    public interface ItemActionListener {
        int getCount();

        Currency getCurrency(int position);

        String getRateText(Currency currency);

        /**
         * The listener must drop the item from its own list before notifyItemRemoved runs, so that
         * the count RecyclerView sees next is one less.
         */
        void removeCurrency(int position);

        /**
         * Called by the drag manager while a row is dragged; the listener has to reorder its own
         * list to match.
         */
        void moveCurrency(int from, int to);
    }

    public interface CurrencySelectedListener {
        void onCurrencySelected(Currency selectedCurrency);
    }

    /**
     * Holds the row's views; container is the part that slides during a swipe.
     */
    static class ViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        final View container;
        final ImageView flag;
        final TextView code;
        final TextView name;
        final TextView rate;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.converter_row_container);
            flag = itemView.findViewById(R.id.converter_row_flag);
            code = itemView.findViewById(R.id.converter_row_code);
            name = itemView.findViewById(R.id.converter_row_name);
            rate = itemView.findViewById(R.id.converter_row_rate);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }

    /**
     * Read at the moment each gesture starts, so a change takes effect on the next touch without
     * rebinding the rows.
     */
    public boolean dragEnabled;
    private final ItemActionListener actions;
    /**
     * May stay null, in which case a long press is not consumed.
     */
    private CurrencySelectedListener listener;

    public CurrencyRecyclerAdapter(ItemActionListener actions) {
        this.actions = actions;
        // the drag and swipe managers need stable ids
        setHasStableIds(true);
    }

    public void setListener(CurrencySelectedListener listener) {
        this.listener = listener;
    }

    public Currency getItem(int position) {
        return actions.getCurrency(position);
    }

    @Override
    public long getItemId(int position) {
        // Serves as the stable id, so two rows holding the same currency would share an id.
        return getItem(position).getDbId();
    }

    @Override
    public int getItemCount() {
        return actions.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.converter_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Currency currency = getItem(position);
        holder.flag.setImageDrawable(CurrencyFlags.getCurrencyFlag(currency, holder.itemView.getContext()));
        holder.code.setText(currency.getCode());
        holder.name.setText(currency.name);
        holder.rate.setText(actions.getRateText(currency));
        // dragEnabled and listener are read when the row is pressed, not when it is bound;
        // returning false leaves the press unconsumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (dragEnabled || listener == null) {
                return false;
            }
            listener.onCurrencySelected(currency);
            return true;
        });
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        return dragEnabled;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Null places no limit on where a row can be dragged.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        actions.moveCurrency(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every position accepts a drop.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Rebinds all rows when a drag starts and again when it ends, so each row shows what the
        // listener now holds at its position.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    @Override
    public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
        // Drag mode turns swiping off completely; otherwise a row can be swiped to the left or to
        // the right.
        return dragEnabled ? SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY
                : SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(ViewHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(ViewHolder holder, final int position, int result) {
        // Only a finished left or right swipe removes the row; any other result lets the row slide
        // back into place.
        if (result == SwipeableItemConstants.RESULT_SWIPED_LEFT
                || result == SwipeableItemConstants.RESULT_SWIPED_RIGHT) {
            return new SwipeResultActionRemoveItem() {
                @Override
                protected void onPerformAction() {
                    // The position is the one captured when the swipe finished; the listener's
                    // removal comes first so that the count matches notifyItemRemoved.
                    actions.removeCurrency(position);
                    notifyItemRemoved(position);
                }
            };
        }
        return new SwipeResultActionDefault();
    }
}
