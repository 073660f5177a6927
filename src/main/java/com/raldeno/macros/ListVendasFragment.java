/*
 * Lists sales in a RecyclerView, loading them off the main thread through the nested
 * AsyncTaskLoader, which queries every sale newest first. onCreateView builds the views, shows the
 * progress container and starts the loader; onLoadFinished stores the result in mListVendas,
 * builds a new adapter and reveals the list. Search text, the city and route filter dialogs and
 * the two sort menu items each derive a list from mListVendas and pass it to the adapter's
 * animateTo. Filters leave mListVendas unchanged, while sorting reorders it in place. The host
 * activity is cast to OnListFragmentInteractionListener in onAttach and to MacrosFragment in
 * onResume.
 */
package com.raldeno.macros;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.adapter.VendasRecyclerViewAdapter;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.ui.DividerItemDecoration;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.google.android.material.snackbar.Snackbar;
import com.orm.query.Select;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListVendasFragment extends Fragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<Venda>> {
    /**
     * Full loaded list and the source for every filter, so a new filter starts again from all
     * sales instead of narrowing the previous one; null until the first load finishes.
     */
    private List<Venda> mListVendas;
    /**
     * Lets setListShown skip a call that would not change which container is visible.
     */
    private boolean mListShown;

    /**
     * Host activity cast in onAttach; handed to each adapter built in onLoadFinished and set to
     * null in cleanFragment.
     */
    private OnListFragmentInteractionListener mListener;

    private View mContent;
    private View mListContainer;
    private View mProgressContainer;
    private RecyclerView mRecyclerView;
    private VendasRecyclerViewAdapter mAdapter;
    /**
     * Indeterminate bar started in onCreateView and stopped and hidden once data arrives in
     * onLoadFinished.
     */
    private SmoothProgressBar mPgrbar = null;

    public static ListVendasFragment newInstance() {
        ListVendasFragment fragment = new ListVendasFragment();
        return fragment;
    }

    /**
     * Mandatory constructor for instantiating the Fragment
     */
    public ListVendasFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // The instance, and with it mListVendas, survives configuration changes while the view is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContent = inflater.inflate(R.layout.fragment_venda_list, container, false);

        mListContainer = mContent.findViewById(R.id.list_container_id);
        mProgressContainer = mContent.findViewById(R.id.progress_container_id);
        mPgrbar = (SmoothProgressBar) mContent.findViewById(R.id.pgr_load_items);

        // Starts as true so that the setListShown(false) below is not skipped and actually swaps
        // to the progress container.
        mListShown = true;

        Context context = mContent.getContext();
        mRecyclerView = (RecyclerView) mContent.findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        mPgrbar.progressiveStart();

        setListShown(false);
        // The loader id must match the one passed to destroyLoader in cleanFragment; if a loader
        // with this id already exists, initLoader reuses it instead of creating another.
        getLoaderManager().initLoader(R.id.list, null, this);

        return mContent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu resource supplies the search item and the filter and sort items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_list_vendas, menu);

        MenuItem menuItem = menu.findItem(R.id.mnu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint("Pesquisar ...");
        // Every keystroke reaches onQueryTextChange, so filtering is live while typing.
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.mnu_filter_cidade:
                showFilterDialogCidade();
                return true;

            case R.id.mnu_filter_rota:
                showFilterDialogRota();
                return true;

            case R.id.mnu_filter_ord1:
                // Code 0 sorts by date; any other code sorts by sale number.
                ordenaVendas(0);
                item.setChecked(true);
                return true;

            case R.id.mnu_filter_ord2:
                ordenaVendas(1);
                item.setChecked(true);
                return true;

            default:
                // Unhandled items return false so another handler can still process them.
                return false;
        }
    }

    /**
     * Swaps between the progress and list containers, optionally with fade animations; returns at
     * once when the requested state is already current, so repeated calls replay no animation.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils
                        .loadAnimation(getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's layout space while the progress
            // container is shown.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it.
     *
     * @param shown True if the list is being shown, false if the progress
     *              indicator is being shown.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Sorts mListVendas in place and shows the whole sorted list, so any active search or filter
     * is replaced by all sales. With no data loaded it only scrolls.
     */
    private void ordenaVendas(int codigo) {
        if (mListVendas != null) {
            Collections.sort(mListVendas, new VendaComparator(codigo));
            mAdapter.animateTo(mListVendas);
        }

        mRecyclerView.scrollToPosition(0);
    }

    /**
     * One database lookup per distinct city code, since the map key blocks repeats; sales in
     * cities 5, 5 and 7 make two findById calls and return two cities sorted by name. Returns an
     * empty list when nothing is loaded.
     */
    private List<Cidade> getCidadesVendas() {
        Map<Long, Cidade> cidadesUnicas = new HashMap<>();
        List<Cidade> listaCidades;

        if (mListVendas != null) {
            for (Venda venda : mListVendas) {
                if (!cidadesUnicas.containsKey(venda.codigoCidade)) {
                    Cidade cidade = Cidade.findById(Cidade.class, venda.codigoCidade);
                    cidadesUnicas.put(venda.codigoCidade, cidade);
                }
            }
        }

        listaCidades = new ArrayList<>(cidadesUnicas.values());
        Collections.sort(listaCidades, new CidadeComparator());

        return listaCidades;
    }

    private void showFilterDialogCidade() {
        final List<Cidade> listaCidades = getCidadesVendas();

        // No loaded sales means no cities, so a message is shown instead of an empty dialog.
        if (listaCidades.size() <= 0) {
            Snackbar.make(mContent, "Não há vendas para filtragem", Snackbar.LENGTH_LONG).show();
            return;
        }

        final ArrayAdapter<String> adpCity = new ArrayAdapter<> (getActivity(),
                android.R.layout.select_dialog_singlechoice);

        for (Cidade cidade : listaCidades) {
            // The adapter holds names only; the click handler maps the chosen name back to a city
            // id.
            adpCity.add(cidade.nome);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_map_black_24dp);
        builder.setTitle("Selecione a cidade");

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adpCity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                long idCidade = 0;
                List<Venda> listaFiltrada;

                String selectedCity = adpCity.getItem(item);
                // Matching is by name and stops at the first hit, so if two cities share a name
                // the first in sorted order supplies the id.
                for (Cidade cidade : listaCidades) {
                    if (cidade.nome.equals(selectedCity)) {
                        idCidade = cidade.getId();
                        break;
                    }
                }

                // idCidade stays 0 when no name matches, and then the list is left as it was.
                if (idCidade > 0) {
                    listaFiltrada = new ArrayList<> ();

                    // Reads from the full mListVendas, not from the adapter's current list, so an
                    // earlier search does not narrow this result.
                    for (Venda venda : mListVendas) {
                        if (venda.codigoCidade == idCidade) {
                            listaFiltrada.add(venda);
                        }
                    }

                    mAdapter.animateTo(listaFiltrada);
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });

        builder.show();
    }

    /**
     * Same approach as getCidadesVendas, keyed by route code and sorted by description.
     */
    private List<Rota> getRotasVendas() {
        Map<Long, Rota> rotasUnicas = new HashMap<>();
        List<Rota> listaRotas;

        if (mListVendas != null) {
            for (Venda venda : mListVendas) {
                if (!rotasUnicas.containsKey(venda.codigoRota)) {
                    Rota rota = Rota.findById(Rota.class, venda.codigoRota);
                    rotasUnicas.put(venda.codigoRota, rota);
                }
            }
        }

        listaRotas = new ArrayList<>(rotasUnicas.values());
        Collections.sort(listaRotas, new RotaComparator());

        return listaRotas;
    }

    private void showFilterDialogRota() {
        final List<Rota> listaRotas = getRotasVendas();

        if (listaRotas.size() <= 0) {
            Snackbar.make(mContent, "Não há vendas para filtragem", Snackbar.LENGTH_LONG).show();
            return;
        }

        final ArrayAdapter<String> adpRoute = new ArrayAdapter<> (getActivity(),
                android.R.layout.select_dialog_singlechoice);

        for (Rota rota : listaRotas) {
            adpRoute.add(rota.descricao);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_collections_bookmark_black_24dp);
        builder.setTitle("Selecione a rota");

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adpRoute, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                long selectedRoute = 0;
                List<Venda> listaFiltrada;

                String selectedItem = adpRoute.getItem(position);
                // As in the city dialog, the first route whose description equals the chosen text
                // wins; selectedRoute stays 0 when none does.
                for (Rota rota : listaRotas) {
                    if (rota.descricao.equals(selectedItem)) {
                        selectedRoute = rota.getId();
                        break;
                    }
                }

                if (selectedRoute > 0) {
                    listaFiltrada = new ArrayList<> ();

                    for (Venda venda : mListVendas) {
                        if (venda.codigoRota == selectedRoute) {
                            listaFiltrada.add(venda);
                        }
                    }

                    mAdapter.animateTo(listaFiltrada);
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });

        builder.show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        List<Venda> listaFiltrada = filter(mListVendas, newText);
        // Before the first load there is no adapter, so text typed early is not applied.
        if (mAdapter != null) {
            mAdapter.animateTo(listaFiltrada);
            mRecyclerView.scrollToPosition(0);
        }
        return true;
    }

    /**
     * Input is lowercased. Digits only with at least three characters match venda.numero exactly;
     * anything else is a substring match on nomeCliente or razaoCliente. "12" is searched in
     * names, while "123" matches only sale number 123. Empty text matches every sale, because ""
     * is contained in every string. A digit string beyond int range matches no sale.
     */
    private List<Venda> filter(List<Venda> listaVendas, String texto) {
        boolean apenasNumerico;
        int numeroVenda = 0;
        List<Venda> listaFiltrada = new ArrayList<>();

        texto = texto.toLowerCase();
        apenasNumerico = texto.matches("[0-9]+");
        if ((apenasNumerico) && (texto.length() > 2)){
            try {
                // Leading zeros are dropped: "00123" parses to 123 and matches sale 123.
                numeroVenda = Integer.parseInt(texto);
            } catch (NumberFormatException e) {
                // Too long for an int: no sale number can match
                numeroVenda = -1;
            }
        } else {
            // Short digit strings such as "12" fall back to the name search.
            apenasNumerico = false;
        }

        if (listaVendas == null || listaVendas.size() == 0) {
            // NÃO faz nada :)
        } else {
            for (Venda venda : listaVendas) {
                String nomeCliente = venda.nomeCliente.toLowerCase();
                String razaoCliente = venda.razaoCliente.toLowerCase();
                if (apenasNumerico) {
                    // An overflowing query left numeroVenda at -1.
                    if (venda.numero == numeroVenda) {
                        listaFiltrada.add(venda);
                    }
                } else if (nomeCliente.contains(texto) || razaoCliente.contains(texto)) {
                    listaFiltrada.add(venda);
                }
            }
        }

        return listaFiltrada;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other activity makes this cast throw
        // ClassCastException.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must implement MacrosFragment; it is told which screen is active, its title and
        // that the FAB is shown.
        MacrosFragment activity = (MacrosFragment) getActivity();
        activity.setActiveFragment(R.layout.fragment_venda_list);
        activity.setTitulo("Macros > Vendas");
        activity.showFAB(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cleanFragment runs from both onDestroyView and onDetach, so it can run twice during one
        // teardown.
        cleanFragment();
    }

    private void cleanFragment() {
        if (mAdapter != null) {
            mAdapter.setData(null);
            mAdapter.notifyDataSetChanged();
        }

        // Destroying the loader drops its cached result, so the next onCreateView creates a new
        // loader and queries the database again.
        getLoaderManager().destroyLoader(R.id.list);
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanFragment();
    }

    @Override
    public Loader<List<Venda>> onCreateLoader(int id, Bundle args) {
        // Only one loader exists, so id and args are ignored.
        return new AsyncVendaLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Venda>> loader, List<Venda> vendas) {
        mListVendas = vendas;

        // A new adapter is built for every delivery, including a redelivery of the cached result
        // after the view is recreated.
        mAdapter = new VendasRecyclerViewAdapter(mListVendas, mListener);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(vendas);
        mAdapter.notifyDataSetChanged();

        mPgrbar.progressiveStop();
        mPgrbar.setVisibility(View.GONE);

        // The list should now be shown.
        if (isResumed()) {
            // Fades only when the fragment is resumed and visible; otherwise the switch happens
            // without animation.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Venda>> loader) {
        // Drops the adapter's reference to the data when the loader resets.
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps its latest result in mVendas and redelivers it on each start. A new query runs when
     * content has changed, nothing is cached yet, or InterestingConfigChanges reports a relevant
     * configuration change.
     */
    private static class AsyncVendaLoader extends AsyncTaskLoader<List<Venda>> {
        private List<Venda> mVendas;
        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

        private AsyncVendaLoader(Context context) {
            super(context);
        }

        @Override
        public List<Venda> loadInBackground() {
            // Newest first by the data column; the date sort in ordenaVendas later reverses this
            // to oldest first.
            return Select.from(Venda.class).orderBy("data desc").list();
        }

        @Override
        public void deliverResult(List<Venda> data) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                if (data != null) {
                    onReleaseResources(data);
                }
            }
            List<Venda> oldVendas = mVendas;
            // The cached result is what onStartLoading redelivers.
            mVendas = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }

            // At this point we can release the resources associated with
            // 'oldVendas' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldVendas != null && oldVendas != data) {
                onReleaseResources(oldVendas);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mVendas != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mVendas);
            }

            // Has something interesting in the configuration changed since we
            // last loaded?
            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            if (takeContentChanged() || mVendas == null || configChange) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(List<Venda> data) {
            super.onCanceled(data);

            // At this point we can release the resources associated with 'data'
            // if needed.
            onReleaseResources(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();
        }

        /**
         * Helper function to take care of releasing resources associated with
         * an actively loaded data set.
         */
        private void onReleaseResources(List<Venda> data) {
            if (data != null) {
                // clear() empties the list object itself rather than dropping a reference to it.
                data.clear();
            }
        }
    }

    private class VendaComparator implements Comparator<Venda>
    {
        /**
         * 0 selects the date comparison; any other value selects the sale number.
         */
        private int fieldToCompare;

        private VendaComparator(int field) {
            super();
            fieldToCompare = field;
        }

        @Override
        public int compare(Venda v1, Venda v2) {
            if (fieldToCompare == 0) {
                // Ascending, so the oldest sale comes first.
                return v1.data.compareTo(v2.data);
            } else {
                // Uses a three-way comparison instead of subtraction, so large sale numbers cannot
                // overflow the result.
                return v1.numero > v2.numero ? 1 : v1.numero < v2.numero ? -1 : 0;
            }
        }
    }

    private class CidadeComparator implements Comparator<Cidade>
    {
        @Override
        public int compare(Cidade c1, Cidade c2) {
            // Case-sensitive lexicographic order of city names.
            return c1.nome.compareTo(c2.nome);
        }
    }

    private class RotaComparator implements Comparator<Rota>
    {
        @Override
        public int compare(Rota r1, Rota r2) {
            // Case-sensitive lexicographic order of route descriptions.
            return r1.descricao.compareTo(r2.descricao);
        }
    }
}
