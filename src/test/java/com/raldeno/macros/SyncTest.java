package com.raldeno.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.raldeno.macros.model.Boleto;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.sync.AlarmSync;
import com.raldeno.macros.sync.SyncIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;
import java.util.UUID;

/** Jobs 2 to 5: every sync against the stand-in sync server, run from the drawer's sync screen. */
public class SyncTest extends MacrosTestBase
{
    @Test
    public void totalSyncFillsTheAppWithTheServersData() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        assertTrue(screenTexts().contains("Sincronização total concluída!"));
        assertEquals("Carlos Eduardo Mendes", prefs().getString("nome_vendedor", ""));
        assertTrue(new File(activity.getExternalFilesDir("Pictures"), "prod001.png").exists());

        drawer(R.id.drawer_home);
        assertEquals("7", text(R.id.lbl_home_qtde_clientes));
        assertEquals("10", text(R.id.lbl_home_qtde_produtos));
        assertEquals("6", text(R.id.lbl_home_qtde_faturas));
        assertFalse("Nunca".equals(text(R.id.lbl_home_lastsync_total)));
    }

    @Test
    public void partialSyncAppliesUpdatesAndDeletions() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        sync(R.id.rb_sync_parcial);

        assertNull(Select.from(Cliente.class).where(Condition.prop("codigo").eq(107)).first());
        assertEquals("35988127700", Select.from(Cliente.class).where(Condition.prop("codigo").eq(103)).first().celular);
        assertNotNull(Select.from(Cliente.class).where(Condition.prop("codigo").eq(108)).first());
        assertNull(Select.from(Produto.class).where(Condition.prop("codigo").eq(10)).first());
        assertEquals(5, Cidade.count(Cidade.class, null, null));
        assertFalse(prefs().getLong("last_sync_basic", 0) == 0);
    }

    @Test
    public void sentClientAndSaleGetCodesAndComeBackBilledWithBoletos() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        Cliente cliente = novoCliente();
        Venda venda = vendaConcluida(cliente, 3);

        sync(R.id.rb_sync_enviar);
        cliente = Cliente.findById(Cliente.class, cliente.getId());
        venda = Venda.findById(Venda.class, venda.getId());
        assertTrue("the new client's code", cliente.codigo > 0);
        assertEquals(cliente.codigo, venda.codigoCliente);
        assertTrue("the sale's remote code", venda.codigoRemoto > 0);
        assertEquals(Enums.SituacaoVenda.Transmitida, venda.situacao);

        sync(R.id.rb_sync_parcial);
        venda = Venda.findById(Venda.class, venda.getId());
        assertEquals(Enums.SituacaoVenda.Faturada, venda.situacao);
        assertTrue(venda.numero > 0);
        assertEquals(1, Select.from(Cliente.class).where(Condition.prop("codigo").eq(cliente.codigo)).count());
        Boleto boleto = Select.from(Boleto.class).first();
        assertNotNull("the sale's boleto", boleto);

        String numero = Integer.toString(venda.numero);
        drawer(R.id.drawer_vendas);
        waitFor("the billed sale in the sales list", () -> screenTexts().contains(numero));
    }

    @Test
    public void backgroundSyncBringsSaleBillingAndNotifies() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        Venda venda = vendaConcluida(Select.from(Cliente.class).where(Condition.prop("codigo").eq(101)).first(), 1);
        sync(R.id.rb_sync_enviar);

        // No ringtone provider in the host: the user's silent choice, so the vibration follows.
        prefs().edit().putString("notifications_ringtone", "").apply();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmSync().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SyncIntentService.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).size() > 0);
        assertEquals("Novos dados recebidos", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertEquals(Enums.SituacaoVenda.Faturada, Venda.findById(Venda.class, venda.getId()).situacao);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor("the vibration", () -> shadowOf(vibrator).isVibrating());
    }

    @Test
    public void refusedDeviceOrUnreachableServerShowsTheErrorAndWipesNothing() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);

        prefs().edit().putString("device_key", "DESCONHECIDO").apply();
        sync(R.id.rb_sync_total);
        assertTrue(screenTexts().contains("Aparelho não reconhecido pelo servidor"));
        assertEquals(7, Cliente.count(Cliente.class, null, null));

        int port;
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }
        prefs().edit().putString("device_key", "MACROS01").putString("remote_port", Integer.toString(port))
                .putString("local_host", "127.0.0.1").putString("local_port", Integer.toString(server.getPort())).apply();
        sync(R.id.rb_sync_total);
        assertTrue(screenTexts().contains("Erro durante a sincronização"));
        assertEquals(7, Cliente.count(Cliente.class, null, null));

        // The internal-network choice reaches the server through local_host / local_port.
        drawer(R.id.drawer_sync);
        click(R.id.rb_sync_total);
        click(R.id.chk_sync_rede_interna);
        click(R.id.btn_sync_iniciar);
        waitFor("the sync over the internal network", () -> screenTexts().contains("Sincronização total concluída!"));
    }

    private static Cliente novoCliente()
    {
        Cliente c = new Cliente();
        c.nome = "Quitanda Nova";
        c.razaoSocial = "QUITANDA NOVA LTDA";
        c.cnpj = "11222333000181";
        c.codigoCidade = Select.from(Cidade.class).first().getId();
        c.codigoRota = Select.from(Rota.class).first().getId();
        c.tipoCliente = Enums.TipoCliente.Juridica;
        c.save();
        return c;
    }

    /** A finished sale of two units of product 1, paid with the given payment option. */
    private static Venda vendaConcluida(Cliente cliente, long pagamento)
    {
        Produto produto = Select.from(Produto.class).where(Condition.prop("codigo").eq(1)).first();
        Venda v = new Venda();
        v.idCliente = cliente.getId();
        v.codigoCliente = cliente.codigo > 0 ? cliente.codigo : -cliente.getId();
        v.nomeCliente = cliente.nome;
        v.data = new Date();
        v.uuid = UUID.randomUUID().toString();
        v.estoque = Enums.EstoqueVenda.Matriz;
        v.situacao = Enums.SituacaoVenda.Concluida;
        v.codigoPrePagamento = pagamento;
        v.qtdeItens = 1;
        v.valor = 200.0;
        v.save();
        ItemVenda iv = new ItemVenda();
        iv.idVenda = v.getId();
        iv.idProduto = produto.getId();
        iv.codigoProduto = produto.codigo;
        iv.qtde = 10;
        iv.valor = 20.0;
        iv.save();
        return v;
    }
}
