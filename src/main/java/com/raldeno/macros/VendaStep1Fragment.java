/*
 * Shows and edits the item list of one sale (Venda) for a chosen customer. It creates and saves a
 * new sale, or reopens an existing one, and loads the sale's items in the background through a
 * Loader that reads from MacrosCache or the database. Each load rebuilds the list adapter and
 * recomputes the sale's item count, value and price difference, saving them on the sale record.
 * Item edits come back through the ItemVendaUICallbacks methods, which reload the list. Save and
 * cancel are reported to the host activity through OnVendaStep1FIL.
 */
package com.raldeno.macros;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.adapter.ItemVendaRecyclerViewAdapter;
import com.raldeno.macros.interfaces.ItemVendaUICallbacks;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnItemVendaLongClick;
import com.raldeno.macros.interfaces.OnVendaStep1FIL;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.ui.DividerItemDecoration;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.google.android.material.snackbar.Snackbar;
import com.orm.query.Condition;
import com.orm.query.Select;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//
// * A fragment representing the items of a sale.
// * <p />
// * Activities containing this fragment MUST implement the
// * OnVendaStep1FIL interface.
//
public class VendaStep1Fragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<ItemVenda>>,
        OnItemVendaLongClick,
        ItemVendaUICallbacks
{
    /**
     * Database ids of the customer and sale; idCliente is 0 when no customer was given.
     */
    private long idCliente;
    private long idVenda;
    /**
     * The sale being edited; header, totals, stock choice and cancel all write to this object and
     * persist it with save().
     */
    private Venda mVnd;
    private Cliente mCli;

    // The RecyclerView
    private RecyclerView mRecyclerview;
    // The Adapter which will be used to populate the RecyclerView with Views.
    private ItemVendaRecyclerViewAdapter mAdapter;

    /**
     * Latest list delivered by the loader; null until the first load finishes, which totals and
     * saving treat as an empty sale.
     */
    private List<ItemVenda> mListItensVenda;

    private TextView lbl_codigo_cliente;
    private TextView lbl_nome_cliente;
    private TextView lbl_tipo_cliente;
    private TextView lbl_pagamento_cliente;
    private TextView lbl_estoque;
    private TextView lbl_total;

    /**
     * Indeterminate bar, started in onStart and stopped and hidden once the first load result
     * arrives.
     */
    private SmoothProgressBar mPgrbar = null;

    /**
     * Host callbacks, set in onAttach and cleared in onDetach, so every use checks for null.
     */
    private OnVendaStep1FIL mListener;

    private View mContent;
    /**
     * The progress container
     */
    private View mProgressContainer;
    /**
     * The list container
     */
    private View mListContainer;
    /**
     * Whether or not the list has been shown
     */
    private boolean mListShown;

    public VendaStep1Fragment() {
        super();
    }

    /**
     * A null vnd starts a new sale that is saved at once so it has an id for its items; otherwise
     * the given sale is reused and its customer looked up by vnd.idCliente. Values are set on
     * fields, not in arguments, so they rely on the retained instance to survive recreation.
     */
    public static VendaStep1Fragment newInstance(Cliente cli, Venda vnd, int estoque, int faixa) {
        VendaStep1Fragment fragment = new VendaStep1Fragment();

        if (vnd == null) {
            fragment.idCliente = (cli != null ? cli.getId() : 0);

            fragment.mVnd = new Venda();
            fragment.mVnd.data = new Date();
            // Epoch dates stand for transmission, remote and invoice dates that are not yet known.
            fragment.mVnd.dataTransmissao = new Date(0);
            fragment.mVnd.dataRemota = new Date(0);
            fragment.mVnd.dataNotaFiscal = new Date(0);
            fragment.mVnd.faixaPreco = faixa;

            fragment.mCli = cli;
            fragment.mVnd.idCliente = (cli != null ? cli.getId() : 0);
            // A customer with no positive code gets its negated id, e.g. codigo 0 and id 42 give
            // -42; no customer gives 0.
            fragment.mVnd.codigoCliente = (cli != null ? (cli.codigo > 0 ? cli.codigo : cli.getId() * -1)  : 0);
            fragment.mVnd.nomeCliente = (cli != null ? cli.nome : "<DESCONHECIDO>" );
            fragment.mVnd.razaoCliente = (cli != null ? cli.razaoSocial: "<DESCONHECIDO>" );
            fragment.mVnd.codigoRota = (cli != null ? cli.codigoRota : 0);
            fragment.mVnd.codigoCidade = (cli != null ? cli.codigoCidade: 0);
            // Only 0 selects the local stock; any other value selects the head-office (Matriz)
            // stock.
            fragment.mVnd.estoque = (estoque   == 0 ? Enums.EstoqueVenda.Local : Enums.EstoqueVenda.Matriz);

            fragment.mVnd.qtdeItens = 0;
            fragment.mVnd.situacao = Enums.SituacaoVenda.EmLancamento;
            fragment.mVnd.valor = 0.0;
            // The save assigns the id that the item loader and idVenda depend on.
            fragment.mVnd.save();
            fragment.idVenda = fragment.mVnd.getId();
        }
        else {
            fragment.idVenda = vnd.getId();
            fragment.idCliente = vnd.idCliente;
            fragment.mVnd = vnd;
            fragment.mCli = Cliente.findById(Cliente.class, vnd.idCliente);
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps mVnd, mCli and the ids across configuration changes, since
        // they are not stored in the saved state Bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContent = inflater.inflate(R.layout.fragment_venda_step1, container, false);
        return mContent;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up on every start from the retained content view, and mListShown is
        // reset so the progress container is shown until the load finishes.
        mListContainer = mContent.findViewById(R.id.list_container_id);
        mProgressContainer = mContent.findViewById(R.id.progress_container_id);
        mPgrbar = (SmoothProgressBar) mContent.findViewById(R.id.pgr_load_items);
        mListShown = false;

        lbl_codigo_cliente = (TextView) mContent.findViewById(R.id.lbl_nvnd_codigo_cliente);
        lbl_tipo_cliente = (TextView) mContent.findViewById(R.id.lbl_nvnd_tipo_cliente);
        lbl_pagamento_cliente = (TextView) mContent.findViewById(R.id.lbl_nvnd_tpag_cliente);
        lbl_nome_cliente = (TextView) mContent.findViewById(R.id.lbl_nvnd_nome_cliente);
        lbl_estoque = (TextView) mContent.findViewById(R.id.lbl_nvnd_estoque_venda);
        lbl_total = (TextView) mContent.findViewById(R.id.lbl_nvnd_total_itensvenda);

        Context context = mContent.getContext();
        mRecyclerview = (RecyclerView) mContent.findViewById(R.id.list);
        mRecyclerview.setHasFixedSize(true);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(context));
        // onStart runs again on the same view when the app returns, so the divider is added once.
        if (mRecyclerview.getItemDecorationCount() == 0)
            mRecyclerview.addItemDecoration(new DividerItemDecoration(getActivity()));

        mPgrbar.progressiveStart();
        setListShown(false);

        // Without a sale the host is asked to leave step 1 and no loader is started.
        if (mVnd == null) {
            if (mListener != null) {
                mListener.onCancelaVendaStep1();
                return;
            }
        }

        // Fills the header and sets percentualRota before items are loaded.
        cabecalhoVenda();

        // initLoader reuses an existing loader for this id, so its last result can be redelivered
        // without a new query.
        getLoaderManager().initLoader(R.id.list, null, this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_venda_step1, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_alterar_estoque: alteraEstoque(); break;
            case R.id.action_save_venda: salvaStep1();  break;
            case R.id.action_delete_venda: askCancelaVenda(); break;
        }
        // Returning false for every item, handled or not, lets the host also see the selection.
        return false;
    }

    /**
     * Changes only the sale in memory and the label; the choice is persisted by the next save,
     * which totalizaVenda or salvaStep1 performs.
     */
    private void alteraEstoque() {
        final String[] estoques = {"Estoque local", "Estoque da matriz"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Selecione o estoque");
        builder.setIcon(R.drawable.ic_format_list_bulleted_black_24dp);

        builder.setItems(estoques, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // The choice is decided from the label text, so index 0 (local) and index 1 (head
                // office) must keep those words.
                if (estoques[item].contains("local")) {
                    mVnd.estoque = Enums.EstoqueVenda.Local;
                    lbl_estoque.setText(String.format("Estoque local (%s)", sharedPref.getString("estoque_local", "<Não definido>")));
                    lbl_estoque.setTextColor(Color.rgb(0,155,0));
                }
                else {
                    mVnd.estoque = Enums.EstoqueVenda.Matriz;
                    lbl_estoque.setText(String.format("Estoque matriz (%s)", sharedPref.getString("estoque_matriz", "<Não definido>")));
                    lbl_estoque.setTextColor(Color.BLUE);
                }
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * A sale is only saved and handed on when at least one item was loaded; otherwise a Snackbar
     * says no items were entered.
     */
    private void salvaStep1() {
        if (mListItensVenda != null  &&  mListItensVenda.size() > 0) {
            mVnd.save();
            if (mListener != null)
                mListener.onSaveVendaStep1(mVnd);
        }
        else
            Snackbar.make(mContent, "Não há itens lançados nesta venda", Snackbar.LENGTH_SHORT).show();
    }

    private void askCancelaVenda() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirma o cancelamento ?");
        builder.setMessage("Tem certeza de que deseja cancelar esta venda ?\n\nEsta ação não poderá ser desfeita. Deseja continuar ?");
        builder.setIcon(R.drawable.ic_delete_black_24dp);
        builder.setNegativeButton("Manter a venda", null);
        // Cancelling marks the sale Cancelada instead of deleting it, and invalidates the cached
        // items so no stale list for it is served.
        builder.setPositiveButton("Sim, cancelar a venda", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mVnd.situacao = Enums.SituacaoVenda.Cancelada;
                mVnd.save();
                MacrosCache.getInstance().invalidateItensVenda();
                if (mListener != null)
                    mListener.onCancelaVendaStep1();
            }
        });
        builder.show();
    }

    /**
     * Writes the customer header and the stock label, computes the sale's route percentage, then
     * refreshes totals.
     */
    private void cabecalhoVenda() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        if (mCli != null) {
            // Pads the customer code to three digits, e.g. 7 becomes "007".
            lbl_codigo_cliente.setText(String.format(Locale.FRANCE, "%03d", mCli.codigo));
            lbl_nome_cliente.setText(mCli.nome);
            lbl_tipo_cliente.setText(mCli.pv_DescricaoTipo());
            lbl_pagamento_cliente.setText(mCli.pv_Pagamento());

            Rota r = Rota.findById(Rota.class, mCli.codigoRota);
            // The route percentage comes from the customer's route (0 if the route is not found);
            // non-contributing customers add a preference value, e.g. route 5.0 plus preference
            // 2.5 gives 7.5.
            mVnd.percentualRota = (r != null ? r.percentual : 0.0);
            if (mCli.isNaoContribuinte())
                mVnd.percentualRota += sharedPref.getFloat("percentual_ad_ncontrib", 0.0f);
        }
        else {
            lbl_codigo_cliente.setText(String.format(Locale.FRANCE, "%03d", 0));
            lbl_nome_cliente.setText(String.format("<%s>", "CLIENTE NÃO IDENTIFICADO"));
            lbl_tipo_cliente.setText("");
            lbl_pagamento_cliente.setText("");
            mVnd.percentualRota = 0.0;
        }

        if (mVnd.estoque == Enums.EstoqueVenda.Local) {
            lbl_estoque.setText(String.format("Estoque local (%s)", sharedPref.getString("estoque_local", "<Não definido>")));
            lbl_estoque.setTextColor(Color.rgb(0,155,0));
        }
        else {
            lbl_estoque.setText(String.format("Estoque matriz (%s)", sharedPref.getString("estoque_matriz", "<Não definido>")));
            lbl_estoque.setTextColor(Color.BLUE);
        }

        totalizaVenda();
    }
    /**
     * Sums every item's total value and its quantity times unit difference, stores count, value
     * and difference on the sale and saves it. E.g. items with qtde 3, diferenca 0.5 and qtde 2,
     * diferenca -1 give diferenca 1.5 - 2 = -0.5.
     */
    private void totalizaVenda() {
        // An empty or not yet loaded list only shows the zero-total text and leaves the sale's
        // stored totals as they were.
        if (mListItensVenda == null  ||  mListItensVenda.size() == 0){
            lbl_total.setText(R.string.total_venda_zerado);
            return;
        }

        double totalValorItens = 0.0;
        double totalDiferenca = 0.0;
        for(ItemVenda iv : mListItensVenda) {
            totalValorItens += iv.pv_ValorTotal();
            totalDiferenca += (iv.qtde * iv.diferenca);
        }

        if (mVnd != null) {
            mVnd.qtdeItens = mListItensVenda.size();
            mVnd.valor = totalValorItens;
            mVnd.diferenca = totalDiferenca;
            mVnd.save();
        }

        // Grouping and two decimals follow the default locale, e.g. 1234.5 shows as 1,234.50 under
        // an English locale.
        DecimalFormat df = new DecimalFormat("#,##0.00");

        lbl_total.setText(String.format(Locale.FRANCE,
                "Itens do pedido :: %d :: R$ %s",
                mListItensVenda.size(),
                df.format(totalValorItens)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement OnVendaStep1FIL, or this cast throws ClassCastException.
        mListener = (OnVendaStep1FIL) context;
     }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must also implement MacrosFragment; it receives the active layout,
        // title, current sale and FAB state.
        MacrosFragment activity = (MacrosFragment) getActivity();
        activity.setActiveFragment(R.layout.fragment_venda_step1);
        activity.setTitulo("Macros > Venda [" + (mVnd != null ? mVnd.nomeCliente : "DESCONHECIDO") + "]");
        activity.setVenda(mVnd);
        activity.showFAB(true);

        // Restarting discards any earlier result so returning to the screen rereads the items; the
        // totals below use the previous list until the new one arrives.
        getLoaderManager().restartLoader(R.id.list, null, this);

        totalizaVenda();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * Switches between the progress and list containers, doing nothing if the requested state is
     * already shown; the list is made INVISIBLE rather than GONE so it keeps its layout space.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        }
        else {
            if (animate) {
                mProgressContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public Loader<List<ItemVenda>> onCreateLoader(int id, Bundle args) {
        // The loader captures the current sale; a restart creates a new loader from whatever mVnd
        // holds then.
        return new AsyncItemVendaLoader(getActivity(), mVnd);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<ItemVenda>> loader, List<ItemVenda> data) {
        // A new adapter is built on each result, so edits in a previous adapter do not carry over.
        mListItensVenda = data;

        mAdapter = new ItemVendaRecyclerViewAdapter(mListItensVenda, this);
        mRecyclerview.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mPgrbar.progressiveStop();
        mPgrbar.setVisibility(View.GONE);

        // Fades only when the screen is resumed; a result delivered earlier switches views without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        totalizaVenda();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<ItemVenda>> loader) {
        // The loader's list is about to be cleared, so the adapter drops its reference to it
        // first.
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void itemVendaLongClick(ItemVenda iv) {
        alteraItem(iv);
    }

    private void alteraItem(ItemVenda iv) {
        // Opens the item editor for the long-clicked item; it reports back through itemChanged or
        // itemDeleted.
        new ItemVendaUI(mVnd, mContent, (AppCompatActivity) getActivity(), this).editItem(iv);
    }

    @Override
    public void itemDeleted(ItemVenda iv) {
        // Each item callback reloads the list and recomputes totals; onLoadFinished totals again
        // once the fresh list arrives.
        getLoaderManager().restartLoader(R.id.list, null, this);
        totalizaVenda();
    }

    @Override
    public void itemChanged(ItemVenda iv) {
        getLoaderManager().restartLoader(R.id.list, null, this);
        totalizaVenda();
    }

    @Override
    public void itemAdded(ItemVenda iv) {
        getLoaderManager().restartLoader(R.id.list, null, this);
        totalizaVenda();
    }


    /**
     * Loads one sale's items off the main thread, keeps the last result to redeliver on restart,
     * and empties lists it replaces or drops.
     */
    private static class AsyncItemVendaLoader extends AsyncTaskLoader<List<ItemVenda>> {
        private List<ItemVenda> mItens;
        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        private final Venda mVnd;

        AsyncItemVendaLoader(Context context, Venda vnd) {
            super(context);
            mVnd = vnd;
        }

        @Override
        public List<ItemVenda> loadInBackground() {
            // With no sale the result is an empty list rather than a query.
            if (mVnd == null )
                return new ArrayList<>();

            List<ItemVenda> itens;
            List<ItemVenda> cacheItens = MacrosCache.getInstance().getItensVenda(mVnd.getId());
            if (cacheItens == null) {
                // On a cache miss the items are queried by id_venda in id order, and a separate
                // copy is cached so clearing the returned list leaves the cache intact.
                itens = Select.from(ItemVenda.class).where(Condition.prop("id_venda").eq(mVnd.getId())).orderBy("id").list();
                List<ItemVenda> localItens = new ArrayList<>();
                localItens.addAll(itens);
                MacrosCache.getInstance().setItensVenda(localItens, mVnd.getId());
            }
            else {
                // On a cache hit the cached list is copied rather than returned, so clearing
                // the result later leaves the cache intact.
                itens = new ArrayList<>();
                itens.addAll(cacheItens);
            }
            return itens;
        }

        @Override
        public void deliverResult(List<ItemVenda> data) {
            // A result arriving after reset is emptied right away.
            if (isReset() && data != null)
                onReleaseResources(data);

            List<ItemVenda> oldData = mItens;
            mItens = data;

            // The new list is delivered before the old one is emptied, so the receiver already
            // holds the new list when the old one is cleared.
            if (isStarted())
                super.deliverResult(data);

            if (oldData != null && oldData != data)
                onReleaseResources(oldData);
        }

        @Override
        protected void onStartLoading() {
            // A kept result is shown at once; a fresh load runs only if content changed, nothing
            // was kept, or the resource configuration reports a change.
            if (mItens != null)
                deliverResult(mItens);

            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());
            if (takeContentChanged() || mItens == null || configChange)
                forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any running load; its result then goes to onCanceled and is
            // emptied.
            cancelLoad();
        }

        @Override
        public void onCanceled(List<ItemVenda> data) {
            super.onCanceled(data);
            onReleaseResources(data);
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mItens != null) {
                onReleaseResources(mItens);
                mItens = null;
            }
        }

        /**
         * Releasing a list means clearing its contents, which also empties it for any holder still
         * referencing it.
         */
        void onReleaseResources(List<ItemVenda> data) {
            if (data != null) {
                data.clear();
            }
        }
    }
}
