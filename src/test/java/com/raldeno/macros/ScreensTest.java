/*
 * Robolectric tests that drive the app's screens through its drawer. They check what the screens
 * show and the intents, snackbars and toasts they raise. Most tests first call synced, which
 * starts the inherited test server for a device key, launches the activity and runs a total sync;
 * every later step depends on that data. Lists load asynchronously, so each test calls waitRows
 * before reading rows. Rows are read as space-joined text, and column picks one token per row.
 * Several tests rewrite database columns between the sync and the navigation to set up a case.
 */
package com.raldeno.macros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.raldeno.macros.adapter.ProdutoFotoRecyclerViewAdapter;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Fatura;
import com.raldeno.macros.model.Rota;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Jobs 6 to 10 and 17 to 19: clients, products, invoices, settings and about, opened from the
 * drawer on data from a total sync with the stand-in server, and the list rules they rest on.
 */
public class ScreensTest extends MacrosTestBase
{
    /**
     * Compared by exact equality in several tests, so any change to the app's wording must be
     * copied here.
     */
    private static final String PROXIMA = "Este recurso estará disponível na próxima versão";

    @Test
    public void clientListSearchesFiltersSortsAndOpensTheForm() throws Exception
    {
        // The default client order puts 107 first. The list only holds clients whose route is
        // served today, hence the route update below.
        synced("MACROS01");
        Rota.executeQuery("UPDATE ROTA SET DIAS_ATENDIMENTO = ''");   // every route served today
        drawer(R.id.drawer_clientes);
        waitRows();
        codes("107", "106", "103", "101", "104", "105", "102");
        search("mercearia", false);
        codes("101");
        search("jose carlos", false);
        codes("107");
        // ord1 moves 106 ahead of 107. ord2 restores the order the list opened with, so ord2
        // matches the default sort.
        tapMenu(R.id.mnu_filter_ord1);
        codes("106", "107", "103", "101", "104", "105", "102");
        tapMenu(R.id.mnu_filter_ord2);
        codes("107", "106", "103", "101", "104", "105", "102");
        // The route filter keeps 103 and 102, and the city filter then leaves only 102. Each
        // filter is picked from a dialog by its visible label.
        tapMenu(R.id.mnu_filter_rota);
        tapDialogItem("Sul de Minas - Varginha e Três Corações");
        codes("103", "102");
        tapMenu(R.id.mnu_filter_cidade);
        tapDialogItem("Varginha");
        codes("102");

        // From home, the fab opens the client list for starting a sale. It must come back with the
        // filter chosen on the drawer list still applied.
        drawer(R.id.drawer_home);
        click(R.id.fab);
        waitRows();
        assertEquals("picking a client keeps the last filter", Arrays.asList("102"), column(0));
        // On that list the fab leads to the new-client form rather than picking a client.
        click(R.id.fab);
        assertTrue(screen() instanceof NovoClienteFragment);
    }

    @Test
    public void clientViewShowsTheClientAndItsActions() throws Exception
    {
        synced("MACROS01");
        openCliente("Empório Mantiqueira");
        // assertShows matches substrings of the whole screen text. Each value only has to appear
        // somewhere, not in a given field.
        assertShows("Macros > Cliente #106", "EMPORIO MANTIQUEIRA COMERCIO DE ALIMENTOS LTDA", "Cláudia Mantovani",
                "25.664.017/0001-74", "0014469870030", "Avenida Doutor Lisboa", "1020", "Pouso Alegre",
                "Pouso Alegre - Centro", "Jurídica", "Revenda", "Preferencial", "Liberado", "Boleto", "Especial",
                "(35) 3425-4400", "(35) 99155-6677", "claudia@emporiomantiqueira.com.br",
                activity.getString(R.string.vcli_pendencias));
        // Each action button must be shown and reach a contrast ratio of at least 4.5 against
        // white.
        for (int id : new int[]{R.id.btn_camera, R.id.btn_venda_cliente, R.id.btn_cobranca_cliente, R.id.btn_gps_cliente,
                R.id.btn_contato_cliente, R.id.btn_call_fixo, R.id.btn_call_movel, R.id.btn_sms_movel})
        {
            TextView button = activity.findViewById(id);
            assertTrue(button.getText() + " can be read on the white screen",
                    button.isShown() && ColorUtils.calculateContrast(button.getCurrentTextColor(), Color.WHITE) >= 4.5);
        }

        // E-mail goes through a chooser wrapping an ACTION_SENDTO mailto intent. The address is
        // the URI's scheme-specific part.
        click(R.id.btn_email_cliente);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("claudia@emporiomantiqueira.com.br", mail.getData().getSchemeSpecificPart());
        // The contact intent carries the phones as bare digits: the punctuation and spaces shown
        // on screen are stripped before they are put in the extras.
        click(R.id.btn_contato_cliente);
        Intent contato = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contato.getAction());
        assertEquals("Empório Mantiqueira", contato.getStringExtra(Insert.NAME));
        assertEquals("3534254400", contato.getStringExtra(Insert.PHONE));
        assertEquals("35991556677", contato.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals("claudia@emporiomantiqueira.com.br", contato.getStringExtra(Insert.EMAIL));

        tapMenu(R.id.action_viewcli_show_vendas);
        assertEquals(PROXIMA, latestSnackbar());
        // With no camera feature declared, the button reports the missing camera and requests
        // nothing.
        click(R.id.btn_camera);
        assertEquals("Este dispositivo não possui uma câmera compatível", latestSnackbar());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.btn_camera);
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedido.requestedPermissions);
        // The denied result is delivered by hand. idle lets the snackbar that reacts to it post.
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("O macros não tem permissão para acessar a câmera", latestSnackbar());
        // With permission granted, an activity is registered that answers IMAGE_CAPTURE with
        // CATEGORY_DEFAULT, which implicit intent resolution needs, so the app finds a camera to
        // start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captura = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captura.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, captura);
        // Clearing the queue makes the next started activity the capture intent.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.btn_camera);
        // The output target must be a content URI under the app's own provider authority.
        Uri foto = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", foto.getScheme());
        assertEquals("com.raldeno.provider", foto.getAuthority());
        click(R.id.btn_cobranca_cliente);
        assertEquals(PROXIMA, latestSnackbar());

        // After recreation the view must rebuild the same client from saved state.
        recreate();
        assertShows("Macros > Cliente #106", "Cláudia Mantovani");
        // The sale button opens the price range dialog. It is dismissed so the menu tap reaches
        // the screen.
        click(R.id.btn_venda_cliente);
        assertTrue(screenTexts().contains("Faixa de preços"));
        ShadowDialog.getLatestDialog().dismiss();
        tapMenu(R.id.action_viewcli_edit_cadastro);
        assertTrue(screen() instanceof NovoClienteFragment);
        assertEquals("Empório Mantiqueira", text(R.id.txt_ncli_nome));
    }

    @Test
    public void newClientIsSavedEditedSentAndDeleted() throws Exception
    {
        synced("MACROS01");
        drawer(R.id.drawer_clientes);
        waitRows();
        click(R.id.fab);
        // A saved new client keeps code 0 and is listed as 000. The city and route are stored as
        // ids resolved from the spinner positions set by fillForm.
        fillForm("11444777000161");
        tapMenu(R.id.action_save_cliente);
        waitRows();
        assertTrue(screen() instanceof ListClientesFragment);
        assertTrue(column(0).contains("000"));
        Cliente novo = Cliente.find(Cliente.class, "nome = ?", "Loja Nova").get(0);
        assertEquals(0, novo.codigo);
        assertEquals("Lavras", Cidade.findById(Cidade.class, novo.codigoCidade).nome);
        assertEquals("Pouso Alegre - Centro", Rota.findById(Rota.class, novo.codigoRota).descricao);

        openCliente("Mercearia São José");
        tapMenu(R.id.action_viewcli_edit_cadastro);
        // Editing synced client 101 stores the row under code -101 until it is sent. The list
        // shows that negated code too.
        type(R.id.txt_ncli_cep, "37550000");
        type(R.id.txt_ncli_contato, "José Ribeiro");
        tapMenu(R.id.action_save_cliente);
        waitRows();
        assertTrue(column(0).contains("-101"));
        assertEquals("José Ribeiro", Cliente.find(Cliente.class, "codigo = ?", "-101").get(0).contato);

        // After sending, exactly one row has code 101 again. The new client takes a code above 100
        // returned by the server.
        sync(R.id.rb_sync_enviar);
        assertEquals(1, Cliente.find(Cliente.class, "codigo = ?", "101").size());
        assertTrue("the server's code comes back", Cliente.findById(Cliente.class, novo.getId()).codigo > 100);

        openCliente("Bar do Zé");
        tapMenu(R.id.action_viewcli_edit_cadastro);
        // Delete is reached from the edit form. It removes the row from both the list and the
        // database.
        tapMenu(R.id.action_delete_cliente);
        waitRows();
        assertTrue(!column(0).contains("107"));
        assertEquals(0, Cliente.find(Cliente.class, "codigo = ?", "107").size());
    }

    /** The form's checks and the seller settings that rule the client view (MACROS02: no edits, CPF blocked). */
    @Test
    public void clientFormChecksAndViewRulesFollowTheSellerSettings() throws Exception
    {
        // MACROS02 refuses edits to synced clients and blocks new individual (CPF) clients. The
        // update gives client 101 an address with no dot after the at sign.
        synced("MACROS02");
        Cliente.executeQuery("UPDATE CLIENTE SET EMAIL = 'compras@merceariasaojose' WHERE CODIGO = 101");
        openCliente("Bar do Zé");
        // INVISIBLE keeps the e-mail title and button's space in the layout, while the
        // pending-items label is GONE and takes none.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tit_email_cliente).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_email_cliente).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sms_movel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lbl_vwc_infopendencias).getVisibility());
        // The refused edit shows a snackbar and leaves the view on screen.
        tapMenu(R.id.action_viewcli_edit_cadastro);
        assertEquals("Permissão negada!", latestSnackbar());
        assertTrue(screen() instanceof ViewClienteFragment);

        openCliente("Mercearia São José");
        // An invalid stored address gives a toast and starts no activity.
        click(R.id.btn_email_cliente);
        assertEquals("O endereço de email do cadastro deste cliente é inválido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        drawer(R.id.drawer_clientes);
        waitRows();
        click(R.id.fab);
        // Saving an empty form stops at the required-fields check before any other check.
        tapMenu(R.id.action_save_cliente);
        assertEquals("Há campos de preenchimento obrigatório sem dados", latestSnackbar());
        fillForm("11444777000161");
        // The e-mail check runs before the document check. Clearing the e-mail lets the save reach
        // the CNPJ check, so an empty address is accepted.
        type(R.id.txt_ncli_email, "ana@lojanova");
        tapMenu(R.id.action_save_cliente);
        assertEquals("O email informado é inválido", latestSnackbar());
        type(R.id.txt_ncli_email, "");
        // Changing the final check digit from 1 to 2 makes the CNPJ invalid.
        type(R.id.txt_ncli_cnpj, "11444777000162");
        tapMenu(R.id.action_save_cliente);
        assertEquals("O CPF / CNPJ do cliente é inválido", latestSnackbar());
        // A valid CPF is blocked with or without its mask, so formatting does not change the
        // outcome.
        for (String cpf : new String[]{"38652147035", "386.521.470-35"})
        {
            type(R.id.txt_ncli_cnpj, cpf);
            tapMenu(R.id.action_save_cliente);
            assertEquals("O cadastramento de novos clientes pessoa física está bloqueado", latestSnackbar());
        }
        // None of the refused saves wrote a row: the count stays at the synced seven.
        assertEquals(7, Cliente.count(Cliente.class, null, null));

        type(R.id.txt_ncli_cnpj, "11444777000161");
        tapMenu(R.id.action_save_cliente);
        waitRows();
        assertEquals(8, Cliente.count(Cliente.class, null, null));
        openCliente("Loja Nova");
        tapMenu(R.id.action_viewcli_edit_cadastro);
        // The edit refusal applies to synced clients only, not to one created on the device.
        assertTrue("a new client can always be edited", screen() instanceof NovoClienteFragment);
    }

    /** The weekday filter: no days, today's code, other days' codes, and a route the app does not know. */
    @Test
    public void clientListKeepsOnlyRoutesServedToday() throws Exception
    {
        synced("MACROS01");
        // outros ends up holding the six weekday codes other than today's.
        List<String> outros = new ArrayList<>(Arrays.asList("DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SAB"));
        outros.remove(hoje());
        // Route 2 lists an unknown code plus today, and is still served.
        Rota.executeQuery("UPDATE ROTA SET DIAS_ATENDIMENTO = ? WHERE CODIGO = 2", "XXX," + hoje());
        // Route 3 lists every day but today, so its clients drop out.
        Rota.executeQuery("UPDATE ROTA SET DIAS_ATENDIMENTO = ? WHERE CODIGO = 3", String.join(",", outros));
        // Client 107 points at route 99, which no route row has, so it drops out too.
        Cliente.executeQuery("UPDATE CLIENTE SET CODIGO_ROTA = 99 WHERE CODIGO = 107");
        drawer(R.id.drawer_clientes);
        waitRows();
        // 105, on route 3, is gone along with 107. The rest keep their default order.
        codes("106", "103", "101", "102");
    }

    @Test
    public void productListSearchesFiltersSortsAndPricesTheSale() throws Exception
    {
        synced("MACROS01");
        drawer(R.id.drawer_estoque);
        waitRows();
        assertEquals(10, column(0).size());
        // The package price is the units times the unit price: 5 x 8.50 = 42.50.
        assertTrue(rows().get(0), rows().get(0).contains("L 20 / M 640 | R$ 42.50 (5 x 8.50)"));
        // The first row's flag colour is read straight from its background drawable.
        assertEquals(Color.rgb(0, 155, 0), ((ColorDrawable) listRows().get(0).findViewById(R.id.flag_item_estoque).getBackground()).getColor());
        tapMenu(R.id.mnu_filter_grupo);
        tapDialogItem("Bebidas");
        codes("007", "006");
        // The manufacturer filter returns none of the Bebidas products, so it replaces the group
        // filter rather than narrowing it.
        tapMenu(R.id.mnu_filter_fabricante);
        tapDialogItem("Química Limpamais");
        codes("008", "010", "009");
        // Sorting brings back all ten products in the new order, dropping the earlier filter.
        tapMenu(R.id.mnu_filter_ord3);
        codes("006", "007", "005", "003", "004", "009", "008", "010", "002", "001");
        tapMenu(R.id.mnu_filter_ord2);
        assertEquals(Arrays.asList("004", "008", "009"), column(0).subList(0, 3));
        tapMenu(R.id.mnu_filter_ord1);
        assertEquals("002", column(0).get(0));

        // Client 105: route 3 (4%) and no state registration (non-contributor, 3%), at OFERTA 2.
        Rota.executeQuery("UPDATE ROTA SET DIAS_ATENDIMENTO = ''");
        // The price table and stock source are chosen from two dialogs in turn before the fab
        // opens the products for the sale.
        openCliente("Prefeitura Municipal de Lavras");
        click(R.id.btn_venda_cliente);
        tapDialogItem("OFERTA 2");
        tapDialogItem("Estoque local");
        click(R.id.fab);
        waitRows();
        // The total 15.72 is ten times an unrounded unit of 1.572, which is shown as 1.57.
        assertTrue(rows().get(1), rows().get(1).contains("| R$ 15.72 (10 x 1.57)"));
    }

    /** Code search from three digits, text search contained or at the start, on typing or on submit. */
    @Test
    public void productSearchByCodeAndByTextInBothModes() throws Exception
    {
        synced("MACROS01");
        drawer(R.id.drawer_estoque);
        waitRows();
        // Three or more digits search by code: 001 matches code 1 and the product whose internal
        // code contains 001.
        search("001", false);
        assertEquals("code 1 or internal code with 001", Arrays.asList("001", "003"), column(0));
        // Two digits are treated as text, so 00 returns five products by description.
        search("00", false);
        assertEquals("two digits are text", Arrays.asList("002", "001", "008", "005", "010"), column(0));
        // Eleven digits match no code and no text, giving an empty list.
        search("12345678901", false);
        assertEquals(0, column(0).size());
        search("caixa", false);
        codes("008", "004", "009");

        // Preferences are changed through the settings fragment. The product list picks them up
        // when it is opened again.
        drawer(R.id.drawer_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen();
        ((ListPreference) settings.findPreference("search_type")).setValue("1");
        ((TwoStatePreference) settings.findPreference("query_ontype")).setChecked(false);
        drawer(R.id.drawer_estoque);
        waitRows();
        // With search on typing off, typing alone leaves all ten rows. Only a submit filters.
        search("leite", false);
        assertEquals(10, column(0).size());
        search("leite", true);
        codes("004");
        // The digits 1000 submitted in this mode return three products.
        search("1000", true);
        codes("002", "004", "010");
    }

    @Test
    public void productViewShowsEveryFieldAndOpensThePhoto() throws Exception
    {
        synced("MACROS01");
        drawer(R.id.drawer_estoque);
        waitRows();
        tapRow("Água mineral");
        // The title uses the bare id 6 while the list shows the padded code 006.
        assertShows("Macros > Produto #6", "006", "Água mineral sem gás 1,5L", "Fardo com 6 garrafas", "BM-AM15",
                "Bebidas Mantiqueira", "03 - Bebidas", "Liberado", "D-01-01", "Veículo PXA-4J21", "25",
                "Matriz Pouso Alegre", "800", "R$ 13,80", "R$ 12,90", "R$ 12,00", "R$ 11,70");

        click(R.id.imgProduto);
        Intent foto = shadowOf(activity).getNextStartedActivity();
        // The photo screen is built from the intent the product view started.
        ViewFotoActivity fotoActivity = Robolectric.buildActivity(ViewFotoActivity.class, foto).setup().get();
        assertEquals("[6] Água mineral sem gás 1,5L", fotoActivity.getTitle().toString());
        assertTrue(((ImageView) fotoActivity.findViewById(R.id.img_foto)).getDrawable() != null);
        // Up from the photo starts MainActivity, which reopens the same product.
        fotoActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(fotoActivity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, up).setup().get();
        idle();
        assertEquals("Macros > Produto #6", main.getTitle().toString());

        // With an id that matches no product, Up falls back to the home screen.
        foto.putExtra("id_produto", 999L); // a product no longer there
        fotoActivity = Robolectric.buildActivity(ViewFotoActivity.class, foto).setup().get();
        fotoActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(fotoActivity).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    @Test
    public void invoiceListSearchesFiltersAndSorts() throws Exception
    {
        synced("MACROS01");
        // A name that sorts apart from its razão social.
        Fatura.executeQuery("UPDATE FATURA SET NOME_CLIENTE = 'Zé da Padaria' WHERE NUMERO = 15020");
        drawer(R.id.drawer_cobranca);
        waitRows();
        // Invoice numbers are token 1 of each row. Number 15101 appears on two rows.
        numeros("15144", "15188", "15190", "15101", "15101", "15020");
        search("15101", false);
        numeros("15101", "15101");
        // The term 106 matches only 15144.
        search("106", false);
        numeros("15144");
        search("bom preco", false);
        numeros("15101", "15101");
        // The city filter's result shares nothing with the route filter's, so it replaces it.
        tapMenu(R.id.mnu_filter_rota);
        tapDialogItem("Campo das Vertentes - Lavras");
        numeros("15190", "15020");
        tapMenu(R.id.mnu_filter_cidade);
        tapDialogItem("Pouso Alegre");
        numeros("15144", "15188");
        // ord2 places 15020, renamed above, between 15188 and 15190. It also shows all six rows
        // again, so sorting drops the filter.
        tapMenu(R.id.mnu_filter_ord2);
        numeros("15144", "15188", "15020", "15190", "15101", "15101");
        assertTrue(rows().get(2), rows().get(2).contains("215.60 | 232.10"));
        // ord1 gives back the default order.
        tapMenu(R.id.mnu_filter_ord1);
        numeros("15144", "15188", "15190", "15101", "15101", "15020");
    }

    @Test
    public void listsLeftDuringTheirFirstLoadComeBackWithTheirRows() throws Exception
    {
        synced("MACROS01");
        Rota.executeQuery("UPDATE ROTA SET DIAS_ATENDIMENTO = ''");
        // The database is held so the list's first load cannot finish while the test acts on the
        // half-built screen.
        SQLiteDatabase db = holdDatabase();
        drawer(R.id.drawer_cobranca);
        // During the load there is nothing to filter, so the route filter reports that instead of
        // opening a dialog.
        tapMenu(R.id.mnu_filter_ord2);
        tapMenu(R.id.mnu_filter_rota);
        assertEquals("Não há faturas para filtragem", latestSnackbar());
        // Leaving and returning during the load must still end with rows. waitRows fails
        // otherwise.
        leaveAndReturnDuringLoad(db);
        waitRows();
        // numeros with no arguments asserts an empty list. waitRows cannot be used for that case
        // because it needs at least one row.
        search("123456789012", false);
        numeros();
        for (int item : new int[]{R.id.drawer_clientes, R.id.drawer_estoque})
        {
            // A new hold is taken for each list, since each round starts its own load.
            db = holdDatabase();
            drawer(item);
            leaveAndReturnDuringLoad(db);
            waitRows();
        }
    }

    @Test
    public void settingsScreenEditsTheKeysTheAppUses() throws Exception
    {
        // No sync runs here, so the preferences must exist before any data arrives.
        startServer("MACROS01");
        launch();
        drawer(R.id.drawer_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen();
        // The settings screen edits these keys. They are then set to the test server's port and
        // the MACROS02 key, an interval of 60, the photo product view and fractional quantities.
        for (String key : new String[]{"remote_host", "remote_port", "local_host", "local_port", "local_wifimac",
                "detect_wifilocal", "device_key", "sync_type", "sync_frequency", "search_type", "query_ontype",
                "view_produtos", "mov_qtde_fracionaria", "notifications_ringtone", "notifications_vibrate"})
            assertTrue(key, settings.findPreference(key) != null);
        ((EditTextPreference) settings.findPreference("remote_port")).setText(Integer.toString(server.getPort()));
        ((EditTextPreference) settings.findPreference("device_key")).setText("MACROS02");
        ((ListPreference) settings.findPreference("sync_frequency")).setValue("60");
        ((ListPreference) settings.findPreference("view_produtos")).setValue("1");
        ((TwoStatePreference) settings.findPreference("mov_qtde_fracionaria")).setChecked(true);

        // The total sync uses the port and key just set. The about screen then shows the second
        // device's key.
        sync(R.id.rb_sync_total);
        drawer(R.id.drawer_about);
        assertShows("MACROS02", "H8N2C-V5TQ1-ZK7ME-3XW9P");
        drawer(R.id.drawer_home);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The interval is read as minutes: 60 becomes 60 * 60 * 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        drawer(R.id.drawer_estoque);
        waitRows();
        // View mode 1 swaps in the photo adapter, whose rows carry an image.
        assertTrue(list().getAdapter() instanceof ProdutoFotoRecyclerViewAdapter);
        assertTrue(((ImageView) listRows().get(0).findViewById(R.id.img_foto_produto)).getDrawable() != null);

        drawer(R.id.drawer_home);
        // The sale path runs: home fab, pick the client, fab again, pick the product. With
        // fractional quantities on, that ends in the quantity dialog.
        click(R.id.fab);
        waitRows();
        tapRow("Mercearia São José");
        click(R.id.fab);
        waitRows();
        tapRow("Leite UHT");
        assertTrue("fractional quantity dialog", ShadowDialog.getLatestDialog().findViewById(R.id.txt_qtde) != null);
    }

    @Test
    public void aboutShowsLicenceDeviceSupportAndVersion() throws Exception
    {
        synced("MACROS01");
        drawer(R.id.drawer_about);
        assertEquals("Distribuidora Serra Verde", text(R.id.lbl_about_licenciado));
        assertEquals("MACROS01", text(R.id.lbl_about_deviceid));
        assertEquals("7K3QF-2M8XD-PL4WT-9RB6Z", text(R.id.lbl_about_device_key));
        assertEquals("Suporte Serra Verde: (35) 3421-4580 - ti@serraverde.com.br", text(R.id.lbl_about_suportedev));
        // The device name is the running build's model.
        assertEquals(Build.MODEL, text(R.id.lbl_about_device_name));
        // The app name line ends with the version taken from BuildConfig.
        assertEquals("ACME MACROS v" + BuildConfig.VERSION_NAME, text(R.id.lbl_about_appname));
    }

    // ---- helpers ----

    private void synced(String device) throws Exception
    {
        // The order matters: the server must be up before launch, and the sync must finish before
        // any screen reads data.
        startServer(device);
        launch();
        sync(R.id.rb_sync_total);
    }

    /** The weekday code the client list filters on. */
    private static String hoje()
    {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the array:
        // Wednesday is 4, which gives QUA.
        return new String[]{"DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SAB"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** From the drawer's client list, the row of that client. */
    private void openCliente(String nome)
    {
        // Only clients on routes served today are listed, so callers for clients on other routes
        // first clear DIAS_ATENDIMENTO.
        drawer(R.id.drawer_clientes);
        waitRows();
        tapRow(nome);
        assertTrue(screen() instanceof ViewClienteFragment);
    }

    /** A complete new-client form with the given CPF / CNPJ, city Lavras and route Pouso Alegre - Centro. */
    private void fillForm(String doc)
    {
        // ids and values are parallel arrays of eleven entries. An entry added to one needs its
        // partner at the same index.
        int[] ids = {R.id.txt_ncli_cnpj, R.id.txt_ncli_ie, R.id.txt_ncli_razao, R.id.txt_ncli_nome, R.id.txt_ncli_endereco,
                R.id.txt_ncli_numero, R.id.txt_ncli_bairro, R.id.txt_ncli_cep, R.id.txt_ncli_cel, R.id.txt_ncli_contato,
                R.id.txt_ncli_email};
        String[] values = {doc, "0012345670089", "LOJA NOVA LTDA", "Loja Nova", "Rua A", "10", "Centro", "37550000",
                "35999990000", "Ana", "ana@lojanova.com.br"};
        // Municipality position 0 is Lavras and route position 1 is Pouso Alegre - Centro, as
        // newClientIsSavedEditedSentAndDeleted asserts.
        for (int i = 0; i < ids.length; i++)
            type(ids[i], values[i]);
        ((Spinner) activity.findViewById(R.id.cmb_ncli_municipio)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.cmb_ncli_rota)).setSelection(1);
    }

    /**
     * Sets the text directly, with no key events, and replaces any earlier value.
     */
    private void type(int id, String s)
    {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    private void assertShows(String... texts)
    {
        // The screen text is gathered once, so every check runs against the same snapshot.
        String shown = screenTexts();
        for (String s : texts)
            assertTrue(s + " in\n" + shown, shown.contains(s));
    }

    /**
     * submit false fires only the query-text listener, while true also submits. idle then runs the
     * work this posts.
     */
    private void search(String query, boolean submit)
    {
        Toolbar tb = activity.findViewById(R.id.toolbar);
        ((SearchView) tb.getMenu().findItem(R.id.mnu_search).getActionView()).setQuery(query, submit);
        idle();
    }

    private RecyclerView list()
    {
        // Null when no fragment or view is shown yet, which lets waitRows poll safely before the
        // screen exists.
        View v = screen() == null ? null : screen().getView();
        return v == null ? null : v.findViewById(R.id.list);
    }

    private void waitRows()
    {
        // Returns only once at least one row exists, so it would time out on a list that is meant
        // to be empty.
        waitFor("the list to load", () -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    /** Each row's texts, space separated. */
    private List<String> rows()
    {
        // Each row's texts are collected with newlines turned into spaces, so a row becomes one
        // line of space-separated tokens.
        List<String> out = new ArrayList<>();
        for (View row : listRows())
        {
            StringBuilder sb = new StringBuilder();
            collect(row, sb);
            out.add(sb.toString().replace('\n', ' ').trim());
        }
        return out;
    }

    /** Text n of each row: 0 the client or product code, 1 the invoice number. */
    private List<String> column(int n)
    {
        // Splits on single spaces. A text containing spaces shifts the later tokens, which is why
        // only tokens 0 and 1 are read. A row with fewer tokens throws.
        List<String> out = new ArrayList<>();
        for (String r : rows())
            out.add(r.split(" ")[n]);
        return out;
    }

    private void codes(String... expected)
    {
        // Compares the whole list in order, so both the set of rows and their sort are checked.
        assertEquals(Arrays.asList(expected), column(0));
    }

    private void numeros(String... expected)
    {
        // Called with no arguments, it asserts that the list is empty.
        assertEquals(Arrays.asList(expected), column(1));
    }
}
