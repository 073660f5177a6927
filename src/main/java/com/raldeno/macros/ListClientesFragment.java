package com.raldeno.macros;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.raldeno.macros.adapter.ClientesRecyclerViewAdapter;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.ui.DividerItemDecoration;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.orm.query.Select;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ListClientesFragment extends Fragment
        implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<List<Cliente>> {

    private SmoothProgressBar mPgrbar = null;

    private OnListFragmentInteractionListener mListener;
    private View mListContainer;
    private View mProgressContainer;
    private RecyclerView mRecyclerView;
    private ClientesRecyclerViewAdapter mAdapter;
    private List<Cliente> mListClientes;
    private RecyclerFastScroller mFastScroller;
    private boolean mListShown;
    private boolean forSelection = false;

    public static ListClientesFragment newInstance(boolean forSelection) {
        ListClientesFragment fragment = new ListClientesFragment();
        fragment.forSelection = forSelection;
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ListClientesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps forSelection and the loaded list across configuration changes. newInstance sets
        // forSelection as a plain field, not through arguments.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cliente_list, container, false);

        mListContainer = view.findViewById(R.id.list_container_id);
        mProgressContainer = view.findViewById(R.id.progress_container_id);
        mPgrbar = (SmoothProgressBar) view.findViewById(R.id.pgr_load_items);
        // The field must start as true. Otherwise the setListShown(false) call below would return
        // early and the progress indicator would not show.
        mListShown = true;

        Context context = view.getContext();

        // Set the adapter
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // The adapter starts with no data. onLoadFinished supplies the list.
        mAdapter = new ClientesRecyclerViewAdapter(null, mListener);
        mRecyclerView.setAdapter(mAdapter);

        mFastScroller = (RecyclerFastScroller) view.findViewById(R.id.fastscroll);
        mFastScroller.attachRecyclerView(mRecyclerView);

        // Shows progress until onLoadFinished. After a rotation, initLoader reconnects to the
        // existing loader, which redelivers its last result to the rebuilt views.
        mPgrbar.progressiveStart();
        setListShown(false);
        getLoaderManager().initLoader(R.id.list, null, this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list_clientes, menu);
        MenuItem itemSearch = menu.findItem(R.id.mnu_search);

        final SearchView sv = (SearchView) MenuItemCompat.getActionView(itemSearch);
        sv.setQueryHint("Pesquisar ...");
        sv.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnu_filter_cidade:
                showFilterDialogCidade();
                return true;
            case R.id.mnu_filter_ord1:
                ordenaClientes(0);
                // Marks the chosen ordering in the menu.
                item.setChecked(true);
                return true;
            case R.id.mnu_filter_ord2:
                ordenaClientes(1);
                item.setChecked(true);
                return true;
            case R.id.mnu_filter_rota:
                showFilterDialogRota();
                return true;
        }
        // Unhandled items return false so other handlers can process them.
        return false;
    }

    /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown             If true, the list view is shown; if false, the progress
     *                          indicator.  The initial value is true.
     * @param animate           If true, an animation will be used to transition to the
     *                          new state.
     */
    public void setListShown(boolean shown, boolean animate) {
        // Does nothing when the state is unchanged, so repeated calls don't restart the fade
        // animations.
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
            // INVISIBLE keeps the list's layout space while the progress container is shown.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown If true, the list view is shown; if false, the progress
     *              indicator.  The initial value is true.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown}, but no animation is used when transitioning from the previous
     * state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Sorts mListClientes in place, so later searches and filters, which start from that list,
     * keep the chosen order. Does nothing before the first load.
     */
    private void ordenaClientes(int field) {
        if (mListClientes == null) {
            return;
        }
        Collections.sort(mListClientes, new ClienteComparator(field));
        mAdapter.animateTo(mListClientes);
        mRecyclerView.scrollToPosition(0);
    }

    private void showFilterDialogCidade() {
        final List<Cidade> cities = Cidade.listAll(Cidade.class, "nome");
        final ArrayAdapter<String> adpCity =
                new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        for (Cidade cidade : cities) {
            adpCity.add(cidade.nome);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.ic_map_black_24dp);
        builder.setTitle("Selecione a cidade");

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adpCity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen city is found again by name. With duplicate names, the first one in
                // nome order wins.
                String nmCidade = adpCity.getItem(which);
                long idCidade = 0;
                for (Cidade cidade : cities) {
                    if (cidade.nome.equals(nmCidade)) {
                        idCidade = cidade.getId();
                        break;
                    }
                }
                // idCidade stays 0 when no name matched. In that case nothing is filtered or
                // saved.
                if (idCidade > 0) {
                    filterCidade(idCidade);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    // Saves city (2) and its id so the next load in selection mode applies the
                    // same filter.
                    prefs.edit().putInt("last_filter", 2).apply();
                    prefs.edit().putLong("id_last_filter", idCidade).apply();
                }
            }
        });

        builder.show();
    }

    /**
     * Filters from the full loaded list, not from what is shown, so a city filter replaces any
     * earlier route, city or search filter. Before the first load it shows an empty list.
     */
    private void filterCidade(long cityId) {
        List<Cliente> clienteList = new ArrayList<>();

        if (mListClientes != null) {
            for (Cliente cliente : mListClientes) {
                if (cliente.codigoCidade == cityId) {
                    clienteList.add(cliente);
                }
            }
        }

        mAdapter.animateTo(clienteList);
        mRecyclerView.scrollToPosition(0);
    }

    private void showFilterDialogRota() {
        final List<Rota> routes = Rota.listAll(Rota.class, "descricao");
        final ArrayAdapter<String> adpRoute =
                new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        for (Rota rota : routes) {
            adpRoute.add(rota.descricao);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.ic_collections_bookmark_black_24dp);
        builder.setTitle("Selecione a rota");

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adpRoute, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nmRota = adpRoute.getItem(which);
                long idRota = 0;
                for (Rota rota : routes) {
                    if (rota.descricao.equals(nmRota)) {
                        idRota = rota.getId();
                        break;
                    }
                }
                if (idRota > 0) {
                    filterRota(idRota);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    // Saves route (1) and its id. This replaces any saved city filter.
                    prefs.edit().putInt("last_filter", 1).apply();
                    prefs.edit().putLong("id_last_filter", idRota).apply();
                }
            }
        });

        builder.show();
    }

    /**
     * Like filterCidade, this starts from the full list, so filters never stack. Before load the
     * result is empty.
     */
    private void filterRota(long routeId) {
        List<Cliente> clienteList = new ArrayList<>();

        if (mListClientes != null) {
            for (Cliente cliente : mListClientes) {
                if (cliente.codigoRota == routeId) {
                    clienteList.add(cliente);
                }
            }
        }

        mAdapter.animateTo(clienteList);
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Searches the full list, so typing replaces any route or city filter on display.
        List<Cliente> filteredModelList = filter(mListClientes, newText);
        if (mAdapter != null) {
            mAdapter.animateTo(filteredModelList);
            mRecyclerView.scrollToPosition(0);
        }
        return true;
    }

    /**
     * Case-insensitive substring match on nome or razaoSocial. "sil" matches "Silva", and an empty
     * query matches everyone. Lowercasing uses the default locale, and nome and razaoSocial must
     * not be null.
     */
    private List<Cliente> filter(List<Cliente> models, String query) {
        query = query.toLowerCase();

        final List<Cliente> filteredModelList = new ArrayList<>();
        if (models == null || models.size() == 0) {
            return filteredModelList;
        }
        for (Cliente model : models) {
            final String textNm = model.nome.toLowerCase();
            final String textRz = model.razaoSocial.toLowerCase();
            if (textNm.contains(query) || textRz.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnListFragmentInteractionListener, or this cast throws
        // ClassCastException.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must implement MacrosFragment, or this cast throws ClassCastException.
        MacrosFragment activity = (MacrosFragment) getActivity();
        activity.setActiveFragment(R.layout.fragment_cliente_list);
        activity.showFAB(true);
        if (forSelection) {
            activity.setTitulo("Macros > Selecione o cliente");
        } else {
            activity.setTitulo("Macros > Clientes");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Loader<List<Cliente>> onCreateLoader(int id, Bundle args) {
        return new AsyncClienteLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Cliente>> loader, List<Cliente> clientes) {
        mListClientes = clientes;
        // The adapter is set again and the scroller reattached because the views can be new ones
        // built by onCreateView after a configuration change.
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(clientes);
        mAdapter.notifyDataSetChanged();

        mFastScroller.attachRecyclerView(mRecyclerView);

        mPgrbar.progressiveStop();
        mPgrbar.setVisibility(View.GONE);

        // The saved filter is restored only in selection mode. last_filter is 1 for a route, 2 for
        // a city, and 0 or missing for none.
        if (forSelection) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            int lastFilter = prefs.getInt("last_filter", 0);
            if (lastFilter > 0) {
                long idLastFilter = prefs.getLong("id_last_filter", 0);
                // The stored id is looked up again. If that route or city no longer exists, the
                // full list stays shown and the title is unchanged.
                if (idLastFilter > 0) {
                    if (lastFilter == 1) {
                        Rota rota = Rota.findById(Rota.class, idLastFilter);
                        if (rota != null) {
                            filterRota(idLastFilter);
                            getActivity().setTitle(String.format(Locale.FRANCE, "Clientes [%s]", rota.descricao));
                        }
                    } else if (lastFilter == 2) {
                        Cidade cidade = Cidade.findById(Cidade.class, idLastFilter);
                        if (cidade != null) {
                            filterCidade(idLastFilter);
                            getActivity().setTitle(String.format(Locale.FRANCE, "Clientes [%s]", cidade.nome));
                        }
                    }
                }
            }
        }

        // Animates only when the fragment is on screen. Otherwise it switches state directly.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Cliente>> loader) {
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    private static class AsyncClienteLoader extends AsyncTaskLoader<List<Cliente>> {

        private List<Cliente> mCli;

        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

        public AsyncClienteLoader(Context context) {
            super(context);
        }

        @Override
        public List<Cliente> loadInBackground() {
            // The cache holds the full, unfiltered list ordered by nome. The weekday filter runs
            // again on every load, so a load on another day uses the same cache.
            // Only deliverResult sets mCli, so a cancelled load's release never clears the kept result.
            List<Cliente> cli;
            List<Cliente> clientes = MacrosCache.getInstance().getClientes();
            if (clientes == null) {
                cli = Select.from(Cliente.class).orderBy("nome").list();
                // The cache gets its own copy. cli is cleared and refilled just below, and that
                // must not change the cached list.
                List<Cliente> aux = new ArrayList<>();
                aux.addAll(cli);
                MacrosCache.getInstance().setClientes(aux);
            } else {
                // This copy keeps the clear and refill below from touching the cached list.
                cli = new ArrayList<>();
                cli.addAll(clientes);
            }
            // filtrado is a new list, so clearing cli first does not lose the filtered clients.
            List<Cliente> filtrado = filtroDiaSemana(cli);
            cli.clear();
            cli.addAll(filtrado);
            return cli;
        }

        private List<Cliente> filtroDiaSemana(List<Cliente> clientes) {
            String diaSemana;
            Calendar cal = Calendar.getInstance();
            int dia = cal.get(Calendar.DAY_OF_WEEK);
            switch (dia) {
                case Calendar.SUNDAY:
                    diaSemana = "DOM";
                    break;
                case Calendar.MONDAY:
                    diaSemana = "SEG";
                    break;
                case Calendar.TUESDAY:
                    diaSemana = "TER";
                    break;
                // DAY_OF_WEEK always yields one of the seven constants, so the default branch is
                // never reached in practice.
                case Calendar.WEDNESDAY:
                    diaSemana = "QUA";
                    break;
                case Calendar.THURSDAY:
                    diaSemana = "QUI";
                    break;
                case Calendar.FRIDAY:
                    diaSemana = "SEX";
                    break;
                case Calendar.SATURDAY:
                    diaSemana = "SAB";
                    break;
                default:
                    diaSemana = "XXX";
            }
            // All routes are read once per load, and each client is checked against every route,
            // so the cost grows with clients times routes.
            List<Rota> rotas = Select.from(Rota.class).list();
            List<Cliente> aux = new ArrayList<>();
            // A client is kept only if some route has its codigoRota as id. Clients whose route id
            // matches no route are dropped, whatever the day.
            for (Cliente cliente : clientes) {
                for (Rota rota : rotas) {
                    if (rota.getId() == cliente.codigoRota) {
                        // A route with no service days set is served every day. Otherwise it is a
                        // substring test, so "SEG,QUA" matches on Wednesday ("QUA").
                        if (rota.diasAtendimento == null || rota.diasAtendimento.isEmpty() ||
                                rota.diasAtendimento.contains(diaSemana)) {
                            aux.add(cliente);
                        }
                    }
                }
            }
            return aux;
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override
        public void deliverResult(List<Cliente> data) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                if (data != null) {
                    onReleaseResources(data);
                }
            }
            // The previous list is kept so it can be released after the new one has been handed
            // over.
            List<Cliente> oldApps = mCli;
            mCli = data;

            if (isStarted()) {
                // If the Loader is in a started state, have the superclass deliver the
                // results to the client.
                super.deliverResult(data);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldApps != null && oldApps != data) {
                onReleaseResources(oldApps);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mCli != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mCli);
            }

            // Has something interesting in the configuration changed since we
            // last built the client list?
            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            if (takeContentChanged() || mCli == null || configChange) {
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
        public void onCanceled(List<Cliente> data) {
            super.onCanceled(data);

            // At this point we can release the resources associated with the list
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

            // At this point we can release the resources associated with the list
            // if needed.
            if (mCli != null) {
                onReleaseResources(mCli);
                mCli = null;
            }
        }

        /**
         * Helper function to take care of releasing resources associated
         * with an actively loaded data set.
         */
        protected void onReleaseResources(List<Cliente> apps) {
            if (apps != null) {
                apps.clear();
            }
        }

    }

    /* Sorts clients by razao social (field 0) or by nome (any other value). */
    private class ClienteComparator implements Comparator<Cliente> {

        public int fieldToCompare;

        public ClienteComparator(int fieldToCompare) {
            this.fieldToCompare = fieldToCompare;
        }

        @Override
        public int compare(Cliente cliente1, Cliente cliente2) {
            int res;
            if (fieldToCompare == 0) {
                // String.compareTo compares UTF-16 code units. It is case- and accent-sensitive,
                // so "Zeta" sorts before "alfa", and "Ávila" after "Zeta".
                res = cliente1.razaoSocial.compareTo(cliente2.razaoSocial);
            } else {
                res = cliente1.nome.compareTo(cliente2.nome);
            }
            return res;
        }
    }
}
