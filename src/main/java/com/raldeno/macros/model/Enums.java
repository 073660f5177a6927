/*
 * Groups the enum types the model classes use for customer settings, payment kinds, sale status,
 * stock source, price range and invoice type. Some constant names repeat across types, such as
 * Restrito and Boleto, so the enum type decides which one is meant.
 */
package com.raldeno.macros.model;

public class Enums {
    public enum TipoCliente {Fisica, Juridica, OrgaoPublico}
    public enum ClassificacaoCliente {Restrito, Normal, Preferencial}
    public enum PagamentoCliente {DinheiroCartao, Cheque, Boleto, Duplicata}
    public enum SegmentoCliente {Consumidor, Revenda}
    public enum CreditoCliente {Liberado, EmAnalise, Restrito, Gerencia}
    public enum FaturamentoCliente {Normal, Especial}
    public enum TipoPrePagamento {Dinheiro, Cheque, Boleto, Duplicata, Bonificacao}
    public enum SituacaoVenda {EmLancamento, Concluida, Transmitida, Faturada, Cancelada, FalhaTransmissao}
    public enum EstoqueVenda {Local, Matriz}
    public enum FaixaPreco {Venda, Oferta1, Oferta2}
    public enum TipoFatura {NotaPromissoria, Duplicata, Boleto}
}
