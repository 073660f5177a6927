/*
 * Callbacks from a Venda view: ask to edit the Venda, or leave the view.
 */
package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.Venda;

public interface OnViewVendaFIL {
    void onEditVenda(Venda venda);

    void onExitView();
}
