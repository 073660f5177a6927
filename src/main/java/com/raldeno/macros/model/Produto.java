/*
 * Product record stored via Sugar ORM, with a sale price, three offer prices, manufacturer and
 * group links, a packaging count, and separate qtde_local and qtde_matriz quantities.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

public class Produto extends SugarRecord
{
    public int codigo;
    public String codigoInterno;
    public String referencia;
    public String descricao;
    public String unidade;
    public double venda;
    public double oferta1;
    public double oferta2;
    public double oferta3;
    public long codigoFabricante;
    public String nomeFabricante;
    public long codigoGrupo;
    public String aplicacao;
    public boolean descontoBloqueado;
    public String localizacao;
    public int embalagem;
    public double qtde_local;
    public double qtde_matriz;
}
