/*
 * Holds shared in-memory lists of model objects in static fields, reached through a lazily created
 * singleton whose methods only read and write those statics. Each list has a getter, a setter and
 * an invalidate method that sets it to null, so null means nothing is cached and the caller must
 * load the data itself. The client list per city and the item list per sale are each tied to a
 * single id and are returned only when asked for that same id.
 */
package com.raldeno.macros;

import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Fabricante;
import com.raldeno.macros.model.Grupo;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.PrePagamento;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;

import java.util.List;

public class MacrosCache {

    /**
     * Created on the first getInstance call; the cached lists are static, so they are shared no
     * matter which reference is used.
     */
    private static MacrosCache instance = null;

    private static List<ItemVenda> itensVenda;
    private static List<PrePagamento> pagamentos;
    private static List<Cliente> clientesCidade;
    private static List<Cliente> clientes;
    private static List<Produto> produtos;
    private static List<Fabricante> fabricantes;
    private static List<Cidade> cidades;
    private static List<Rota> rotas;
    private static List<Grupo> grupos;

    /**
     * Id of the sale whose items are in itensVenda; 0 after invalidation or before any set.
     */
    private static long mIdVendaAtual = 0;
    /**
     * Id of the city whose clients are in clientesCidade; 0 after invalidation or before any set.
     */
    private static long mIdCidadeAtual = 0;

    private MacrosCache() {
    }

    private static void initInstance() {
        if (instance == null)
        {
            // Create the instance
            instance = new MacrosCache();
        }
    }

    public static MacrosCache getInstance()
    {
        if (instance == null) {
            // Create the instance
            initInstance();
        }
        return instance;
    }

    public List<Produto> getProdutos() {
        return MacrosCache.produtos;
    }

    public void setProdutos(List<Produto> produtos) {
        MacrosCache.produtos = produtos;
    }

    public void invalidateProdutos() {
        MacrosCache.produtos = null;
    }

    public List<Cliente> getClientes() {
        return MacrosCache.clientes;
    }

    public void setClientes(List<Cliente> clientes) {
        MacrosCache.clientes = clientes;
    }

    public void invalidateClientes() {
        MacrosCache.clientes = null;
    }

    public List<Cidade> getCidades() {
        return MacrosCache.cidades;
    }

    public void setCidades(List<Cidade> cidades) {
        MacrosCache.cidades = cidades;
    }

    public void invalidateCidades() {
        MacrosCache.cidades = null;
    }

    /**
     * Only one city is cached at a time: after setClientesCidade(list, 3), asking for 3 returns
     * the list and asking for 4 returns null. Because the id starts at 0, asking for 0 returns the
     * field, which stays null until set.
     */
    public List<Cliente> getClientesCidade(long cidade) {
        if (cidade == mIdCidadeAtual) {
            return MacrosCache.clientesCidade;
        }
        return null;
    }

    /**
     * Replaces the single slot, so the previous city's list is no longer reachable.
     */
    public void setClientesCidade(List<Cliente> clientes, long idCidade) {
        MacrosCache.clientesCidade = clientes;
        mIdCidadeAtual = idCidade;
    }

    public void invalidateClientesCidade() {
        MacrosCache.clientesCidade = null;
        // Resetting the id to 0 means no positive city id matches until the next set.
        mIdCidadeAtual = 0;
    }

    /**
     * Same single-slot rule as getClientesCidade, keyed by sale id.
     */
    public List<ItemVenda> getItensVenda(long venda) {
        if (venda == mIdVendaAtual) {
            return MacrosCache.itensVenda;
        }
        return null;
    }

    public void setItensVenda(List<ItemVenda> itens, long idVenda) {
        MacrosCache.itensVenda = itens;
        mIdVendaAtual = idVenda;
    }

    public void invalidateItensVenda() {
        MacrosCache.itensVenda = null;
        mIdVendaAtual = 0;
    }

    public List<PrePagamento> getPrePagamentos() {
        return MacrosCache.pagamentos;
    }

    public void setPrePagamentos(List<PrePagamento> pagamentos) {
        MacrosCache.pagamentos = pagamentos;
    }

    public void invalidatePrePagamentos() {
        MacrosCache.pagamentos = null;
    }

    public List<Fabricante> getFabricantes() {
        return MacrosCache.fabricantes;
    }

    public void setFabricantes(List<Fabricante> fabricantes) {
        MacrosCache.fabricantes = fabricantes;
    }

    public void invalidateFabricantes() {
        MacrosCache.fabricantes = null;
    }

    public List<Rota> getRotas() {
        return MacrosCache.rotas;
    }

    public void setRotas(List<Rota> rotas) {
        MacrosCache.rotas = rotas;
    }

    public void invalidateRotas() {
        MacrosCache.rotas = null;
    }

    public List<Grupo> getGrupos() {
        return MacrosCache.grupos;
    }

    public void setGrupos(List<Grupo> grupos) {
        MacrosCache.grupos = grupos;
    }

    public void invalidateGrupos() {
        MacrosCache.grupos = null;
    }
}
