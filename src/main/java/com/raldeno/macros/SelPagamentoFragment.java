/*
 * Lists the payment options (PrePagamento) the user may pick, loaded off the main thread by
 * AsyncPrePagamentoLoader and shown in a RecyclerView whose search box filters by description.
 * onCreateView shows a progress bar and starts the loader; onLoadFinished builds the adapter,
 * stops the progress bar and reveals the list. The loader takes the options from MacrosCache, or
 * from the database when the cache is empty, storing the result in the cache. It then narrows them
 * by the sale's value and, when the sale's customer is found, by that customer's payment mode and
 * CPF/CNPJ. The host's listener is handed to the adapter.
 */
package com.raldeno.macros;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.adapter.PrePagamentoRecyclerViewAdapter;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.PrePagamento;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.ui.DividerItemDecoration;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.orm.query.Select;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class SelPagamentoFragment extends Fragment implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<List<PrePagamento>> {

    /**
     * Records which of the list or the progress view is visible, so setListShown can ignore a call
     * that asks for the current state.
     */
    private boolean mListShown;
    private PrePagamentoRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mListContainer;
    private View mProgressContainer;
    /**
     * Full, unfiltered result of the last load, or null until the first load finishes; search
     * filters this list, so clearing the query shows every item again.
     */
    private List<PrePagamento> mListPrePagamentos;
    private OnListFragmentInteractionListener mListener;
    /**
     * Sale being paid, or null when the screen only lists payment options; it changes the title
     * and whether the loader filters at all.
     */
    private Venda mVnd;
    private SmoothProgressBar mPgrbar = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SelPagamentoFragment() {
    }

    public static SelPagamentoFragment newInstance(Venda vnd) {
        SelPagamentoFragment fragment = new SelPagamentoFragment();
        fragment.mVnd = vnd;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes, so mVnd, held only in a field, survives.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagamento_list, container, false);

        mListContainer = view.findViewById(R.id.list_container_id);
        mProgressContainer = view.findViewById(R.id.progress_container_id);
        mPgrbar = (SmoothProgressBar) view.findViewById(R.id.pgr_load_items);
        // Marked as shown first, so the setListShown(false) below is not skipped by its
        // equal-state check and the progress container becomes visible.
        mListShown = true;

        // Set the adapter
        Context context = view.getContext();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        mPgrbar.progressiveStart();
        setListShown(false);
        // initLoader reuses an existing loader with this id and calls onCreateLoader only when
        // none exists; the RecyclerView's resource id serves as the loader id.
        getLoaderManager().initLoader(R.id.list, null, this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem;
        SearchView searchView;

        inflater.inflate(R.menu.menu_list_pagamentos, menu);

        searchItem = menu.findItem(R.id.mnu_search);
        // The menu must give mnu_search an androidx SearchView as its action view, or this cast
        // throws.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Pesquisar ...");
        searchView.setOnQueryTextListener(this);
    }

    /**
     * Swaps the progress container and the list container, fading them when animate is true. The
     * list becomes INVISIBLE rather than GONE, so it keeps its layout space while hidden.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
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
    public boolean onQueryTextChange(String newText) {
        // The list and its adapter come with the first load, so typing before then changes nothing.
        if (mListPrePagamentos != null) {
            final List<PrePagamento> filteredModelList = filter(mListPrePagamentos, newText);
            mAdapter.animateTo(filteredModelList);
            mRecyclerView.scrollToPosition(0);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView's default; filtering already
        // happens on each text change.
        return false;
    }

    /**
     * Case-insensitive substring match on descricao that keeps the input order. An empty query
     * matches every item, and "che" matches "CHEQUE 30 DIAS".
     */
    private List<PrePagamento> filter(List<PrePagamento> models, String query) {
        query = query.toLowerCase();

        final List<PrePagamento> filteredModelList = new ArrayList<>();
        for (PrePagamento model : models) {
            final String text = model.descricao.toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        MacrosFragment mf = (MacrosFragment) getActivity();
        mf.setActiveFragment(R.layout.fragment_pagamento_list);
        // The title depends on whether a sale was given; mVnd is passed to the host in both cases,
        // null included.
        if (mVnd == null) {
            mf.setTitulo("Macros > Pagamentos");
        } else {
            mf.setTitulo("Macros > Selecione a forma de pagamento");
        }
        mf.setVenda(mVnd);
        mf.showFAB(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public Loader<List<PrePagamento>> onCreateLoader(int id, Bundle args) {
        // The loader gets the sale held in mVnd at this moment; assigning mVnd later does not
        // reach a loader that already exists.
        return new AsyncPrePagamentoLoader(getActivity(), mVnd);
    }

    @Override
    public void onLoadFinished(Loader<List<PrePagamento>> loader, List<PrePagamento> data) {
        mListPrePagamentos = data;

        // A new adapter is built for each delivered result and handed the host's listener.
        mAdapter = new PrePagamentoRecyclerViewAdapter(mListPrePagamentos, mListener);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(mListPrePagamentos);
        mAdapter.notifyDataSetChanged();

        mPgrbar.progressiveStop();
        mPgrbar.setVisibility(View.GONE);

        // Fades only when the fragment is resumed; a delivery before that swaps the views without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PrePagamento>> loader) {
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps its last result in mPag and follows the AsyncTaskLoader start, stop and reset cycle;
     * releasing a result means clearing its list.
     */
    private static class AsyncPrePagamentoLoader  extends AsyncTaskLoader<List<PrePagamento>> {

        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        private List<PrePagamento> mPag;
        private Venda mVnd;
        private final Cliente mCli;

        public AsyncPrePagamentoLoader(Context context, Venda vnd) {
            super(context);
            mVnd = vnd;
            // The customer is looked up once, here, on the thread that calls onCreateLoader rather
            // than in loadInBackground. With no sale there is no customer and so no customer
            // filter.
            mCli = vnd != null ? Cliente.findById(Cliente.class, vnd.idCliente) : null;
        }

        @Override
        public List<PrePagamento> loadInBackground() {
            // The cache is checked first; the query runs only when the cache holds no list, and
            // its result is then put into the cache.
            List<PrePagamento> lPp = MacrosCache.getInstance().getPrePagamentos();
            if (lPp == null) {
                lPp = Select.from(PrePagamento.class).orderBy("descricao").list();
                MacrosCache.getInstance().setPrePagamentos(lPp);
            }
            // With no stored options, a single placeholder of type Dinheiro with minimum 0 is used
            // instead, so it passes the customer filters below.
            if (lPp == null || lPp.size() <= 0) {
                PrePagamento pp = new PrePagamento(0, "SEM DADOS DE PAGAMENTO", Enums.TipoPrePagamento.Dinheiro, 0);
                if (lPp == null) {
                    lPp = new ArrayList<>();
                }
                lPp.add(0, pp);
            }
            // The result is a new list, separate from the cached one, so clearing it in
            // onReleaseResources leaves the cache's list untouched.
            List<PrePagamento> pag = new ArrayList<>();
            for (PrePagamento pp : lPp) {
                // Options whose minimum exceeds the sale value are dropped. Example: a sale of
                // 80.00 hides an option with valorMinimo 100.00 but keeps one with 50.00.
                if (mVnd != null && mVnd.valor < pp.valorMinimo) continue;
                if (mCli != null) {
                    // Each customer mode allows a wider set of types: DinheiroCartao allows
                    // Dinheiro and Bonificacao, Cheque adds Cheque, and Boleto adds Boleto. A mode
                    // with no case here, such as Duplicata, allows every type.
                    switch (mCli.pagamento) {
                        case DinheiroCartao:
                            if (pp.tipo != Enums.TipoPrePagamento.Dinheiro && pp.tipo != Enums.TipoPrePagamento.Bonificacao) continue;
                            break;

                        case Cheque:
                            if (pp.tipo != Enums.TipoPrePagamento.Dinheiro && pp.tipo != Enums.TipoPrePagamento.Cheque && pp.tipo != Enums.TipoPrePagamento.Bonificacao) continue;
                            break;

                        case Boleto:
                            if (pp.tipo != Enums.TipoPrePagamento.Dinheiro && pp.tipo != Enums.TipoPrePagamento.Cheque && pp.tipo != Enums.TipoPrePagamento.Boleto && pp.tipo != Enums.TipoPrePagamento.Bonificacao) continue;
                            break;
                    }
                    // Boleto and Duplicata options also need a CPF/CNPJ that Utils.isValidCpfCnpj
                    // accepts; without one they are hidden whatever the customer's mode.
                    if ((pp.tipo == Enums.TipoPrePagamento.Boleto || pp.tipo == Enums.TipoPrePagamento.Duplicata) && !Utils.isValidCpfCnpj(mCli.cnpj)) continue;
                }
                pag.add(pp);
            }

            return pag;
        }

        @Override
        public void deliverResult(List<PrePagamento> data) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                if (data != null) {
                    onReleaseResources(data);
                }
            }
            // mPag keeps the latest result, so onStartLoading can deliver it again without a new
            // load.
            List<PrePagamento> oldApps = mPag;
            mPag = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            // At this point we can release the resources associated with 'oldApps'
            // if needed; now that the new result is delivered we know that it is no
            // longer in use.
            if (oldApps != null && oldApps != data) {
                onReleaseResources(oldApps);
            }
        }

        /**
         * Delivers any held result at once, then starts a fresh load when the content changed,
         * nothing is held yet, or mLastConfig reports a configuration change.
         */
        @Override protected void onStartLoading() {
            if (mPag != null) {
                deliverResult(mPag);
            }

            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            if (takeContentChanged() || mPag == null || configChange) {
                forceLoad();
            }
        }

        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override public void onCanceled(List<PrePagamento> data) {
            super.onCanceled(data);

            onReleaseResources(data);
        }

        @Override protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'mPag'.
            if (mPag != null) {
                onReleaseResources(mPag);
                mPag = null;
            }
        }

        /**
         * The list is cleared in place, so anything else that holds the same list reference also
         * sees it become empty.
         */
        protected void onReleaseResources(List<PrePagamento> data) {
            if (data != null) data.clear();
        }

    }
}
