/*
 * Performs a full synchronization: after connecting and a handshake, it deletes every local table,
 * asks the server for all data, and hands each received line to a SyncParse routine chosen by its
 * four-letter prefix until the end marker arrives. HEAD lines restart the progress counter with a
 * new total. On success or on any failure the connection is closed and the in-memory caches are
 * invalidated, so readers go back to the database. Only a completed transfer stores the sync time
 * in preferences.
 */
package com.raldeno.macros.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.raldeno.macros.MacrosCache;
import com.raldeno.macros.R;
import com.raldeno.macros.model.Boleto;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Fabricante;
import com.raldeno.macros.model.Fatura;
import com.raldeno.macros.model.Grupo;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.PrePagamento;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;

import java.io.IOException;
import java.util.Date;

public class TotalSync extends SyncBase {

	public TotalSync(Handler handler, Context c) {
		super(handler, c);
	}


	// Apaga os dados locais e recebe todos os dados do servidor
	public SyncResult doSync(boolean tryLocal) {

		SyncResult result = new SyncResult();

		sendUIMessage(MESSAGE_CONNECTING, -1, "");

		try {
			// Short-circuit: the handshake runs only after setupConnection succeeds, and either
			// failure returns Falha before any table is deleted.
			if( !setupConnection(tryLocal) || !handshakeOK("TOTAL_SYNC") ) {
				result.Resultado = SyncResult.TipoResultado.Falha;
				return result;
			}

			sendUIMessage(MESSAGE_STATUS, SYNCITEM_WIPEOUT, "Limpando tabelas internas");
			// From here on, any failure leaves the local tables empty, because the catch blocks do
			// not restore them.
			clearDB();	// apaga os dados do SQLITE
			sendFinnishedMessage(SYNCITEM_WIPEOUT, 0, RESULT_SUCCESS);
			sendUIMessage(MESSAGE_SENDING, -1, "");

			String cmd = "UDATA|REQUEST_TOTAL_SYNC|ENDCMD\n";   // solicita o sincronismo total
			mOutput.writeUTF(cmd);

			sendUIMessage(MESSAGE_RECEIVING, -1, "");
			String resposta = mInput.readLine();
			int n = 0, N = 0;
			// The loop stops on null (stream closed), on an empty line, or on any line containing
			// END_DATA_TRANSFER, anywhere in the line.
			while (resposta != null && resposta.length() > 0 && !resposta.contains("END_DATA_TRANSFER")) {

				if (resposta.startsWith("HEAD")) {
					// The HEAD line itself is then counted by the sendProgress call below, so n is
					// 1 after a header.
					N = parseHeader(resposta);
					n = 0;
				} else if (resposta.startsWith("CLIE")) { // clientes
					SyncParse.novoCliente(resposta);
				} else if (resposta.startsWith("PROD")) {
					SyncParse.novoProduto(mContext, resposta);
				} else if (resposta.startsWith("CITY")) {
					SyncParse.novaCidade(resposta);
				} else if (resposta.startsWith("ROTA")) {
					SyncParse.novaRota(resposta);
				} else if (resposta.startsWith("GRUP")) {
					SyncParse.novoGrupo(resposta);
				} else if (resposta.startsWith("FABR")) {
					SyncParse.novoFabricante(resposta);
				} else if (resposta.startsWith("PGTO")) {
					SyncParse.novoPrePagamento(resposta);
				} else if (resposta.startsWith("IMAG")) {
					SyncParse.parseImage(mContext, resposta);
				}else if (resposta.startsWith("NFAT")) {
					SyncParse.novoFatura(resposta);
				} else {
					// Unknown lines are only logged and still advance the progress count.
					Log.w(mContext.getString(R.string.app_name), "TotalSync :: resposta inesperada: \n" + resposta);
				}

				// Before the first HEAD, N is 0, so early lines report against a total of zero.
				sendProgress(++n, N); // informa progresso
				resposta = mInput.readLine();
			}

			// Notifica o termino da operação para o usuário
			if (resposta != null && resposta.length() > 0 && resposta.contains("END_DATA_TRANSFER")) {
				// The end marker is acknowledged only when it was actually received. Ending on
				// null or an empty line is a failure: the data is incomplete.
				sendUIMessage(MESSAGE_FINNISHED, -1, "Sincronização total concluída!");
				// Acknowledges the end marker back to the server before the connection is closed.
				cmd = "HEAD|END_DATA_TRANSFER|ENDCMD\n";
				mOutput.writeUTF(cmd);
				sendProgress(N, N); // informa progresso completo
			} else {
				// Thrown inside the try, so the IOException handler below does the cleanup and
				// reports the error.
				throw new IOException("Transferência de dados incompleta");
			}

			// Closing comes before invalidating the caches and saving the timestamp, so a failure
			// there is caught without recording a successful sync.
			closeConnection();
			invalidateCaches();

			// Salvar data deste sincronismo nas preferencias
			mPrefs.edit().putLong("last_sync_total", new Date().getTime()).apply();
			result.Resultado = SyncResult.TipoResultado.Sucesso;
		}
		catch ( IOException e ) {
			// Same cleanup as on success, but no timestamp is written, so last_sync_total keeps
			// the previous successful sync.
			closeConnection();
			invalidateCaches();
			sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
			e.printStackTrace();
			Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
			result.Resultado = SyncResult.TipoResultado.Falha;
		}
		catch ( Exception e ) {
			// Catches everything else, such as runtime errors thrown by the SyncParse routines,
			// with the same cleanup and the exception's toString in the log.
			closeConnection();
			invalidateCaches();
			sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
			e.printStackTrace();
			Log.e(mContext.getString(R.string.app_name), e.toString());
			result.Resultado = SyncResult.TipoResultado.Falha;
		}
		return result;
	}

	/**
	 * Drops the cached lists so the next reads reload from the freshly filled or emptied tables.
	 */
	private void invalidateCaches() {
		// atualizar caches
		MacrosCache.getInstance().invalidateProdutos();
		MacrosCache.getInstance().invalidateClientes();
		MacrosCache.getInstance().invalidateCidades();
		MacrosCache.getInstance().invalidateFabricantes();
		MacrosCache.getInstance().invalidateGrupos();
		MacrosCache.getInstance().invalidatePrePagamentos();
		MacrosCache.getInstance().invalidateRotas();
		MacrosCache.getInstance().invalidateItensVenda();
	}

	private void clearDB() {
		// Marks the wipe as the current item and resets its fail/success flags before any delete
		// runs.
		SyncParse.itemAtual = SYNCITEM_WIPEOUT;
		SyncParse.itemAtualHasFail = false; // resetar contadores de falha / sucesso
		SyncParse.itemAtualHasSuccess = false;
		// limpar o banco:
		ItemVenda.deleteAll(ItemVenda.class);
		Venda.deleteAll(Venda.class);
		Produto.deleteAll(Produto.class);
		Cliente.deleteAll(Cliente.class);
		Fatura.deleteAll(Fatura.class);
		PrePagamento.deleteAll(PrePagamento.class);
		Grupo.deleteAll(Grupo.class);
		Fabricante.deleteAll(Fabricante.class);
		Cidade.deleteAll(Cidade.class);
		Rota.deleteAll(Rota.class);
		Boleto.deleteAll(Boleto.class);

		// Reached only if every deleteAll returned; an exception leaves the success flag false and
		// propagates to doSync's handlers.
		SyncParse.itemAtualHasSuccess = true;
	}
}
