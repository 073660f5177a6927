/*
 * Listener notified with the ItemVenda that received a long click.
 */
package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.ItemVenda;

public interface OnItemVendaLongClick {
    void itemVendaLongClick(ItemVenda vendaItem);
}
