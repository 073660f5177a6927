/*
 * Binds a list of Produto records to RecyclerView rows, showing code, descriptive texts, a sale
 * price, stock quantities and a colored stock flag. The price comes from one of four price fields
 * chosen by mPrecoPadrao, then is adjusted by mPercentualAD percent. The constructor reads the
 * default shared preferences for a fallback price tier and the two stock ids that decide which
 * quantities formatQtde prints. setData swaps the list with no notification, while animateTo
 * reconciles the current list toward a new one through removals, then additions, then moves.
 * Tapping a row hands the bound Produto to the listener inside a ModelHolder.
 */
package com.raldeno.macros.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.R;
import com.raldeno.macros.interfaces.ItemVendaUICallbacks;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.ModelHolder;
import com.raldeno.macros.model.Produto;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProdutoRecyclerViewAdapter extends RecyclerView.Adapter<ProdutoRecyclerViewAdapter.ViewHolder> {

    /**
     * Private copy of the items. setData(null) can leave it null, and getItemCount then reports
     * zero rows.
     */
    private        List<Produto>                  mValues;
    private final  OnListFragmentInteractionListener mListener;

    private final DecimalFormat qtdeFormat;
    private final DecimalFormat valFormat;

    /**
     * Price tier: 0 selects venda, 1 oferta1, 2 oferta2, and any other value oferta3.
     */
    private int mPrecoPadrao = 0;
    /**
     * The stock ids are only tested for being above zero in formatQtde, which decides whether the
     * local and matriz quantities are printed.
     */
    private long mIdEstoqueLocal = 0;
    private long mIdEstoqueMatriz = 0;
    /**
     * A percentage, so 10 means ten percent of the selected price.
     */
    private double mPercentualAD = 0;

    /**
     * Copies the given list and calls no notify method, so the RecyclerView only redraws when
     * something else notifies it.
     */
    public void setData(List<Produto> data) {
        if (data != null) {
            mValues = new ArrayList<>(data);
        } else {
            mValues = null;
        }
    }

    public ItemVendaUICallbacks callbacks;

    /**
     * A null items list becomes an empty list. A negative precoPadrao means use the saved
     * "preco_padrao" preference instead.
     */
    public ProdutoRecyclerViewAdapter(Context context, List<Produto> items, OnListFragmentInteractionListener listener, int precoPadrao, double percentualAD) {
        if (items != null) {
            mValues = new ArrayList<>(items);
        } else {
            mValues = new ArrayList<>();
        }
        mListener = listener;

        SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(context);

        mPrecoPadrao = precoPadrao;
        if (mPrecoPadrao < 0)
            mPrecoPadrao = sp_default.getInt("preco_padrao", 0);

        // Missing keys read as 0, which turns off that part of the quantity text.
        mIdEstoqueLocal = sp_default.getLong("id_estoque_local", 0);
        mIdEstoqueMatriz = sp_default.getLong("id_estoque_matriz", 0);

        mPercentualAD = percentualAD;

        // "#,##0.##" prints up to two decimals without trailing zeros (2.5 gives "2.5"), while
        // "#,##0.00" always prints two (2.5 gives "2.50"). Both use the default locale's
        // separators.
        qtdeFormat = new DecimalFormat("#,##0.##");
        valFormat = new DecimalFormat("#,##0.00");
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_produto_itemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        double valor_venda = 0;

        // For example, mPrecoPadrao 1 shows oferta1, and 5 falls through to oferta3.
        if (mPrecoPadrao == 0) valor_venda = holder.mItem.venda; else
            if (mPrecoPadrao == 1) valor_venda = holder.mItem.oferta1; else
                if (mPrecoPadrao == 2) valor_venda = holder.mItem.oferta2; else
                    valor_venda = holder.mItem.oferta3;

        // Positive percentage is a discount, negative is a surcharge
        if (mPercentualAD > 0) {
            // With a price of 50 and a percentage of 10, this gives 50 - 5 = 45. With -10, the
            // branch below gives 50 + 5 = 55.
            valor_venda = valor_venda - (valor_venda * (mPercentualAD / 100));
        } else if (mPercentualAD < 0) {
            valor_venda = valor_venda + (valor_venda * ((mPercentualAD * (-1)) / 100));
        }

        // Zero-pads the code to at least three digits, so 7 shows as "007".
        holder.lbl_codigo.setText(String.format(Locale.FRANCE, "%03d", holder.mItem.codigo));
        holder.lbl_unidade.setText(holder.mItem.unidade);
        holder.lbl_fabricante.setText(holder.mItem.nomeFabricante);
        holder.lbl_descricao.setText(holder.mItem.descricao);
        holder.lbl_aplicacao.setText(holder.mItem.aplicacao);
        holder.lbl_referencia.setText(holder.mItem.referencia);

        // Packs larger than one also show the per-unit price. For example, embalagem 12 and a
        // price of 60 show 12 and 5.00. The guard also keeps this from dividing by zero.
        if (holder.mItem.embalagem > 1) {
            holder.lbl_embalagem.setText(String.format(Locale.FRANCE, "(%d x %s)", holder.mItem.embalagem, valFormat.format(valor_venda / holder.mItem.embalagem)));
        } else {
            holder.lbl_embalagem.setText("");
        }

        // Prints the quantity text, then the price. If neither stock id is set, formatQtde returns
        // "", so the text starts with " | R$".
        holder.lbl_qtde_valor.setText(String.format("%s | R$ %s", formatQtde(holder.mItem), valFormat.format(valor_venda)));
        
        // Colors and the flag are set on every bind because recycled holders keep whatever their
        // previous row set.
        holder.lbl_codigo.setTextColor(Color.BLUE);
        holder.lbl_referencia.setTextColor(Color.RED);
        
        // Local stock at or below zero gives yellow if the matriz has stock, otherwise red. Local
        // stock present gives green if the matriz also has stock, otherwise blue.
        if (holder.mItem.qtde_local <= 0) {
            if (holder.mItem.qtde_matriz > 0) {
                holder.flag.setBackgroundColor(Color.YELLOW);
            } else {
                holder.flag.setBackgroundColor(Color.RED);
            }
        } else {
            if (holder.mItem.qtde_matriz > 0) {
                holder.flag.setBackgroundColor(Color.rgb(0, 155, 0));
            } else {
                holder.flag.setBackgroundColor(Color.BLUE);
            }
        }

        // The listener reads holder.mItem when clicked, so it always passes the item most recently
        // bound to this holder.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(new ModelHolder() {{
                        produto = holder.mItem;
                    }});
                }
            }
        });
    }

    /**
     * Builds "L <local>", "M <matriz>" or "L <local> / M <matriz>", depending on which stock ids
     * are above zero. For example, only a local id and a quantity of 4 give "L 4".
     */
    private String formatQtde(Produto item) {
        String sEstoque = "";
        boolean temLocal = false;

        if (mIdEstoqueLocal > 0) {
            sEstoque += "L " + qtdeFormat.format(item.qtde_local);
            temLocal = true;
        }
        if (mIdEstoqueMatriz > 0) {
            if (temLocal) sEstoque += " / ";
            sEstoque += "M " + qtdeFormat.format(item.qtde_matriz);
        }

        return sEstoque;
    }

    @Override
    public int getItemCount() {
        return (mValues != null) ? mValues.size() : 0;
    }

    /**
     * Each helper edits mValues first, then posts the matching fine-grained notification for the
     * same positions.
     */
    private Produto removeItem(int position) {
        final Produto model = mValues.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Produto model) {
        mValues.add(position, model);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final Produto model = mValues.remove(fromPosition);
        mValues.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Removals run before additions, and both run before moves. Matching uses contains and
     * indexOf, so it depends on how Produto defines equals.
     */
    public void animateTo(List<Produto> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Produto> newModels) {
        // Walks backward so that removing an entry does not shift the indices still to be visited.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final Produto model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing item at the index it has in the new list.
     */
    private void applyAndAnimateAdditions(List<Produto> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Produto model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Walks the new list from the end and moves each found item to its target index. Items already
     * in place are skipped.
     */
    private void applyAndAnimateMovedItems(List<Produto> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Produto model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Caches the row's views once at creation. mItem holds the product currently bound, which the
     * click listener reads.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View      mView;
        final View      flag;
        final TextView  lbl_codigo;
        final TextView  lbl_unidade;
        final TextView  lbl_fabricante;
        final TextView  lbl_descricao;
        final TextView  lbl_aplicacao;
        final TextView  lbl_referencia;
        final TextView  lbl_embalagem;
        final TextView  lbl_qtde_valor;

        Produto mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;

            flag = mView.findViewById(R.id.flag_item_estoque);
            lbl_codigo = view.findViewById(R.id.lbl_codigo_produto);
            lbl_unidade = view.findViewById(R.id.lbl_unidade);
            lbl_fabricante = view.findViewById(R.id.lbl_fabricante);
            lbl_descricao = view.findViewById(R.id.lbl_descricao);
            lbl_aplicacao = view.findViewById(R.id.lbl_aplicacao);
            lbl_referencia = view.findViewById(R.id.lbl_referencia);
            lbl_embalagem = view.findViewById(R.id.lbl_embalagem);
            lbl_qtde_valor = view.findViewById(R.id.lbl_valor);
        }

        @Override
        public String toString() {
            // Appends the shown description to the default text.
            return super.toString() + " '" + lbl_descricao.getText() + "'";
        }
    }
}
