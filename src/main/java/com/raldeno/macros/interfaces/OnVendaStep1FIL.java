/*
 * Callbacks for the first step of editing a Venda: save it or cancel.
 */
package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.Venda;

public interface OnVendaStep1FIL {
    void onSaveVendaStep1(Venda venda);

    void onCancelaVendaStep1();
}
