/*
 * Plain carrier of model references, handed to OnListFragmentInteractionListener for a chosen list
 * item.
 */
package com.raldeno.macros.model;

public class ModelHolder
{
    public Cliente cliente;
    public Rota rota;
    public Cidade cidade;
    public PrePagamento prepagamento;
    public Venda venda;
    public Produto produto;
}
