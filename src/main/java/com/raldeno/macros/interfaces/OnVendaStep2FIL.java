/*
 * Callback that receives the Venda when its second editing step is saved.
 */
package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.Venda;

public interface OnVendaStep2FIL {
    void onSaveVendaStep2(Venda venda);
}
