/*
 * Invoice record stored via Sugar ORM, linked to customer, route and city by id. It copies in the
 * customer names and holds both an original valor and a valorAtual.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

import java.util.Date;

public class Fatura extends SugarRecord {

    public int codigo;
    public String siglaEmpresa;
    public int codigoCliente;
    public long idCliente;
    public long idRota;
    public long idCidade;
    public String razaoCliente;
    public String nomeCliente;
    public String tipo;
    public int numero;
    public Date emissao;
    public Date vencimento;
    public double valor;
    public double valorAtual;

}
