/*
 * Hosts one fragment container and moves the user between screens, which are chosen from a
 * navigation drawer, the toolbar's home button, a floating action button and the interface
 * callbacks this class implements. Each screen change is a transaction on R.id.fragment_container,
 * and most add a back stack entry. Two fields carry state across these callbacks: mActiveFragment,
 * set through setActiveFragment with a layout id, decides what the floating button does, and
 * mCurrentVenda holds the sale being edited, so that a picked product or payment condition is
 * applied to it. A new sale passes through validaCliente, faixaPreco, buscaEstoque and novaVenda
 * in that order, and each step may wait on a dialog choice. selectCliente marks that the next
 * client picked starts such a sale.
 */
package com.raldeno.macros;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnListFragmentInteractionListener;
import com.raldeno.macros.interfaces.OnVendaStep1FIL;
import com.raldeno.macros.interfaces.OnVendaStep2FIL;
import com.raldeno.macros.interfaces.OnViewVendaFIL;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ModelHolder;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Venda;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends AppCompatActivity
        implements
            MacrosFragment,
            SyncFragment.OnSyncFragmentInteractionListener,
            OnListFragmentInteractionListener,
            ViewClienteFragment.OnViewClienteFIL,
            NovoClienteFragment.OnNovoClienteFIL,
            OnVendaStep1FIL,
            OnVendaStep2FIL,
            OnViewVendaFIL
{
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FloatingActionButton fab;
    private View content;
    private AppBarLayout appBar;
    /**
     * Layout id of the screen last reported through setActiveFragment, which the floating button's
     * click switches on; until a screen reports itself it is 0 and matches no layout case.
     */
    private int mActiveFragment;
    /**
     * Sale being edited. While it is non-null, a picked product becomes an item and a picked
     * payment condition is saved on it. setActiveFragment clears it on every screen change, so it
     * stays set only if setVenda or onSaveVendaStep1 runs after the latest setActiveFragment.
     */
    private Venda mCurrentVenda = null;
    /**
     * True when the client list was opened to pick the buyer of a new sale; the next client picked
     * then starts a sale instead of opening its details, and the flag is reset.
     */
    private boolean selectCliente = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initFab();
        initToolbar();
        // Must run before setupHeaderDrawer, which reads the navigationView assigned here.
        setupDrawerLayout();
        setupHeaderDrawer();

        // When started with a positive "id_produto" extra, the product view opens directly and the
        // home fragment is not added; nor is it when the system restores the activity with its screens.
        if (getIntent().getExtras() != null && getIntent().getExtras().getLong("id_produto",0) > 0)
        {
            // The extra is read again with the same default of 0, and the product with that id is
            // looked up and shown.
            Produto produto = Produto.findById(Produto.class,getIntent().getExtras().getLong("id_produto",0));
            showProduto(produto);
        }
        else if (savedInstanceState == null)
            homeFragment();

        // content anchors every Snackbar and is the view posted to in onCancelaVendaStep1 and
        // onExitView; hideFab and showFab check appBar and fab for null before use.
        content = findViewById(R.id.content);
        appBar = (AppBarLayout)findViewById(R.id.appBarLayout);
    }

    @Override
    public void onEnterAnimationComplete()
    {
        super.onEnterAnimationComplete();
    }

    private void initFab()
    {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The action depends on the current screen: the client list opens an empty client
                // form, sale step one opens the product list, and the sales list or home opens the
                // client list in selection mode to start a sale.
                switch (mActiveFragment)
                {
                    case R.layout.fragment_cliente_list:

                        // Passes null where editCliente passes the client to change.
                        NovoClienteFragment novoClienteFragment = NovoClienteFragment.newInstance(null);

                        getSupportFragmentManager()
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                .replace(R.id.fragment_container, novoClienteFragment)
                                .addToBackStack("tag")
                                .commit();

                        break;

                    case R.layout.fragment_venda_step1:

                        // The product list is built with mCurrentVenda; while that is non-null,
                        // products picked there come back through onListFragmentInteraction to
                        // addItemVenda.
                        showFragmentListProdutos();
                        break;
                    case R.layout.fragment_venda_list:
                    case R.layout.fragment_home:

                        // Set before the list is built, because showFragmentListClientes hands the
                        // flag to the new list.
                        selectCliente = true;
                        showFragmentListClientes();

                        break;

                    default:
                        Snackbar.make(content,"Comando não suportado",Snackbar.LENGTH_SHORT).show();
                }

            }

        });

    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            // The up slot shows a menu icon, and onOptionsItemSelected turns a press on it into
            // opening the drawer.
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void homeFragment()
    {
        // Uses add with no back stack entry, so the home screen is the base and Back pressed there
        // leaves the activity.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container,HomeFragment.newInstance())
                .commit();
    }

    private void setupDrawerLayout()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {

                // Each item replaces the container and adds a back stack entry; choosing home puts
                // a new HomeFragment on top rather than popping back to the first one.
                switch (menuItem.getItemId())
                {
                    case R.id.drawer_home:

                        HomeFragment homeFragment =  HomeFragment.newInstance();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragment_container,homeFragment)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                    .addToBackStack("home")
                                    .commit();

                        break;
                    case R.id.drawer_vendas:

                       showFragmentListVendas();

                        break;

                    case R.id.drawer_clientes:

                        // Cleared so that a client picked from this list opens its details rather
                        // than starting a sale.
                        selectCliente = false;
                        showFragmentListClientes();
                        break;

                    case R.id.drawer_cobranca:

                        showFragmentListFaturas();
                        break;

                    case R.id.drawer_estoque:

                        showFragmentListProdutos();
                        break;

                    case R.id.drawer_sync:

                        SyncFragment syncFragment =  SyncFragment.newInstance();
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container,syncFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                .addToBackStack("sync")
                                .commit();
                        break;

                    case R.id.drawer_settings:

                        SettingsFragment settingsFragment =  SettingsFragment.newInstance(null);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container,settingsFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack("prefs")
                                .commit();
                        break;

                    case R.id.drawer_about:

                        AboutFragment aboutFragment =  AboutFragment.newInstance();
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container,aboutFragment)
                                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                                .addToBackStack("about")
                                .commit();

                        break;
                    default:
                        // Any other item only shows its title and hides the floating button.
                        Snackbar.make(content, menuItem.getTitle() + " pressed", Snackbar.LENGTH_LONG).show();
                        hideFab();
                }

                // Every item, the default case included, is checked and the drawer is closed.
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    private void setupHeaderDrawer()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the seller's name and e-mail into the drawer header's first view.
        View header=navigationView.getHeaderView(0);

        TextView nome = (TextView)header.findViewById(R.id.lbl_nome_vendedor);
        nome.setText(sharedPreferences.getString("nome_vendedor","VENDEDOR"));
        TextView email = (TextView)header.findViewById(R.id.lbl_email_vendedor);
        String email_vendedor = sharedPreferences.getString("email_vendedor","");
        // With no seller e-mail stored it falls back to owner_name; when neither is stored the
        // label is empty.
        email_vendedor = (email_vendedor == null || email_vendedor.isEmpty()) ? sharedPreferences.getString("owner_name","") : email_vendedor;
        email.setText(email_vendedor);

    }

    private void hideFab()
    {
        if (fab != null)
            fab.hide();

        if (appBar != null)
            appBar.setExpanded(true,true);
    }

    private void showFab()
    {
        if (fab != null)
            fab.show();

        if (appBar != null)
            appBar.setExpanded(true,true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button opens the drawer from the start edge instead of navigating up.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListFragmentInteraction(ModelHolder model)
    {
        // The holder is checked in a fixed order: cliente, produto, venda, then prepagamento. The
        // first non-null field decides, so a holder with several fields set is handled as the
        // first of them.
        if (model.cliente != null)
        {
            if (selectCliente)
            {
                selectCliente = false;
                novaVendaCliente(model.cliente);
            }
            else
            {
                ViewClienteFragment cliViewFragment = ViewClienteFragment.newInstance(model.cliente);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, cliViewFragment)
                        .addToBackStack("viewcli")
                        .commit();
            }
        }
        else if (model.produto != null)
        {
            // A product becomes an item only while a sale is being edited; otherwise its details
            // open.
            if (mCurrentVenda != null)
            {
                addItemVenda(model.produto);
            }
            else
            {
                 showProduto(model.produto);

            }
        }
        else if (model.venda != null)
        {
            // A sale still EmLancamento reopens at step one for editing, while a sale in any other
            // state opens in ViewVendaFragment.
            if (model.venda.situacao == Enums.SituacaoVenda.EmLancamento)
            {
                editVenda(model.venda);
            }
            else
            {
                ViewVendaFragment viewVendaFragment = ViewVendaFragment.newInstance(model.venda);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, viewVendaFragment)
                        .addToBackStack("viewvnd")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        }
        else if (model.prepagamento != null)
         {
             // The payment condition is written to the current sale and saved before step two
             // opens, so step two receives the sale with it.
             if (mCurrentVenda != null)
             {
                 mCurrentVenda.codigoPrePagamento = model.prepagamento.codigo;
                 mCurrentVenda.descricaoPrePagamento = model.prepagamento.descricao;
                 mCurrentVenda.save();

                 VendaStep2Fragment step2Fragment = VendaStep2Fragment.newInstance(mCurrentVenda);
                 getSupportFragmentManager()
                         .beginTransaction()
                         .replace(R.id.fragment_container, step2Fragment)
                         .addToBackStack("step2")
                         .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                         .commit();

             }
             else
             {
                 Snackbar.make(content,"Falha ao localizar a venda",Snackbar.LENGTH_LONG).show();
             }
         }
        else
        {
          Snackbar.make(content, model.toString(), Snackbar.LENGTH_LONG).show();
         }
    }

    private void showProduto(Produto produto)
    {
        // Used both for a product picked from a list and for the product named by the launch extra
        // in onCreate.
        ViewProdutoFragment viewProdutoFragment = ViewProdutoFragment.newInstance(produto);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, viewProdutoFragment)
                .addToBackStack("viewprd")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();

    }

    @Override
    public void onSyncFragmentInteraction(int syncType, boolean tryLocal)
    {
        // Forwards both arguments unchanged; setActiveFragment keeps the screen on while the
        // progress layout is the active one.
        SyncProgressFragment syncProgressFragment = SyncProgressFragment.newInstance(syncType,tryLocal);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, syncProgressFragment)
                .addToBackStack("syncpgr")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }


    private void addItemVenda(Produto produto)
    {
        // Casts the fragment now in the container to ListProdutosFragment and passes it to
        // ItemVendaUI together with the sale, the Snackbar anchor and this activity, and
        // ItemVendaUI then adds the product.
        ListProdutosFragment frag = (ListProdutosFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ItemVendaUI itemVendaUI = new ItemVendaUI(mCurrentVenda,content,this, frag);
        itemVendaUI.addItem(produto);
    }

    private void novaVendaCliente(Cliente cliente)
    {
        validaCliente(cliente);
    }

    // Each enabled check that fails shows a dialog and blocks the new sale
    private void validaCliente(final Cliente cli)
    {
        // Each check reads its own preference key. The pending-finances check is on by default,
        // and the CNPJ and restriction checks run only when turned on.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean errog = false;
        boolean correcao = sharedPreferences.getBoolean("bloq_clientes_pendencias",true);
        // Clients with pending finances are blocked unless their classification is Preferencial.
        if (correcao && cli.pendencias && cli.classificacao != Enums.ClassificacaoCliente.Preferencial)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_attach_money_black_24dp));
            alertDialog.setTitle("Cliente com pendências");
            alertDialog.setMessage("O cliente (" + cli.codigo + ") " + cli.nome + " possui pendências financeiras em seu cadastro.\n\n" +
                    "Por favor entre em contato com a matriz para solicitar a liberação de nova venda");
            alertDialog.setCancelable(false);

            // The positive button has no listener, so it only closes the dialog and no sale
            // starts.
            alertDialog.setPositiveButton("Ok, entendi", null);

            alertDialog.setNegativeButton("Visualizar pendências", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showFaturasCliente(cli);
                }
            });

            alertDialog.show();
            errog = true;
        }

        correcao = sharedPreferences.getBoolean("bloq_clientes_cnpj",false);
        if (!errog && correcao)
        {
            // A null CNPJ, "" and "000" all fail, because removing every "0" leaves nothing;
            // "0123" passes.
            errog = !(cli.cnpj != null && !cli.cnpj.isEmpty() && !cli.cnpj.replace("0","").isEmpty());

            if (errog)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_supervisor_account_black_24dp));
                alertDialog.setTitle("Problema no cadastro");
                alertDialog.setMessage("O cliente (" + cli.codigo + ") " + cli.nome + " possui problemas em seu cadastro. \n\n" +
                        "Por favor atualize os dados do cliente antes de efetuar a venda");
                alertDialog.setCancelable(false);

                alertDialog.setPositiveButton("Ok, entendi", null);

                alertDialog.setNegativeButton("Corrigir cadastro", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        editCliente(cli);
                    }
                });

                alertDialog.show();
            }
        }

        correcao = sharedPreferences.getBoolean("bloq_clientes_restricao",false);
        // Restricted clients get only an Ok button, with no action that leads on from the dialog.
        if (!errog && correcao && cli.classificacao == Enums.ClassificacaoCliente.Restrito)
        {
            errog = true;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_attach_money_black_24dp));
            alertDialog.setTitle("Cliente com restrições");
            alertDialog.setMessage("O cliente (" + cli.codigo + ") " + cli.nome + " está com restrições em seu cadastro.\n\n" +
                       "Por favor entre em contato com a matriz para solicitar a liberação de nova venda");
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton("Ok, entendi", null);

            alertDialog.show();
        }

        // The flow goes on to the price range only when none of the checks has fired.
        if (!errog)
        {
            faixaPreco(cli);
        }

    }

    private void faixaPreco(final Cliente cli)
    {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
         boolean askFaixapreco = preferences.getBoolean("ask_faixa_preco",false);

         if (askFaixapreco)
         {
             // The stored list is split on the '|' character, escaped because split takes a regex.
             // The default gives four items with indexes 0 to 3, and the index tapped becomes the
             // price range.
             String faixas = preferences.getString("faixas_preco","VENDA|OFERTA 1|OFERTA 2|OFERTA 3");

             String[] items = faixas != null ? faixas.split("\\|") : null;

             AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

             alertDialog.setTitle("Faixa de preços");
             alertDialog.setIcon(R.drawable.ic_shopping_cart_black_24dp);
             alertDialog.setItems(items, new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                      buscaEstoque(cli,which);
                 }
             });

            // Cancel ends the flow without starting a sale.
            alertDialog.setNegativeButton("Cancelar",null);

            alertDialog.show();
        }
        else
        {
            // Without asking, the stored preco_padrao index is used, or 0 when none is stored.
            int idx = preferences.getInt("preco_padrao",0);
            buscaEstoque(cli,idx);
        }
    }

    private void buscaEstoque(final Cliente cli,final int faixa_preco)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The source code passed on is 0 for the local stock and 1 for the head office's stock.
        final long idestoquelocal = sharedPreferences.getLong("id_estoque_local",0);
        final long idestoquematriz = sharedPreferences.getLong("id_estoque_matriz",0);

        if (idestoquelocal > 0 && idestoquematriz > 0)
        {
            // The same id for both means there is one stock, and it is passed as 1 without asking.
            if (idestoquelocal == idestoquematriz)
            {
                novaVenda(cli,1,faixa_preco);
            }
            else
            {
                final String[] fontes = {"Estoque local","Estoque da matriz"};

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle("Selecione o estoque");
                alertDialog.setIcon(R.drawable.ic_shopping_cart_black_24dp);
                alertDialog.setItems(fontes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String estoque = fontes[which];
                        // The choice is made by label text: "Estoque local" contains "local" and
                        // gives 0, and the other label gives 1.
                        novaVenda(cli,estoque.contains("local") ? 0 : 1,faixa_preco);
                    }
                });

                alertDialog.setNegativeButton("Cancelar",null);

                alertDialog.show();
            }
        }
        else
            novaVenda(cli, (idestoquelocal <= 0) ? 1 : 0,faixa_preco);
    }

       private void novaVenda(Cliente cli,int source_estoque,int faixa_preco)
    {
        // A new sale gets the client, no existing sale, and the chosen source and price range;
        // editVenda passes the sale instead, with 0 for both numbers.
        VendaStep1Fragment vendaStep1Fragment = VendaStep1Fragment.newInstance(cli,null,source_estoque,faixa_preco);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, vendaStep1Fragment)
                .addToBackStack("vndstep1")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void editVenda(Venda venda)
    {
        VendaStep1Fragment vendaStep1Fragment = VendaStep1Fragment.newInstance(null,venda,0,0);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, vendaStep1Fragment)
                .addToBackStack("contvnd")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void startVendaFromCliente(Cliente cliente)
    {
        // Runs the same checks as a client picked from the list in selection mode.
        novaVendaCliente(cliente);
    }

    @Override
    public void showVendasCliente(Cliente cliente)
    {
        Snackbar.make(content,"Este recurso estará disponível na próxima versão",Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showFaturasCliente(Cliente cliente)
    {
        Snackbar.make(content,"Este recurso estará disponível na próxima versão",Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void editCliente(Cliente cliente)
    {
        NovoClienteFragment novoClienteFragment = NovoClienteFragment.newInstance(cliente);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, novoClienteFragment)
                .addToBackStack("newcli")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onNovoClienteOK()
    {
        // After a client is saved, the list opens in browse mode, never in selection mode.
        selectCliente = false;
        showFragmentListClientes();
    }

    @Override
    public void setActiveFragment(int fragmentID)
    {
        // Every screen change clears the current sale and hides the keyboard.
        mActiveFragment = fragmentID;
        mCurrentVenda = null;
        Utils.hideKeyboard(this);

        // The screen is kept on only during sync progress; any other screen clears the flag, so
        // leaving the sync screen lets the display sleep again.
        if (mActiveFragment == R.layout.fragment_sync_progress)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void setTitulo(String titulo)
    {
        setTitle(titulo);
    }

    @Override
    public void setVenda(Venda venda)
    {
        // Lets a screen of the sale set it again after setActiveFragment has cleared it.
        mCurrentVenda = venda;
    }

    @Override
    public void showFAB(boolean visible)
    {
        if (visible)
            showFab();
        else
            hideFab();
    }

    @Override
    public void onSaveVendaStep1(Venda venda)
    {
        // Kept so that the payment pick handled in onListFragmentInteraction can be written to
        // this sale; the payment list opens next.
        mCurrentVenda = venda;
        showFragmentListPagamentos(venda);
    }

    /**
     * The sale's screens leave the back stack first, once any transaction under way has run, so
     * Back cannot return to a cancelled sale.
     */
    @Override
    public void onCancelaVendaStep1()
    {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // popBackStack only enqueues the pop, so posting the list to content's queue keeps the
        // list from being built before the pop has run.
        content.post(this::showFragmentListVendas);
    }

    /**
     * Every fragment the manager holds is removed in the same back stack transaction that puts the
     * sales list in the container, so the list starts from an empty container whatever screen the
     * user came from, and Back brings that screen back.
     */
    private void showFragmentListVendas()
    {
        ListVendasFragment vendasListFragment =  ListVendasFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each fragment the manager reports is removed, including any held outside the container,
        // which replace alone would leave in place.
        for (Fragment existing : getSupportFragmentManager().getFragments())
            transaction.remove(existing);
        transaction
                .replace(R.id.fragment_container, vendasListFragment)
                .addToBackStack("listvnd")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void showFragmentListFaturas()
    {
        ListFaturasFragment listFaturasFragment =  ListFaturasFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFaturasFragment)
                .addToBackStack("listfat")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void showFragmentListClientes()
    {
        ListClientesFragment clientesListFragment =  ListClientesFragment.newInstance(selectCliente);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, clientesListFragment)
                .addToBackStack("selcli")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void showFragmentListProdutos()
    {
        ListProdutosFragment produtosListFragment =  ListProdutosFragment.newInstance(mCurrentVenda);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, produtosListFragment)
                .addToBackStack("addprod")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void showFragmentListPagamentos(Venda venda)
    {
        SelPagamentoFragment pagamentoFragment = SelPagamentoFragment.newInstance(venda);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, pagamentoFragment)
                .addToBackStack("selpag")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * The whole back stack is popped at once, before the sales list removes the fragments then
     * shown, so Back cannot return into the steps of a finished sale.
     */
    @Override
    public void onSaveVendaStep2(Venda venda)
    {
        // popBackStackImmediate runs the pop at once, so the list can be built right after without
        // posting, unlike onCancelaVendaStep1.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Cleared so that later product picks open the product instead of adding to the saved
        // sale.
        mCurrentVenda = null;
        showFragmentListVendas();
    }

    /** As onCancelaVendaStep1: Back cannot return to a sale just cancelled or deleted. */
    @Override
    public void onExitView()
    {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop is enqueued here too, so the list is posted to run after it.
        content.post(this::showFragmentListVendas);
    }

    @Override
    public void onEditVenda(Venda venda)
    {
        // Reopens the sale at step one, as a tap on a sale still EmLancamento does.
        editVenda(venda);
    }
}
