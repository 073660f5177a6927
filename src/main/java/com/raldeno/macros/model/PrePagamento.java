/*
 * Prepayment option record stored via Sugar ORM, with a code, a description, a TipoPrePagamento
 * kind and a minimum value.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

public class PrePagamento extends SugarRecord
{
    public int codigo;
    public String descricao;
    public Enums.TipoPrePagamento tipo;
    public double valorMinimo;

    /**
     * Empty constructor that Sugar ORM uses to create loaded records.
     */
    public PrePagamento()
    {
    }

    public PrePagamento(int codigo, String descricao, Enums.TipoPrePagamento tipo, double valor_minimo)
    {
        this.codigo = codigo;
        this.descricao = descricao;
        this.tipo = tipo;
        this.valorMinimo = valor_minimo;
    }
}
