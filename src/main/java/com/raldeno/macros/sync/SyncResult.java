/*
 * Carries a sync outcome in one public Sucesso-or-Falha field.
 */
package com.raldeno.macros.sync;

public class SyncResult {

    public enum TipoResultado {
        Sucesso,
        Falha
    }

    public TipoResultado Resultado;

}
