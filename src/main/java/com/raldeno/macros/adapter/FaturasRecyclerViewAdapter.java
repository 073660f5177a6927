/*
 * Binds a list of Fatura records to RecyclerView rows. Dates are formatted as dd/MM/yyyy and
 * amounts with two decimals, and each row shows how many days past due it is with a green or red
 * flag. Like ClientesRecyclerViewAdapter, it keeps a private copy of the list. setData swaps that
 * copy without notifying, and animateTo applies removals, additions and moves in that order. Rows
 * get no click handling.
 */
package com.raldeno.macros.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.R;
import com.raldeno.macros.model.Fatura;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FaturasRecyclerViewAdapter extends RecyclerView.Adapter<FaturasRecyclerViewAdapter.ViewHolder> {

    private List<Fatura> mValues;
    private final SimpleDateFormat dateFormat;
    private final DecimalFormat valFormat;

    public FaturasRecyclerViewAdapter(List<Fatura> items) {
        super();
        // Unlike the Cliente adapter, items must not be null, since the list is copied directly.
        mValues = new ArrayList<>(items);
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        // No locale is given, so grouping and decimal symbols follow the device default; in an
        // English locale 1234.5 formats as "1,234.50".
        valFormat = new DecimalFormat ("#,##0.00");
    }

    public void setData(List<Fatura> items)
    {
        if (items != null)
            mValues = new ArrayList<>(items);
        else
            mValues = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_fatura_itemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The current time is read once per bind, so the day count and the flag colour use the
        // same moment.
        Date hoje = new Date();

        holder.mItem = mValues.get(position);

        holder.lbl_emissao.setText(dateFormat.format(holder.mItem.emissao));
        holder.lbl_numero.setText(String.format(Locale.FRANCE, "%d", holder.mItem.numero));
        holder.lbl_sigla.setText(holder.mItem.siglaEmpresa);
        holder.lbl_vencimento.setText(dateFormat.format(holder.mItem.vencimento));
        holder.lbl_dias.setText(diasAtraso(hoje, holder.mItem.vencimento));
        holder.lbl_nomecliente.setText(holder.mItem.nomeCliente);
        holder.lbl_razaocliente.setText(holder.mItem.razaoCliente);
        holder.lbl_tipo.setText(holder.mItem.tipo);
        // When valor differs from valorAtual both are shown as "valor | valorAtual", so 100 and
        // 112.5 give "100.00 | 112.50"; otherwise only valorAtual is shown.
        holder.lbl_valor.setText((holder.mItem.valor != holder.mItem.valorAtual) ? String.format("%s | %s", valFormat.format(holder.mItem.valor), valFormat.format(holder.mItem.valorAtual)) : String.format("%s", valFormat.format(holder.mItem.valorAtual)));
        // The flag is green only while now is strictly before the due moment; a due time at or
        // before now turns it red.
        if (hoje.before(holder.mItem.vencimento))
            holder.flag.setBackgroundColor(Color.rgb(0, 155,0));
        else
            holder.flag.setBackgroundColor(Color.RED);
    }

    /**
     * Returns an empty string when the due date is after now. Otherwise it returns the whole days
     * elapsed, truncated: 36 hours late gives "1 dias", and a due time equal to now gives "0
     * dias".
     */
    private String diasAtraso(Date hoje, Date venc) {
        String result = "";
        if (!(venc.after(hoje))) {
            long diff = (hoje.getTime() - venc.getTime());
            result = String.format(Locale.FRANCE, "%d dias", TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    public Fatura removeItem(int position) {
        final Fatura model = mValues.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Fatura model) {
        mValues.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Fatura model = mValues.remove(fromPosition);
        mValues.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Removals go first so additions land at their indexes in the new list, and moves then fix the
     * order; Fatura equality decides which rows match.
     */
    public void animateTo(List<Fatura> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Fatura> newModels) {
        // Walks backwards so that removing index i doesn't shift the indexes still to be checked.
        for (int i = mValues.size() - 1; i >= 0; i--) {
            final Fatura model = mValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Fatura> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Fatura model = newModels.get(i);
            if (!mValues.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Fatura> newModels) {
        // Walks from the end and moves each model from its current index to its index in the new
        // list, skipping models already in place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Fatura model = newModels.get(toPosition);
            final int fromPosition = mValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView lbl_tipo;
        public final TextView lbl_emissao;
        public final TextView lbl_numero;
        public final TextView lbl_nomecliente;
        public final TextView lbl_razaocliente;
        public final TextView lbl_vencimento;
        public final TextView lbl_dias;
        public final TextView lbl_sigla;
        public final TextView lbl_valor;
        public final View flag;
        public Fatura mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            flag = view.findViewById(R.id.flag_fatura);
            lbl_tipo = view.findViewById(R.id.lbl_tipo);
            lbl_numero = view.findViewById(R.id.lbl_numero);
            lbl_dias = view.findViewById(R.id.lbl_dias_atraso);
            lbl_emissao = view.findViewById(R.id.lbl_data_emissao);
            lbl_vencimento = view.findViewById(R.id.lbl_data_vencimento);
            lbl_nomecliente = view.findViewById(R.id.lbl_nome_cliente);
            lbl_razaocliente = view.findViewById(R.id.lbl_razao_cliente);
            lbl_sigla = view.findViewById(R.id.lbl_sigla_empresa);
            lbl_valor = view.findViewById(R.id.lbl_valor);
        }
    }
}
