/*
 * Shows the items of a sale as RecyclerView rows (zero-padded product code, description, quantity
 * with unit times unit price, and line total) and hands a long-pressed row's ItemVenda to an
 * OnItemVendaLongClick listener. The adapter works on its own copy of the list. setData swaps that
 * copy without notifying, while removeItem, addItem and moveItem change it and send the matching
 * notify call. animateTo brings the copy in line with a new list by running removals, then
 * additions, then moves, so each pass sees the positions the previous one left.
 */
package com.raldeno.macros.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.R;
import com.raldeno.macros.interfaces.OnItemVendaLongClick;
import com.raldeno.macros.model.ItemVenda;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemVendaRecyclerViewAdapter extends RecyclerView.Adapter<ItemVendaRecyclerViewAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the rows; it becomes null after setData(null), and getItemCount
     * then reports 0.
     */
    private List<ItemVenda> mValues;
    private final OnItemVendaLongClick mListener;
    private final DecimalFormat qtdeFormat;
    private final DecimalFormat valFormat;

    public ItemVendaRecyclerViewAdapter(List<ItemVenda> items, OnItemVendaLongClick listener) {
        mValues = new ArrayList<>(items);
        mListener = listener;

        // Quantities show up to two decimals with trailing zeros dropped, e.g. 2.5 gives "2.5" and
        // 3.0 gives "3"; values always show two decimals, e.g. 10 gives "10.00".
        qtdeFormat  = new DecimalFormat( "#,##0.##");
        valFormat  = new DecimalFormat( "#,##0.00");
    }
    /**
     * Does not call any notify method, so the caller has to refresh the view after swapping the
     * list.
     */
    public void setData(List<ItemVenda> items){
        if (items != null) {
            mValues = new ArrayList<>(items);
        } else {
            mValues = null;
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_itemvenda_itemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Pads the code to at least three digits, e.g. 7 becomes "007".
        holder.lbl_codigo.setText(String.format(Locale.FRANCE,"%03d",holder.mItem.codigoProduto) );
        holder.lbl_descricao.setText(holder.mItem.descricaoProduto);
        // Builds text such as "2.5 UN x R$ 10.00" from quantity, unit and unit price.
        holder.lbl_qtde_valor.setText(String.format("%s %s x R$ %s",
                qtdeFormat.format(holder.mItem.qtde),
                holder.mItem.unidade,
                valFormat.format(holder.mItem.valor)));
        holder.lbl_total.setText(String.format("R$ %s",valFormat.format(holder.mItem.pv_ValorTotal())));


        //clique longo
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true only when a listener exists, consuming the long press; the listener
                // reads holder.mItem at press time, so it gets whatever item the recycled holder
                // is bound to now.
                if (null != mListener) {
                    // Notify the listener that an item was long-clicked.
                    mListener.itemVendaLongClick(holder.mItem);

                    return true;
                }
                return false;
            }
        });

    }


    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;


        public final TextView lbl_codigo;
        public final TextView lbl_descricao;
        public final TextView lbl_qtde_valor;
        public final TextView lbl_total;

        public ItemVenda mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            lbl_codigo =  view.findViewById(R.id.lbl_ivnd_codigo);
            lbl_descricao =  view.findViewById(R.id.lbl_ivnd_descricao);
            lbl_qtde_valor =  view.findViewById(R.id.lbl_ivnd_qtde_valor);
            lbl_total=  view.findViewById(R.id.lbl_ivnd_total);


        }

        @Override
        public String toString() {
            return super.toString() + " '" + lbl_descricao.getText() + "'";
        }
    }

    // remove item
    public ItemVenda removeItem(int position) {

        //remover o item na lista
        final ItemVenda model = mValues.remove(position);

        notifyItemRemoved(position);

        //retorna o item
        return model;
    }
    // add item
    public void addItem(int position, ItemVenda model) {

        mValues.add(position, model);

        notifyItemInserted(position);
    }
    // mover item
    public void moveItem(int fromPosition, int toPosition) {

        final ItemVenda model = mValues.remove(fromPosition);

        mValues.add(toPosition, model);

        notifyItemMoved(fromPosition, toPosition);
    }

    //animação de movimentos
    public void animateTo(List<ItemVenda> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }
    //remover
    private void applyAndAnimateRemovals(List<ItemVenda> newModels) {
        // Walks backwards so that removing index i never shifts the entries still to be checked;
        // membership uses ItemVenda's equals through contains.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final ItemVenda model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }
    //adicionar
    private void applyAndAnimateAdditions(List<ItemVenda> newModels) {
        // Walks forward so each missing item is inserted at its index in the new list; with the
        // copy [A, C] and new list [A, B, C], B goes in at 1.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final ItemVenda model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }
    //mover
    private void applyAndAnimateMovedItems(List<ItemVenda> newModels) {
        // Places each item at its index in the new list, starting from the end; with the copy [B,
        // A] and new list [A, B], B moves from 0 to 1 and A is then already at 0.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final ItemVenda model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

}
