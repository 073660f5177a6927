/*
 * Binds a list of Venda records to RecyclerView rows, showing number, invoice, date and time,
 * client, stock source, payment and item count with total, plus a flag colored by situacao.
 * Tapping a row passes the bound Venda to the listener inside a ModelHolder. setData replaces the
 * list without notifying. animateTo reconciles toward a new list in three passes (removals,
 * additions, moves) through removeItem, addItem and moveItem, which here are also public.
 */
package com.raldeno.macros.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.R;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ModelHolder;
import com.raldeno.macros.model.Venda;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VendasRecyclerViewAdapter extends RecyclerView.Adapter<VendasRecyclerViewAdapter.ViewHolder> {

    private        List<Venda>                  mValues;
    private final  OnListFragmentInteractionListener mListener;
    private final SimpleDateFormat dateFormat;
    private final DecimalFormat valFormat;

    /**
     * Copies items through the ArrayList copy constructor, so a null list throws here, unlike in
     * setData.
     */
    public VendasRecyclerViewAdapter(List<Venda> items, OnListFragmentInteractionListener listener) {
        this.mValues = new ArrayList<>(items);
        this.mListener = listener;

        // Day/month/year followed by 24-hour time with seconds.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
        valFormat = new DecimalFormat("#,##0.00");
    }

    /**
     * Copies the list and posts no notification. A null list makes getItemCount return 0.
     */
    public void setData(List<Venda> data) {
        if (data != null) {
            mValues = new ArrayList<>(data);
        } else {
            mValues = null;
        }
    }

    @Override
    public VendasRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_venda_itemlist, parent, false);
        return new VendasRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VendasRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // Zero or negative numbers show a dashed placeholder instead of the number, and the
        // invoice line does the same.
        holder.lbl_numero.setText((holder.mItem.numero > 0) ? Integer.toString(holder.mItem.numero) : " ----- ");
        holder.lbl_notafiscal.setText((holder.mItem.notaFiscal > 0) ? "NF-e " + Integer.toString(holder.mItem.notaFiscal) : " ----- ");
        holder.lbl_datahora.setText(dateFormat.format(holder.mItem.data));
        holder.lbl_nomecliente.setText(holder.mItem.nomeCliente);
        // Any stock value other than Local is shown as "Matriz".
        holder.lbl_estoque.setText((holder.mItem.estoque == Enums.EstoqueVenda.Local) ? "Local" : "Matriz");
        holder.lbl_pagamento.setText(holder.mItem.descricaoPrePagamento);
        // Item count, then the total with two decimals. String.format here uses the default
        // locale.
        holder.lbl_valor.setText(String.format("%d   |   R$ %s", holder.mItem.qtdeItens, valFormat.format(holder.mItem.valor)));

        // Colors are reapplied on each bind because views are recycled.
        holder.lbl_datahora.setTextColor(Color.BLUE);
        holder.lbl_numero.setTextColor(Color.RED);
        holder.lbl_valor.setTextColor(Color.rgb(0, 155, 0));

        // A situacao with no case here sets no color, so the flag keeps whatever color the
        // recycled view last had.
        switch (holder.mItem.situacao) {
            case EmLancamento:
                holder.flag.setBackgroundColor(Color.YELLOW);
                break;
            case Concluida:
                holder.flag.setBackgroundColor(Color.GRAY);
                break;
            case Transmitida:
                holder.flag.setBackgroundColor(Color.rgb(0, 155, 0));
                break;
            case Faturada:
                holder.flag.setBackgroundColor(Color.BLUE);
                break;
            case FalhaTransmissao:
                holder.flag.setBackgroundColor(Color.RED);
                break;
        }

        // The click reads holder.mItem at click time, so it always passes the holder's current
        // sale.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(new ModelHolder() {{
                        venda = holder.mItem;
                    }});

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mValues != null) ? mValues.size() : 0;
    }

    /**
     * Public mutators. Each edits mValues and then posts the matching notification. Positions
     * outside the list make the List call throw before any notification is sent.
     */
    public Venda removeItem(int position) {
        final Venda model = mValues.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Venda model) {
        mValues.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Venda model = mValues.remove(fromPosition);
        mValues.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Order matters: removing first leaves only surviving items, additions then insert at their
     * new-list indices, and moves reorder last. Matching depends on Venda.equals.
     */
    public void animateTo(List<Venda> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Venda> newModels) {
        // Iterates backward so that each removal leaves lower, unvisited indices unchanged.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final Venda model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Venda> newModels) {
        // Items absent from mValues are inserted at their index in the new list.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Venda model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Venda> newModels) {
        // From the last target position down, any item found elsewhere is moved into place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Venda model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Holds the row's views, found once at creation, plus the Venda currently bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View      mView;
        public final View      flag;
        public final TextView  lbl_numero;
        public final TextView  lbl_notafiscal;
        public final TextView  lbl_datahora;
        public final TextView  lbl_nomecliente;
        public final TextView  lbl_estoque;
        public final TextView  lbl_pagamento;
        public final TextView  lbl_valor;

        public Venda mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            flag = mView.findViewById(R.id.flag_item_venda);
            lbl_numero = view.findViewById(R.id.lbl_venda);
            lbl_notafiscal = view.findViewById(R.id.lbl_nf);
            lbl_datahora = view.findViewById(R.id.lbl_data_venda);
            lbl_nomecliente = view.findViewById(R.id.lbl_nome_cliente_venda);
            lbl_estoque = view.findViewById(R.id.lbl_estoque_venda);
            lbl_pagamento = view.findViewById(R.id.lbl_forma_pagamento);
            lbl_valor = view.findViewById(R.id.lbl_valor);
        }

        @Override
        public String toString() {
            // Adds the displayed client name to the default text.
            return super.toString() + " '" + lbl_nomecliente.getText() + "'";
        }
    }
}
