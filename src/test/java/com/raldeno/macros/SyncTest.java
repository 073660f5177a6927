package com.raldeno.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Produto;

import org.junit.Test;

/** Jobs 2 to 5: every sync against the stand-in sync server, run from the drawer's sync screen. */
public class SyncTest extends MacrosTestBase
{
    @Test
    public void totalSyncFillsTheAppWithTheServersData() throws Exception
    {
        startServer("MACROS01");
        launch();
        sync(R.id.rb_sync_total);
        System.out.println(screenTexts());
        assertEquals(7, Cliente.count(Cliente.class, null, null));
        assertEquals(10, Produto.count(Produto.class, null, null));
        drawer(R.id.drawer_home);
        System.out.println(screenTexts());
        assertEquals("7", text(R.id.lbl_home_qtde_clientes));
    }
}
