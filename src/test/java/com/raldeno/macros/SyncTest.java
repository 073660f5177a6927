/*
 * Runs each kind of sync against a server on a loopback socket: total, partial, sending,
 * single-sale and the alarm-driven background service. After each sync it checks the database,
 * preferences, screens, notifications and vibration. Most tests first call startServer("MACROS01")
 * and run a total sync so the tables hold the server's data. servidor() instead opens a
 * one-connection ServerSocket, points the remote_port preference at it and runs a scripted
 * Conversa on its own thread, so a test can feed broken replies. respondendo() builds the usual
 * script, and backgroundSync() fires AlarmSync and runs the SyncIntentService it starts.
 */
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

import androidx.loader.app.LoaderManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Jobs 2 to 5: every sync against the stand-in sync server, run from the drawer's sync screen. */
public class SyncTest extends MacrosTestBase
{
    @Test
    public void totalSyncFillsTheAppWithTheServersData() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        // screenTexts() gathers the visible texts, and this success message appears on the
        // progress screen once the total sync ends.
        assertTrue(screenTexts().contains("Sincronização total concluída!"));
        assertEquals("Carlos Eduardo Mendes", prefs().getString("nome_vendedor", ""));
        // The total sync also saves product pictures under the app's external Pictures directory.
        assertTrue(new File(activity.getExternalFilesDir("Pictures"), "prod001.png").exists());

        drawer(R.id.drawer_home);
        // The counts of 7 clients, 10 products and 6 invoices are what the total sync wrote.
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
        // A partial sync after the total one applies changes: client 107 deleted, client 103's
        // phone changed, client 108 added and product 10 removed.
        sync(R.id.rb_sync_parcial);

        assertNull(Select.from(Cliente.class).where(Condition.prop("codigo").eq(107)).first());
        assertEquals("35988127700", Select.from(Cliente.class).where(Condition.prop("codigo").eq(103)).first().celular);
        assertNotNull(Select.from(Cliente.class).where(Condition.prop("codigo").eq(108)).first());
        assertNull(Select.from(Produto.class).where(Condition.prop("codigo").eq(10)).first());
        assertEquals(5, Cidade.count(Cidade.class, null, null));
        // last_sync_basic defaults to 0, so a nonzero value shows the partial sync saved its time.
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
        // Reloaded by id because the send updates the database rows, not these objects.
        cliente = Cliente.findById(Cliente.class, cliente.getId());
        venda = Venda.findById(Venda.class, venda.getId());
        assertTrue("the new client's code", cliente.codigo > 0);
        assertEquals(cliente.codigo, venda.codigoCliente);
        assertTrue("the sale's remote code", venda.codigoRemoto > 0);
        assertEquals(Enums.SituacaoVenda.Transmitida, venda.situacao);

        // The next partial sync brings the sale back billed, with a number and a boleto. The count
        // of 1 shows the client's record was not duplicated when it came back from the server.
        sync(R.id.rb_sync_parcial);
        venda = Venda.findById(Venda.class, venda.getId());
        assertEquals(Enums.SituacaoVenda.Faturada, venda.situacao);
        assertTrue(venda.numero > 0);
        assertEquals(1, Select.from(Cliente.class).where(Condition.prop("codigo").eq(cliente.codigo)).count());
        Boleto boleto = Select.from(Boleto.class).first();
        assertNotNull("the sale's boleto", boleto);

        String numero = Integer.toString(venda.numero);
        drawer(R.id.drawer_vendas);
        // The list fills asynchronously, so the test polls until the sale number appears.
        waitFor("the billed sale in the sales list", () -> screenTexts().contains(numero));
    }

    @Test
    public void backgroundSyncBringsSaleBillingAndNotifies() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        // Client 101 already has a server code, so the sale refers to it directly; payment option
        // 1.
        Venda venda = vendaConcluida(Select.from(Cliente.class).where(Condition.prop("codigo").eq(101)).first(), 1);
        sync(R.id.rb_sync_enviar);

        // No ringtone provider in the host: the user's silent choice, so the vibration follows.
        prefs().edit().putString("notifications_ringtone", "").apply();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent holds the intent AlarmSync expects, so it is
        // delivered here directly instead of waiting for the alarm.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmSync().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncIntentService.class.getName(), started.getComponent().getClassName());
        // The checks below poll with waitFor because their results arrive after startCommand
        // returns.
        SyncIntentService service = Robolectric.buildService(SyncIntentService.class, started).create().startCommand(0, 1).get();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).size() > 0);
        assertEquals("Novos dados recebidos", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertEquals(Enums.SituacaoVenda.Faturada, Venda.findById(Venda.class, venda.getId()).situacao);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor("the vibration", () -> shadowOf(vibrator).isVibrating());
        // The service stopping itself marks the end of its background work.
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sendDataSendsTheChosenSaleAndFailsOnARefusedOrCutSend() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        Cliente cliente = Select.from(Cliente.class).where(Condition.prop("codigo").eq(101)).first();
        Venda outra = vendaConcluida(cliente, 1);
        Venda escolhida = vendaConcluida(cliente, 1);

        // The single-sale sync type sends the sale it was given, not every finished sale.
        SyncProgressFragment progresso = SyncProgressFragment.newInstance(1, false);
        // venda_sync carries the chosen sale's row id and is set before the commit, so it is in
        // the arguments when the fragment starts.
        progresso.getArguments().putLong("venda_sync", escolhida.getId());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, progresso)
                .addToBackStack("syncpgr").commit();
        waitFor("the sale's sync to end", () -> "Finalizado".equals(text(R.id.title_syncpgr_wait)));
        assertEquals(Enums.SituacaoVenda.Transmitida, Venda.findById(Venda.class, escolhida.getId()).situacao);
        // The other finished sale stays Concluida, which shows only the chosen one was sent.
        assertEquals(Enums.SituacaoVenda.Concluida, Venda.findById(Venda.class, outra.getId()).situacao);

        // A client the server refuses (bad CNPJ check digits) fails the send: its time is not saved.
        long enviado = prefs().getLong("last_sync_vendas", 0);
        Cliente recusado = novoCliente();
        // This CNPJ differs from novoCliente's only in its last two digits.
        recusado.cnpj = "11222333000100";
        recusado.save();
        sync(R.id.rb_sync_enviar);
        // The unchanged last_sync_vendas is how the failed send shows here.
        assertEquals(enviado, prefs().getLong("last_sync_vendas", 0));

        // An edited client whose send breaks on the network keeps its code, to be sent again as edited.
        cliente.codigo = -101;
        cliente.save();
        // This server answers the handshake and reads the request. Linger 0 then makes the close
        // send a reset, cutting the connection during the send.
        servidor((in, out, c) -> {
            in.readUTF();
            out.write("OK|HLLO|MACROS01|ENDCMD\n".getBytes(StandardCharsets.UTF_8));
            in.readUTF();
            c.setSoLinger(true, 0);
            return true;
        });
        sync(R.id.rb_sync_enviar);
        assertEquals(-101, Cliente.findById(Cliente.class, cliente.getId()).codigo);
    }

    @Test
    public void faultyServerRepliesGiveNoDuplicateNorFalseSuccess() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        long total = prefs().getLong("last_sync_total", 0);

        // A new client followed by its update in the same partial sync: one row, updated.
        String cli = "|200|Bar Novo|BAR NOVO LTDA|Ana|Rua A|0|0|3533221100|%s|bar@novo.com|0|1|0|2|0|0|1|0|10|"
                + "Sala 1|Centro|11222333000181|ISENTO|ENDCMD";
        // Both lines carry code 200: CLIE adds the client with phone 35999990000 and UCLI updates
        // it to 35988887777. They sit between START and FIM headers with a count of 2, followed by
        // the end-of-transfer header.
        servidor(respondendo("HEAD|START_CLIENTES|2|ENDCMD", "CLIE" + String.format(cli, "35999990000"),
                "UCLI" + String.format(cli, "35988887777"), "HEAD|FIM_CLIENTES|2|ENDCMD", "HEAD|END_DATA_TRANSFER|ENDCMD"));
        sync(R.id.rb_sync_parcial);
        // One row with the later phone shows the update merged into the row just added.
        assertEquals(1, Select.from(Cliente.class).where(Condition.prop("codigo").eq(200)).count());
        assertEquals("35988887777", Select.from(Cliente.class).where(Condition.prop("codigo").eq(200)).first().celular);
        long parcial = prefs().getLong("last_sync_basic", 0);

        // A server that closes before the end of the transfer: failure, last sync times kept, and
        // the products list shows what the table holds.
        assertEquals(10, produtos());
        // No END_DATA_TRANSFER follows the deletion of product 9. The table still drops from 10 to
        // 9, while last_sync_basic keeps its earlier value.
        servidor(respondendo("HEAD|START_PRODUTOS|1|ENDCMD", "DPRD|9|ENDCMD"));
        sync(R.id.rb_sync_parcial);
        assertTrue(screenTexts().contains("Erro durante a sincronização"));
        assertEquals(parcial, prefs().getLong("last_sync_basic", 0));
        assertEquals(9, produtos());
        // A total sync cut after one city leaves the products table at 0 and keeps last_sync_total
        // unchanged.
        servidor(respondendo("HEAD|START_CIDADES|1|ENDCMD", "CITY|1|Lavras|MG|ENDCMD"));
        sync(R.id.rb_sync_total);
        assertTrue(screenTexts().contains("Erro durante a sincronização"));
        assertEquals(total, prefs().getLong("last_sync_total", 0));
        assertEquals(0, produtos());

        // A line the partial sync cannot read fails it, and the app closes its connection.
        Future<Boolean> fechada = servidor(respondendo("HEAD|START_CLIENTES|x|ENDCMD"));
        sync(R.id.rb_sync_parcial);
        assertTrue("the app closes the connection", fechada.get(20, TimeUnit.SECONDS));

        // The background sync cut short, then refused by a server that hangs up on the handshake.
        prefs().edit().putString("notifications_ringtone", "").apply();
        // A sales header with no rows and no end cuts the background sync, so last_sync_bgvendas
        // stays at its default of 0.
        servidor(respondendo("HEAD|START_VENDAS|1|ENDCMD"));
        SyncIntentService service = backgroundSync();
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        assertEquals("Transferência de dados incompleta", notificacao());
        assertEquals(0, prefs().getLong("last_sync_bgvendas", 0));
        // This server reads the handshake and closes without replying.
        servidor((in, out, c) -> in.readUTF() != null);
        SyncIntentService outro = backgroundSync();
        waitFor("the service to stop", () -> shadowOf(outro).isStoppedBySelf());
        assertEquals("Conexão encerrada pelo servidor", notificacao());

        // An empty port in Settings fails the background sync instead of crashing it.
        prefs().edit().putString("remote_port", "").apply();
        // No result is checked beyond the stop: with an empty port the service must still end on
        // its own.
        SyncIntentService semPorta = backgroundSync();
        waitFor("the service to stop", () -> shadowOf(semPorta).isStoppedBySelf());
    }

    @Test
    public void leavingTheSyncScreenAndComingBackDoesNotStartTheSyncAgain() throws Exception
    {
        // There is no startServer here; the scripted server below is the only one the app reaches.
        launch();
        CountDownLatch voltou = new CountDownLatch(1);
        // The server blocks on the latch before replying, so the sync is still running while the
        // test leaves the screen and comes back.
        servidor((in, out, c) -> {
            voltou.await();
            return respondendo("HEAD|END_DATA_TRANSFER|ENDCMD").conversa(in, out, c);
        });
        drawer(R.id.drawer_sync);
        click(R.id.rb_sync_parcial);
        click(R.id.btn_sync_iniciar);
        // Going home and pressing back returns to the sync progress screen, and idle() lets the UI
        // settle before the latch frees the server.
        drawer(R.id.drawer_home);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        voltou.countDown();
        waitFor("the sync to end", () -> "Finalizado".equals(text(R.id.title_syncpgr_wait)));
        // servidor's socket takes one connection and then closes, so a sync restarted on return
        // would fail to connect and show the error text checked next.
        assertTrue(screenTexts().contains("Sincronização concluída"));
        assertFalse(screenTexts().contains("Erro durante a sincronização"));
    }

    interface Conversa
    {
        /**
         * in is a DataInputStream because the app's messages are read with readUTF, while replies
         * go out as raw UTF-8 lines.
         */
        boolean conversa(DataInputStream in, OutputStream out, Socket c) throws Exception;
    }

    /** A server for one connection on a free local port, set as the app's server; returns what the talk returns. */
    private static Future<Boolean> servidor(Conversa conversa) throws Exception
    {
        // Port 0 picks a free port on the loopback address. The try-with-resources closes the
        // server socket after the first accepted connection.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // remote_port is written before the app connects, so the next sync reaches this socket.
        prefs().edit().putString("remote_port", Integer.toString(ss.getLocalPort())).apply();
        FutureTask<Boolean> f = new FutureTask<>(() -> {
            try (ServerSocket s = ss; Socket c = s.accept())
            {
                return conversa.conversa(new DataInputStream(c.getInputStream()), c.getOutputStream(), c);
            }
        });
        // The talk runs on its own thread so the test thread can drive the UI meanwhile. The
        // future yields the talk's result or its exception.
        new Thread(f).start();
        return f;
    }

    /**
     * Accepts the handshake, reads the request, sends these lines and closes its side; true when the
     * app then closes the connection.
     */
    private static Conversa respondendo(String... linhas)
    {
        return (in, out, c) -> {
            // The first readUTF takes the app's handshake, and the reply accepts it with device
            // key MACROS01.
            in.readUTF();
            out.write("OK|HLLO|MACROS01|ENDCMD\n".getBytes(StandardCharsets.UTF_8));
            // The second readUTF takes the request, whose content is ignored.
            in.readUTF();
            out.write((String.join("\n", linhas) + "\n").getBytes(StandardCharsets.UTF_8));
            // shutdownOutput sends end of stream so the app sees the end of the data, while this
            // side can still read.
            c.shutdownOutput();
            c.setSoTimeout(10000);
            // read gives -1 once the app closes. After 10 seconds without that, the timeout
            // exception fails the future instead of returning false.
            return in.read() == -1;
        };
    }

    /** Opens the products list and counts its rows once it has loaded. */
    private int produtos()
    {
        drawer(R.id.drawer_estoque);
        // Once no loader is running, the list rows reflect the table.
        waitFor("the products list", () -> !LoaderManager.getInstance(screen()).hasRunningLoaders());
        return listRows().size();
    }

    /** The alarm's background sync, run by its service; returns the service. */
    private static SyncIntentService backgroundSync()
    {
        Application app = RuntimeEnvironment.getApplication();
        // AlarmSync is given an empty intent here and starts the service, whose intent
        // getNextStartedService returns.
        new AlarmSync().onReceive(app, new Intent());
        return Robolectric.buildService(SyncIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /** The text of the latest notification. */
    private static String notificacao()
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a null content text into "null" instead of throwing.
        return String.valueOf(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void refusedDeviceOrUnreachableServerShowsTheErrorAndWipesNothing() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);

        // An unknown device key is refused, and the count of 7 clients shows nothing was wiped.
        prefs().edit().putString("device_key", "DESCONHECIDO").apply();
        sync(R.id.rb_sync_total);
        assertTrue(screenTexts().contains("Aparelho não reconhecido pelo servidor"));
        assertEquals(7, Cliente.count(Cliente.class, null, null));

        int port;
        // The port of a socket that is closed at once has nothing listening, so the connection to
        // remote_port fails.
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
        // The first city and route saved by the total sync give the new client its required links.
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
        // A client without a server code is referred to by its negated row id; row 8, for example,
        // gives -8.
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
        // Ten units at 20.0 give 200.0, the sale's valor.
        iv.valor = 20.0;
        iv.save();
        return v;
    }
}
