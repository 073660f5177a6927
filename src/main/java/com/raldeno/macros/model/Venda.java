/*
 * Sale header stored via Sugar ORM, linked to customer, city, route and prepayment option by code
 * or id, with the names copied in. It tracks fiscal document numbers and dates, its situacao
 * through the sale's stages, the stock source and totals. Line items are ItemVenda records that
 * point back to it through idVenda.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

import java.util.Date;

public class Venda extends SugarRecord
{

    public String nomeCliente;
    public String razaoCliente;
    public int notaFiscal;
    public int serieNotaFiscal;
    public Date dataNotaFiscal;
    public int numeroNFCe;
    public int serieNFCe;
    public Date dataNFCe;
    public String uuid;
    public int codigoVenda;
    public Date dataTransmissao;
    public Enums.SituacaoVenda situacao;
    public int codigoRemoto;
    public long codigoCliente;
    public long idCliente;
    public long codigoCidade;
    public long codigoRota;
    public Date data; // data da venda
    public long codigoPrePagamento;
    public String descricaoPrePagamento;
    public String observacoes;
    public double valor;
    public double diferenca; // diferença total dos itens desta venda que tiverem o valor alterado.
    public Date dataRemota;
    public boolean emiteNFe;
    public boolean emiteNFCe;
    public Enums.EstoqueVenda estoque;
    public int numero;
    public int qtdeItens;
    public int faixaPreco;
    public double percentualRota;

    /**
     * Display label for situacao, where Concluida shows as Finalizada. A null situacao throws
     * NullPointerException at the switch.
     */
    public String pv_Status()
    {
        switch (situacao)
        {
            case EmLancamento: return "Em lançamento";
            case Concluida: return "Finalizada";
            case Transmitida: return "Transmitida";
            case Faturada: return "Faturada";
            case Cancelada: return "Cancelada";
            case FalhaTransmissao: return "Falha na transmissão";
            default: return "Desconhecido";
        }
    }
}
