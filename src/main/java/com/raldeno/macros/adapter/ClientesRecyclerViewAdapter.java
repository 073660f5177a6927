/*
 * Binds a list of Cliente records to RecyclerView rows. Each row shows the code, names and
 * formatted fields, and colours the type label and two flag views by type, classification, last
 * purchase date and pending items. Tapping a row wraps its client in a ModelHolder and passes it
 * to the listener. The adapter works on its own copy of the list. animateTo turns that copy into a
 * new list with removals, then additions, then moves, notifying the RecyclerView at each step so
 * changes animate. setData swaps the copy without notifying, so the caller must refresh the view.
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
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ModelHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClientesRecyclerViewAdapter extends RecyclerView.Adapter<ClientesRecyclerViewAdapter.ViewHolder> {

    private final OnListFragmentInteractionListener mListener;
    private List<Cliente> mValues;

    /**
     * Copying the list keeps later changes to the caller's list from altering rows; null becomes
     * an empty list. A null listener makes taps do nothing.
     */
    public ClientesRecyclerViewAdapter(List<Cliente> items, OnListFragmentInteractionListener listener) {
        super();
        if (items != null)
            mValues = new ArrayList<Cliente>(items);
        else
            mValues = new ArrayList<Cliente>();

        mListener = listener;
    }

    /**
     * Null leaves mValues null, which getItemCount reports as zero rows; the remove, add, move and
     * animate methods need a non-null list.
     */
    public void setData(List<Cliente> items)
    {
        if (items != null)
            mValues = new ArrayList<Cliente>(items);
        else
            mValues = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_cliente_itemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Pads the code to three digits, so 7 shows "007".
        holder.lbl_codigo.setText(String.format(Locale.FRANCE, "%03d", holder.mItem.codigo));
        holder.lbl_nome.setText(holder.mItem.nome);
        holder.lbl_razao_social.setText(holder.mItem.razaoSocial);
        holder.lbl_classificacao.setText(holder.mItem.pv_Classificacao());
        holder.lbl_tipo.setText(holder.mItem.pv_Tipo());
        holder.lbl_ultima_compra.setText(holder.mItem.pv_UltimaCompra());
        holder.lbl_pagamento.setText(holder.mItem.pv_Pagamento());
        // Fisica is blue, Juridica green (0,155,0), and any other type, including null, is red.
        if (holder.mItem.tipoCliente == Enums.TipoCliente.Fisica)
            holder.lbl_tipo.setTextColor(Color.BLUE);
        else if (holder.mItem.tipoCliente == Enums.TipoCliente.Juridica)
            holder.lbl_tipo.setTextColor(Color.rgb(0, 155,0));
        else
            holder.lbl_tipo.setTextColor(Color.RED);

        // Normal clients are yellow when their last purchase is older than 180 days (180 ×
        // 86,400,000 ms before now) and blue otherwise. Preferencial clients are green, and every
        // other classification is red. For Normal clients ultimaCompra must be non-null.
        if (holder.mItem.classificacao == Enums.ClassificacaoCliente.Normal)
        {
            Date data = new Date();
            data.setTime(data.getTime() - 86400000L * 180);
            if (holder.mItem.ultimaCompra.before(data))
                holder.flag.setBackgroundColor(Color.YELLOW);
            else
                holder.flag.setBackgroundColor(Color.BLUE);
        }
        else if (holder.mItem.classificacao == Enums.ClassificacaoCliente.Preferencial)
            holder.flag.setBackgroundColor(Color.rgb(0, 155,0));
        else
            holder.flag.setBackgroundColor(Color.RED);

        if (holder.mItem.pendencias)
            holder.flag_pendencias.setBackgroundColor(Color.RED);
        else
            holder.flag_pendencias.setBackgroundColor(Color.WHITE);

        // A new listener is set on every bind. It reads holder.mItem at tap time, so it reports
        // whichever client the recycled holder shows then.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(
                            new ModelHolder() {{
                                cliente = holder.mItem;
                            }}
                    );
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    public Cliente removeItem(int position) {
        final Cliente model = mValues.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Cliente model) {
        mValues.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Cliente model = mValues.remove(fromPosition);
        mValues.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The order matters. Removals come first so additions land at their indexes in the new list,
     * and moves then fix the order of what remains. contains and indexOf decide which rows count
     * as the same, so Cliente equality drives the whole diff.
     */
    public void animateTo(List<Cliente> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Cliente> newModels) {
        // Walks backwards so that removing index i doesn't shift the indexes still to be checked.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final Cliente model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing model at its index in the new list. With the current list [A,C] and the
     * new list [A,B,C], B goes in at 1.
     */
    private void applyAndAnimateAdditions(List<Cliente> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Cliente model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Cliente> newModels) {
        // Walks from the end, moving each model from its current index to its index in the new
        // list. With the current list [B,A] and the new list [A,B], B at 0 moves to 1, giving
        // [A,B], and A at 0 then already matches.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Cliente model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView lbl_codigo;
        public final TextView lbl_nome;
        public final TextView lbl_razao_social;
        public final TextView lbl_tipo;
        public final TextView lbl_classificacao;
        public final TextView lbl_pagamento;
        public final TextView lbl_ultima_compra;
        public final View flag;
        public final View flag_pendencias;
        public Cliente mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            flag = view.findViewById(R.id.flag_item_cliente);
            flag_pendencias = view.findViewById(R.id.flag_pendencias);
            lbl_codigo = view.findViewById(R.id.lbl_codigo_cliente);
            lbl_tipo = view.findViewById(R.id.lbl_tipo_cliente);
            lbl_classificacao = view.findViewById(R.id.lbl_classificacao_cliente);
            lbl_pagamento = view.findViewById(R.id.lbl_pagamento_cliente);
            lbl_ultima_compra = view.findViewById(R.id.lbl_ultima_compra);
            lbl_nome = view.findViewById(R.id.lbl_nome_cliente);
            lbl_razao_social = view.findViewById(R.id.lbl_razao_social);
        }

        @Override
        public String toString() {
            // Adds the displayed name to the default holder description.
            return super.toString() + " '" + lbl_nome.getText() + "'";
        }
    }
}
