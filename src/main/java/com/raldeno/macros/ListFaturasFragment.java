/*
 * Shows the stored invoices in a RecyclerView and lets the user search, sort and filter them by
 * city or route. A background loader reads every Fatura row ordered by client name. onLoadFinished
 * keeps that list in mListFaturas as the master list and builds the adapter; until then a progress
 * container is shown instead of the list. Search, sorting and both filter dialogs each derive a
 * new view from mListFaturas and push it through animateTo, so each one replaces what the previous
 * one showed rather than narrowing it. The fragment is retained across configuration changes and
 * the loader caches its last result, so rebuilt views get the cached list first.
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

import com.raldeno.macros.adapter.FaturasRecyclerViewAdapter;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Fatura;
import com.raldeno.macros.model.Rota;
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

public class ListFaturasFragment extends Fragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<Fatura>> {
    /**
     * Root of the inflated layout; also the anchor view for the "no invoices" snackbars.
     */
    private View mContent;
    private View mProgressContainer;
    private View mListContainer;
    private RecyclerView mRecyclerView;
    private FaturasRecyclerViewAdapter mAdapter;
    /**
     * Master list of invoices: null until the first load finishes, and the same object the loader
     * caches, so anything the loader does to its cache shows up here.
     */
    private List<Fatura> mListFaturas;
    /**
     * Records which container is visible so setListShown can skip calls that would not change
     * anything.
     */
    private boolean mListShown;
    private SmoothProgressBar mPgrbar=null;

    public static ListFaturasFragment newInstance(){
        ListFaturasFragment fragment = new ListFaturasFragment();
        return fragment;
    }

    public ListFaturasFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);  // precisamos de um menu no Fragment
        // The instance survives configuration changes, so mListFaturas and the adapter are kept
        // while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContent = inflater.inflate(R.layout.fragment_fatura_list, container, false);
        mListContainer = mContent.findViewById(R.id.list_container_id);
        mProgressContainer = mContent.findViewById(R.id.progress_container_id);
        mPgrbar=(SmoothProgressBar) mContent.findViewById(R.id.pgr_load_items);
        // Set to true here so the setListShown(false) call below passes the equality check and
        // actually swaps in the progress container.
        mListShown=true;

        Context context = mContent.getContext();
        mRecyclerView = (RecyclerView) mContent.findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);

        // Set the layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        mPgrbar.progressiveStart();
        setListShown(false);

        // inicia o Loader
        getLoaderManager().initLoader(R.id.list,null,this);

        return mContent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list_faturas,menu);

        MenuItem mnuSearch = menu.findItem(R.id.mnu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mnuSearch);
        searchView.setQueryHint("Pesquisar ...");
        // Every keystroke then goes to onQueryTextChange, which filters the master list.
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items mark themselves checked; filter items only open a dialog; any other id
        // returns false so other handlers can take it.
        switch(item.getItemId()) {
            case R.id.mnu_filter_ord1:
                ordenaFaturas(0);
                item.setChecked(true);
                return true;

            case R.id.mnu_filter_ord2:
                ordenaFaturas(1);
                item.setChecked(true);
                return true;

            case R.id.mnu_filter_rota:
                showFilterDialogRota();
                return true;

            case R.id.mnu_filter_cidade:
                showFilterDialogCidade();
                return true;
        }

        return false;
    }

    public void setListShown(boolean shown, boolean animate) {
        // Without this guard, repeated calls would replay the fade animations on views that are
        // already in the requested state.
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
            // INVISIBLE rather than GONE keeps the list's space in the layout while the progress
            // container is shown.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void ordenaFaturas(int ord) {
        // Before the first load finishes there is nothing to sort.
        if (mListFaturas != null) {
            // Sorts the master list in place and then shows all of it, so choosing a sort order
            // drops any active search or city/route filter.
            Collections.sort(mListFaturas,new FaturaComparator(ord));
            mAdapter.animateTo(mListFaturas);
        }
        mRecyclerView.scrollToPosition(0);
    }

    private List<Cidade> getCidadesFaturas() {
        // Keyed by id, so each distinct city is looked up once; for example, 50 invoices spread
        // over 3 cities cause 3 findById calls.
        Map<Long,Cidade> map = new HashMap<Long,Cidade>();

        // Before the first load finishes there are no invoices to take them from.
        if (mListFaturas == null) return new ArrayList<Cidade>();
        for (Fatura fatura : mListFaturas) {
            if (!map.containsKey(fatura.idCidade)) {
                map.put(fatura.idCidade,Cidade.findById(Cidade.class,fatura.idCidade));
            }
        }

        List<Cidade> cidades = new ArrayList<Cidade>(map.values());
        Collections.sort(cidades,new CidadeComparator());
        return cidades;
    }

    private class CidadeComparator implements Comparator<Cidade> {
        @Override
        public int compare (Cidade m1, Cidade m2) {
            // Plain String.compareTo, so the order is case-sensitive: "Zeta" sorts before "abc".
            return m1.nome.compareTo(m2.nome);
        }
    }

    // filtrando por cidade
    private void showFilterDialogCidade() {
        final List<Cidade> cities = getCidadesFaturas();
        // Empty both when nothing has loaded yet and when the loaded list has no invoices.
        if (cities.size() <= 0) {
            Snackbar.make(mContent, "Não há faturas para filtragem", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Names are added in the sorted order of cities, so a tapped index maps back to a name
        // that is then matched against the list.
        final ArrayAdapter<String> adpCity = new ArrayAdapter<>(getActivity(),android.R.layout.select_dialog_singlechoice);
        for (Cidade cidade : cities) {
            adpCity.add(cidade.nome);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_map_black_24dp);
        builder.setTitle("Selecione a cidade");
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adpCity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stays 0 when no city matches the tapped name, and the check below then leaves
                // the list untouched.
                long cityID = 0;
                String cityName = adpCity.getItem(which);

                for (Cidade cidade : cities) {
                    if (cidade.nome.equals(cityName)) {
                        // encontrada
                        cityID = cidade.getId();
                        break;
                    }
                }
                if (cityID > 0) {
                    List<Fatura> faturas = new ArrayList<>();
                    // Filters the full master list, not the view currently shown, so a previous
                    // search or filter is discarded.
                    for (Fatura f : mListFaturas) {
                        if (f.idCidade == cityID) {
                            faturas.add(f);
                        }
                    }
                    mAdapter.animateTo(faturas);
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });

        builder.show();
    }

    private List<Rota> getRotasFaturas() {
        // Same deduplication as for cities, keyed by idRota, with one findById per distinct route.
        Map<Long,Rota> map = new HashMap<Long,Rota>();

        // Before the first load finishes there are no invoices to take them from.
        if (mListFaturas == null) return new ArrayList<Rota>();
        for (Fatura fatura : mListFaturas) {
            if (!map.containsKey(fatura.idRota)) {
                map.put(fatura.idRota,Rota.findById(Rota.class,fatura.idRota));
            }
        }

        List<Rota> rotas = new ArrayList<Rota>(map.values());
        Collections.sort(rotas,new RotaComparator());
        return rotas;
    }

    private class RotaComparator implements Comparator<Rota> {
        @Override
        public int compare (Rota m1, Rota m2) {
            return m1.descricao.compareTo(m2.descricao);
        }
    }

    // filtrando por rota
    private void showFilterDialogRota() {
        // Same flow as the city dialog, with route descriptions as the choices.
        final List<Rota> routes = getRotasFaturas();
        if (routes.size() <= 0) {
            Snackbar.make(mContent, "Não há faturas para filtragem", Snackbar.LENGTH_LONG).show();
            return;
        }

        final ArrayAdapter<String> adpRoute = new ArrayAdapter<>(getActivity(),android.R.layout.select_dialog_singlechoice);
        for (Rota rota : routes) {
            adpRoute.add(rota.descricao);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_collections_bookmark_black_24dp);
        builder.setTitle("Selecione a rota");
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adpRoute, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long routeID = 0;
                String routeName = adpRoute.getItem(which);

                for (Rota route : routes) {
                    if (route.descricao.equals(routeName)) {
                        // encontrada
                        routeID = route.getId();
                        break;
                    }
                }
                // A route id of 0 means no description matched, so the displayed list is left as
                // it is.
                if (routeID > 0) {
                    List<Fatura> faturas = new ArrayList<>();
                    for (Fatura f : mListFaturas) {
                        if (f.idRota == routeID) {
                            faturas.add(f);
                        }
                    }
                    mAdapter.animateTo(faturas);
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });

        builder.show();
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit its default way; filtering already
        // happened on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Lowercased once here because filter compares it against lowercased client names.
        newText = newText.toLowerCase();
        final List<Fatura> filteredList = filter(mListFaturas,newText);

        // Before the first load the adapter does not exist; filter has already returned an empty
        // list for the null master list.
        if (mAdapter != null) {
            mAdapter.animateTo(filteredList);
            mRecyclerView.scrollToPosition(0);
        }
        return true;
    }

    private List<Fatura> filter(List<Fatura> faturas, String query) {
        final List<Fatura> filteredList = new ArrayList<>();
        // Only all-digit queries of three or more characters count as numbers: "123" matches
        // numero or codigoCliente 123, while "12" is matched as text against the names.
        boolean is_number = (query.matches("[0-9]+")) && (query.length() > 2);
        int nCode = 0;
        String nomeCliente;
        String razaoCliente;

        if (is_number) {
            // se for número, transforma
            try {
                nCode = Integer.parseInt(query);
            } catch (NumberFormatException e) {
                // Too long for an int: no number or client code can match
                nCode = -1;
            }
        }

        // Checked after parsing, so an empty or missing list always gives an empty result whatever
        // the query.
        if ((faturas == null) || (faturas.size() == 0)) {
            return filteredList;
        }

        for (Fatura fatura : faturas) {
            if (fatura == null) {
                continue;
            }
            // Missing names become "" so a text query can still match through the other field; an
            // empty query matches every invoice because "".contains("") is true.
            nomeCliente = (fatura.nomeCliente != null) ? fatura.nomeCliente.toLowerCase() : "";
            razaoCliente = (fatura.razaoCliente != null) ? fatura.razaoCliente.toLowerCase() : "";

            if (is_number) {
                if ((fatura.numero == nCode) || (fatura.codigoCliente == nCode)) {
                    filteredList.add(fatura);
                }
            } else {
                if ((nomeCliente.contains(query)) || (razaoCliente.contains(query))) {
                    filteredList.add(fatura);
                }
            }
        }

        return filteredList;
    }

    private class FaturaComparator implements Comparator<Fatura> {
        private int fieldToCompare;

        private FaturaComparator(int field) {
            fieldToCompare = field;
        }

        @Override
        public int compare (Fatura m1, Fatura m2) {
            // 0 sorts by client name; any other value sorts by razaoCliente.
            if (fieldToCompare == 0) {
                return m1.nomeCliente.compareTo(m2.nomeCliente);
            } else {
                return m1.razaoCliente.compareTo(m2.razaoCliente);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must implement MacrosFragment, or this cast throws ClassCastException.
        final MacrosFragment mf = (MacrosFragment) getActivity();
        mf.setActiveFragment(R.layout.fragment_fatura_list);
        mf.setTitulo("Macros > Faturas");
        mf.showFAB(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Loader<List<Fatura>> onCreateLoader(int id, Bundle args) {
        // Gets the activity as its context; the loader class is static, so it holds no reference
        // to this fragment.
        return new AsyncFaturaLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Fatura>> loader, List<Fatura> faturas) {
        mListFaturas = faturas;
        // A new adapter is built for each delivery, so a reload also resets any search or filter
        // the old adapter was showing.
        mAdapter = new FaturasRecyclerViewAdapter(faturas);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setData(mListFaturas);
        mAdapter.notifyDataSetChanged();

        // The list should now be shown.
        mPgrbar.progressiveStop();
        mPgrbar.setVisibility(View.GONE);

        // Animates only when the fragment is on screen; a delivery during setup or restore swaps
        // the containers directly.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Fatura>> loader) {
        // The adapter is left empty until the next onLoadFinished creates a new one.
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    private static class AsyncFaturaLoader extends AsyncTaskLoader<List<Fatura>> {
        private List<Fatura> mFaturas;
        /**
         * Tracks the last seen resource configuration so onStartLoading can tell whether one of
         * the changes it checks for has happened.
         */
        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

        private AsyncFaturaLoader(Context context) {
            super(context);
        }

        @Override
        public List<Fatura> loadInBackground() {
            // Returns every Fatura row ordered by the nome_cliente column, the same order as sort
            // option 0.
            return Select.from(Fatura.class).orderBy("nome_cliente").list();
        }

        @Override
        public void deliverResult(List<Fatura> data) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                if (data != null) {
                    onReleaseResources(data);
                }
            }
            // The new result replaces the cached list whether or not it is forwarded.
            List<Fatura> oldApps = mFaturas;
            mFaturas = data;

            if (isStarted()) {
                // While stopped the result is only cached; onStartLoading delivers it later.
                super.deliverResult(data);
            }

            // The previous list is released only when it is a different object, so redelivering
            // the cached list does not clear it.
            if (oldApps != null && oldApps != data) {
                onReleaseResources(oldApps);
            }
        }

        @Override
        protected void onStartLoading() {

            // Hands over the cached list at once so a restarted client does not wait for a new
            // query.
            if (mFaturas != null) {
                deliverResult(mFaturas);
            }

            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            // Reloads when content was flagged as changed, nothing is cached yet, or
            // applyNewConfig reported a change.
            if (takeContentChanged() || mFaturas == null || configChange) {

                // Si el contenido de mFacturas ha cambiado o se necesita recargar la lista
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stops any query in flight; a finished result that arrives afterwards goes to
            // onCanceled instead of to the client.
            cancelLoad();
        }

        @Override
        public void onCanceled(List<Fatura> data) {
            super.onCanceled(data);

            // The result of a cancelled load is never shown, so its list is released here.
            onReleaseResources(data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Cancels any running load before the cache is dropped.
            onStopLoading();

            if (mFaturas != null) {
                onReleaseResources(mFaturas);
                // Cleared so the next onStartLoading finds no cache and forces a fresh query.
                mFaturas = null;
            }
        }

        private void onReleaseResources(List<Fatura> data) {
            if (data != null) {
                // clear() empties the list in place; because the fragment's mListFaturas can be
                // this same object, it empties too.
                data.clear();
            }
        }
    }
}
