/*
 * Callbacks a UI receives when an ItemVenda is added, changed or deleted.
 */
package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.ItemVenda;

public interface ItemVendaUICallbacks {
    void itemAdded(ItemVenda itemVenda);
    void itemChanged(ItemVenda itemVenda);
    void itemDeleted(ItemVenda itemVenda);
}
