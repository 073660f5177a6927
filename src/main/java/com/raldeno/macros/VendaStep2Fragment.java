package com.raldeno.macros;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnVendaStep2FIL;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Venda;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Etapa de conclusão da venda. Permite que o usuário descreva algumas informações úteis
 * ao final da Venda:
 * <ol>
 * <li>Emite NFe?</li>
 * <li>Tem alguma observação importante desta venda?</li>
 * </ol>
 */
public class VendaStep2Fragment extends Fragment {

    private static final String ARG_ID_VENDA = "id_venda";

    private Venda mVnd;
    private View mContent;
    private OnVendaStep2FIL mListener;

    public VendaStep2Fragment() {
        mVnd = null;
    }

    public static VendaStep2Fragment newInstance(Venda vnd){
        VendaStep2Fragment vsf = new VendaStep2Fragment();
        vsf.mVnd = vnd;
        Bundle args = new Bundle();
        args.putLong(ARG_ID_VENDA, vnd.getId());
        vsf.setArguments(args);
        return vsf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mVnd across configuration changes; a fragment the system
        // recreates reads the sale again by the id in its arguments.
        setRetainInstance(true);
        if (mVnd == null && getArguments() != null)
            mVnd = Venda.findById(Venda.class, getArguments().getLong(ARG_ID_VENDA));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContent = inflater.inflate(R.layout.fragment_venda_step2, container, false);
        return mContent;
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView lbl = mContent.findViewById(R.id.lbl_fim_id_venda);
        // A fixed locale makes these labels come out the same whatever the device language is.
        lbl.setText(String.format(Locale.FRANCE, "Pedido #%d", mVnd.getId()));

        lbl = mContent.findViewById(R.id.lbl_fim_nome_cliente);
        lbl.setText(String.format(Locale.FRANCE, "(%d) %s", mVnd.codigoCliente, mVnd.nomeCliente));

        lbl = mContent.findViewById(R.id.lbl_fim_estoque);
        // Any stock mode other than Local is shown as "Matriz".
        lbl.setText(String.format("Estoque %s", mVnd.estoque == Enums.EstoqueVenda.Local ? "Local" : "Matriz"));

        lbl = mContent.findViewById(R.id.lbl_fim_pagamento);
        lbl.setText(mVnd.descricaoPrePagamento);

        final DecimalFormat df = new DecimalFormat();
        // The singular form is used only for exactly one item. With 3 items the label reads "3
        // itens  :: Total R$ " (with two spaces) followed by valor in the device's default number
        // format.
        String txtTotais = mVnd.qtdeItens == 1 ? "1 item " : mVnd.qtdeItens + " itens ";
        txtTotais += " :: Total R$ " + df.format(mVnd.valor);
        lbl = mContent.findViewById(R.id.lbl_fim_totais);
        lbl.setText(txtTotais);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_venda_step2, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_venda) {
            salvaStep2();
        }
        // Returning false lets the hosting activity also receive the menu selection.
        return false;
    }

    private void salvaStep2() {

        // Recupera a definição do usuário que ativa a validação do estoque local
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The preference defaults to false, so local stock is not checked unless the user turns it
        // on.
        final boolean validaEstoqueLocal = settings.getBoolean("valida_estoque_local", false);

        // If validation fails, the method returns before anything is saved, so the sale stays in
        // its previous state.
        if(mVnd.estoque == Enums.EstoqueVenda.Local && validaEstoqueLocal){
            if(!validaBaixaEstoque()){
                Toast.makeText(getActivity(), "Estoque insuficiente", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String obs = ((EditText) mContent.findViewById(R.id.txt_fim_obs)).getText().toString();
        // An empty field leaves any existing observacoes unchanged instead of clearing it.
        if (!obs.isEmpty()) {
            mVnd.observacoes = obs;
        }
        mVnd.emiteNFe = ((CheckBox) mContent.findViewById(R.id.chk_nfe_venda)).isChecked();
        mVnd.emiteNFCe = ((CheckBox) mContent.findViewById(R.id.chk_nfce_venda)).isChecked();

        //Gera o UUID desta Venda usando 16 chars do próprio UUID
        if (mVnd.uuid == null || mVnd.uuid.isEmpty()) {
            // A 32 hex-character UUID without dashes is cut to its first 16 characters. An
            // existing uuid is kept, so saving the same sale again does not change it.
            mVnd.uuid = UUID.randomUUID().toString().replace("-", "");
            mVnd.uuid = mVnd.uuid.substring(0, 16);
        }
        mVnd.situacao = Enums.SituacaoVenda.Concluida;
        // The sale is saved as Concluida before stock is reduced. The reduction below runs for
        // every Local sale, even when the validation preference is off.
        mVnd.save();

        //Baixa os itens desta venda no estoque local
        if(mVnd.estoque == Enums.EstoqueVenda.Local) {
            baixaEstoqueLocal();
        }

        //Notifica a conclusão da Venda para a Activity
        if (mListener != null) {
            // The activity is notified only after the sale and the stock changes have been saved.
            mListener.onSaveVendaStep2(mVnd);
        }
    }

    /**
     * Verifica se é possível concluir esta venda em estoque local
     * @return true - estoque OK e a baixa pode ser concluída
     */
    private boolean validaBaixaEstoque(){
        // This checks every item instead of stopping at the first shortage, so each short product
        // shows its own toast. A null or empty item list, or products that are not found, count as
        // OK.
        boolean bRet = true;

        //Verifica o estoque usando os itens desta venda (via MacrosCache)
        List<ItemVenda> itensVenda = MacrosCache.getInstance().getItensVenda(mVnd.getId());
        if (itensVenda == null) // not cached when the system recreated this screen
            itensVenda = ItemVenda.find(ItemVenda.class, "id_venda = ?", mVnd.getId().toString());
        if(itensVenda != null && itensVenda.size() > 0) {
            for (ItemVenda itm : itensVenda) {
                final Produto prod = Produto.findById(Produto.class, itm.idProduto);
                if (prod != null) {
                    if (prod.qtde_local < itm.qtde) {
                        Toast.makeText(getActivity(), prod.descricao, Toast.LENGTH_SHORT).show();
                        bRet = false;
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Reduces each product's qtde_local by the quantity sold, never below zero. For example, stock
     * 2 with 5 sold becomes 0.
     */
    private void baixaEstoqueLocal(){

        //Recupera os itens desta venda (via MacrosCache)
        List<ItemVenda> itensVenda = MacrosCache.getInstance().getItensVenda(mVnd.getId());
        if (itensVenda == null) // not cached when the system recreated this screen
            itensVenda = ItemVenda.find(ItemVenda.class, "id_venda = ?", mVnd.getId().toString());
        if(itensVenda != null && itensVenda.size() > 0) {
            //Percorre os itens desta venda e baixa no estoque local do Produto.
            for(ItemVenda itm : itensVenda){
                final Produto prod = Produto.findById(Produto.class, itm.idProduto);
                if(prod != null){
                    prod.qtde_local -= itm.qtde;

                    if(prod.qtde_local < 0){
                        prod.qtde_local = 0;
                    }

                    prod.save();
                }
            }

            //Invalida as coleções de Produtos e de Itens no cache para forçar uma nova busca no Disco
            MacrosCache.getInstance().invalidateProdutos();
            MacrosCache.getInstance().invalidateItensVenda();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnVendaStep2FIL, otherwise this cast throws
        // ClassCastException.
        mListener = (OnVendaStep2FIL) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement MacrosFragment.
        MacrosFragment mainActivity = (MacrosFragment) getActivity();
        mainActivity.setActiveFragment(R.layout.fragment_venda_step2);
        mainActivity.setTitulo("Macros > Venda [" + (mVnd != null ? mVnd.nomeCliente : "DESCONHECIDO") +"]");
        mainActivity.setVenda(mVnd);
        //Neste etapa da venda não podemos adicionar um novo produto
        mainActivity.showFAB(false);
    }
}
