/*
 * Applies pipe-separated sync responses to the device's local data. Configuration goes into
 * SharedPreferences, and most other record kinds are inserted, updated or deleted through the ORM.
 * Product thumbnails are written to or removed from the external pictures folder. Each handler
 * splits its response on "|" and reads fields from index 1 upward, and index 0 is never read here.
 * The outcome is reported only by setting the shared static flags itemAtualHasSuccess or
 * itemAtualHasFail, and nothing in this class clears them, so the caller must reset them between
 * items. Lookups by codigo run over lists held in MacrosCache, which are reloaded from the
 * database whenever the cache returns null or an empty list.
 */
package com.raldeno.macros.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.raldeno.macros.MacrosCache;
import com.raldeno.macros.Utils;
import com.raldeno.macros.model.Boleto;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.Fabricante;
import com.raldeno.macros.model.Fatura;
import com.raldeno.macros.model.Grupo;
import com.raldeno.macros.model.PrePagamento;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so the outcome flags below are shared by all callers in the process.
 */
class SyncParse {

    static int itemAtual;
    /**
     * Set to true when a handler applied the current item; handlers only ever set it and never
     * clear it.
     */
    static boolean itemAtualHasSuccess;
    /**
     * Set to true when the item was rejected: too few fields, record not found, file not deleted
     * or image not decodable. One item can set both flags, as deleteProduto does when the record
     * is deleted but its thumbnail can't be removed.
     */
    static boolean itemAtualHasFail;

    // Atualiza Configuração
    static void updateConfiguracao(SharedPreferences prefs, String resposta) {
        // Fields 2 to 10 are required. A response with fewer than 11 fields throws
        // ArrayIndexOutOfBoundsException before apply(), and a non-numeric id at index 4, 6 or 8
        // throws NumberFormatException, so in both cases nothing is stored.
        String[] itens = resposta.split("\\|");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("owner_name", itens[2]);
        editor.putString("device_activation", itens[3]);
        int id_vendedor = Integer.parseInt(itens[4]);
        editor.putInt("id_vendedor", id_vendedor);
        editor.putString("nome_vendedor", itens[5]);
        long id_estoque_local = Long.parseLong(itens[6]);
        editor.putLong("id_estoque_local", id_estoque_local);
        editor.putString("estoque_local", itens[7]);
        long id_estoque_matriz = Long.parseLong(itens[8]);
        editor.putLong("id_estoque_matriz", id_estoque_matriz);
        editor.putString("estoque_matriz", itens[9]);
        editor.putString("suporte_info", itens[10]);
        // campos opcionais, presentes apenas em respostas mais longas
        if (itens.length > 12)
            editor.putInt("preco_padrao", Integer.parseInt(itens[11]));
        // Each optional field at index k is read only when the length exceeds k + 1. A 14-field
        // response stores preco_padrao from itens[11] and alterar_valor_item from itens[12] and
        // skips itens[13]. Boolean flags are true only for exactly "1", so any other text,
        // including "true", stores false.
        if (itens.length > 13)
            editor.putBoolean("alterar_valor_item", itens[12].equals("1"));
        if (itens.length > 14)
            editor.putBoolean("bloq_clientes_pendencias", itens[13].equals("1"));
        if (itens.length > 15)
            editor.putBoolean("ask_faixa_preco", itens[14].equals("1"));
        // Commas become pipes, so "10,20,30" is stored as "10|20|30".
        if (itens.length > 16)
            editor.putString("faixas_preco", itens[15].replace(",","|"));
        // Parsed as is, with no comma-to-dot replacement, so the value must use a dot, such as
        // "5.5".
        if (itens.length > 17)
            editor.putFloat("limite_desconto", Float.parseFloat(itens[16]));
        if (itens.length > 18)
            editor.putFloat("limite_acrescimo", Float.parseFloat(itens[17]));
        if (itens.length > 19)
            editor.putString("email_vendedor", itens[18]);
        if (itens.length > 20)
            editor.putBoolean("permite_editar_clientes", itens[19].equals("1"));
        if (itens.length > 21)
            editor.putBoolean("bloq_clientes_cnpj", itens[20].equals("1"));
        if (itens.length > 22)
            editor.putBoolean("bloq_clientes_restricao", itens[21].equals("1"));
        if (itens.length > 23)
            editor.putBoolean("bloq_novo_cliente_cpf", itens[22].equals("1"));
        if (itens.length > 24)
            editor.putFloat("percentual_ad_ncontrib", Float.parseFloat(itens[23]));
        if (itens.length > 25)
            editor.putBoolean("valida_estoque_local", itens[24].equals("1"));
        if (itens.length > 26)
            editor.putInt("forma_pagamento_novo_cliente", Integer.parseInt(itens[25]));
        // All edits are committed together by apply(). Keys whose optional field is absent are not
        // touched and keep their previously stored value.
        editor.apply();
    }

    // Inclusão de Cliente
    static void novoCliente(String resposta) {
        // Inserting and updating share one path: updateCliente creates the client only when its
        // codigo isn't in the cached list, so a repeated insert becomes an update.
        updateCliente(resposta);
    }

    // Atualização de Cliente
    static void updateCliente(String resposta) {
        // Reuses the cached client list. When the cache returns null or an empty list, the whole
        // table is loaded and stored back in the cache, so later messages skip the query.
        List<Cliente> clientes = MacrosCache.getInstance().getClientes();
        if (clientes == null || clientes.size() <= 0) {
            clientes = Select.from(Cliente.class).list();
            MacrosCache.getInstance().setClientes(clientes);
        }
        String[] itens = resposta.split("\\|");
        // parseCliente reads indices 1 to 17 unconditionally, so shorter responses are rejected
        // before any lookup.
        if (itens.length < 18) {
            itemAtualHasFail = true;
            return;
        }
        // Linear search by remote codigo; if duplicates exist, the first match wins.
        int codigo = Integer.parseInt(itens[1]);
        Cliente clienteSelecionado = null;
        for (Cliente _cliente : clientes) {
            if (_cliente.codigo == codigo) {
                clienteSelecionado = _cliente;
                break;
            }
        }
        if (clienteSelecionado == null) {
            // The new client joins the cached list, so a second message with the same codigo
            // finds it through this loop.
            clienteSelecionado = new Cliente();
            parseCliente(itens, clienteSelecionado);
            clienteSelecionado.save();
            clientes.add(clienteSelecionado);
            itemAtualHasSuccess = true;
        } else {
            // The cached object is updated in place, so the cache shows the new values without a
            // reload.
            parseCliente(itens, clienteSelecionado);
            clienteSelecionado.save();
            itemAtualHasSuccess = true;
        }
    }

    /**
     * Needs only itens[1]. The client is matched by codigo against the cached list, and an unknown
     * codigo sets the fail flag instead of deleting anything.
     */
    static void deleteCliente(String resposta) {
        List<Cliente> clientes = MacrosCache.getInstance().getClientes();
        if (clientes == null || clientes.size() <= 0) {
            clientes = Select.from(Cliente.class).list();
            MacrosCache.getInstance().setClientes(clientes);
        }
        String[] itens = resposta.split("\\|");
        int codigo = Integer.parseInt(itens[1]);
        Cliente clienteSelecionado = null;
        for (Cliente _cliente : clientes)
            if (_cliente.codigo == codigo) {
                clienteSelecionado = _cliente;
                break;
            }
        if (clienteSelecionado != null) {
            clienteSelecionado.delete();
            itemAtualHasSuccess = true;
        } else {
            itemAtualHasFail = true;
        }
    }

    /**
     * Overwrites every mandatory field of the given client. Optional fields 18 to 23 are assigned
     * only when present, so on an update they otherwise keep their previous values.
     */
    private static void parseCliente(String[] itens, Cliente cliente) {
        cliente.codigo = Integer.parseInt(itens[1]);
        cliente.nome = itens[2];
        cliente.razaoSocial = itens[3];
        cliente.contato = itens[4];
        cliente.endereco = itens[5];
        // City and route codes are turned into local record ids by idCidade and idRota. An unknown
        // or non-positive code stores 0.
        int codigoCidade = Integer.parseInt(itens[6]);
        cliente.codigoCidade = idCidade(codigoCidade);
        int codigoRota = Integer.parseInt(itens[7]);
        cliente.codigoRota = idRota(codigoRota);
        cliente.fone = itens[8];
        cliente.celular = itens[9];
        cliente.email = itens[10];
        // The numeric value is converted by Utils.calcDate, the same conversion used for every
        // date field in this class.
        long ultimaCompra = Long.parseLong(itens[11]);
        cliente.ultimaCompra = Utils.calcDate(ultimaCompra);
        // Codes outside the listed values fall into the last branch. For example, tipoCliente 7
        // becomes OrgaoPublico, and credito -1 below becomes Restrito.
        int tipoCliente = Integer.parseInt(itens[12]);
        cliente.tipoCliente = tipoCliente == 0 ? Enums.TipoCliente.Fisica :
                (tipoCliente == 1 ? Enums.TipoCliente.Juridica :
                        Enums.TipoCliente.OrgaoPublico);
        int classificacao = Integer.parseInt(itens[13]);
        cliente.classificacao = classificacao == 0 ? Enums.ClassificacaoCliente.Normal :
                (classificacao == 1 ? Enums.ClassificacaoCliente.Preferencial :
                        Enums.ClassificacaoCliente.Restrito);
        int credito = Integer.parseInt(itens[14]);
        cliente.credito = credito == 0 ? Enums.CreditoCliente.EmAnalise :
                credito == 1 ? Enums.CreditoCliente.Gerencia :
                        credito == 2 ? Enums.CreditoCliente.Liberado :
                                Enums.CreditoCliente.Restrito;
        // Only 0 maps to Normal; every other value, including negatives, maps to Especial.
        // segmento follows the same rule with Consumidor and Revenda.
        int faturamento = Integer.parseInt(itens[15]);
        cliente.faturamento = faturamento == 0 ? Enums.FaturamentoCliente.Normal :
                Enums.FaturamentoCliente.Especial;
        int pagamento = Integer.parseInt(itens[16]);
        cliente.pagamento = pagamento == 0 ? Enums.PagamentoCliente.DinheiroCartao :
                pagamento == 1 ? Enums.PagamentoCliente.Cheque :
                        pagamento == 2 ? Enums.PagamentoCliente.Boleto :
                                Enums.PagamentoCliente.Duplicata;
        int segmento = Integer.parseInt(itens[17]);
        cliente.segmento = segmento == 0 ? Enums.SegmentoCliente.Consumidor :
                Enums.SegmentoCliente.Revenda;
        // Unlike the configuration fields, each optional index k here is read as soon as the
        // length exceeds k, so a 19-field response already sets pendencias.
        if (itens.length > 18)
            cliente.pendencias = itens[18].equals("1");
        if (itens.length > 19)
            cliente.numero = itens[19];
        if (itens.length > 20)
            cliente.complemento = itens[20];
        if (itens.length > 21)
            cliente.bairro = itens[21];
        if (itens.length > 22)
            cliente.cnpj = itens[22];
        if (itens.length > 23)
            cliente.ie = itens[23];
    }

    /**
     * Returns the local id of the city whose remote codigo matches, or 0 when codigo is zero or
     * negative or no city matches. The sign check comes first, so a code of 0 never causes a table
     * load.
     */
    private static long idCidade(int codigo) {
        long result = 0;
        if (codigo <= 0)
            return result;
        List<Cidade> cidades = MacrosCache.getInstance().getCidades();
        if (cidades == null || cidades.size() <= 0) {
            cidades = Select.from(Cidade.class).list();
            MacrosCache.getInstance().setCidades(cidades);
        }
        Cidade cidadeSelecionada = null;
        for (Cidade _cidade : cidades) {
            if (_cidade.codigo == codigo) {
                cidadeSelecionada = _cidade;
                break;
            }
        }
        if (cidadeSelecionada != null)
            result = cidadeSelecionada.getId();
        return result;
    }

    /**
     * Same lookup as idCidade over the cached routes, with 0 meaning none.
     */
    private static long idRota(int codigo) {
        long result = 0;
        if (codigo <= 0)
            return result;
        List<Rota> rotas = MacrosCache.getInstance().getRotas();
        if (rotas == null || rotas.size() <= 0) {
            rotas = Select.from(Rota.class).list();
            MacrosCache.getInstance().setRotas(rotas);
        }
        Rota rotaSelecionada = null;
        for (Rota _rota : rotas) {
            if (_rota.codigo == codigo) {
                rotaSelecionada = _rota;
                break;
            }
        }
        if (rotaSelecionada != null)
            result = rotaSelecionada.getId();
        return result;
    }

    /**
     * Delegates to updateProduto, which inserts when the codigo is unknown.
     */
    static void novoProduto(Context context, String resposta) {
        updateProduto(context, resposta);
    }

    static void updateProduto(Context context, String resposta) {
        List<Produto> produtos = MacrosCache.getInstance().getProdutos();
        if (produtos == null || produtos.size() <= 0) {
            produtos = Select.from(Produto.class).list();
            MacrosCache.getInstance().setProdutos(produtos);
        }
        String[] itens = resposta.split("\\|");
        // parseProduto reads indices 1 to 14 unconditionally, hence the minimum of 15 fields.
        if (itens.length < 15) {
            itemAtualHasFail = true;
            return;
        }
        int codigo = Integer.parseInt(itens[1]);
        Produto produtoSelecionado = null;
        for (Produto _produto : produtos) {
            if (_produto.codigo == codigo) {
                produtoSelecionado = _produto;
                break;
            }
        }
        if (produtoSelecionado == null) {
            produtoSelecionado = new Produto();
            parseProduto(itens, produtoSelecionado);
            produtoSelecionado.save();
            itemAtualHasSuccess = true;
        } else {
            parseProduto(itens, produtoSelecionado);
            produtoSelecionado.save();
            // The thumbnail is kept only when the response has more than 19 fields and itens[18]
            // is "1"; in every other case an existing file is removed. A 19-field response
            // therefore always removes it, since 19 is not greater than 19.
            boolean alterouImagem = itens.length > 19 && itens[18].equals("1");
            if (!alterouImagem) {
                // The name is "prod" plus codigo padded to three digits: codigo 7 gives
                // prod007.png and 1234 gives prod1234.png, in the same pictures folder parseImage
                // writes to.
                String nomeMiniatura = String.format(Locale.FRANCE, "prod%03d.png", codigo);
                File arquivoMiniatura = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nomeMiniatura);
                if (arquivoMiniatura.exists()) {
                    boolean arquivoExcluido = arquivoMiniatura.delete();
                    // A failed delete sets only the fail flag and returns, although the product
                    // record has already been saved.
                    if (!arquivoExcluido) {
                        itemAtualHasFail = true;
                        return;
                    }
                }
            }
            itemAtualHasSuccess = true;
        }
    }

    /**
     * Deletes the product record first and its thumbnail second. An unknown codigo sets the fail
     * flag and leaves the file alone.
     */
    static void deleteProduto(Context context, String resposta) {
        List<Produto> produtos = MacrosCache.getInstance().getProdutos();
        if (produtos == null || produtos.size() <= 0) {
            produtos = Select.from(Produto.class).list();
            MacrosCache.getInstance().setProdutos(produtos);
        }
        String[] itens = resposta.split("\\|");
        int codigo = Integer.parseInt(itens[1]);
        Produto produtoSelecionado = null;
        for (Produto _produto : produtos)
            if (_produto.codigo == codigo) {
                produtoSelecionado = _produto;
                break;
            }
        if (produtoSelecionado != null) {
            produtoSelecionado.delete();
            itemAtualHasSuccess = true;
            // exclui a imagem do produto
            String nomeMiniatura = String.format(Locale.FRANCE, "prod%03d.png", codigo);
            File arquivoMiniatura = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nomeMiniatura);
            if (arquivoMiniatura.exists()) {
                boolean arquivoExcluido = arquivoMiniatura.delete();
                if (!arquivoExcluido)
                    itemAtualHasFail = true;
            }
        } else {
            itemAtualHasFail = true;
        }
    }

    /**
     * After the mandatory indices 1 to 14, each optional index k is read only when the length
     * exceeds k + 1, so a 17-field response sets embalagem but not oferta3.
     */
    private static void parseProduto(String[] itens, Produto produto) {
        produto.codigo = Integer.parseInt(itens[1]);
        produto.descricao = itens[2];
        produto.aplicacao = itens[3];
        produto.codigoInterno = itens[4];
        produto.referencia = itens[5];
        produto.unidade = itens[6];
        produto.codigoFabricante = Integer.parseInt(itens[7]);
        produto.codigoGrupo = Integer.parseInt(itens[8]);
        // Quantities and prices arrive with a decimal comma, which is swapped for a dot before
        // parsing, so "12,50" becomes 12.5.
        produto.qtde_local = Double.parseDouble(itens[9].replace(",", "."));
        produto.qtde_matriz = Double.parseDouble(itens[10].replace(",", "."));
        produto.venda = Double.parseDouble(itens[11].replace(",", "."));
        produto.oferta1 = Double.parseDouble(itens[12].replace(",", "."));
        produto.oferta2 = Double.parseDouble(itens[13].replace(",", "."));
        produto.descontoBloqueado = itens[14].equals("1");
        if (itens.length > 16)
            produto.embalagem = Integer.parseInt(itens[15]);
        if (itens.length > 17)
            produto.oferta3 = Double.parseDouble(itens[16].replace(",", "."));
        if (itens.length > 18)
            produto.localizacao = itens[17];
        // descricao do Fabricante
        produto.nomeFabricante = produto.codigoFabricante > 0 ?
                descricaoFabricante(produto.codigoFabricante) : "";

    }

    /**
     * Same cached lookup as idCidade, keyed by manufacturer codigo; 0 means none.
     */
    private static long idFabricante(long codigo) {
        long result = 0;
        if (codigo <= 0)
            return result;
        List<Fabricante> fabricantes = MacrosCache.getInstance().getFabricantes();
        if (fabricantes == null || fabricantes.size() <= 0) {
            fabricantes = Select.from(Fabricante.class).list();
            MacrosCache.getInstance().setFabricantes(fabricantes);
        }
        Fabricante fabricanteSelecionado = null;
        for (Fabricante _fabricante : fabricantes) {
            if (_fabricante.codigo == codigo) {
                fabricanteSelecionado = _fabricante;
                break;
            }
        }
        if (fabricanteSelecionado != null)
            result = fabricanteSelecionado.getId();
        return result;
    }

    /**
     * Resolves the local id through the cached list and then reloads that record with findById, so
     * the name comes from the database row. Any miss returns an empty string.
     */
    private static String descricaoFabricante(long codigo) {
        String result = "";
        if (codigo <= 0)
            return result;
        long idFabricante = idFabricante(codigo);
        if (idFabricante <= 0)
            return result;
        Fabricante fabricante = Fabricante.findById(Fabricante.class, idFabricante);
        if (fabricante != null)
            result = fabricante.descricao;
        return result;
    }

    /**
     * Inserts a new route without looking for an existing codigo. The cached route list is then
     * invalidated so the next lookup reloads it.
     */
    static void novaRota(String resposta) {
        String[] itens = resposta.split("\\|");
        // parseRota reads only indices 1 and 2 unconditionally; the minimum of 4 fields is checked
        // here.
        if (itens.length < 4) {
            itemAtualHasFail = true;
            return;
        }
        Rota novaRota = new Rota();
        parseRota(itens, novaRota);
        novaRota.save();
        itemAtualHasSuccess = true;
        MacrosCache.getInstance().invalidateRotas();
    }

    /**
     * Upsert by codigo over the cached routes, following the same pattern as updateCliente.
     */
    static void updateRota(String resposta) {
        List<Rota> rotas = MacrosCache.getInstance().getRotas();
        if (rotas == null || rotas.size() <= 0) {
            rotas = Select.from(Rota.class).list();
            MacrosCache.getInstance().setRotas(rotas);
        }
        String[] itens = resposta.split("\\|");
        if (itens.length < 4) {
            itemAtualHasFail = true;
            return;
        }
        int codigo = Integer.parseInt(itens[1]);
        Rota rotaSelecionada = null;
        for (Rota _rota : rotas) {
            if (_rota.codigo == codigo) {
                rotaSelecionada = _rota;
                break;
            }
        }
        if (rotaSelecionada == null) {
            rotaSelecionada = new Rota();
            parseRota(itens, rotaSelecionada);
            rotaSelecionada.save();
            itemAtualHasSuccess = true;
        } else {
            parseRota(itens, rotaSelecionada);
            rotaSelecionada.save();
            itemAtualHasSuccess = true;
        }
    }

    /**
     * percentual is read from itens[3] only when there are more than 4 fields. diasAtendimento is
     * read from itens[4], trimmed of surrounding spaces, only when there are more than 5.
     * Otherwise both keep their old values.
     */
    private static void parseRota(String[] itens, Rota rota) {
        rota.codigo = Integer.parseInt(itens[1]);
        rota.descricao = itens[2];
        if (itens.length > 4)
            rota.percentual = Double.parseDouble(itens[3].replace(",", "."));
        if (itens.length > 5)
            rota.diasAtendimento = itens[4].trim();
    }

    /**
     * Inserts a city only when no stored city has the same codigo. When one already exists,
     * neither flag is set.
     */
    static void novaCidade(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 4) {
            itemAtualHasFail = true;
            return;
        }
        Cidade novaCidade = new Cidade();
        novaCidade.codigo = Integer.parseInt(itens[1]);
        novaCidade.nome = itens[2];
        novaCidade.uf = itens[3];
        long countCidades;
        // A failing count query is logged and treated as zero, so the city is then saved anyway.
        try {
            countCidades = Select.from(Cidade.class)
                    .where(Condition.prop("codigo").eq(novaCidade.codigo))
                    .count();
        } catch (Exception e) {
            String errorMessage = e.getLocalizedMessage();
            // The message may be null, and Log.e is given an empty string in that case.
            if (errorMessage == null)
                errorMessage = "";
            Log.e("Macros", errorMessage);
            countCidades = 0;
        }
        if (countCidades <= 0) {
            novaCidade.save();
            itemAtualHasSuccess = true;
            // Dropping the cached cities lets the next idCidade call reload the list, including
            // this city.
            MacrosCache.getInstance().invalidateCidades();
        }
    }

    /**
     * Upserts through updateGrupo, then drops the cached group list so the next reader reloads it
     * from the database.
     */
    static void novoGrupo(String resposta) {
        updateGrupo(resposta);
        MacrosCache.getInstance().invalidateGrupos();
    }

    static void updateGrupo(String resposta) {
        List<Grupo> grupos = MacrosCache.getInstance().getGrupos();
        if (grupos == null || grupos.size() <= 0) {
            grupos = Select.from(Grupo.class).list();
            MacrosCache.getInstance().setGrupos(grupos);
        }
        String[] itens = resposta.split("\\|");
        // The minimum of 4 fields matches the indices 1 to 3 that parseGrupo reads.
        if (itens.length < 4) {
            itemAtualHasFail = true;
            return;
        }
        int codigo = Integer.parseInt(itens[1]);
        Grupo grupoSelecionado = null;
        for (Grupo _grupo : grupos) {
            if (_grupo.codigo == codigo) {
                grupoSelecionado = _grupo;
                break;
            }
        }
        if (grupoSelecionado == null) {
            grupoSelecionado = new Grupo();
            parseGrupo(itens, grupoSelecionado);
            grupoSelecionado.save();
            itemAtualHasSuccess = true;
        } else {
            parseGrupo(itens, grupoSelecionado);
            grupoSelecionado.save();
            itemAtualHasSuccess = true;
        }
    }

    private static void parseGrupo(String[] itens, Grupo grupo) {
        grupo.codigo = Integer.parseInt(itens[1]);
        grupo.hierarquia = itens[2];
        grupo.descricao = itens[3];
    }

    /**
     * Same pattern as novoGrupo; the invalidation also makes the next idFabricante call reload the
     * manufacturers.
     */
    static void novoFabricante(String resposta) {
        updateFabricante(resposta);
        MacrosCache.getInstance().invalidateFabricantes();
    }

    static void updateFabricante(String resposta) {
        List<Fabricante> fabricantes = MacrosCache.getInstance().getFabricantes();
        if (fabricantes == null || fabricantes.size() <= 0) {
            fabricantes = Select.from(Fabricante.class).list();
            MacrosCache.getInstance().setFabricantes(fabricantes);
        }
        String[] itens = resposta.split("\\|");
        // Only codigo and descricao are needed, hence the minimum of 3 fields.
        if (itens.length < 3) {
            itemAtualHasFail = true;
            return;
        }
        int codigo = Integer.parseInt(itens[1]);
        Fabricante fabricanteSelecionado = null;
        for (Fabricante _fabricante : fabricantes) {
            if (_fabricante.codigo == codigo) {
                fabricanteSelecionado = _fabricante;
                break;
            }
        }
        if (fabricanteSelecionado == null) {
            fabricanteSelecionado = new Fabricante();
            parseFabricante(itens, fabricanteSelecionado);
            fabricanteSelecionado.save();
            itemAtualHasSuccess = true;
        } else {
            parseFabricante(itens, fabricanteSelecionado);
            fabricanteSelecionado.save();
            itemAtualHasSuccess = true;
        }
    }

    private static void parseFabricante(String[] itens, Fabricante fabricante) {
        fabricante.codigo = Integer.parseInt(itens[1]);
        fabricante.descricao = itens[2];
    }

    /**
     * Same pattern as novoGrupo, applied to the prepayment cache.
     */
    static void novoPrePagamento(String resposta) {
        updatePrePagamento(resposta);
        MacrosCache.getInstance().invalidatePrePagamentos();
    }

    static void updatePrePagamento(String resposta) {
        List<PrePagamento> prePagamentos = MacrosCache.getInstance().getPrePagamentos();
        if (prePagamentos == null || prePagamentos.size() <= 0) {
            prePagamentos = Select.from(PrePagamento.class).list();
            MacrosCache.getInstance().setPrePagamentos(prePagamentos);
        }
        String[] itens = resposta.split("\\|");
        // parsePrePagamento reads indices 1 to 4.
        if (itens.length < 5) {
            itemAtualHasFail = true;
            return;
        }
        int codigo = Integer.parseInt(itens[1]);
        PrePagamento prePagamentoSelecionado = null;
        for (PrePagamento _prePagamento : prePagamentos) {
            if (_prePagamento.codigo == codigo) {
                prePagamentoSelecionado = _prePagamento;
                break;
            }
        }
        if (prePagamentoSelecionado == null) {
            prePagamentoSelecionado = new PrePagamento();
            parsePrePagamento(itens, prePagamentoSelecionado);
            prePagamentoSelecionado.save();
            itemAtualHasSuccess = true;
        } else {
            parsePrePagamento(itens, prePagamentoSelecionado);
            prePagamentoSelecionado.save();
            itemAtualHasSuccess = true;
        }
    }

    /**
     * Matched against the cached list by codigo; an unknown codigo sets the fail flag.
     */
    static void deletePrePagamento(String resposta) {
        List<PrePagamento> prePagamentos = MacrosCache.getInstance().getPrePagamentos();
        if (prePagamentos == null || prePagamentos.size() <= 0) {
            prePagamentos = Select.from(PrePagamento.class).list();
            MacrosCache.getInstance().setPrePagamentos(prePagamentos);
        }
        String[] itens = resposta.split("\\|");
        int codigo = Integer.parseInt(itens[1]);
        PrePagamento prePagamentoSelecionado = null;
        for (PrePagamento _prePagamento : prePagamentos)
            if (_prePagamento.codigo == codigo) {
                prePagamentoSelecionado = _prePagamento;
                break;
            }
        if (prePagamentoSelecionado != null) {
            prePagamentoSelecionado.delete();
            itemAtualHasSuccess = true;
        } else {
            itemAtualHasFail = true;
        }
    }

    private static void parsePrePagamento(String[] itens, PrePagamento prePagamento) {
        prePagamento.codigo = Integer.parseInt(itens[1]);
        prePagamento.descricao = itens[2];
        // tipo values 0 to 3 map to Dinheiro, Cheque, Boleto and Duplicata; any other value, such
        // as 9, becomes Bonificacao.
        int tipo = Integer.parseInt(itens[3]);
        prePagamento.tipo = tipo == 0 ? Enums.TipoPrePagamento.Dinheiro :
                tipo == 1 ? Enums.TipoPrePagamento.Cheque :
                        tipo == 2 ? Enums.TipoPrePagamento.Boleto :
                                tipo == 3 ? Enums.TipoPrePagamento.Duplicata :
                                        Enums.TipoPrePagamento.Bonificacao;
        // Uses a decimal comma, so "50,00" gives 50.0.
        prePagamento.valorMinimo = Double.parseDouble(itens[4].replace(",", "."));
    }

    /**
     * Applies the server's result to a sale already stored on the device. itens[1] is the local
     * record id, not a remote code, so the sale is loaded with findById.
     */
    static void updateVenda(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 9) {
            itemAtualHasFail = true;
            return;
        }
        long id_venda = Long.parseLong(itens[1]);
        // Zero or negative ids, and ids with no stored sale, set the fail flag and change nothing.
        if (id_venda <= 0) {
            itemAtualHasFail = true;
            return;
        }
        Venda venda = Venda.findById(Venda.class, id_venda);
        if (venda == null) {
            itemAtualHasFail = true;
            return;
        }
        venda.codigoRemoto = Integer.parseInt(itens[2]);
        venda.codigoVenda = Integer.parseInt(itens[3]);
        venda.numero = Integer.parseInt(itens[4]);
        long dataPedido = Long.parseLong(itens[5]);
        venda.dataRemota = Utils.calcDate(dataPedido);
        // The sign of numero carries the status: 57 marks the sale Faturada, -57 stores 57 and
        // marks it Cancelada, and 0 leaves situacao as it was.
        if (venda.numero > 0)
            venda.situacao = Enums.SituacaoVenda.Faturada;
        else if (venda.numero < 0) {
            venda.numero = venda.numero * -1;
            venda.situacao = Enums.SituacaoVenda.Cancelada;
        }
        venda.notaFiscal = Integer.parseInt(itens[6]);
        venda.serieNotaFiscal = Integer.parseInt(itens[7]);
        long date = Long.parseLong(itens[8]);
        venda.dataNotaFiscal = Utils.calcDate(date);
        // The NFC-e number, series and date at indices 9 to 11 are read only when there are more
        // than 12 fields.
        if (itens.length > 12) {
            venda.numeroNFCe = Integer.parseInt(itens[9]);
            venda.serieNFCe = Integer.parseInt(itens[10]);
            date = Long.parseLong(itens[11]);
            venda.dataNFCe = Utils.calcDate(date);
        }
        venda.save();
        itemAtualHasSuccess = true;
    }

    // Miniatura
    static void parseImage(Context context, String resposta) {
        // Stores a Base64 image from itens[3] as a PNG named after itens[2] in lower case,
        // replacing any existing file of that name.
        String[] itens = resposta.split("\\|");
        if (itens.length < 4) {
            itemAtualHasFail = true;
            return;
        }
        try {
            OutputStream fOut;
            // Any exception in this block sets the fail flag, including an invalid Base64 payload
            // or an I/O error.
            byte[] decodedString = Base64.decode(itens[3], Base64.DEFAULT);
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // decodeByteArray returns null when the bytes aren't a decodable image, and that case
            // is rejected without writing anything.
            if (decodedBitmap == null) {
                itemAtualHasFail = true;
                return;
            }
            String nomeMiniatura = String.format("%s.png", itens[2].toLowerCase());
            File pastaMiniaturas = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            final File arquivoMiniatura = new File(pastaMiniaturas, nomeMiniatura);
            // The file name comes from the response, so the resolved file must stay inside the
            // pictures folder; a name such as "../x" is rejected.
            if (!dentroDaPasta(pastaMiniaturas, arquivoMiniatura)) {
                itemAtualHasFail = true;
                return;
            }
            // The old file is removed before writing; if removal fails, the method stops without
            // writing.
            if (arquivoMiniatura.exists()) {
                boolean arquivoExcluido = arquivoMiniatura.delete();
                if (!arquivoExcluido) {
                    itemAtualHasFail = true;
                    return;
                }
            }
            fOut = new FileOutputStream(arquivoMiniatura);
            // Written at quality 100. The stream is flushed and closed before success is reported.
            decodedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            itemAtualHasSuccess = true;
        } catch (Exception e) {
            itemAtualHasFail = true;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. A separator is appended to the base so that a sibling such as "Pictures2" does not
     * count as inside "Pictures". A null folder falls back to the canonical path of an empty
     * relative path.
     */
    private static boolean dentroDaPasta(File pasta, File arquivo) throws IOException {
        String base = (pasta != null ? pasta : new File("")).getCanonicalPath();
        String alvo = arquivo.getCanonicalPath();
        return alvo.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Always inserts a new invoice; updateFatura is the variant that reuses an existing one.
     */
    static void novoFatura(String resposta) {
        String[] itens = resposta.split("\\|");
        // parseFatura reads indices 1 to 9, so 10 fields are the minimum.
        if (itens.length < 10) {
            itemAtualHasFail = true;
            return;
        }
        Fatura novaFatura = new Fatura();
        parseFatura(itens, novaFatura);
        novaFatura.save();
        itemAtualHasSuccess = true;
    }

    static void updateFatura(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 10) {
            itemAtualHasFail = true;
            return;
        }
        Fatura fatura = null;
        // The query matches codigo as text, and the loop then compares the parsed integer again
        // and takes the first match. No match turns the update into an insert.
        List<Fatura> faturas = Fatura.find(Fatura.class, "codigo = ?", itens[1]);
        for (Fatura _fatura : faturas) {
            if (_fatura.codigo == Integer.parseInt(itens[1])) {
                fatura = _fatura;
                break;
            }
        }
        if (fatura == null)
            fatura = new Fatura();
        parseFatura(itens, fatura);
        fatura.save();
        itemAtualHasSuccess = true;
    }

    /**
     * Only itens[1] is used, but 3 fields are required.
     */
    static void deleteFatura(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 3) {
            itemAtualHasFail = true;
            return;
        }
        Fatura fatura = null;
        List<Fatura> faturas = Fatura.find(Fatura.class, "codigo = ?", itens[1]);
        for (Fatura _fatura : faturas) {
            if (_fatura.codigo == Integer.parseInt(itens[1])) {
                fatura = _fatura;
                break;
            }
        }
        if (fatura != null) {
            fatura.delete();
            itemAtualHasSuccess = true;
        } else {
            itemAtualHasFail = true;
        }
    }

    /**
     * Copies the invoice fields, then copies the matching client's name, company name, local id,
     * route id and city id into it. When no client has codigoCliente, those fields are left
     * unchanged.
     */
    private static void parseFatura(String[] itens, Fatura fatura) {
        fatura.codigo = Integer.parseInt(itens[1]);
        fatura.codigoCliente = Integer.parseInt(itens[2]);
        fatura.tipo = itens[3];
        fatura.numero = Integer.parseInt(itens[4]);
        fatura.emissao = Utils.calcDate(Long.parseLong(itens[5]));
        fatura.vencimento = Utils.calcDate(Long.parseLong(itens[6]));
        // valor and valorAtual use a decimal comma, so "1,5" gives 1.5.
        fatura.valor = Double.parseDouble(itens[7].replace(",", "."));
        fatura.valorAtual = Double.parseDouble(itens[8].replace(",", "."));
        fatura.siglaEmpresa = itens[9];
        List<Cliente> clientes = Cliente.find(Cliente.class, "codigo = ?", itens[2]);
        for (Cliente cliente : clientes) {
            if (cliente.codigo == fatura.codigoCliente) {
                fatura.nomeCliente = cliente.nome;
                fatura.razaoCliente = cliente.razaoSocial;
                fatura.idCliente = cliente.getId();
                // codigoRota and codigoCidade already hold local ids set by idRota and idCidade,
                // so they are copied directly.
                fatura.idRota = cliente.codigoRota;
                fatura.idCidade = cliente.codigoCidade;
                break;
            }
        }
    }

    /**
     * Always inserts a new boleto without looking for an existing codigo.
     */
    static void novoBoleto(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 10) {
            itemAtualHasFail = true;
            return;
        }
        Boleto novoBoleto = new Boleto();
        parseBoleto(itens, novoBoleto);
        novoBoleto.save();
        itemAtualHasSuccess = true;
    }

    /**
     * Same lookup as updateFatura: text query, integer recheck, first match, and an insert when
     * nothing matches.
     */
    static void updateBoleto(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 10) {
            itemAtualHasFail = true;
            return;
        }
        Boleto boleto = null;
        List<Boleto> boletos = Boleto.find(Boleto.class, "codigo = ?", itens[1]);
        for (Boleto _boleto : boletos)
            if (_boleto.codigo == Integer.parseInt(itens[1])) {
                boleto = _boleto;
                break;
            }
        if (boleto == null)
            boleto = new Boleto();
        parseBoleto(itens, boleto);
        boleto.save();
        itemAtualHasSuccess = true;
    }

    /**
     * Only itens[1] is used; an unknown codigo sets the fail flag.
     */
    static void deleteBoleto(String resposta) {
        String[] itens = resposta.split("\\|");
        if (itens.length < 3) {
            itemAtualHasFail = true;
            return;
        }
        Boleto boleto = null;
        List<Boleto> boletos = Boleto.find(Boleto.class, "codigo = ?", itens[1]);
        for (Boleto _boleto : boletos) {
            if (_boleto.codigo == Integer.parseInt(itens[1])) {
                boleto = _boleto;
                break;
            }
        }
        if (boleto != null) {
            boleto.delete();
            itemAtualHasSuccess = true;
        } else {
            itemAtualHasFail = true;
        }
    }

    /**
     * Reads fields up to index 15, taking idVenda from itens[2] as a long. It then copies name,
     * company name, address, CEP, local id and city id from the client whose codigo matches
     * itens[5], and leaves them untouched when none does.
     */
    private static void parseBoleto(String[] itens, Boleto boleto) {
        boleto.codigo = Integer.parseInt(itens[1]);
        boleto.idVenda = Long.parseLong(itens[2]);
        boleto.razaoEmpresa = itens[3];
        boleto.cnpjEmpresa = itens[4];
        boleto.codigoCliente = Integer.parseInt(itens[5]);
        boleto.codigoBanco = Integer.parseInt(itens[6]);
        boleto.agencia = itens[7];
        boleto.cedente = itens[8];
        boleto.codigoBarras = itens[9];
        boleto.nossoNumero = itens[10];
        boleto.emissao = Utils.calcDate(Long.parseLong(itens[11]));
        boleto.vencimento = Utils.calcDate(Long.parseLong(itens[12]));
        // valor, multa and juros use a decimal comma, so "2,5" gives 2.5.
        boleto.valor = Double.parseDouble(itens[13].replace(",", "."));
        boleto.multa = Double.parseDouble(itens[14].replace(",", "."));
        boleto.juros = Double.parseDouble(itens[15].replace(",", "."));
        List<Cliente> clientes = Cliente.find(Cliente.class, "codigo = ?", itens[5]);
        for (Cliente cliente : clientes) {
            if (cliente.codigo == boleto.codigoCliente) {
                boleto.nomeCliente = cliente.nome;
                boleto.razaoCliente = cliente.razaoSocial;
                boleto.enderecoCliente = cliente.endereco;
                boleto.cepCliente = cliente.cep;
                boleto.idCliente = cliente.getId();
                boleto.idCidade = cliente.codigoCidade;
                break;
            }
        }
    }
}
