/*
 * Runs a partial sync that applies incremental changes from the server to local data. doSync
 * connects with the caller's tryLocal flag, passes the PARTIAL_SYNC handshake, requests the
 * changes and reads one line at a time until a line contains END_DATA_TRANSFER. It sends each line
 * by its four-character prefix to a SyncParse method that creates, updates or deletes clients,
 * products, cities, routes, groups, manufacturers, sales, prepayments, images, invoices or
 * boletos. After the loop it acknowledges the terminator, closes the connection, clears
 * MacrosCache sections through invalidateCaches and records last_sync_basic; on an exception it
 * closes the connection, clears the caches and posts MESSAGE_ERROR.
 */
package com.raldeno.macros.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.raldeno.macros.MacrosCache;
import com.raldeno.macros.R;

import java.io.IOException;
import java.util.Date;

public class PartialSync extends SyncBase{
	
	public PartialSync(Handler handler, Context ctx){
		super(handler, ctx);
	}
	
	/**
	 * tryLocal is used only by setupConnection. Returns Falha if the connection or handshake fails,
	 * any exception is thrown or the terminator does not arrive; otherwise Sucesso.
	 */
	public SyncResult doSync(boolean tryLocal){
		// Every branch below assigns Resultado before the single return.
		SyncResult res = new SyncResult();
        // MESSAGE_CONNECTING, _SENDING and _RECEIVING mark the steps before the first reply is read.
        sendUIMessage(MESSAGE_CONNECTING, -1, "");
        try {
            // A refused connection or handshake returns Falha without MESSAGE_ERROR and without
            // touching the caches or last_sync_basic.
            if (setupConnection(tryLocal)) {
                if (handshakeOK("PARTIAL_SYNC")) {
                    sendUIMessage(MESSAGE_SENDING, -1, "");
                    mOutput.writeUTF("UDATA|REQUEST_PARTIAL_SYNC|ENDCMD" + '\n');
                    sendUIMessage(MESSAGE_RECEIVING, -1, "");
                    String received = mInput.readLine();
                    // count and total_items feed sendProgress; total_items stays 0 until a HEAD
                    // line arrives.
                    int count = 0;
                    int total_items = 0;
                    while (received != null && received.length() > 0 &&
                            !received.contains("END_DATA_TRANSFER")) {
                        // HEAD sets the expected total and restarts the counter; because count++
                        // below also runs for it, HEAD followed by 4 change lines reports progress
                        // 1 to 5 against the header total.
                        if (received.startsWith("HEAD")) {
                            total_items = parseHeader(received);
                            count = 0;
                        }
                        // verifica se e um novo cliente, uma atualizacao ou exclusao
                        else if (received.startsWith("CLIE")) {
                            SyncParse.novoCliente(received);
                        } else if (received.startsWith("UCLI")) {
                            SyncParse.updateCliente(received);
                        } else if (received.startsWith("DCLI")) {
                            SyncParse.deleteCliente(received);
                        }
                        // ou atualizacao de produto
                        else if (received.startsWith("PROD")) {
                            // Product and image lines pass mContext, unlike the others, because
                            // those SyncParse methods take a Context argument.
                            SyncParse.novoProduto(mContext, received);
                        } else if (received.startsWith("UPRD")) {
                            SyncParse.updateProduto(mContext, received);
                        }else if (received.startsWith("DPRD")) {
                            SyncParse.deleteProduto(mContext, received);
                        }
                        // ou atualizacao de rota
                        else if (received.startsWith("CITY")) {
                            SyncParse.novaCidade(received);
                        } else if (received.startsWith("ROTA")) {
                            SyncParse.novaRota(received);
                        } else if (received.startsWith("UROT")) {
                            SyncParse.updateRota(received);
                        }
                        // ou ainda a criacao de um novo grupo
                        else if (received.startsWith("GRUP")) {
                            SyncParse.novoGrupo(received);
                        } else if (received.startsWith("UGRP")) {
                            SyncParse.updateGrupo(received);
                        }
                        // ou um novo fabricante
                        else if (received.startsWith("FABR")) {
                            SyncParse.novoFabricante(received);
                        } else if (received.startsWith("UFAB")) {
                            SyncParse.updateFabricante(received);
                        }
                        // lista de vendas
                        else if (received.startsWith("UVND")) {
                            SyncParse.updateVenda(received);
                        }
                        // pagamentos antecipados
                        else if (received.startsWith("PGTO")) {
                            SyncParse.novoPrePagamento(received);
                        } else if (received.startsWith("UPGT")) {
                            SyncParse.updatePrePagamento(received);
                        } else if (received.startsWith("DPGT")) {
                            SyncParse.deletePrePagamento(received);
                        }
                        // atualiza imagens
                        else if (received.startsWith("IMAG")) {
                            SyncParse.parseImage(mContext, received);
                        }
                        // atualiza cobranca
                        else if (received.startsWith("NFAT")) {
                            SyncParse.novoFatura(received);
                        } else if (received.startsWith("UFAT")) {
                            SyncParse.updateFatura(received);
                        } else if (received.startsWith("DFAT")) {
                            SyncParse.deleteFatura(received);
                        } else if (received.startsWith("NBOL")) {
                            SyncParse.novoBoleto(received);
                        } else if (received.startsWith("UBOL")) {
                            SyncParse.updateBoleto(received);
                        } else if (received.startsWith("DBOL")) {
                            SyncParse.deleteBoleto(received);
                        } else {
                            Log.w(mContext.getString(R.string.app_name),
                                    "PartialSync :: resposta inesperada: \n" + received);
                        }
                        count++;
                        this.sendProgress(count, total_items);
                        received = mInput.readLine();
                    }
                    // The acknowledgement goes out only when the terminator was read; a null or
                    // empty line before it is a failure.
                    if (received != null && received.length() > 0 &&
                            received.contains("END_DATA_TRANSFER")) {
                        // Completion is posted before the acknowledgement is written, so if that
                        // write fails, MESSAGE_ERROR follows the completion message.
                        sendUIMessage(MESSAGE_FINNISHED, -1, "Sincronização parcial concluída!");
                        mOutput.writeUTF("HEAD|END_DATA_TRANSFER|ENDCMD" + '\n');
                    } else {
                        // Handled by the IOException catch below, which clears the caches because
                        // lines applied before the break have already changed stored data.
                        throw new IOException("Transferência de dados incompleta");
                    }
                    closeConnection();
                    // Runs once the terminator arrived, even when no line was applied.
                    invalidateCaches();
                    // Stored only on the complete path, so a failed run keeps the previous
                    // last_sync_basic time.
                    mPrefs.edit()
                            .putLong("last_sync_basic", new Date().getTime())
                            .apply();
                    res.Resultado = SyncResult.TipoResultado.Sucesso;
                } else {
                    res.Resultado = SyncResult.TipoResultado.Falha;
                }
            } else {
                res.Resultado = SyncResult.TipoResultado.Falha;
            }
        } catch (IOException e) {
            closeConnection();
            invalidateCaches();
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
            res.Resultado = SyncResult.TipoResultado.Falha;
        }catch (Exception e){
            closeConnection();
            invalidateCaches();
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.toString());
            res.Resultado = SyncResult.TipoResultado.Falha;
        }
        return res;
	}

    /**
     * Clears the produtos, clientes, cidades, fabricantes, grupos, prepayment and rotas sections
     * of the shared MacrosCache instance.
     */
    private void invalidateCaches(){
        MacrosCache.getInstance().invalidateProdutos();
        MacrosCache.getInstance().invalidateClientes();
        MacrosCache.getInstance().invalidateCidades();
        MacrosCache.getInstance().invalidateFabricantes();
        MacrosCache.getInstance().invalidateGrupos();
        MacrosCache.getInstance().invalidatePrePagamentos();
        MacrosCache.getInstance().invalidateRotas();
    }
}
