/*
 * Drives the sale screens end to end through MacrosTestBase: each test first calls synced(), which
 * starts the test server, launches the activity, runs a total sync and returns home. Tests then
 * tap through client picking, items, payment and the sales list, and assert on shown texts, on
 * Sugar records (Venda, Produto, ItemVenda, Boleto) and on preferences they change. Helpers at the
 * bottom build the seller's steps (pick, newSale, addItems, editItem, finish) and read back the
 * screen (rows, viewTexts, printed). Most steps call waitRows or waitFor because lists load in the
 * background.
 */
package com.raldeno.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.raldeno.macros.model.Boleto;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.PrePagamento;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 11 to 16: a seller takes a sale from the home screen (client, price range and stock, items,
 * payment, finish), finds it in the sales list, views, cancels, edits, resends and prints it, on
 * data from a total sync with the stand-in server as device MACROS01.
 */
public class SaleFlowTest extends MacrosTestBase
{
    @Test
    public void newSaleFromHomePicksClientPriceRangeAndStock() throws Exception
    {
        synced();
        pick("Mercearia São José");
        assertEquals("Faixa de preços", dialogTitle());
        tapDialogItem("OFERTA 2");
        assertEquals("Selecione o estoque", dialogTitle());
        tapDialogItem("Estoque da matriz");

        assertTrue(screen() instanceof VendaStep1Fragment);
        assertEquals("Mercearia São José", text(R.id.lbl_nvnd_nome_cliente));
        assertEquals("Estoque matriz (Matriz Pouso Alegre)", text(R.id.lbl_nvnd_estoque_venda));
        Venda v = Venda.first(Venda.class);
        assertEquals(Enums.SituacaoVenda.EmLancamento, v.situacao);
        // The second offer picked in the price-range dialog is stored as range 2.
        assertEquals(2, v.faixaPreco);
        assertEquals(Enums.EstoqueVenda.Matriz, v.estoque);
    }

    @Test
    public void itemsAreAddedEditedRemovedAndTotalled() throws Exception
    {
        synced();
        newSale("Mercearia São José");
        tapMenu(R.id.action_save_venda);
        // Saving with no items only shows a snackbar; the sale stays on step 1.
        assertEquals("Não há itens lançados nesta venda", latestSnackbar());
        assertTrue(screen() instanceof VendaStep1Fragment);

        click(R.id.fab);
        waitRows();
        tapRow("Café Serra Verde tradicional 500g");
        assertEquals("18,90", price().getText().toString());
        ((NumberPicker) dialog().findViewById(R.id.pk_qtde)).setValue(3);
        tapDialogButton("Adicionar");
        assertEquals("(Subtotal)          R$ 56.70", text(R.id.lbl_nvnd_subtotal));
        // With fractional quantities on, the item dialog takes the quantity as text (txt_qtde,
        // "1,5") instead of the picker; it is turned off again so the next item uses the picker.
        prefs().edit().putBoolean("mov_qtde_fracionaria", true).apply();
        tapRow("Queijo minas padrão");
        ((EditText) dialog().findViewById(R.id.txt_qtde)).setText("1,5");
        tapDialogButton("Adicionar");
        prefs().edit().putBoolean("mov_qtde_fracionaria", false).apply();
        tapRow("Doce de leite Boa Vista 400g");
        // No quantity is set, so the picker's default is used; the total below gives it as 1:
        // 129.45 - 56.70 - 1.5 × 39.90 (59.85) = 12.90.
        tapDialogButton("Adicionar");
        click(R.id.btn_back_venda);
        waitFor("three items", () -> rowCount() == 3);
        assertTrue(rows().contains("1.5 KG x R$ 39.90"));
        assertEquals("Itens do pedido :: 3 :: R$ 129.45", text(R.id.lbl_nvnd_total_itensvenda));

        editItem("Café Serra Verde", 4, "18,00");
        removeItem("Doce de leite");
        // Coffee edited to 4 × 18.00 = 72.00; with the cheese's 59.85 and the sweet removed, the
        // total is 131.85.
        assertEquals("Itens do pedido :: 2 :: R$ 131.85", text(R.id.lbl_nvnd_total_itensvenda));
        Venda v = Venda.first(Venda.class);
        // The difference is what was charged below the offered price: 4 × (18.00 - 18.90) = -3.60.
        assertEquals(-3.60, v.diferenca, 0.001);

        tapMenu(R.id.action_alterar_estoque);
        tapDialogItem("Estoque da matriz");
        assertEquals("Estoque matriz (Matriz Pouso Alegre)", text(R.id.lbl_nvnd_estoque_venda));
        tapMenu(R.id.action_delete_venda);
        // Cancelling from step 1 opens the sales list and keeps the sale as Cancelada rather than
        // deleting it, so Venda.first still finds it.
        tapDialogButton("Sim, cancelar a venda");
        assertTrue(screen() instanceof ListVendasFragment);
        assertEquals(Enums.SituacaoVenda.Cancelada, Venda.first(Venda.class).situacao);
    }

    @Test
    public void paymentThenStep2FinishesTheSaleAndTakesLocalStock() throws Exception
    {
        synced();
        newSale("Mercearia São José");
        addItems("Café Serra Verde tradicional 500g", 3, "Leite UHT integral 1L", 2);
        // The payment list opened by the save keeps loading while the database is held, so the
        // search and the leave-and-return below happen during that load.
        SQLiteDatabase db = holdDatabase();
        tapMenu(R.id.action_save_venda);
        search("boleto");
        leaveAndReturnDuringLoad(db);
        waitRows();
        tapRow("Boleto 28 dias");
        // Recreating after the payment is chosen checks that step 2 is rebuilt from saved state
        // with the payment and totals.
        recreate();

        assertTrue(screen() instanceof VendaStep2Fragment);
        assertEquals("Boleto 28 dias", text(R.id.lbl_fim_pagamento));
        // 56.70 for three coffees plus 118.80 for two milks gives 175.5.
        assertEquals("2 itens  :: Total R$ 175.5", text(R.id.lbl_fim_totais));
        click(R.id.chk_nfe_venda);
        ((EditText) activity.findViewById(R.id.txt_fim_obs)).setText("Entregar pela manhã");
        tapMenu(R.id.action_save_venda);

        waitRows();
        assertTrue(screen() instanceof ListVendasFragment);
        Venda v = Venda.first(Venda.class);
        assertEquals("Finalizada", v.pv_Status());
        assertEquals(3, v.codigoPrePagamento);
        assertTrue(v.emiteNFe);
        assertFalse(v.emiteNFCe);
        assertEquals("Entregar pela manhã", v.observacoes);
        // Local stock after the sale's quantities were taken, since the sale was made from the
        // local stock.
        assertEquals(45, produto(1).qtde_local, 0.001);
        assertEquals(28, produto(4).qtde_local, 0.001);
        back();
        // Back from the list reached by finishing a sale goes home, not into the finished sale's
        // steps.
        assertTrue("Back from the list after a sale returns home", screen() instanceof HomeFragment && screen().isResumed());
    }

    @Test
    public void salesListSearchesFiltersSortsAndOpensEachSale() throws Exception
    {
        synced();
        drawer(R.id.drawer_vendas);
        back();
        assertTrue("Back from the sales list returns home", screen() instanceof HomeFragment && screen().isResumed());
        newSale("Mercearia São José");
        addItems("Café Serra Verde tradicional 500g", 1);
        finish("À vista - dinheiro ou cartão");
        click(R.id.fab);
        waitRows();
        // A second sale, for another client, is left in step 1, so the list shows one finished
        // sale and one in progress.
        tapRow("Prefeitura Municipal de Lavras");
        tapDialogItem("VENDA");
        tapDialogItem("Estoque local");
        addItems("Água mineral sem gás 1,5L", 2);
        SQLiteDatabase db = holdDatabase();
        drawer(R.id.drawer_vendas);
        leaveAndReturnDuringLoad(db);
        waitFor("two sales", () -> rowCount() == 2);
        // A number with no match empties the list; the lower-case name below still matches one
        // sale.
        search("123456789012");
        assertEquals(0, rowCount());
        search("prefeitura");
        assertEquals(1, rowCount());
        // The query is cleared first so the filters below run on both sales.
        search("");
        tapMenu(R.id.mnu_filter_cidade);
        tapDialogItem("Pouso Alegre");
        assertEquals(1, rowCount());
        assertTrue(rows().contains("Mercearia São José"));
        tapMenu(R.id.mnu_filter_rota);
        tapDialogItem("Campo das Vertentes - Lavras");
        // The route filter gives the sale that the city filter had hidden, so it replaces the city
        // filter rather than narrowing it.
        assertEquals(1, rowCount());
        assertTrue(rows().contains("Prefeitura"));
        tapMenu(R.id.mnu_filter_ord1);
        // The sort option shows both sales again, ordered by client name.
        assertEquals(2, rowCount());
        assertTrue(rows().indexOf("Mercearia") < rows().indexOf("Prefeitura"));

        tapRow("Mercearia");
        // A finished sale opens its view screen, while the sale still in progress opens step 1
        // with its item.
        assertEquals("Finalizada", text(R.id.lbl_vv_statusvenda));
        drawer(R.id.drawer_vendas);
        waitRows();
        tapRow("Prefeitura");
        waitFor("step 1 with its item", () -> rowCount() > 0 && rows().contains("Água mineral sem gás 1,5L"));
    }

    @Test
    public void saleViewShowsCancelsDeletesResendsAndEdits() throws Exception
    {
        synced();
        newSale("Mercearia São José");
        addItems("Café Serra Verde tradicional 500g", 3, "Leite UHT integral 1L", 2);
        finish("Boleto 28 dias");
        newSale("Empório Mantiqueira");
        addItems("Sabão em barra Limpamais 5x200g", 4);
        finish("À vista - dinheiro ou cartão");
        // Selling 4 soap packs from local stock leaves 36; cancelling below puts them back to 40.
        assertEquals(36, produto(10).qtde_local, 0.001);

        tapRow("Empório Mantiqueira");
        waitFor("the items", () -> viewTexts().contains("Sabão em barra Limpamais 5x200g"));
        String texts = viewTexts();
        assertTrue(texts, texts.contains("Finalizada") && texts.contains("À vista - dinheiro ou cartão")
                && texts.contains("4 PCT x R$ 11.50") && texts.contains("1 item") && texts.contains("R$ 46.00"));
        // With the cache cleared, cancelling has to load the sale's items from the database before
        // it returns the stock.
        MacrosCache.getInstance().invalidateItensVenda(); // as when tapped before the items are cached
        tapMenu(R.id.action_canc_venda);
        tapDialogButton("Sim, cancelar a venda");
        assertTrue(screen() instanceof ListVendasFragment);
        assertEquals(Enums.SituacaoVenda.Cancelada, venda("Empório Mantiqueira").situacao);
        assertEquals(40, produto(10).qtde_local, 0.001);
        // Cancelling the sale again, then deleting it, must not return the 4 packs a second time,
        // so stock stays at 40 in both rounds.
        for (int action : new int[]{R.id.action_canc_venda, R.id.action_delete_venda})
        {
            waitRows();
            tapRow("Empório Mantiqueira");
            waitFor("the items", () -> viewTexts().contains("Sabão em barra Limpamais 5x200g"));
            MacrosCache.getInstance().invalidateItensVenda();
            tapMenu(action);
            tapDialogButton(action == R.id.action_canc_venda ? "Sim, cancelar a venda" : "Sim, excluir a venda");
            assertEquals("stock goes back once", 40, produto(10).qtde_local, 0.001);
        }
        waitRows();
        back();
        // Back after the deletion goes home rather than to the deleted sale.
        assertTrue("Back returns to no deleted sale", screen() instanceof HomeFragment);
        drawer(R.id.drawer_vendas);
        waitRows();
        // Only the other sale's two items remain; the deleted sale's items were removed with it.
        assertEquals(2, ItemVenda.count(ItemVenda.class, null, null)); // those of the other sale

        sync(R.id.rb_sync_enviar);
        drawer(R.id.drawer_vendas);
        waitRows();
        tapRow("Mercearia São José");
        tapMenu(R.id.action_canc_venda);
        // After the send sync the sale counts as transmitted, so cancelling it is refused with a
        // snackbar.
        assertEquals("A venda já foi transmitida para a matriz. Não é possível continuar com o cancelamento", latestSnackbar());
        tapMenu(R.id.action_send_venda);
        assertTrue(screen() instanceof ListVendasFragment);
        Venda v = venda("Mercearia São José");
        // Resending sets the sale back to Concluida with remote code 0.
        assertEquals(Enums.SituacaoVenda.Concluida, v.situacao);
        assertEquals(0, v.codigoRemoto);
        waitRows();
        tapRow("Mercearia São José");
        tapMenu(R.id.action_edit_venda);
        assertTrue(screen() instanceof VendaStep1Fragment);
        waitFor("the items", () -> rowCount() == 2);
        // Editing reopens step 1 with the sale's two items and sets it back to EmLancamento.
        assertEquals(Enums.SituacaoVenda.EmLancamento, venda("Mercearia São José").situacao);
        finish("Boleto 28 dias");
        // Finishing the edited sale again leaves local stock where the first finish left it.
        assertEquals("the edited sale takes its stock once", 45, produto(1).qtde_local, 0.001);
    }

    /** From home: three items (one edited, one removed and added again), paid, listed, printed. */
    @Test
    public void sellerSellsPaysAndPrintsTheSaleAndItsBoletos() throws Exception
    {
        synced();
        newSale("Mercearia São José");
        addItems("Café Serra Verde tradicional 500g", 3, "Doce de leite Boa Vista 400g", 2, "Leite UHT integral 1L", 2);
        editItem("Café Serra Verde", 4, "18,90");
        removeItem("Doce de leite");
        addItems("Doce de leite Boa Vista 400g", 2);
        // Total 220.20: coffee 4 × 18.90 = 75.60, milk 2 × 59.40 = 118.80, sweet 2 × 12.90 =
        // 25.80.
        finish("Boleto 28 dias");
        // A finished sale's row shows a grey flag.
        assertEquals(Color.GRAY, ((ColorDrawable) rowWith("Mercearia").findViewById(R.id.flag_item_venda).getBackground()).getColor());
        long id = venda("Mercearia São José").getId();

        tapRow("Mercearia São José");
        tapMenu(R.id.action_print_boletos);
        // Before any sync brings boletos, printing them only shows a toast.
        assertEquals("Não há boletos associados a este pedido", ShadowToast.getTextOfLatestToast());
        tapMenu(R.id.action_print_venda);
        tapDialogButton("Sim, imprimir o pedido");
        String pdf = printed("vnd" + id + ".pdf");
        assertTrue(pdf, pdf.contains("Distribuidora Serra Verde") && pdf.contains("MERCEARIA SAO JOSE LTDA")
                && pdf.contains("POUSO ALEGRE - MG") && pdf.contains("001   000001  PCT          4        18,90        75,60")
                && pdf.contains("003 ITENS NO PEDIDO") && pdf.contains("220,20") && pdf.contains("BOLETO 28 DIAS"));
        controller.pause().stop().start().resume(); // back from the PDF viewer
        idle();
        ListView lv = activity.findViewById(R.id.list);
        // Returning from the viewer must not add the list's header and footer a second time.
        assertEquals(1, lv.getHeaderViewsCount());
        assertEquals(1, lv.getFooterViewsCount());

        sync(R.id.rb_sync_enviar);
        // The send sync transmits the sale; the partial sync then brings its boletos.
        sync(R.id.rb_sync_parcial);
        drawer(R.id.drawer_vendas);
        waitRows();
        search("2301");
        tapRow("Mercearia São José");
        tapMenu(R.id.action_print_boletos);
        tapDialogButton("Sim, imprimir os boletos");
        pdf = printed("bol_vnd" + id + ".pdf");
        assertTrue(pdf, pdf.contains("BANCO DO BRASIL") && pdf.contains("MERCEARIA SAO JOSE LTDA") && pdf.contains("220,20"));
        // the typed line, 47 digits, holds every digit of the bar code
        String linha = pdf.replaceAll("(?s).*?(\\d{5}\\.\\d{5} \\d{5}\\.\\d{6} \\d{5}\\.\\d{6} \\d \\d{14}).*", "$1")
                .replaceAll("[. ]", "");
        assertEquals(47, linha.length());
        // Rebuilds the 44-digit bar code by skipping the three field check digits (indices 9, 20
        // and 31): 4 + 15 + 5 + 10 + 10 = 44.
        assertEquals(Boleto.first(Boleto.class).codigoBarras, linha.substring(0, 4) + linha.substring(32)
                + linha.substring(4, 9) + linha.substring(10, 20) + linha.substring(21, 31));
    }

    @Test
    public void clientChecksBlockTheSaleOnlyWhenTheirSettingIsOn() throws Exception
    {
        synced();
        pick("Supermercado Bom Preço");
        assertEquals("Cliente com pendências", dialogTitle());
        tapDialogButton("Ok, entendi");
        // This client has pending issues too, but the price-range dialog opens because the client
        // is Preferencial.
        pick("Empório Mantiqueira"); // pending issues, but Preferencial
        assertEquals("Faixa de preços", dialogTitle());
        tapDialogButton("Cancelar");

        prefs().edit().putBoolean("bloq_clientes_pendencias", false).apply();
        pick("Padaria Pão Nosso");
        // With the pending-issues block off, the next check reached is the registration problem,
        // and then the restrictions.
        assertEquals("Problema no cadastro", dialogTitle());
        tapDialogButton("Ok, entendi");
        prefs().edit().putBoolean("bloq_clientes_cnpj", false).apply();
        pick("Padaria Pão Nosso");
        assertEquals("Cliente com restrições", dialogTitle());
        tapDialogButton("Ok, entendi");
        assertTrue(screen() instanceof ListClientesFragment);
        // No sale is created while a check blocks the client.
        assertEquals(0, Venda.count(Venda.class, null, null));

        prefs().edit().putBoolean("bloq_clientes_restricao", false).putBoolean("ask_faixa_preco", false)
                .putLong("id_estoque_local", 1).apply();
        pick("Padaria Pão Nosso");
        // With the price range not asked and a local stock id set, step 1 opens straight away; the
        // sale keeps range 0 and the Matriz stock.
        assertTrue(screen() instanceof VendaStep1Fragment);
        Venda v = Venda.first(Venda.class);
        assertEquals(Enums.EstoqueVenda.Matriz, v.estoque);
        assertEquals(0, v.faixaPreco);
    }

    @Test
    public void itemPriceFollowsRangeAndRouteWithinDiscountAndSurchargeLimits() throws Exception
    {
        synced();
        pick("Prefeitura Municipal de Lavras");
        tapDialogItem("OFERTA 1");
        tapDialogItem("Estoque local");
        click(R.id.fab);
        waitRows();
        tapRow("Café Serra Verde tradicional 500g");
        // 17.90 × (1 - 0.04 - 0.03) = 16.647, shown as 16,65; the two percentages are added, not
        // compounded.
        assertEquals("16,65", price().getText().toString()); // OFERTA 1 17.90 less the route's 4% and the non-contributor's 3%
        price("15,65");
        tapDialogButton("Adicionar");
        // Limits are measured against the suggested 16.65: 15.65 / 16.65 is 6.0% off, 18.50 /
        // 16.65 is 11.1% over, while 15.90 (4.5% off) is accepted.
        assertEquals("Limite de desconto ultrapassado. Desconto efetivo de 6.0%", latestSnackbar());
        price("18,50");
        tapDialogButton("Adicionar");
        assertEquals("Limite de acréscimo ultrapassado. Acréscimo efetivo de 11.1%", latestSnackbar());
        price("15,90");
        tapDialogButton("Adicionar");
        tapRow("Detergente neutro Limpamais 500ml");
        price("46,00");
        tapDialogButton("Adicionar");
        assertEquals("Produto com desconto bloqueado", latestSnackbar());
        price("50,00");
        tapDialogButton("Adicionar");
        click(R.id.btn_back_venda);
        waitFor("two items", () -> rowCount() == 2);

        longTapRow("Café Serra Verde");
        tapDialogItem("Alterar item");
        price("15,00");
        tapDialogButton("Alterar");
        // 15.00 / 16.65 is 9.9% off; editing applies the same limit as adding.
        assertEquals("Limite de desconto ultrapassado. Desconto efetivo de 9.9%", latestSnackbar());
        dialog().dismiss();
        longTapRow("Detergente");
        tapDialogItem("Alterar item");
        price("46,00");
        tapDialogButton("Alterar");
        assertEquals("Produto com desconto bloqueado", latestSnackbar());
        dialog().dismiss();
        assertTrue(rows(), rows().contains("1 PCT x R$ 15.90") && rows().contains("1 CX x R$ 50.00"));
    }

    @Test
    public void paymentOptionsFollowClientModeSaleValueAndDocument() throws Exception
    {
        synced();
        // The options depend on the client and on the value of 5 or 6 milks.
        assertEquals("[Bonificação, À vista - dinheiro ou cartão]", payments("Bar do Zé", 5));
        assertEquals("[Boleto 28 dias, Bonificação, Cheque para 30 dias, À vista - dinheiro ou cartão]",
                payments("Mercearia São José", 5));
        assertEquals("[Boleto 28 dias, Bonificação, Cheque para 30 dias, Duplicata 30/60 dias, À vista - dinheiro ou cartão]",
                payments("Prefeitura Municipal de Lavras", 6));
        Cliente c = Cliente.find(Cliente.class, "codigo = ?", "105").get(0);
        c.cnpj = "18128694000103"; // a wrong check digit
        c.save();
        // Once the document fails the check-digit test, the boleto and duplicata options are
        // dropped.
        assertEquals("[Bonificação, Cheque para 30 dias, À vista - dinheiro ou cartão]",
                payments("Prefeitura Municipal de Lavras", 6));
    }

    @Test
    public void localStockIsCheckedOnlyForLocalSalesWhenTheSettingIsOn() throws Exception
    {
        synced();
        newSale("Mercearia São José");
        addItems("Água sanitária Limpamais 2L", 13);
        tapMenu(R.id.action_save_venda);
        waitRows();
        tapRow("À vista - dinheiro ou cartão");
        tapMenu(R.id.action_save_venda);
        // 13 units from local stock with local-stock validation on are refused; the sale stays in
        // step 2 and in EmLancamento.
        assertEquals("Estoque insuficiente", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof VendaStep2Fragment);
        assertEquals(Enums.SituacaoVenda.EmLancamento, Venda.first(Venda.class).situacao);

        activity.onBackPressed();
        // Two backs return from step 2 through the payment list to step 1.
        activity.onBackPressed();
        idle();
        tapMenu(R.id.action_alterar_estoque);
        tapDialogItem("Estoque da matriz");
        finish("À vista - dinheiro ou cartão");
        assertEquals(Enums.SituacaoVenda.Concluida, Venda.first(Venda.class).situacao);
        // A sale from the Matriz stock does not take local stock, which stays at 12.
        assertEquals(12, produto(9).qtde_local, 0.001);

        prefs().edit().putBoolean("valida_estoque_local", false).apply();
        newSale("Mercearia São José");
        addItems("Água sanitária Limpamais 2L", 13);
        finish("À vista - dinheiro ou cartão");
        assertEquals(2, Venda.count(Venda.class, "situacao = ?", new String[]{"Concluida"}));
        // With validation off the 13 units are taken from the 12 in stock, and the assertion
        // expects 0, not -1.
        assertEquals(0, produto(9).qtde_local, 0.001);
    }

    // ---- the seller's steps ----

    private void synced() throws Exception
    {
        // Each test needs its own server and a total sync before any sale screen has data.
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        // Every route served today, so the client list shows every client whatever the weekday.
        Rota.executeQuery("UPDATE ROTA SET DIAS_ATENDIMENTO = ''");
        drawer(R.id.drawer_home);
    }

    /** Home FAB, then the client's row in the client list opened for picking. */
    private void pick(String cliente)
    {
        // Goes home first so the FAB tapped is the home screen's, which opens the client list for
        // picking.
        drawer(R.id.drawer_home);
        click(R.id.fab);
        waitRows();
        tapRow(cliente);
    }

    /** A new sale at the sale price from the local stock. */
    private void newSale(String cliente)
    {
        pick(cliente);
        tapDialogItem("VENDA");
        tapDialogItem("Estoque local");
    }

    /** From step 1: the FAB, each product with its quantity, back to step 1. */
    private void addItems(Object... produtoQtde)
    {
        click(R.id.fab);
        waitRows();
        // Arguments come in name and quantity pairs; a quantity that is not an Integer fails the
        // cast.
        for (int i = 0; i < produtoQtde.length; i += 2)
        {
            tapRow((String) produtoQtde[i]);
            ((NumberPicker) dialog().findViewById(R.id.pk_qtde)).setValue((Integer) produtoQtde[i + 1]);
            tapDialogButton("Adicionar");
        }
        click(R.id.btn_back_venda);
        waitRows();
    }

    private void editItem(String produto, int qtde, String valor)
    {
        longTapRow(produto);
        tapDialogItem("Alterar item");
        ((NumberPicker) dialog().findViewById(R.id.pk_qtde)).setValue(qtde);
        price(valor);
        tapDialogButton("Alterar");
        // The row shows the price with a dot while the field takes a comma, so "18,00" is awaited
        // as "4 PCT x R$ 18.00"; the unit is taken to be PCT.
        waitFor("the edited item", () -> rows().contains(qtde + " PCT x R$ " + valor.replace(',', '.')));
    }

    private void removeItem(String produto)
    {
        int n = rowCount();
        longTapRow(produto);
        tapDialogItem("Remover item");
        tapDialogButton("Sim, remover o item");
        // Waits for the row count to drop by exactly one, counted before the removal.
        waitFor("the item removed", () -> rowCount() == n - 1);
    }

    /** From step 1: save, the payment, step 2 saved: the sale is finished. */
    private void finish(String pagamento)
    {
        // The first save opens the payment list; the second, on step 2, finishes the sale and
        // opens the sales list, whose rows are awaited.
        tapMenu(R.id.action_save_venda);
        waitRows();
        tapRow(pagamento);
        tapMenu(R.id.action_save_venda);
        waitRows();
    }

    /** A new sale of that much milk for the client, saved: the payment options offered. */
    private String payments(String cliente, int qtde)
    {
        newSale(cliente);
        addItems("Leite UHT integral 1L", qtde);
        tapMenu(R.id.action_save_venda);
        waitRows();
        List<String> l = new ArrayList<>();
        // Read by reflection from the screen's loaded list, so it gives every option loaded, not
        // only the rows drawn.
        for (PrePagamento p : ReflectionHelpers.<List<PrePagamento>>getField(screen(), "mListPrePagamentos"))
            l.add(p.descricao);
        return l.toString();
    }

    private void back()
    {
        activity.onBackPressed();
        idle();
    }

    private void search(String text)
    {
        Toolbar tb = activity.findViewById(R.id.toolbar);
        ((SearchView) tb.getMenu().findItem(R.id.mnu_search).getActionView()).setQuery(text, false);
        idle();
    }

    // ---- what the seller sees ----

    /** The PDF handed to the viewer through the FileProvider (files/PDF/name): its text. */
    private String printed(String name) throws Exception
    {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Each PDF is expected under the provider's pdf path with the same name as its file in
        // files/PDF.
        assertEquals("content://com.raldeno.provider/pdf/" + name, view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        PdfReader reader = new PdfReader(new File(activity.getFilesDir(), "PDF/" + name).getAbsolutePath());
        StringBuilder sb = new StringBuilder();
        for (int p = 1; p <= reader.getNumberOfPages(); p++)
            sb.append(PdfTextExtractor.getTextFromPage(reader, p)).append('\n');
        reader.close();
        return sb.toString();
    }

    /** Every text of the sale view: its title, then its list's header, items and footer. */
    private String viewTexts()
    {
        StringBuilder sb = new StringBuilder(screenTexts());
        ListView lv = activity.findViewById(R.id.list);
        // The ListView's adapter also covers its header and footer views, so their texts are
        // collected with the items.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            collect(lv.getAdapter().getView(i, null, lv), sb);
        return sb.toString();
    }

    private static Venda venda(String cliente)
    {
        return Venda.find(Venda.class, "nome_cliente = ?", cliente).get(0);
    }

    private static Produto produto(int codigo)
    {
        return Produto.find(Produto.class, "codigo = ?", Integer.toString(codigo)).get(0);
    }

    private void waitRows()
    {
        waitFor("the list to load", () -> rowCount() > 0);
    }

    private int rowCount()
    {
        // Gives 0 when the screen has no view, when its list is not a RecyclerView (such as the
        // sale view's ListView) or when it has no adapter yet.
        View rv = screen().getView() == null ? null : screen().getView().findViewById(R.id.list);
        return !(rv instanceof RecyclerView) || ((RecyclerView) rv).getAdapter() == null ? 0
                : ((RecyclerView) rv).getAdapter().getItemCount();
    }

    private String rows()
    {
        StringBuilder sb = new StringBuilder();
        for (View v : listRows())
            collect(v, sb);
        return sb.toString();
    }

    private static Dialog dialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    /** The price field of the item dialog (whole quantities). */
    private static EditText price()
    {
        return dialog().findViewById(R.id.txt_dlg_qtde);
    }

    private static void price(String valor)
    {
        price().setText(valor);
    }
}
