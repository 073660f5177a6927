/*
 * Boleto record persisted through Sugar ORM's SugarRecord, with one table column per public field.
 * It keeps its own copies of customer and company names, address, CEP and CNPJ, next to the
 * idVenda and idCliente link fields.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

import java.util.Date;

public class Boleto extends SugarRecord {

    public int codigo;
    public int codigoBanco;
    public Date emissao;
    public Date vencimento;
    public String agencia;
    public String nossoNumero;
    public String codigoBarras;

    public double valor;
    public double juros;
    public double multa;

    public long idVenda;
    public long idCliente;
    public long codigoCliente;
    public long idCidade;
    public String nomeCliente;
    public String razaoCliente;
    public String enderecoCliente;
    public String cepCliente;
    public String razaoEmpresa;
    public String cedente;
    public String cnpjEmpresa;

}
