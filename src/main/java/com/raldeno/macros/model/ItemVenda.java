/*
 * Sale line item stored via Sugar ORM, linked to its Venda by idVenda and to its product by
 * idProduto, with product data copied in.
 */
package com.raldeno.macros.model;

import com.raldeno.macros.Utils;
import com.orm.SugarRecord;

public class ItemVenda extends SugarRecord {

    public long idVenda;
    public long idProduto;
    public int codigoProduto;
    public String descricaoProduto;
    public String unidade;
    public double qtde;
    public double valor;
    public boolean valorAlterado;
    public double diferenca;

    /**
     * Multiplies quantity by unit price and passes the result to Utils.round with 2 decimals; for
     * example, qtde 3 and valor 1.25 give 3.75 before rounding.
     */
    public double pv_ValorTotal()
    {
        return Utils.round(qtde*valor, 2);
    }

    /**
     * Sugar ORM creates loaded records through this no-argument constructor.
     */
    public ItemVenda()
    {
    }

    public ItemVenda(long venda, long produto, int cod_produto, String descr_produto, String unidade, double qtde, double valor, boolean valor_alterado, double diferenca)
    {
        this.idVenda = venda;
        this.idProduto = produto;
        this.codigoProduto = cod_produto;
        this.descricaoProduto = descr_produto;
        this.unidade = unidade;
        this.qtde = qtde;
        this.valor = valor;
        this.valorAlterado = valor_alterado;
        this.diferenca = diferenca;
    }

}
