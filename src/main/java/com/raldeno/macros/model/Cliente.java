/*
 * Customer record stored through Sugar ORM, holding registration, contact, location and commercial
 * settings, with the settings typed by the enums in Enums. The pv_ methods turn those enum fields
 * and ultimaCompra into display strings. isNaoContribuinte derives a tax status from the lengths
 * of cnpj and ie. Each method reads its field directly, so the field must be set before the call.
 */
package com.raldeno.macros.model;

import com.raldeno.macros.Utils;
import com.orm.SugarRecord;

import java.util.Date;

public class Cliente extends SugarRecord
{
    public int codigo;
    public String nome;
    public String razaoSocial;
    public String cnpj;
    public String ie;
    public String contato;
    public String endereco;
    public String numero;
    public String complemento;
    public String bairro;
    public String cep;
    public String fone;
    public String celular;
    public String email;
    public long codigoRota;
    public long codigoCidade;
    public String foto;
    public double latitude;
    public double longitude;
    public String observacoes;
    public boolean pendencias;
    public Enums.TipoCliente tipoCliente;
    public Enums.PagamentoCliente pagamento;
    public Enums.SegmentoCliente segmento;
    public Enums.CreditoCliente credito;
    public Enums.FaturamentoCliente faturamento;
    public Enums.ClassificacaoCliente classificacao;
    public Date ultimaCompra;

    /**
     * A null classificacao throws NullPointerException at the switch; the default branch is
     * reached only by a constant not listed here.
     */
    public String pv_Classificacao()
    {
       switch (classificacao)
       {
            case Normal: return "Normal";
            case Preferencial: return "Preferencial";
            case Restrito: return "Restrito";
            default: return "Desconhecido";
        }
    }
    public String pv_Tipo()
    {
        switch (tipoCliente)
        {
            case Fisica: return "PF";
            case Juridica: return "PJ";
            case OrgaoPublico: return "OP";
            default: return "--";
        }
    }
    public String pv_DescricaoTipo()
    {
        switch (tipoCliente)
        {
            case Fisica: return "Física";
            case Juridica: return "Jurídica";
            case OrgaoPublico: return "Órgão Público";
            default: return "--";
        }
    }
    public String pv_Pagamento()
    {
        switch (pagamento)
        {
            case DinheiroCartao: return "Dinheiro/Cartão";
            case Cheque: return "Cheque";
            case Boleto: return "Boleto";
            case Duplicata: return "Duplicata";
            default: return "Desconhecido";
        }
    }
    public String pv_Segmento()
    {
        switch (segmento)
        {
            case Consumidor: return "Consumidor";
            case Revenda: return "Revenda";
            default: return "Desconhecido";
        }
    }
    /**
     * Restrito is shown as Bloqueado, not as its constant name.
     */
    public String pv_Credito()
    {
        switch (credito)
        {
            case Liberado: return "Liberado";
            case EmAnalise: return "Em análise";
            case Restrito: return "Bloqueado";
            case Gerencia: return "Gerência";
            default: return "Desconhecido";
        }
    }
    public String pv_Faturamento()
    {
        switch (faturamento)
        {
            case Normal: return "Normal";
            case Especial: return "Especial";
            default: return "Desconhecido";
        }
    }
    /**
     * Any time at or before 1 ms after the epoch counts as no purchase, so Date(0) shows " ---- ";
     * later dates go through Utils.formatDate, and a null ultimaCompra throws
     * NullPointerException.
     */
    public String pv_UltimaCompra()
    {
        if (ultimaCompra.getTime()>1)
        {
            return Utils.formatDate(ultimaCompra);
        }
        else
        {
            return " ---- ";
        }
    }

    /**
     * True when cnpj is not exactly 14 characters or ie has 3 or fewer, so an 11-character cnpj
     * gives true whatever ie holds. A null cnpj throws NullPointerException; ie is read only when
     * cnpj has 14 characters.
     */
    public boolean isNaoContribuinte()
    {
        return cnpj.length() != 14 || ie.length() <= 3;
    }
}
