/*
 * Sends locally stored clients and sales to the back-end, one pipe-separated text command per
 * record, each ending in ENDCMD. doSync opens and handshakes the connection, sends pending clients
 * (only in a full run), then sales, then an end-of-transfer command. For every record it writes a
 * command, reads one reply line, stores the remote code found in it, and marks the record as
 * transmitted or failed. A client code of 0 means new and a negative code means edited. Once a
 * client gets its code, sales that pointed to it by its negated local id are repointed.
 */
package com.raldeno.macros.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.raldeno.macros.R;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The connection, mOutput and mInput streams, mPrefs, mContext and the UI messaging and progress
 * helpers used here are inherited from SyncBase.
 */
public class SendData extends SyncBase {

    public SendData(Handler handler, Context context){
        super(handler, context);
    }

    /**
     * A codigoVenda above 0 sends only that sale and skips clients. Zero or less sends every
     * pending client and every Concluida sale. Sucesso is returned only when setup, handshake and
     * every transmission succeed. Any exception becomes Falha, and its message goes to the UI.
     */
    public SyncResult doSync(long codigoVenda, boolean tryLocal) {

        SyncResult resultado = new SyncResult();

        sendUIMessage(MESSAGE_CONNECTING, -1, "" );

        try{

            // On a failed setup or handshake, Falha is returned before any record is sent.
            if(!setupConnection(tryLocal)) {
                resultado.Resultado = SyncResult.TipoResultado.Falha;
                return resultado;
            }

            if(!handshakeOK("SYNC_VENDAS")) {
                resultado.Resultado = SyncResult.TipoResultado.Falha;
                return resultado;
            }

            boolean transmitido = true;

            // In a full run clients go first. getCodigoRemotoCliente saves the new client code
            // into that client's sales, so transmiteVendas, which queries the sales afterwards,
            // already sees positive client codes for them.
            if(codigoVenda <= 0) {
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CLIENTES,
                    "Transmitindos novos clientes ..." );
                transmitido = transmiteClientes(0);
            }

            sendUIMessage(MESSAGE_STATUS, SYNCITEM_SEND_VENDAS,
                codigoVenda > 0 ? "Transmitindo venda # " + codigoVenda : "Transmitindo vendas ..." );

            // The method call is evaluated even when the client pass failed, so sales are always
            // attempted. The combined flag is false if either pass failed.
            transmitido &= transmiteVendas(codigoVenda);

            sendUIMessage(MESSAGE_STATUS, SYNCITEM_SEND_VENDAS,
                "Finalizando conexão" );

            // The end command and closeConnection run whether or not a record failed. The outcome
            // is checked only afterwards, so last_sync_vendas is written only by a run with no
            // failure.
            mOutput.writeUTF("HEAD|END_DATA_TRANSFER|ENDCMD\n");
            closeConnection();

            if(!transmitido) {
                resultado.Resultado = SyncResult.TipoResultado.Falha;
                return resultado;
            }

            // Atualiza o último sincronismo
            mPrefs.edit().putLong("last_sync_vendas", new Date().getTime()).apply();

            resultado.Resultado = SyncResult.TipoResultado.Sucesso;
            sendUIMessage(MESSAGE_FINNISHED, SYNCITEM_SEND_VENDAS, "" );

        } catch (IOException e1) {

            sendUIMessage(MESSAGE_ERROR, -1, e1.getLocalizedMessage());
            e1.printStackTrace();

            Log.e(mContext.getString(R.string.app_name), e1.getLocalizedMessage());
            resultado.Resultado = SyncResult.TipoResultado.Falha;

        } catch (Exception e2) {

            sendUIMessage(MESSAGE_ERROR, -1, e2.getLocalizedMessage());
            e2.printStackTrace();

            Log.e(mContext.getString(R.string.app_name), e2.toString());
            resultado.Resultado = SyncResult.TipoResultado.Falha;
        }

        return resultado;
    }

    /**
     * Returns true when no sale failed. It also reports to finnishItem whether any sale got a
     * positive remote code (operacaoOK).
     */
    private boolean transmiteVendas(long codigo) {

        boolean falha = false, operacaoOK = false;
        List<Venda> vendas = null;

        // Se o código for > 0, vamos transmitir apenas uma única venda.  Caso contrário, todas as vendas
        // concluídas.
        if(codigo > 0) {
            vendas = new ArrayList<>();
            // A single lookup by local id, wrapped in a list so the loop below handles both modes
            // alike.
            vendas.add(Venda.findById(Venda.class, codigo));
        }else
            vendas = Select.from(Venda.class).where(Condition.prop("situacao").eq(Enums.SituacaoVenda.Concluida)).list();

        int qtdeItens = vendas.size();

        sendUIMessage(MESSAGE_SENDING, SYNCITEM_SEND_VENDAS, "Iniciando a transmissão das vendas");

        sendProgress(0, qtdeItens);

        int contador = 0;

        for (Venda venda : vendas) {

            try {

                // A sale whose client has no positive code yet is counted but not sent, and the
                // sale is left unchanged for a later run. No progress message is sent for it.
                if(venda.codigoCliente <= 0) {
                    contador++;
                    continue;
                }

                sendUIMessage(MESSAGE_SENDING, SYNCITEM_SEND_VENDAS,
                    "Transmitindo pedido #" + venda.getId());

                // The choice uses the stored qtdeItens field, not the item query. For example, 16
                // items go through sliceVenda, while 15 go as one VNDA3 command.
                if(venda.qtdeItens > 15) {

                    // A reply line is read after both branches, including after a slice that
                    // returned false.
                    if(!sliceVenda(venda))
                        falha = true;

                } else {

                    String cmd = geraComandoVenda(venda);

                    mOutput.writeUTF(cmd);
                }

                sendUIMessage(MESSAGE_RECEIVING, SYNCITEM_SEND_VENDAS,
                        "Aguardando confirmação do servidor");

                // Exactly one reply line is read per sent sale. getCodigoRemotoVenda parses it and
                // saves the sale's new state.
                String rsp = mInput.readLine();
                // Atualiza a venda
                int codigoRemoto = getCodigoRemotoVenda(venda, rsp);

                if(codigoRemoto <= 0)
                    falha = true;
                else
                    operacaoOK = true;

                contador++;
                sendProgress(contador, qtdeItens);

            } catch (IOException e1) {

                sendUIMessage(MESSAGE_ERROR, SYNCITEM_SEND_VENDAS, e1.getLocalizedMessage());
                e1.printStackTrace();

                Log.e(mContext.getString(R.string.app_name), e1.getLocalizedMessage());

                // On any exception the sale is saved as FalhaTransmissao and the loop goes on with
                // the next sale on the same streams.
                venda.situacao = Enums.SituacaoVenda.FalhaTransmissao;
                venda.save();

                falha = true;

            } catch (Exception e2) {

                String erro = e2.getLocalizedMessage();

                if(erro == null || erro.isEmpty())
                    erro = "< Erro desconhecido >";

                sendUIMessage(MESSAGE_ERROR, SYNCITEM_SEND_VENDAS, erro);
                e2.printStackTrace();

                Log.e(mContext.getString(R.string.app_name), erro);

                venda.situacao = Enums.SituacaoVenda.FalhaTransmissao;
                venda.save();

                falha = true;
            }
        }

        // The count passed is the full list size, including sales skipped for lacking a client
        // code.
        finnishItem(SYNCITEM_SEND_VENDAS, vendas.size(), falha, operacaoOK);
        return !falha;
    }

    /**
     * Returns 0 and leaves the sale untouched for a null sale, an empty reply, or a reply with
     * fewer than four fields. Otherwise the third field is the remote code: a reply "A|B|812|C"
     * stores 812, sets Transmitida and stamps dataTransmissao. A non-positive code saves
     * FalhaTransmissao instead. A non-numeric field throws NumberFormatException, which
     * transmiteVendas catches as a failed sale.
     */
    private int getCodigoRemotoVenda(Venda venda, String resposta) {

        if(venda == null)
           return  0;

        if(resposta == null || resposta.isEmpty())
            return 0;

        String[] partes = resposta.split("\\|");

        // Ocorreu uma falha e possivelmente o pedido não foi gravado no back-end
        if(partes.length < 4)
            return 0;

        venda.codigoRemoto = Integer.parseInt(partes[2]);

        if(venda.codigoRemoto > 0) {
            venda.situacao = Enums.SituacaoVenda.Transmitida;
            venda.dataTransmissao = new Date();
        } else
            venda.situacao = Enums.SituacaoVenda.FalhaTransmissao;

        venda.save();

        return venda.codigoRemoto;
    }

    private int getCodigoRemotoCliente(Cliente cliente, String resposta) {

        // Any reply containing FAIL, even inside another field, counts as a failure and the client
        // is not changed.
        if(resposta == null || resposta.contains("FAIL"))
            return 0;

        String[] partes = resposta.split("\\|");

        // Ocorreu uma falha e o cliente não foi salvo no back-end
        if(partes.length < 4)
            return 0;

        // A new client (code 0) takes the fourth reply field. An edited client's negative code is
        // flipped back, so -57 becomes 57, and the reply's code field is not used.
        cliente.codigo = cliente.codigo == 0 ? Integer.parseInt(partes[3]) : cliente.codigo * -1;
        cliente.save();

        // Atualiza todas as vendas desse cliente com o código real do mesmo
        List<Venda> vendas = Select.from(Venda.class).where(
            Condition.prop("codigo_cliente").eq(cliente.getId() * -1)).list();

        for (Venda venda : vendas) {
            venda.codigoCliente = cliente.codigo;
            venda.save();
        }

        return cliente.codigo;
    }

    /**
     * Builds the single-line VNDA3 command: the sale header fields, then one field per item, then
     * ENDCMD.
     */
    private String geraComandoVenda(Venda venda) {

        // Twelve digits give a timestamp with minute resolution, in Latin digits whatever the
        // device's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

        String cmd = "VNDA3|" + Long.toString(venda.getId());
        cmd += "|"; cmd += sdf.format(venda.data);
        // Stock Local is sent as 0 and any other value as 1.
        cmd += "|"; cmd += venda.estoque == Enums.EstoqueVenda.Local ? "0" : "1";
        cmd += "|"; cmd += Long.toString(venda.codigoCliente);
        // Locale.FRANCE gives a comma decimal separator and no grouping, so 1234.5 is sent as
        // "1234,50".
        cmd += "|"; cmd += String.format(Locale.FRANCE,"%.2f",venda.valor);
        cmd += "|"; cmd += Long.toString(venda.codigoPrePagamento);
        // Line breaks collapse to one space and each "|" becomes "/". This keeps the note inside a
        // single field and the command on one line ending in ENDCMD.
        cmd += "|"; cmd += venda.observacoes != null ?
                venda.observacoes.replace("|","/").replaceAll("(\\r|\\n|\\r\\n)+"," ") : "";
        cmd += "|"; cmd += Long.toString(venda.faixaPreco);
        cmd += "|"; cmd += venda.emiteNFe ? "1" : "0";
        cmd += "|"; cmd += venda.emiteNFCe ? "1" : "0";
        cmd += "|"; cmd += venda.uuid;

        // Monta a string para os itens da venda.
        cmd += "|";

        // Items are sent in id order, which is the order they were saved locally.
        List<ItemVenda> itens = Select.from(ItemVenda.class).where(Condition.prop("id_venda").eq(venda.getId())).orderBy("id").list();

        for (ItemVenda iv : itens) {

            // Each item is product:qty:price:altered:difference. For example, product 42, qty 3,
            // price 9.9, unaltered, difference 0 gives "42:3,00:9,90:0:0,00|".
            cmd += Long.toString(iv.codigoProduto);
            cmd += ":";
            cmd += String.format(Locale.FRANCE,"%.2f", iv.qtde);
            cmd += ":"; cmd += String.format(Locale.FRANCE,"%.2f", iv.valor);
            cmd += ":"; cmd += iv.valorAlterado ? "1" : "0";
            cmd += ":"; cmd += String.format(Locale.FRANCE,"%.2f", iv.diferenca);
            cmd += "|";
        }

        cmd += "ENDCMD\n";

        return cmd;
    }

    /**
     * Sends a large sale as a VNDA4 header command, then SLICE_ITENS_VENDA commands of up to ten
     * items, then END_ITENS_VENDA. Returns true once all are written. On any exception it marks
     * the sale FalhaTransmissao and returns false.
     */
    private boolean sliceVenda(Venda venda) {

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

            // Encaminha o quadro de venda
            String cmd = "VNDA4|" + Long.toString(venda.getId());
            cmd += "|"; cmd += sdf.format(venda.data);
            cmd += "|"; cmd += venda.estoque == Enums.EstoqueVenda.Local ? "0" : "1";
            cmd += "|"; cmd += Long.toString(venda.codigoCliente);
            cmd += "|"; cmd += String.format(Locale.FRANCE,"%.2f",venda.valor);
            cmd += "|"; cmd += Long.toString(venda.codigoPrePagamento);
            cmd += "|"; cmd += venda.observacoes != null ?
                venda.observacoes.replace("|","/").replaceAll("\\r\\n|\\r|\\n"," ") : "";
            cmd += "|"; cmd += Long.toString(venda.faixaPreco);
            cmd += "|"; cmd += venda.emiteNFe ? "1" : "0";
            cmd += "|"; cmd += venda.emiteNFCe ? "1" : "0";
            cmd += "|"; cmd += venda.uuid;
            // Unlike VNDA3, the header carries no items and closes with "|ENDCMD" right after the
            // uuid.
            cmd += "|ENDCMD\n";

            mOutput.writeUTF(cmd);

            // Monta a string para os itens da venda.
            List<ItemVenda> itens = Select.from(ItemVenda.class).where(Condition.prop("id_venda").eq(venda.getId())).orderBy("id").list();

            int qtde = 0;

            // Items go ten per slice, so 23 items give slices of 10, 10 and 3. After a full slice
            // is written, cmd still holds it until the next item resets it.
            for (ItemVenda iv : itens) {

                if(qtde == 0)
                    cmd = "SLICE|SLICE_ITENS_VENDA|";

                cmd += Long.toString(iv.codigoProduto);
                cmd += ":";
                cmd += String.format(Locale.FRANCE,"%.2f", iv.qtde);
                cmd += ":"; cmd += String.format(Locale.FRANCE,"%.2f", iv.valor);
                cmd += ":"; cmd += iv.valorAlterado ? "1" : "0";
                cmd += ":"; cmd += String.format(Locale.FRANCE,"%.2f", iv.diferenca);
                cmd += "|";

                qtde++;

                if(qtde < 10)
                    continue;

                cmd += "ENDCMD\n";

                mOutput.writeUTF(cmd);

                qtde = 0;
            }

            // Envia o resto que não completou
            if(qtde > 0) {
                cmd += "ENDCMD\n";
                mOutput.writeUTF(cmd);
            }

            // The closing command carries the sale's local id. A sale with no items sends just the
            // header and this command.
            cmd = "SLICE|END_ITENS_VENDA|" + venda.getId() + "|ENDCMD\n";
            mOutput.writeUTF(cmd);

            return true;

        } catch (IOException e1) {

            sendUIMessage(MESSAGE_ERROR, SYNCITEM_SEND_VENDAS, e1.getLocalizedMessage());
            e1.printStackTrace();

            Log.e(mContext.getString(R.string.app_name), e1.getLocalizedMessage());

            venda.situacao = Enums.SituacaoVenda.FalhaTransmissao;
            venda.save();

        } catch (Exception e2) {

            sendUIMessage(MESSAGE_ERROR, SYNCITEM_SEND_VENDAS, e2.getLocalizedMessage());
            e2.printStackTrace();

            Log.e(mContext.getString(R.string.app_name), e2.toString());

            venda.situacao = Enums.SituacaoVenda.FalhaTransmissao;
            venda.save();
        }

        return false;
    }

    /**
     * A codigo above 0 sends only that client. doSync always passes 0, which sends all clients
     * with code 0 or below.
     */
    private boolean transmiteClientes(long codigo ) {

        boolean teveFalha = false, operacaoOK = false;
        List<Cliente> clientes = null;

        if(codigo > 0) {
            clientes = new ArrayList<>();
            clientes.add(Cliente.findById(Cliente.class, codigo));
        }else {
            // Clientes novos (código 0) primeiro, depois os alterados (código negativo)
            clientes = new ArrayList<>();
            // New clients (code 0) are queried before edited ones (negative code), so every new
            // client is sent before any edit.
            clientes.addAll(Select.from(Cliente.class).where(Condition.prop("codigo").eq(0)).list());
            clientes.addAll(Select.from(Cliente.class).where(Condition.prop("codigo").lt(0)).list());
        }

        int qtdeItens = clientes.size();

        sendUIMessage(MESSAGE_SENDING, SYNCITEM_SEND_CLIENTES, "Iniciando a transmissão dos clientes");

        sendProgress(0, qtdeItens);

        int contador = 0;

        for (Cliente cliente : clientes) {

            try {

                String nomeCliente = cliente.razaoSocial;

                sendUIMessage(MESSAGE_SENDING, SYNCITEM_SEND_CLIENTES, "Transmitindo cliente " + nomeCliente);

                String cmd = geraComandoCliente(cliente);

                // Envia o comando NCLI3 / ECLI3 conforme a situação atual do cliente
                mOutput.writeUTF(cmd);

                sendUIMessage(MESSAGE_RECEIVING, SYNCITEM_SEND_CLIENTES, "Aguardando confirmação do servidor");

                String rsp = mInput.readLine();

                // Atualiza o cliente
                int codigoRemoto = getCodigoRemotoCliente(cliente, rsp);

                if(codigoRemoto <= 0)
                    teveFalha = true;
                else
                    operacaoOK = true;

                contador++;
                sendProgress(contador, qtdeItens);

            } catch (IOException e1) {

                sendUIMessage(MESSAGE_ERROR, SYNCITEM_SEND_CLIENTES, e1.getLocalizedMessage());
                e1.printStackTrace();

                Log.e(mContext.getString(R.string.app_name), e1.getLocalizedMessage());

                // A new client goes back to code 0, so the next run sends it again as NCLI3; an
                // edited client keeps its negative code and is sent again as ECLI3.
                cliente.codigo = Math.min(cliente.codigo, 0);
                cliente.save();

                teveFalha = true;

            } catch (Exception e2) {

                sendUIMessage(MESSAGE_ERROR, SYNCITEM_SEND_CLIENTES, e2.getLocalizedMessage());
                e2.printStackTrace();

                Log.e(mContext.getString(R.string.app_name), e2.toString());

                // This is the same reset as in the IOException branch. A code that
                // getCodigoRemotoCliente made positive before the exception also drops back to 0.
                cliente.codigo = Math.min(cliente.codigo, 0);
                cliente.save();

                teveFalha = true;
            }
        }

        // The finishing report gets the total client count, whether each client succeeded or not.
        finnishItem(SYNCITEM_SEND_CLIENTES, clientes.size(), teveFalha, operacaoOK);
        return !teveFalha;
    }

    /**
     * NCLI3 carries the client's local id. ECLI3 carries the positive form of the stored negative
     * code, so -57 is sent as 57.
     */
    private String geraComandoCliente(Cliente cliente) {

        String cmd = "";

        cmd += (cliente.codigo == 0 ? "NCLI3|" : "ECLI3|");
        cmd += (cliente.codigo == 0 ? Long.toString(cliente.getId()) : Integer.toString(cliente.codigo * -1)) + "|";
        cmd += cliente.nome; cmd += "|";
        cmd += cliente.razaoSocial; cmd += "|";
        cmd += cliente.contato; cmd += "|";
        cmd += cliente.endereco; cmd += "|";
        cmd += cliente.numero; cmd += "|";
        cmd += cliente.complemento; cmd += "|";
        cmd += cliente.bairro; cmd += "|";
        cmd += cliente.cep; cmd += "|";
        // City and route send the linked local record's codigo field, not its local id, or 0 when
        // no link is set.
        cmd += cliente.codigoCidade > 0 ? Cidade.findById(Cidade.class,cliente.codigoCidade).codigo : 0; cmd += "|";
        cmd += cliente.codigoRota > 0 ? Rota.findById(Rota.class, cliente.codigoRota).codigo : 0; cmd += "|";
        cmd += cliente.cnpj; cmd += "|";
        cmd += cliente.ie; cmd += "|";
        cmd += cliente.fone; cmd += "|";
        cmd += cliente.celular; cmd += "|";
        cmd += cliente.email; cmd += "|";
        // Observacoes is the only client field whose "|" characters and line breaks are replaced.
        // Each break becomes one space, as in sliceVenda.
        cmd += cliente.observacoes != null ?
                cliente.observacoes.replace("|","/").replaceAll("\\r\\n|\\r|\\n"," ") : "";
        cmd += "|";
        cmd += "ENDCMD\n";

        return cmd;
    }
}
