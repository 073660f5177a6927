/*
 * Shows a form for creating or editing a customer record. onCreateView fills the route and city
 * spinners from the database and, when a Cliente was passed to newInstance, copies its fields into
 * the form. The save menu action runs validaCadastro, copies the form into the Cliente along with
 * fixed default classification values, and saves it. It then invalidates the customer caches in
 * MacrosCache and tells the host through OnNovoClienteFIL. The delete action removes the record
 * and notifies the host the same way. The spinners hold only display text, so getCidade and
 * getRota map the selected text back to a database id by querying on that text.
 */
package com.raldeno.macros;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.Rota;
import com.google.android.material.snackbar.Snackbar;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NovoClienteFragment extends Fragment {

    private View mContent;
    /**
     * Customer being edited, or null for a new one until saveCliente creates it; newInstance sets
     * it directly in this field rather than in fragment arguments.
     */
    private Cliente mCli;
    /**
     * Kept in the same order as the route spinner items, so an index in the spinner is the same
     * index in this list.
     */
    private List<Rota> mListRotas;
    /**
     * Kept in the same order as the city spinner items.
     */
    private List<Cidade> mListCidades;

    /**
     * Null while detached; saveCliente and deleteCliente check it before notifying the host.
     */
    private OnNovoClienteFIL mListener;

    private Spinner cmb_rota;
    private Spinner cmb_municipio;
    private EditText txt_cnpj;
    private EditText txt_ie;
    private EditText txt_razao;
    private EditText txt_nome;
    private EditText txt_endereco;
    private EditText txt_numero;
    private EditText txt_complemento;
    private EditText txt_bairro;
    private EditText txt_cep;
    private EditText txt_fone;
    private EditText txt_cel;
    private EditText txt_contato;
    private EditText txt_email;
    private EditText txt_obs;

    public NovoClienteFragment() {
        // Required empty public constructor
    }

    /**
     * Passing null opens an empty form for a new customer; a non-null Cliente is filled from the
     * form and saved again as the same object.
     */
    public static NovoClienteFragment newInstance(Cliente cli) {
        NovoClienteFragment fragment = new NovoClienteFragment();
        fragment.mCli = cli;
        return fragment;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps this instance across configuration changes, so mCli, which lives only in a field,
        // is not lost when the activity is recreated.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu to be called, which is where the save and delete actions
        // come from.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContent = inflater.inflate(R.layout.fragment_novo_cliente, container, false);
        cmb_rota = (Spinner) mContent.findViewById(R.id.cmb_ncli_rota);
        cmb_municipio = (Spinner) mContent.findViewById(R.id.cmb_ncli_municipio);
        txt_cnpj = (EditText) mContent.findViewById(R.id.txt_ncli_cnpj);
        txt_ie = (EditText) mContent.findViewById(R.id.txt_ncli_ie);
        txt_razao = (EditText) mContent.findViewById(R.id.txt_ncli_razao);
        txt_nome = (EditText) mContent.findViewById(R.id.txt_ncli_nome);
        txt_endereco = (EditText) mContent.findViewById(R.id.txt_ncli_endereco);
        txt_numero = (EditText) mContent.findViewById(R.id.txt_ncli_numero);
        txt_complemento = (EditText) mContent.findViewById(R.id.txt_ncli_complemento);
        txt_bairro = (EditText) mContent.findViewById(R.id.txt_ncli_bairro);
        txt_cep = (EditText) mContent.findViewById(R.id.txt_ncli_cep);
        txt_fone = (EditText) mContent.findViewById(R.id.txt_ncli_fone);
        txt_cel = (EditText) mContent.findViewById(R.id.txt_ncli_cel);
        txt_contato = (EditText) mContent.findViewById(R.id.txt_ncli_contato);
        txt_email = (EditText) mContent.findViewById(R.id.txt_ncli_email);
        txt_obs = (EditText) mContent.findViewById(R.id.txt_ncli_obs);

        // loadCombos must run before loadCliente, because loadCliente looks up spinner positions
        // in the lists that loadCombos fills.
        loadCombos();
        if (mCli != null) loadCliente();

        return mContent;
    }

    /**
     * Each spinner shows only text (route descricao, city nome), and the entity lists are kept in
     * the same sorted order as those texts.
     */
    private void loadCombos() {
        ArrayList<String> list = new ArrayList<>();

        mListRotas = Select.from(Rota.class).orderBy("descricao").list();
        for (Rota rota : mListRotas) {
            list.add(rota.descricao);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmb_rota.setAdapter(dataAdapter);

        list = new ArrayList<>();
        mListCidades = Select.from(Cidade.class).orderBy("nome").list();
        for (Cidade cidade : mListCidades) {
            list.add(cidade.nome);
        }

        dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmb_municipio.setAdapter(dataAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_novo_cliente, menu);
    }

    /**
     * After either action the superclass result is returned; saveCliente may stop early without
     * saving when validation fails, and the reason is shown in a Snackbar.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_cliente:
                saveCliente();
                break;
            case R.id.action_delete_cliente:
                deleteCliente();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement OnNovoClienteFIL.
        mListener = (OnNovoClienteFIL) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement MacrosFragment; here it records the active screen, sets
        // the title and hides the floating action button.
        MacrosFragment mf = (MacrosFragment) getActivity();
        mf.setActiveFragment(R.layout.fragment_novo_cliente);
        mf.setTitulo("Macros > Novo cliente");
        mf.showFAB(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnNovoClienteFIL {
        void onNovoClienteOK();
    }

    /**
     * Stops at the first failing group of checks and shows one Snackbar for it: required fields
     * first, then email format, then the CPF block preference, then CPF/CNPJ validity. Returns
     * true only when all of them pass.
     */
    private boolean validaCadastro() {
        boolean resultado = true;
        String aux_cnpj;

        // getCidade and getRota return 0 when nothing is selected or the selected text has no
        // matching row, so an empty spinner counts as a missing required field.
        if (getCidade() <= 0) resultado = false;
        if (getRota() <= 0) resultado = false;
        // Complemento, fone, email and observacoes are not in this list and may be left empty.
        if (txt_bairro.getText().toString().isEmpty()) resultado = false;
        if (txt_cep.getText().toString().isEmpty()) resultado = false;
        if (txt_cel.getText().toString().isEmpty()) resultado = false;
        if (txt_cnpj.getText().toString().isEmpty()) resultado = false;
        if (txt_contato.getText().toString().isEmpty()) resultado = false;
        if (txt_endereco.getText().toString().isEmpty()) resultado = false;
        if (txt_numero.getText().toString().isEmpty()) resultado = false;
        if (txt_ie.getText().toString().isEmpty()) resultado = false;
        if (txt_nome.getText().toString().isEmpty()) resultado = false;
        if (txt_razao.getText().toString().isEmpty()) resultado = false;

        // Every required field is checked before this point, but a single generic message is shown
        // rather than the name of each empty field.
        if (!resultado) {
            Snackbar
                    .make(mContent, "Há campos de preenchimento obrigatório sem dados", Snackbar.LENGTH_SHORT)
                    .show();
            return false;
        }

        // Email is optional; its format is checked only when something was typed.
        if (!TextUtils.isEmpty(txt_email.getText())) {
            if (!Utils.isValidEmail(txt_email.getText().toString())) {
                Snackbar
                        .make(mContent, "O email informado é inválido", Snackbar.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        aux_cnpj = txt_cnpj.getText().toString();
        // A document of 11 digits or fewer is treated as a CPF (pessoa física), which the
        // bloq_novo_cliente_cpf preference can block. Dots and dashes are not counted.
        if (aux_cnpj.replaceAll("[^0-9]", "").length() <= 11) {
            // The preference defaults to false, so CPF customers are allowed unless the setting is
            // on. Example: 123.456.789-09 has 11 digits and is blocked when the setting is on; a
            // 14-digit CNPJ skips this check.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("bloq_novo_cliente_cpf", false)) {
                Snackbar
                        .make(mContent, "O cadastramento de novos clientes pessoa física está bloqueado", Snackbar.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        if (aux_cnpj.length() > 0) {
            // The raw text, including any dots and dashes, is what gets passed to the validator.
            if (!Utils.isValidCpfCnpj(aux_cnpj)) {
                Snackbar
                        .make(mContent, "O CPF / CNPJ do cliente é inválido", Snackbar.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        return true;
    }

    /**
     * Finds the selected city's id by querying on nome; if several cities share that name, the
     * first returned row's id is used. Returns 0 when no item is selected or no row matches.
     */
    private long getCidade() {
        long resultado = 0;
        if (cmb_municipio.getSelectedItem() == null) return 0;
        List<Cidade> c = Cidade.find(Cidade.class, "nome = ?", cmb_municipio.getSelectedItem().toString());
        if (c != null && c.size() > 0) {
            resultado = c.get(0).getId();
        }
        return resultado;
    }

    /**
     * Same lookup as getCidade, keyed on the route descricao.
     */
    private long getRota() {
        long resultado = 0;
        if (cmb_rota.getSelectedItem() == null) return 0;
        List<Rota> c = Rota.find(Rota.class, "descricao = ?", cmb_rota.getSelectedItem().toString());
        if (c != null && c.size() > 0) {
            resultado = c.get(0).getId();
        }
        return resultado;
    }

    /**
     * Reads the int preference forma_pagamento_novo_cliente, where 0 is DinheiroCartao, 1 Cheque,
     * 2 Boleto and 3 Duplicata. A missing preference or any other value, such as 7, falls back to
     * DinheiroCartao.
     */
    private Enums.PagamentoCliente formaPagamentoPadrao() {
        int opStoredValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forma_pagamento_novo_cliente", 0);
        switch (opStoredValue) {
            case 0:
                return Enums.PagamentoCliente.DinheiroCartao;

            case 1:
                return Enums.PagamentoCliente.Cheque;

            case 2:
                return Enums.PagamentoCliente.Boleto;

            case 3:
                return Enums.PagamentoCliente.Duplicata;
        }

        return Enums.PagamentoCliente.DinheiroCartao;
    }

    private void saveCliente() {
        if (!validaCadastro()) return;

        // When editing, the existing object is reused, so the save writes through the same Cliente
        // that was loaded.
        if (mCli == null) mCli = new Cliente();
        // These fields are set to fixed values on every save, including edits, so whatever an
        // edited customer had stored for them is replaced.
        mCli.credito = Enums.CreditoCliente.Liberado;
        mCli.classificacao = Enums.ClassificacaoCliente.Normal;
        mCli.faturamento = Enums.FaturamentoCliente.Normal;
        mCli.pagamento = formaPagamentoPadrao();
        mCli.tipoCliente = Enums.TipoCliente.Juridica;
        mCli.segmento = Enums.SegmentoCliente.Revenda;
        // A positive code is negated and anything else becomes 0. Example: codigo 512 becomes
        // -512, a new customer's 0 stays 0, and an already negative code such as -512 also becomes
        // 0.
        mCli.codigo = mCli.codigo > 0 ? mCli.codigo * -1 : 0;
        mCli.ultimaCompra = new Date(0);
        mCli.celular = txt_cel.getText().toString();
        mCli.contato = txt_contato.getText().toString();
        mCli.email = txt_email.getText().toString();
        mCli.endereco = txt_endereco.getText().toString();
        mCli.numero = txt_numero.getText().toString();
        mCli.complemento = txt_complemento.getText().toString();
        mCli.fone = txt_fone.getText().toString();
        mCli.nome = txt_nome.getText().toString();
        mCli.razaoSocial = txt_razao.getText().toString();
        mCli.foto = "";
        mCli.cnpj = txt_cnpj.getText().toString();
        mCli.ie = txt_ie.getText().toString();
        mCli.bairro = txt_bairro.getText().toString();
        mCli.observacoes = txt_obs.getText().toString();

        // The ids are taken from the spinner text at save time; validaCadastro has already
        // required both to be above 0.
        mCli.codigoCidade = getCidade();
        mCli.codigoRota = getRota();

        mCli.cep = txt_cep.getText().toString();

        mCli.save();

        // Both customer caches are invalidated after the write, as deleteCliente also does after a
        // delete.
        MacrosCache.getInstance().invalidateClientes();
        MacrosCache.getInstance().invalidateClientesCidade();

        // The host decides what happens next; this fragment does not close itself.
        if (mListener != null) mListener.onNovoClienteOK();
    }

    /**
     * Copies mCli into the text fields; the spinner positions are derived from the stored ids
     * through mListRotas and mListCidades.
     */
    private void loadCliente() {
        txt_cel.setText(mCli.celular);
        txt_contato.setText(mCli.contato);
        txt_email.setText(mCli.email);
        txt_endereco.setText(mCli.endereco);
        txt_numero.setText(mCli.numero);
        txt_complemento.setText(mCli.complemento);
        txt_cep.setText(mCli.cep);
        txt_fone.setText(mCli.fone);
        txt_nome.setText(mCli.nome);
        txt_razao.setText(mCli.razaoSocial);
        txt_cnpj.setText(mCli.cnpj);
        txt_ie.setText(mCli.ie);
        txt_bairro.setText(mCli.bairro);
        txt_obs.setText(mCli.observacoes);

        cmb_rota.setSelection(getPosicaoRota(mCli.codigoRota));
        cmb_municipio.setSelection(getPosicaoMunicipio(mCli.codigoCidade));
    }

    /**
     * Linear search for the index of the route with this id. When none matches, the loop runs to
     * the end and the result equals the number of routes. Example: routes with ids 4, 9, 2 and
     * codigoRota 9 give position 1.
     */
    private int getPosicaoRota(long codigoRota) {
        int i = 0;
        for (Rota r : mListRotas) {
            if (r.getId() == codigoRota) break;
            i++;
        }
        return i;
    }

    /**
     * Same search over mListCidades by city id.
     */
    private int getPosicaoMunicipio(long codigoCidade) {
        int i = 0;
        for (Cidade c : mListCidades) {
            if (c.getId() == codigoCidade) break;
            i++;
        }
        return i;
    }

    /**
     * With no customer loaded nothing is deleted, but the host is still notified, just as after a
     * delete.
     */
    private void deleteCliente() {
        if (mCli != null) {
            mCli.delete();

            MacrosCache.getInstance().invalidateClientes();
            MacrosCache.getInstance().invalidateClientesCidade();
        }

        if (mListener != null) mListener.onNovoClienteOK();
    }
}
