/*
 * Shows the product catalogue in a RecyclerView, either for browsing or for picking items into a
 * sale passed to newInstance. An AsyncTaskLoader reads the products from a shared cache or the
 * database. onLoadFinished hands that list to whichever of the two adapters the view preference
 * chose and keeps it in mListProdutos. That kept list is the source for text search, the group and
 * manufacturer filters and the three sort orders, each of which pushes a new list into the adapter
 * with animateTo. With a sale present, the adapter also gets an extra percentage from the sale's
 * route and customer, and the subtotal label follows the item callbacks the adapter sends back.
 * The host activity must implement the listener, sale-navigation and MacrosFragment interfaces.
 */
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.adapter.ProdutoFotoRecyclerViewAdapter;
import com.raldeno.macros.adapter.ProdutoRecyclerViewAdapter;
import com.raldeno.macros.interfaces.ItemVendaUICallbacks;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.interfaces.OnViewVendaFIL;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Fabricante;
import com.raldeno.macros.model.Grupo;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.ui.DividerItemDecoration;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.orm.query.Select;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own search listener, item callback target and loader callback, so the search view,
 * the adapters and the LoaderManager all call back into this one instance.
 */
public class ListProdutosFragment extends Fragment implements SearchView.OnQueryTextListener, ItemVendaUICallbacks, LoaderManager.LoaderCallbacks<List<Produto>> {

    /**
     * The sale is set straight on the field rather than through fragment arguments, so it lives
     * only as long as this instance; setRetainInstance in onCreate keeps that instance across
     * configuration changes.
     */
    public static ListProdutosFragment newInstance(Venda venda){
        ListProdutosFragment f = new ListProdutosFragment();
        f.mVnd = venda;
        return f;
    }

    private RecyclerView mRecyclerView;
    private RecyclerFastScroller mFastScroller;
    /**
     * Both host references come from onAttach and are cleared in onDetach, so they are usable only
     * while the fragment is attached.
     */
    private OnListFragmentInteractionListener mListener;
    private OnViewVendaFIL mMain;
    private ProdutoRecyclerViewAdapter mAdapter;
    private ProdutoFotoRecyclerViewAdapter mAdapterFoto;
    /**
     * Full list from the last finished load and the base for every search, filter and sort; null
     * until the loader delivers.
     */
    private List<Produto> mListProdutos;
    private SmoothProgressBar mPgrbar = null;
    /**
     * True runs the search on each keystroke, false only on submit; the two query callbacks use it
     * in opposite ways.
     */
    private boolean mQueryOnType;
    /**
     * mTipoPesquisa 1 means prefix search, anything else substring search; mTipoViewProduto at or
     * below 0 selects the plain adapter, above 0 the photo adapter.
     */
    private int mTipoPesquisa = 0, mTipoViewProduto = 0;
    /**
     * Null when the catalogue is only browsed; the back button, the subtotal label and the price
     * percentage all depend on it.
     */
    private Venda mVnd;
    private TextView mTxtSubTotal;
    private View mListContainer;
    private View mProgressContainer;
    /**
     * Mirrors which of the list and progress containers is visible, letting setListShown skip
     * calls that would not change anything.
     */
    private boolean mListShown;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Keeps this instance, and so mVnd and the loaded list, when the activity is recreated.
        setRetainInstance(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String st = prefs.getString("search_type", "0");
        // An empty stored value falls back to "0", so an empty preference means substring search
        // and the plain list view.
        mTipoPesquisa = Integer.parseInt((st.isEmpty()) ? "0" : st);
        mQueryOnType = prefs.getBoolean("query_ontype",true);
        String vw = prefs.getString("view_produtos","0");
        mTipoViewProduto = Integer.parseInt((!vw.isEmpty()) ? vw : "0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        View view = inflater.inflate(R.layout.fragment_produto_list, container, false);
        mListContainer = view.findViewById(R.id.list_container_id);
        mProgressContainer = view.findViewById(R.id.progress_container_id);

        mPgrbar = (SmoothProgressBar) view.findViewById(R.id.pgr_load_items);

        // Set to true before setListShown(false) further down, so that call is not skipped by its
        // same-state early return and the progress container really appears.
        mListShown = true;

        // Set the adapter
        Context context = view.getContext();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        /*
        * Percentual adicional: percentual da rota da venda + percentual para cliente não contribuinte
        * */
        double pctRota = 0;
        double pctNContrib = 0;
        double pctFinal = 0;
        // Only a positive route code is looked up; a missing route leaves its share at 0.
        if(mVnd != null && mVnd.codigoRota > 0){
            Rota rota = Rota.findById(Rota.class, mVnd.codigoRota);
            if(rota != null)
                pctRota = rota.percentual;
        }

        if(mVnd != null && mVnd.idCliente > 0){
            Cliente c = Cliente.findById(Cliente.class, mVnd.idCliente);
            if(c != null && c.isNaoContribuinte()){
                pctNContrib = prefs.getFloat("percentual_ad_ncontrib", 0.0f);
            }
        }

        // Example: a route at 5.0 and a non-contributor preference of 2.5 give 7.5 for the
        // adapter; with no sale both parts stay 0.
        pctFinal = pctRota + pctNContrib;
        // Only one of the two adapters is ever created, so every later use repeats this same test
        // before touching mAdapter or mAdapterFoto.
        if(mTipoViewProduto <= 0) {
            mAdapter = new ProdutoRecyclerViewAdapter(getActivity().getApplicationContext(), null, mListener, (mVnd != null) ? mVnd.faixaPreco : -1, pctFinal);
            mAdapter.callbacks = this;
            mRecyclerView.setAdapter(mAdapter);
        }else {
            mAdapterFoto = new ProdutoFotoRecyclerViewAdapter(getActivity().getApplicationContext(), null, mListener, (mVnd != null) ? mVnd.faixaPreco : -1, pctFinal);
            mAdapterFoto.callbacks = this;
            mRecyclerView.setAdapter(mAdapterFoto);
        }

        mFastScroller = (RecyclerFastScroller) view.findViewById(R.id.fastscroll);
        mFastScroller.attachRecyclerView(mRecyclerView);

        Button btn = (Button) view.findViewById(R.id.btn_back_venda);
        // Without a sale there is nothing to return to, so the button is hidden; otherwise it asks
        // the host to reopen the sale for editing.
        if(mVnd == null){
            btn.setVisibility(View.GONE);
        }else{
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMain.onEditVenda(mVnd);
                }
            });
        }

        mTxtSubTotal = (TextView) view.findViewById(R.id.lbl_nvnd_subtotal);
        if(mVnd == null){
            mTxtSubTotal.setVisibility(View.GONE);
        }else{
            // Formats the running sale value with thousands grouping and two decimals, e.g. 1234.5
            // shows as 1,234.50 in the default locale's symbols.
            DecimalFormat df = new DecimalFormat("#,##0.00");
            String vl = df.format(mVnd.valor);
            mTxtSubTotal.setText(String.format("(Subtotal)          R$ %s",vl));
        }

        mPgrbar.progressiveStart();

        //loader
        setListShown(false);
        // R.id.list is used only as the loader id; initLoader reuses a loader that already exists
        // under this id, so a recreated view gets the kept result instead of a new query.
        getLoaderManager().initLoader(R.id.list,null,this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_list_produtos, menu);

        final MenuItem search = menu.findItem(R.id.mnu_search);
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(search);
        sv.setQueryHint("Pesquisar ...");

        // Query text goes to onQueryTextChange and onQueryTextSubmit below, which decide by
        // mQueryOnType which of them runs the search.
        sv.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnu_filter_grupo:
                showFilterDialogGrupo();
                return true;
            case R.id.mnu_filter_fabricante:
                showFilterDialogFabricante();
                return true;
            // The three sort entries map to comparator criteria 0, 1 and 2: description,
            // application and reference.
            case R.id.mnu_filter_ord1:
                ordenaProdutos(0);
                item.setChecked(true);
                return true;
            case R.id.mnu_filter_ord2:
                ordenaProdutos(1);
                item.setChecked(true);
                return true;
            case R.id.mnu_filter_ord3:
                ordenaProdutos(2);
                item.setChecked(true);
                return true;
            default:
                return false;
        }
    }
    public void setListShown(boolean shown, boolean animate) {
        // Returning when the state is unchanged avoids replaying the fade animations on repeated
        // calls.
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
            // INVISIBLE rather than GONE keeps the list container's space in the layout while the
            // progress view shows.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void showFilterDialogGrupo(){
        // Groups are listed by description, and the dialog rows hold only those strings, so the
        // choice is mapped back to a group by text below.
        final List<Grupo> groups = Grupo.listAll(Grupo.class, "descricao");
        final ArrayAdapter<String> adpGrp = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for(Grupo o: groups)
            adpGrp.add(o.descricao);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setIcon(R.drawable.ic_map_black_24dp);
        dialog.setTitle("Selecione o grupo");

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setAdapter(adpGrp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedText = adpGrp.getItem(which);
                // The first group whose description equals the chosen text wins; with duplicate
                // descriptions the later groups cannot be chosen, and if nothing matches gc stays
                // 0 and the list is left as it was.
                int gc = 0;
                for (Grupo o: groups) {
                    if(o.descricao.equals(selectedText)){
                        gc = o.codigo;
                        break;
                    }
                }

                if(gc > 0) {
                    List<Produto> filteredModelList = new ArrayList<Produto>();
                    // Filters the full loaded list, not what is on screen, so choosing a group
                    // replaces any earlier search or filter instead of narrowing it; before the
                    // load finishes the result is empty.
                    if (mListProdutos != null) {
                        for (Produto p : mListProdutos) {
                            if (p.codigoGrupo == gc)
                                filteredModelList.add(p);
                        }
                    }

                    if (mTipoViewProduto <= 0) {
                        mAdapter.animateTo(filteredModelList);
                    } else {
                        mAdapterFoto.animateTo(filteredModelList);
                    }
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });
        dialog.show();
    }

    private void showFilterDialogFabricante(){
        // Same flow as the group dialog, keyed on the manufacturer code instead of the group code.
        final List<Fabricante> factories = Fabricante.listAll(Fabricante.class, "descricao");
        final ArrayAdapter<String> adpFactory = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);

        for(Fabricante o: factories)
            adpFactory.add(o.descricao);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setIcon(R.drawable.ic_collections_bookmark_black_24dp);
        dialog.setTitle("Selecione o fabricante");

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setAdapter(adpFactory, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedText = adpFactory.getItem(which);
                // A code of 0 means no manufacturer matched the chosen text, and then the list is
                // left unchanged.
                int fc = 0;
                for (Fabricante o: factories) {
                    if(o.descricao.equals(selectedText)){
                        fc = o.codigo;
                        break;
                    }
                }

                if(fc > 0) {
                    List<Produto> filteredModelList = new ArrayList<Produto>();
                    if (mListProdutos != null) {
                        for (Produto p : mListProdutos) {
                            if (p.codigoFabricante == fc)
                                filteredModelList.add(p);
                        }
                    }

                    if (mTipoViewProduto <= 0) {
                        mAdapter.animateTo(filteredModelList);
                    } else {
                        mAdapterFoto.animateTo(filteredModelList);
                    }
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The return value tells the SearchView whether the change was handled; it is true only in
        // type-ahead mode.
        if(mQueryOnType){
            doQuery(newText);
        }
        return mQueryOnType;
    }

    private void doQuery(String newText){
        // Each query starts again from the full list, so deleting characters widens the result
        // again.
        List<Produto> filteredModelList = filter(mListProdutos,newText);
        if(mTipoViewProduto <= 0) {
            if (mAdapter != null) {
                mAdapter.animateTo(filteredModelList);
                mRecyclerView.scrollToPosition(0);
            }
        }else{
            if(mAdapterFoto != null){
                mAdapterFoto.animateTo(filteredModelList);
                mRecyclerView.scrollToPosition(0);
            }
        }
    }

    private List<Produto> filter(List<Produto> models, String query) {
        query = query.toLowerCase();
        final List<Produto> filteredModelList = new ArrayList<>();
        // Numeric queries with more than 2 digits search by product code or internal code
        boolean isCod = (query.matches("[0-9]+") && query.length() > 2);
        // Example: "123" searches codes, giving cod 123; "12" is only two digits and falls through
        // to text search; a digit string too long for an int leaves cod at -1.
        int cod = 0;
        if(isCod) {
            try {
                cod = Integer.parseInt(query);
            } catch (NumberFormatException e) {
                // Too long for an int: only the internal code can match
                cod = -1;
            }
        }

        // A null or empty source list gives an empty result rather than an error.
        if(models != null && models.size() != 0) {
            for (Produto model : models) {
                final String text = model.descricao.toLowerCase();
                final String text2 = model.aplicacao.toLowerCase();
                final String text3 = model.referencia.toLowerCase();
                // In code mode the text fields are ignored: a product matches when its code equals
                // the number or its internal code contains the digit string.
                if(isCod){
                    if(model.codigo == cod || model.codigoInterno.contains(query)){
                        filteredModelList.add(model);
                    }
                }else if(mTipoPesquisa == 1){
                    // Prefix mode: "fil" matches a description starting with "Filtro" but not one
                    // that only contains it further in.
                    if (text.startsWith(query) || text2.startsWith(query) || text3.startsWith(query)) {
                        filteredModelList.add(model);
                    }
                }else{
                    // Default mode matches the query anywhere in description, application or
                    // reference, all compared in lower case.
                    if (text.contains(query) || text2.contains(query) || text3.contains(query)) {
                        filteredModelList.add(model);
                    }
                }
            }
        }
        return filteredModelList;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Runs the search only when type-ahead is off, so each query is done once; returning false
        // in type-ahead mode leaves the SearchView's default submit handling in place.
        if(!mQueryOnType){
            doQuery(query);
        }
        return !mQueryOnType;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the host activity does not implement the
        // interface, so attaching to any other activity fails here.
        mListener = (OnListFragmentInteractionListener) context;

        mMain = (OnViewVendaFIL) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes it sets the host's title, current sale and floating
        // button state, so they are right after returning from another screen.
        MacrosFragment m = (MacrosFragment) getActivity();
        m.setActiveFragment(R.layout.fragment_produto_list);
        if(mVnd == null){
            m.setTitulo("Macros > Produtos");
        }else{
            m.setTitulo("Macros > Selecione os produtos");
        }
        m.setVenda(mVnd);
        m.showFAB(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so a retained instance keeps no reference to an activity that has been
        // destroyed.
        mListener = null;
        mMain = null;
    }

    private void ordenaProdutos(int criterio) {
        // The list is only available once the loader has finished
        if (mListProdutos == null) {
            return;
        }
        // Sorts the loaded list in place, so the loader's kept result has the same order and later
        // searches and filters list their matches in that order.
        Collections.sort(mListProdutos, new ProdutoComparator(criterio));
        if (mTipoViewProduto <= 0) {
            // Shows the whole sorted list, so any active search or filter is cleared by sorting.
            mAdapter.animateTo(mListProdutos);
        } else {
            mAdapterFoto.animateTo(mListProdutos);
        }
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void itemDeleted(ItemVenda item) {
        // Only redraws the label from the sale's current value; this method does not change
        // mVnd.valor itself.
        if(mTxtSubTotal != null && mVnd != null){
            DecimalFormat df = new DecimalFormat("#,##0.00");
            String vl = df.format(mVnd.valor);
            mTxtSubTotal.setText(String.format("R$ %s", vl));
        }
    }

    @Override
    public void itemChanged(ItemVenda oldItem) {
        // As with a deletion, the shown value is whatever mVnd.valor already holds.
        if(mTxtSubTotal != null && mVnd != null){
            DecimalFormat df = new DecimalFormat("#,##0.00");
            String vl = df.format(mVnd.valor);
            mTxtSubTotal.setText(String.format("R$ %s", vl));
        }
    }

    @Override
    public void itemAdded(ItemVenda item) {
        if(mTxtSubTotal != null && mVnd != null){
            // Adds the new item's total to the sale before formatting, e.g. a subtotal of 100.00
            // plus an item of 25.50 shows 125.50.
            mVnd.valor += item.pv_ValorTotal();
            DecimalFormat df = new DecimalFormat("#,##0.00");
            String vl = df.format(mVnd.valor);
            mTxtSubTotal.setText(String.format("(Subtotal)          R$ %s", vl));
        }
    }

    @Override
    public Loader<List<Produto>> onCreateLoader(int id, Bundle args) {
        // Called by initLoader only when no loader exists yet under the id.
        return new AsyncProdutoLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Produto>> loader, List<Produto> data) {
        // The same instance the loader keeps, so a later onReleaseResources that clears the
        // loader's list also empties this reference.
        mListProdutos = data;
        if (mTipoViewProduto <= 0) {
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapterFoto.setData(data);
            mAdapterFoto.notifyDataSetChanged();
        }
        // Attached again because the scroller was first attached to an empty list before the data
        // arrived.
        mFastScroller.attachRecyclerView(mRecyclerView);

        mPgrbar.progressiveStop();
        mPgrbar.setVisibility(View.GONE);

        // Animates only when the fragment is on screen; a result that arrives while not resumed
        // switches the containers without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Produto>> loader) {
        if (mTipoViewProduto <= 0) {
            // Adapters drop the data before the loader releases it on reset.
            mAdapter.setData(null);
            mAdapter.notifyDataSetChanged();
        }else{
            mAdapterFoto.setData(null);
            mAdapterFoto.notifyDataSetChanged();
        }
    }

    /**
     * Static, so the loader holds no reference to the fragment and can outlive a recreated view.
     */
    private static class AsyncProdutoLoader extends AsyncTaskLoader<List<Produto>> {
        private List<Produto> mProd;
        /**
         * Keeps the last configuration seen, so onStartLoading can reload when it changes.
         */
        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

        AsyncProdutoLoader(Context context) {
            super(context);
        }

        @Override
        public List<Produto> loadInBackground()
        {
            // Use the cached products if present, otherwise load them from the database and cache a copy.
            List<Produto> prds = MacrosCache.getInstance().getProdutos();
            // A cache miss reads every product ordered by description; a hit copies the cached
            // list so the loader never hands out the cache's own instance.
            // Only deliverResult sets mProd, so a cancelled load's release never clears the kept result.
            List<Produto> prod;
            if(prds == null){
                prod = Select.from(Produto.class).orderBy("descricao").list();
                // The cache receives its own copy because onReleaseResources clears lists in
                // place; handing the cache the returned list would let a release empty the cache.
                List<Produto> litp = new ArrayList<>();
                litp.addAll(prod);
                MacrosCache.getInstance().setProdutos(litp);
            }else{
                // Copying the hit likewise keeps a later clear of the returned list from reaching
                // the cached list.
                prod = new ArrayList<>();
                prod.addAll(prds);
            }

            return prod;
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override public void deliverResult(List<Produto> prod) {
            // isReset is true after onReset, when nobody wants the result any more.
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                if (prod != null) {
                    onReleaseResources(prod);
                }
            }
            // Keeps the previous result so it can be released once the new one has replaced it.
            List<Produto> oldApps = mProd;
            mProd = prod;

            if (isStarted()) {
                // If the Loader is in a started state, have the superclass deliver the
                // results to the client.
                super.deliverResult(prod);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldApps != null && oldApps != prod) {
                // The same list can be delivered again from onStartLoading; the identity test
                // above stops it from being cleared while still in use.
                onReleaseResources(oldApps);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override protected void onStartLoading() {
            // A kept result is handed to the fragment at once, so returning to the screen shows
            // products without waiting for a new load.
            if (mProd != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mProd);
            }

            // A true result from applyNewConfig forces a reload below even when data is cached.
            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            // Loads when content was flagged as changed, when nothing is kept yet, or after a
            // configuration change; otherwise the kept result is enough.
            if (takeContentChanged() || mProd == null || configChange) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Called when a load has been canceled.
         */
        @Override public void onCanceled(List<Produto> apps) {
            // A cancelled result was never delivered, so clearing it affects no holder.
            super.onCanceled(apps);

            // Release the resources associated with the canceled result.
            onReleaseResources(apps);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Release the resources associated with the current result.
            if (mProd != null) {
                // Clearing and dropping the kept result means the next start loads again from
                // cache or database.
                onReleaseResources(mProd);
                mProd = null;
            }
        }

        /**
         * Helper function to take care of releasing resources associated
         * with an actively loaded data set.
         */
        void onReleaseResources(List<Produto> apps) {
            // Clears the list in place rather than just dropping the reference, so every holder of
            // that instance sees it empty; a null list is ignored.
            if(apps != null)
                apps.clear();
        }
    }

    /**
     * Compares products on one text field chosen at construction; compareTo is case-sensitive, so
     * capitals sort before lower case.
     */
    private class ProdutoComparator implements Comparator<Produto> {

        /**
         * 0 compares description, 1 application, 2 reference; any other value makes all products
         * equal.
         */
        private int mFieldToCompare = 0;

        ProdutoComparator(int tipoOrdenacao){
            mFieldToCompare = tipoOrdenacao;
        }

        @Override
        public int compare(Produto prd1, Produto prd2) {

            switch (mFieldToCompare){
                case 0://Nome
                    return prd1.descricao.compareTo(prd2.descricao);
                case 1://Aplicação
                    return prd1.aplicacao.compareTo(prd2.aplicacao);
                case 2://Referência
                    return prd1.referencia.compareTo(prd2.referencia);
                // Returning 0 leaves the order unchanged, because Collections.sort is stable.
                default: return 0;

            }
        }
    }
}
