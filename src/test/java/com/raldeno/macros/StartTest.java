/*
 * Checks that launching the app opens the home dashboard and that a repeating background sync
 * alarm is scheduled. The dashboard's counts and totals come from rows saved before launch, and
 * its names come from preferences. The test then walks the drawer and checks that each item shows
 * its matching fragment. Rows and preferences are written before launch() so that the first
 * dashboard shown already reflects them.
 */
package com.raldeno.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DecimalFormat;

/** Job 1: the home dashboard, the drawer and every screen it opens, and the periodic sync alarm. */
public class StartTest extends MacrosTestBase
{
    @Test
    public void startShowsHomeWithDatabaseCounts()
    {
        // The route's description is expected verbatim in the routes label.
        Rota rota = new Rota();
        rota.descricao = "ROTA NORTE";
        rota.save();
        // A city and two clients with default fields only feed the table counts, which gives the
        // expected "2" clients.
        new Cidade().save();
        new Cliente().save();
        new Cliente().save();
        // The expected total is 100 + 50 = 150, so the second sale's diferenca of 5.0 is not part
        // of the total label.
        Venda normal = new Venda();
        normal.valor = 100.0;
        normal.save();
        Venda acrescimo = new Venda();
        acrescimo.valor = 50.0;
        acrescimo.diferenca = 5.0;
        acrescimo.save();
        // These two preferences feed the owner and seller labels checked below.
        prefs().edit().putString("owner_name", "COMERCIAL TESTE").putString("nome_vendedor", "JOAO").apply();

        launch();

        assertTrue(screen() instanceof HomeFragment);
        assertEquals("COMERCIAL TESTE", text(R.id.lbl_home_ownername));
        assertEquals("2", text(R.id.lbl_home_qtde_clientes));
        assertEquals("1", text(R.id.lbl_home_qtde_rotas));
        assertEquals("ROTA NORTE", text(R.id.lbl_home_rotas));
        assertEquals("2", text(R.id.lbl_home_qtde_vendas));
        // Formatted under the default locale, so the separators match the run's locale; in an
        // English locale this is "150.00".
        assertEquals(new DecimalFormat("#,##0.00").format(150.0), text(R.id.lbl_home_totalvendas));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chartDifPie1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chartDifPie2).getVisibility());
        // "Nunca" is what the label shows when no total sync has ever been saved.
        assertEquals("Nunca", text(R.id.lbl_home_lastsync_total));
        assertEquals("JOAO", text(R.id.lbl_nome_vendedor));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("sync_type 2 schedules the background sync", alarm);
        // 180 minutes in milliseconds: 180 * 60 * 1000 = 10,800,000, with the long suffix keeping
        // the product a long.
        assertEquals(180 * 60 * 1000L, alarm.getIntervalMs());
    }

    @Test
    public void eachDrawerItemOpensItsScreen()
    {
        launch();
        // The two arrays pair up by index, so a new drawer item needs its screen class at the same
        // position; home comes last so the loop ends back on the dashboard.
        int[] items = {R.id.drawer_vendas, R.id.drawer_clientes, R.id.drawer_cobranca, R.id.drawer_estoque,
                R.id.drawer_sync, R.id.drawer_settings, R.id.drawer_about, R.id.drawer_home};
        Class<?>[] screens = {ListVendasFragment.class, ListClientesFragment.class, ListFaturasFragment.class,
                ListProdutosFragment.class, SyncFragment.class, SettingsFragment.class, AboutFragment.class,
                HomeFragment.class};
        for (int i = 0; i < items.length; i++)
        {
            drawer(items[i]);
            // The simple class name is the failure message, naming which drawer item opened the
            // wrong screen.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(screen()));
        }
    }
}
