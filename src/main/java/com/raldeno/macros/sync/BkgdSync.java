/*
 * Runs one background pass that pulls sale updates from the server over the connection and streams
 * that SyncBase provides. doSync connects, passes the VENDAS_SYNC handshake and sends the request
 * command. It then reads lines until one contains END_DATA_TRANSFER, applying UVND lines through
 * SyncParse.updateVenda and posting progress for each line. On a complete transfer it reports
 * completion, acknowledges the terminator, closes the connection and stores the current time under
 * last_sync_bgvendas; any exception closes the connection, posts MESSAGE_ERROR and returns Falha.
 */
package com.raldeno.macros.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.raldeno.macros.R;

import java.io.IOException;
import java.util.Date;

class BkgdSync extends SyncBase {
    BkgdSync(Handler handler, Context context) {
        super(handler, context);
    }

    /**
     * Returns Sucesso only after the terminator arrived and was acknowledged; a refused connection
     * or handshake returns Falha without posting an error message.
     */
    SyncResult doSync() {
        SyncResult res = new SyncResult();
        try {
            // Passes false where PartialSync forwards its tryLocal flag.
            if (setupConnection(false)) {
                if (handshakeOK("VENDAS_SYNC")) {
                    mOutput.writeUTF("UDATA|REQUEST_VENDAS|ENDCMD" + '\n');
                    String received = mInput.readLine();
                    int total_items = 0;
                    int count = 0;
                    while (received != null && received.length() > 0
                            && !received.contains("END_DATA_TRANSFER")) {
                        // A HEAD line sets the expected total and restarts the counter, but
                        // count++ below still runs for it, so HEAD followed by two UVND lines
                        // reports progress 1, 2 and 3 against that total.
                        if (received.startsWith("HEAD")) {
                            total_items = parseHeader(received);
                            count = 0;
                        } else if (received.startsWith("UVND")) {
                            SyncParse.updateVenda(received);
                        } else {
                            Log.w(mContext.getString(R.string.app_name),
                                    "BkgdSync :: resposta inesperada: \n"
                                            + received);
                        }
                        // envia a informacao do progresso da sincronizacao
                        count++;
                        sendProgress(count, total_items);
                        received = mInput.readLine();
                    }
                    // The terminator is acknowledged only when it actually arrived; a null or
                    // empty line before it is a failure.
                    if (received != null && received.length() > 0
                            && received.contains("END_DATA_TRANSFER")) {
                        sendFinnishedMessage(SYNCITEM_VENDAS, total_items,
                                "Sincronização em segundo plano concluída!");
                        mOutput.writeUTF("HEAD|END_DATA_TRANSFER|ENDCMD" + '\n');
                    } else {
                        throw new IOException("Transferência de dados incompleta");
                    }
                    // The connection is closed and the timestamp stored only on this complete
                    // path, so a failed run leaves last_sync_bgvendas at its previous value.
                    closeConnection();
                    mPrefs.edit()
                            .putLong("last_sync_bgvendas", new Date().getTime())
                            .apply();
                    res.Resultado = SyncResult.TipoResultado.Sucesso;
                } else {
                    res.Resultado = SyncResult.TipoResultado.Falha;
                }
            } else {
                res.Resultado = SyncResult.TipoResultado.Falha;
            }
        } catch (Exception e) {
            // Also catches the IOException thrown for a missing terminator, so that case ends here
            // with the connection closed and an error posted.
            closeConnection();
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name),
                    e.toString());
            res.Resultado = SyncResult.TipoResultado.Falha;
        }
        return res;
    }
}
