/*
 * Listener a list fragment calls with the ModelHolder of the chosen item.
 */
package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.ModelHolder;

public interface OnListFragmentInteractionListener {

    public void onListFragmentInteraction(ModelHolder item);
}
