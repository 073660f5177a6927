package com.raldeno.macros.interfaces;

// Essa interface pode ser implementada por qualquer fragmento que queira receber o aperto na tecla Voltar.
public interface ICanPressBack {
    /**
     * Called on a Back press; the returned boolean is the fragment's answer to the host.
     */
    boolean onBackPressed();
}
