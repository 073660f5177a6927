package com.raldeno.macros.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldeno.macros.R;
import com.raldeno.macros.model.ItemVenda;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Shows the items of one sale, reusing row views through a tag-held ViewHolder.
 */
public class ViewVendaListAdapter extends ArrayAdapter<ItemVenda> {

    private final LayoutInflater mInflater;

    private static class ViewHolder {
        TextView lbl_codigo;
        TextView lbl_descricao;
        TextView lbl_qtde_valor;
        TextView lbl_total;
    }

    public ViewVendaListAdapter(Context context) {
        super(context, R.layout.fragment_itemvenda_itemlist);
        // getView inflates rows itself, so this inflater is used instead of the layout passed to
        // super.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the whole content. A null list leaves the adapter empty rather than keeping the old
     * items.
     */
    public void setData(List<ItemVenda> data) {
        clear();
        notifyDataSetChanged();
        if (data != null) {
            addAll(data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_itemvenda_itemlist, parent, false);

            // Creates a ViewHolder and stores references to the children views
            holder = new ViewHolder();
            holder.lbl_codigo = convertView.findViewById(R.id.lbl_ivnd_codigo);
            holder.lbl_descricao = convertView.findViewById(R.id.lbl_ivnd_descricao);
            holder.lbl_qtde_valor = convertView.findViewById(R.id.lbl_ivnd_qtde_valor);
            holder.lbl_total = convertView.findViewById(R.id.lbl_ivnd_total);
            convertView.setTag(holder);

        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        ItemVenda model = getItem(position);
        // For a null item the reused row keeps the text it showed before.
        if (model != null) {
            DecimalFormat valFormat = new DecimalFormat("#,##0.00");
            // Up to two decimals with no forced zeros, so a quantity of 2.5 shows as "2.5", 2
            // shows as "2" and 0.5 as "0.5".
            DecimalFormat qtdeFormat = new DecimalFormat("#,##0.##");

            holder.lbl_codigo.setText(Integer.toString(model.codigoProduto));
            holder.lbl_descricao.setText(model.descricaoProduto);
            // Quantity, unit and unit price, e.g. "2 UN x R$ 10.00" in an English locale.
            holder.lbl_qtde_valor.setText(String.format("%s %s x R$ %s", qtdeFormat.format(model.qtde), model.unidade, valFormat.format(model.valor)));
            holder.lbl_total.setText(String.format("R$ %s", valFormat.format(model.pv_ValorTotal())));
        }

        return convertView;
    }
}
