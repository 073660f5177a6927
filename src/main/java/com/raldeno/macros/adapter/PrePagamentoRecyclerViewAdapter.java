/*
 * Lists the payment options of a sale as RecyclerView rows, each with an icon and a fixed label
 * chosen by the option's tipo, plus its own description. A tap wraps the row's PrePagamento in a
 * new ModelHolder and passes it to an OnListFragmentInteractionListener. The adapter keeps a
 * private copy of the list, which setData replaces without notifying. removeItem, addItem and
 * moveItem edit that copy and send the matching notify call, and animateTo chains them as remove,
 * add and move to reach a new list.
 */
package com.raldeno.macros.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.R;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.ModelHolder;
import com.raldeno.macros.model.PrePagamento;

import java.util.ArrayList;
import java.util.List;

public class PrePagamentoRecyclerViewAdapter extends RecyclerView.Adapter<PrePagamentoRecyclerViewAdapter.ViewHolder> {

    private List<PrePagamento> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Taken from the parent in onCreateViewHolder and used in onBindViewHolder to load icons;
     * RecyclerView creates a holder before it binds one, so it is set by the first bind.
     */
    private Context mContext;


    public PrePagamentoRecyclerViewAdapter(List<PrePagamento> prepagamentos, OnListFragmentInteractionListener listener) {
        // Copying means later changes to the caller's list don't reach the rows, and the edit
        // methods don't change the caller's list.
        mValues = new ArrayList<>(prepagamentos);
        mListener = listener;
    }
    /**
     * Swaps in a copy, or null, without notifying; with null, getItemCount reports 0.
     */
    public void setData(List<PrePagamento> prepagamentos){
        if (prepagamentos != null) {
            mValues = new ArrayList<>(prepagamentos);
        } else {
            mValues = null;
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pagamento_itemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Each of the five tipo cases sets both icon and label; a tipo outside them leaves
        // whatever the recycled holder last showed.
        switch (holder.mItem.tipo){
            case Boleto: {
                holder.ico.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_line_weight_black_24dp) );
                holder.lbl_info.setText("Boleto bancário");
                break;
            }
            case Bonificacao: {
                holder.ico.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_baseline_insert_emoticon_24) );
                holder.lbl_info.setText("Bonificação");
                break;
            }
            case Cheque:{
                holder.ico.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_email_black_24dp) );
                holder.lbl_info.setText("Cheque");
                break;
            }
            case Duplicata: {
                holder.ico.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_receipt_black_24dp) );
                holder.lbl_info.setText("Duplicata mercantil");
                break;
            }
            case Dinheiro: {
                holder.ico.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_attach_money_black_24dp) );
                holder.lbl_info.setText("Dinheiro / Cartão");
                break;
            }
        }
        holder.lbl_descricao.setText(holder.mItem.descricao);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener is set; otherwise the item is sent inside a
                // ModelHolder whose prepagamento field is set by an instance initializer.
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(new ModelHolder(){{prepagamento = holder.mItem;}} );
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }


    /**
     * Caches the row's views so binding does not repeat findViewById; mItem holds the bound item
     * for the click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public TextView lbl_descricao;
        public TextView lbl_info;
        public ImageView ico;

        public PrePagamento mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;


            ico = view.findViewById(R.id.img_iprepag_icon);
            lbl_descricao = view.findViewById(R.id.lbl_iprepag_descricao);
            lbl_info = view.findViewById(R.id.lbl_iprepag_info);


        }

        @Override
        public String toString() {
            return super.toString() + " '" + lbl_descricao.getText() + "'";
        }
    }
    // remove item
    public PrePagamento removeItem(int position) {

        //remover o item na lista
        final PrePagamento model = mValues.remove(position);

        // Removes from the copy before notifying, so the view sees the shortened list; the removed
        // item is returned to the caller.
        notifyItemRemoved(position);

        //retorna o item
        return model;
    }
    // add item
    public void addItem(int position, PrePagamento model) {

        mValues.add(position, model);

        notifyItemInserted(position);
    }
    // mover item
    public void moveItem(int fromPosition, int toPosition) {

        // Removing first and then inserting means toPosition counts in the list after the removal,
        // e.g. [A, B, C] moving 0 to 2 gives [B, C, A].
        final PrePagamento model = mValues.remove(fromPosition);

        mValues.add(toPosition, model);

        notifyItemMoved(fromPosition, toPosition);
    }

    //animação de movimentos
    public void animateTo(List<PrePagamento> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }
    //remover
    private void applyAndAnimateRemovals(List<PrePagamento> newModels) {
        // Goes from the last index to the first so a removal does not shift entries not yet
        // visited.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final PrePagamento model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }
    //adicionar
    private void applyAndAnimateAdditions(List<PrePagamento> newModels) {
        // Inserts each missing option at its index in the new list; this relies on the removal
        // pass having run first.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final PrePagamento model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }
    //mover
    private void applyAndAnimateMovedItems(List<PrePagamento> newModels) {
        // Positions are looked up again with indexOf on each step because every move shifts other
        // entries; items absent from the copy, with index -1, are skipped.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final PrePagamento model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
