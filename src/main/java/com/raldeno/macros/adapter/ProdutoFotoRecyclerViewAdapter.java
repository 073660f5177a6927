/*
 * Shows a product catalogue as RecyclerView rows, each with a photo loaded from the app's pictures
 * folder, a price picked from one of four price fields and shifted by a percentage, stock figures,
 * and a colour flag for stock status. The constructor reads the price tier (when not given) and
 * the two stock ids from default SharedPreferences once, so later preference changes need a new
 * adapter. A tap sends the product inside a ModelHolder to an OnListFragmentInteractionListener.
 * Besides setData, which swaps the list without notifying, only animateTo changes the rows,
 * through the private remove, add and move helpers.
 */
package com.raldeno.macros.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.R;
import com.raldeno.macros.interfaces.ItemVendaUICallbacks;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.ModelHolder;
import com.raldeno.macros.model.Produto;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProdutoFotoRecyclerViewAdapter extends RecyclerView.Adapter<ProdutoFotoRecyclerViewAdapter.ViewHolder> {
    public ItemVendaUICallbacks callbacks;

    private List<Produto> mValues;
    private final OnListFragmentInteractionListener mListener;
    private Context appContext;
    private final DecimalFormat qtdeFormat;
    private final DecimalFormat valFormat;

    //parametros
    private int mPrecoPadrao = 0;
    /**
     * Stock ids from the preferences; formatQtde only checks whether each is above 0 to decide
     * which stock figure to show.
     */
    private long mIdEstoqueLocal = 0;
    private long mIdEstoqueMatriz = 0;
    /**
     * Percentage applied to every price: positive values lower it, negative values raise it, 0
     * leaves it unchanged.
     */
    private double mPercentualAD = 0d;

    public ProdutoFotoRecyclerViewAdapter(Context appContext,
                                          List<Produto> items,
                                          OnListFragmentInteractionListener listener,
                                          int precoPadrao,
                                          double percentualAD) {
        // A null list becomes an empty one here, unlike setData, which stores null.
        if (items != null){
            mValues = new ArrayList<>(items);
        }
        else {
            mValues = new ArrayList<>();
        }

        mListener = listener;
        this.appContext = appContext;

        //parametros do usuario
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // A negative precoPadrao falls back to the "preco_padrao" preference, default 0; e.g. -1
        // with the preference at 2 selects oferta2.
        mPrecoPadrao = precoPadrao < 0 ? mPrefs.getInt("preco_padrao",0) : precoPadrao;
        mIdEstoqueLocal = mPrefs.getLong("id_estoque_local",0L);
        mIdEstoqueMatriz = mPrefs.getLong("id_estoque_matriz",0L);
        mPercentualAD = percentualAD;

        //formatacao de numeros
        qtdeFormat  = new DecimalFormat( "#,##0.##");
        valFormat  = new DecimalFormat( "#,##0.00");
    }
    /**
     * Replaces the rows without calling any notify method.
     */
    public void setData(List<Produto> items){
        if (items != null) {
            mValues = new ArrayList<>(items);
        } else {
            mValues = null;
        }
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_produto_itemlist_foto, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        double preco;
        // Tier 0 takes venda, 1 takes oferta1, 2 takes oferta2, and any other value takes oferta3.
        if(mPrecoPadrao == 0 ) {
            preco = holder.mItem.venda;
        }
        else if(mPrecoPadrao == 1 ) {
            preco = holder.mItem.oferta1;
        }
        else if(mPrecoPadrao == 2 ) {
            preco = holder.mItem.oferta2;
        }
        else {
            preco = holder.mItem.oferta3;
        }

        //calcular acrescimo ou desconto
        if (mPercentualAD > 0){//desconto
            // With 10 percent, a price of 50 becomes 50 - 10 * 50 / 100 = 45.
            preco = preco - (mPercentualAD * preco / 100);
        } else if (mPercentualAD < 0){//acresimo
            // With -10 percent, the sign is flipped, so 50 becomes 50 + 10 * 50 / 100 = 55.
            preco = preco + (mPercentualAD * -1 * preco / 100);
        }

        holder.lbl_codigo.setText(String.format(Locale.FRANCE,"%03d",holder.mItem.codigo) );
        holder.lbl_unidade.setText(holder.mItem.unidade);
        holder.lbl_fabricante.setText(holder.mItem.nomeFabricante);
        holder.lbl_descricao.setText(holder.mItem.descricao);
        holder.lbl_aplicacao.setText(holder.mItem.aplicacao);
        holder.lbl_referencia.setText(holder.mItem.referencia);
        // For packs of more than one unit, shows the pack size and the adjusted price divided by
        // it, e.g. 12 units at 120 gives "(12 x 10.00)"; otherwise the label is cleared so a
        // recycled row keeps no old text.
        if(holder.mItem.embalagem > 1){
            holder.lbl_embalagem.setText(String.format(Locale.FRANCE,"(%d x %s)",
                    holder.mItem.embalagem,
                    valFormat.format(preco/holder.mItem.embalagem)));
        }
        else {
            holder.lbl_embalagem.setText("");
        }

        // Text such as "L 5 / M 12 | R$ 45.00", with the stock part coming from formatQtde.
        holder.lbl_qtde_valor.setText(String.format("%s | R$ %s", formatQtde(holder.mItem), valFormat.format(preco)));
        holder.lbl_codigo.setTextColor(Color.BLUE);
        holder.lbl_referencia.setTextColor(Color.RED);

        // Flag colours: local and main stock both above 0 give green, only local gives blue, only
        // main gives yellow, and neither gives red.
        if(holder.mItem.qtde_local <= 0){
            if (holder.mItem.qtde_matriz > 0){
                holder.flag.setBackgroundColor(Color.YELLOW);
            }
            else {
                holder.flag.setBackgroundColor(Color.RED);
            }
        }
        else {
            if (holder.mItem.qtde_matriz > 0){
                holder.flag.setBackgroundColor(Color.rgb(0,155,0));
            }
            else {
                holder.flag.setBackgroundColor(Color.BLUE);
            }
        }

        //carregar a foto
        File file = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ,String.format(Locale.FRANCE,"prod%03d.png",holder.mItem.codigo ));
        // The photo file is named from the zero-padded code, e.g. code 42 gives prod042.png, and
        // is decoded on every bind.
        if(file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            holder.img_foto.setImageBitmap(bitmap);
        }
        else {
            // Clearing the image stops a recycled row from showing the previous product's photo.
            holder.img_foto.setImageBitmap(null);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing without a listener; otherwise the product goes out inside a new
                // ModelHolder with its produto field set.
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(new ModelHolder(){{produto = holder.mItem;}} );
                }
            }
        });
    }

    //formata estoque
    private String formatQtde(Produto item){
        // Adds "L n" when the local stock id is set and "M n" when the main stock id is set,
        // joined by " / " when both are, e.g. "L 5 / M 12"; with neither set the result is empty.
        String result = "";
        boolean local = false;
        if(mIdEstoqueLocal > 0){
            result = "L " + qtdeFormat.format(item.qtde_local);
            local = true;
        }
        if(mIdEstoqueMatriz > 0) {
            if(local){
                result += " / ";
            }
            result += "M " + qtdeFormat.format(item.qtde_matriz);
        }
        return result;
    }
    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    /**
     * Holds the row's views, found once per inflated layout; mItem is the product last bound, read
     * by the click listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final View flag;
        final TextView lbl_codigo;
        final TextView lbl_unidade;
        final TextView lbl_fabricante;
        final TextView lbl_descricao;
        final TextView lbl_aplicacao;
        final TextView lbl_referencia;
        final TextView lbl_embalagem;
        final TextView lbl_qtde_valor;
        final ImageView img_foto;
        Produto mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            flag = view.findViewById(R.id.flag_item_estoque);
            lbl_codigo = view.findViewById(R.id.lbl_codigo_produto);
            lbl_unidade = view.findViewById(R.id.lbl_unidade);
            lbl_fabricante = view.findViewById(R.id.lbl_fabricante);
            lbl_descricao = view.findViewById(R.id.lbl_descricao);
            lbl_aplicacao = view.findViewById(R.id.lbl_aplicacao);
            lbl_referencia = view.findViewById(R.id.lbl_referencia);
            lbl_embalagem = view.findViewById(R.id.lbl_embalagem);
            lbl_qtde_valor = view.findViewById(R.id.lbl_valor);

            img_foto = view.findViewById(R.id.img_foto_produto);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + lbl_descricao.getText() + "'";
        }
    }
    // remove item
    private Produto removeItem(int position) {

        //remover o item na lista
        final Produto model = mValues.remove(position);

        // The list is changed before the notify call so the view reads the new state; position
        // must be a valid index.
        notifyItemRemoved(position);

        //retorna o item
        return model;
    }
    // add item
    private void addItem(int position, Produto model) {

        mValues.add(position, model);

        notifyItemInserted(position);
    }
    // mover item
    private void moveItem(int fromPosition, int toPosition) {

        // toPosition counts in the list after the removal, e.g. [A, B, C] moving 2 to 0 gives [C,
        // A, B].
        final Produto model = mValues.remove(fromPosition);

        mValues.add(toPosition, model);

        notifyItemMoved(fromPosition, toPosition);
    }

    //animação de movimentos
    public void animateTo(List<Produto> models) {
        // The passes must run in this order: additions insert at indexes of the new list, which
        // only line up once unwanted items are gone, and moves need every item already present.
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }
    //remover
    private void applyAndAnimateRemovals(List<Produto> newModels) {
        // Backwards iteration keeps the indexes of unvisited entries stable while items are
        // removed; membership relies on Produto's equals.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final Produto model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }
    //adicionar
    private void applyAndAnimateAdditions(List<Produto> newModels) {
        // Forward iteration inserts each new product at its final index; e.g. copy [A, C] and new
        // list [A, B, C] put B at 1.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Produto model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }
    //mover
    private void applyAndAnimateMovedItems(List<Produto> newModels) {
        // Each step looks up the product's current index, since earlier moves shift entries, and
        // skips products not in the copy.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Produto model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
