/*
 * Runs the client side of a line-based socket sync and reports its progress to a UI Handler as
 * Message objects whose what field is one of the MESSAGE_ constants. setupConnection must run
 * first, because it loads mPrefs and opens the Socket, the DataOutputStream writer and the
 * BufferedReader reader that handshakeOK and parseHeader depend on. After that, handshakeOK sends
 * the greeting and checks the reply, and each received header line goes to parseHeader.
 * parseHeader tracks the current SYNCITEM_ section through static fields of SyncParse: startItem
 * and changeItemAtual reset them, and finnishItem reads them to choose a RESULT_ string.
 * closeConnection releases the streams and the socket, and handshakeOK calls it itself whenever it
 * returns false.
 */
package com.raldeno.macros.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raldeno.macros.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SyncBase {

    /**
     * Used for string resources, for the default shared preferences and for the WifiManager
     * lookup.
     */
    Context mContext;
    /**
     * Null until setupConnection runs, so handshakeOK and the CONFIGURACAO branch of parseHeader
     * must only be called after it.
     */
    SharedPreferences mPrefs;
    /**
     * Created by setupConnection and closed by closeConnection; the two stream fields below wrap
     * its output and input.
     */
    private Socket mComm = null;
    DataOutputStream mOutput;
    BufferedReader mInput;
    /**
     * Every send method calls obtainMessage on this handler, so the constructor must receive a
     * non-null Handler.
     */
    private Handler mUI = null;

    /**
     * Item codes carried in arg1 of status, start, working and finished messages; NOITEM marks
     * that no section is active, which the CONFIGURACAO branch sets.
     */
    public static final int SYNCITEM_NOITEM = -1;
    public static final int SYNCITEM_WIPEOUT = 0;
    public static final int SYNCITEM_VENDAS = 1;
    public static final int SYNCITEM_CIDADES = 2;
    public static final int SYNCITEM_ROTAS = 3;
    public static final int SYNCITEM_CLIENTES = 4;
    public static final int SYNCITEM_PRODUTOS = 5;
    public static final int SYNCITEM_PAGAMENTO = 6;
    public static final int SYNCITEM_GRUPOS = 7;
    public static final int SYNCITEM_FABRICANTES = 8;
    public static final int SYNCITEM_SEND_VENDAS = 9;
    public static final int SYNCITEM_SEND_CLIENTES = 10;
    public static final int SYNCITEM_IMAGENS = 11;
    public static final int SYNCITEM_FATURAS = 12;

    /**
     * Values placed in Message.what so the handler can tell the kinds of update apart.
     */
    public static final int MESSAGE_CONNECTING = 0;
    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_SENDING = 2;
    public static final int MESSAGE_RECEIVING = 3;
    public static final int MESSAGE_STATUS = 4;
    public static final int MESSAGE_PROGRESS = 5;
    public static final int MESSAGE_FINNISHED = 6;
    public static final int MESSAGE_ERROR = 7;
    public static final int MESSAGE_FINNISHED_ITEM = 8;
    public static final int MESSAGE_START_ITEM = 9;
    public static final int MESSAGE_WORKING_ITEM = 10;

    /**
     * Strings placed under the "status" key; finnishItem chooses among ALERT, FAIL, SUCCESS and
     * NEUTRAL, and startItem sends START.
     */
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_ALERT = "ALERT";
    public static final String RESULT_FAIL = "FAIL";
    public static final String RESULT_START = "START";
    public static final String RESULT_NEUTRAL = "NEUTRAL";

    /**
     * Only stores its arguments; no connection is opened and mPrefs stays null until
     * setupConnection.
     */
    SyncBase(Handler handler, Context context) {
        mUI = handler;
        mContext = context;
    }

    /**
     * A Bundle with the "status" key is attached only for non-empty text, so a receiver gets null
     * from getString for both null and "". Any negative progress becomes -1, and parseHeader uses
     * this slot for an item code: (MESSAGE_STATUS, SYNCITEM_ROTAS, text) yields what 4 and arg1 3.
     */
    void sendUIMessage(int messageID, int progress, String msg) {
        Message uimessage = mUI.obtainMessage();
        if (msg != null && msg.length() > 0) {
            Bundle b = new Bundle();
            b.putString("status", msg);
            uimessage.setData(b);
        }
        if (progress >= 0) {
            uimessage.arg1 = progress;
        } else {
            uimessage.arg1 = -1;
        }
        uimessage.what = messageID;
        mUI.sendMessage(uimessage);
    }

    /**
     * A Bundle is always attached so a receiver can read "count", while "status" is present only
     * for non-empty results; arg1 holds the item code, not a progress value.
     */
    void sendFinnishedMessage(int item, int count, String result) {
        Message uimsg = mUI.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("count", count);
        if (result != null && result.length() > 0) {
            b.putString("status", result);
        }
        uimsg.setData(b);
        uimsg.arg1 = item;
        uimsg.what = MESSAGE_FINNISHED_ITEM;
        mUI.sendMessage(uimsg);
    }

    /**
     * arg1 carries the current position and arg2 the total; parseHeader always sends 0 as the
     * position when a section begins.
     */
    void sendProgress (int item, int max) {
        Message uimsg = mUI.obtainMessage();
        uimsg.what = MESSAGE_PROGRESS;
        uimsg.arg1 = item;
        uimsg.arg2 = max;
        mUI.sendMessage(uimsg);
    }

    /**
     * Starts from the remote host and port, switches to the local pair when tryLocal is set, or
     * otherwise when detect_wifilocal is on and the current Wi-Fi BSSID equals the stored
     * local_wifimac. Port preferences must hold decimal integer strings for Integer.parseInt.
     * Returns true only after the socket and both streams exist and MESSAGE_CONNECTED has been
     * posted.
     */
    boolean setupConnection(boolean tryLocal) {
        try {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean checkWifi = mPrefs.getBoolean("detect_wifilocal", false);
            String IPServidor = mPrefs
                    .getString("remote_host", mContext.getString(R.string.pref_remote_host_default_value));
            int IPPortaDefault = Integer.parseInt(mPrefs
                            .getString("remote_port",
                                    mContext.getString(R.string.pref_remote_port_default_value)));
            // An explicit local request takes priority, so the Wi-Fi check is never made in that
            // case.
            if (tryLocal) {
                IPServidor = mPrefs
                        .getString("local_host", mContext.getString(R.string.pref_local_host_default_value));
                IPPortaDefault = Integer.parseInt(mPrefs
                        .getString("local_port",
                                mContext.getString(R.string.pref_local_port_default_value)));
            }
            else if (checkWifi) {
                String macaddress = mPrefs.getString("local_wifimac", mContext.getString(R.string.pref_local_wifimac_default_value));
                // The local pair replaces the remote one only on an exact match with the stored
                // value; any other network keeps the remote endpoint.
                if (isCompanyWifi(macaddress)) {
                    IPServidor = mPrefs
                            .getString("local_host", mContext.getString(R.string.pref_local_host_default_value));
                    IPPortaDefault = Integer.parseInt(mPrefs
                            .getString("local_port",
                                    mContext.getString(R.string.pref_local_port_default_value)));
                }
            }
            // The Socket constructor connects before returning, so this call blocks the calling
            // thread for the whole connection attempt.
            mComm = new Socket(IPServidor, IPPortaDefault);
            mOutput = new DataOutputStream(mComm.getOutputStream());
            mInput = new BufferedReader(new InputStreamReader(mComm.getInputStream()));
            sendUIMessage(MESSAGE_CONNECTED, -1, "");
        } catch (UnknownHostException e) {
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * The null checks let this run even when setupConnection failed before the streams were
     * created. Closing the output stream also closes the socket, so the isClosed check stops a
     * second close.
     */
    void closeConnection() {
        try {
            if (mOutput != null) mOutput.close();
            if (mInput != null) mInput.close();
            if (mComm != null && !mComm.isClosed()) mComm.close();
        } catch (IOException e) {
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
        }
    }

    /**
     * Writes one pipe-delimited command: device key "K1" and version "2.0" give
     * "HLLO|K1|2.0|102|ENDCMD\n", sent with writeUTF, which adds a two-byte length prefix. It then
     * reads one reply line. A reply containing FAIL posts a readable error, closes the connection
     * and returns false; any other non-null reply returns true.
     */
    boolean handshakeOK(String appVersion) {
        try {
            // Reads mPrefs, which setupConnection sets, so the connection must be set up first.
            String deviceKey = mPrefs.getString("device_key", "AAAAAAA");
            String cmd = "HLLO";
            cmd += "|"+deviceKey;
            cmd += "|"+appVersion;
            cmd += "|102";
            cmd += "|ENDCMD\n";
            sendUIMessage(MESSAGE_SENDING, -1, null);
            this.mOutput.writeUTF(cmd);
            sendUIMessage(MESSAGE_RECEIVING, -1, null);
            String result = this.mInput.readLine();
            // readLine returns null when the server has closed the stream; throwing here sends
            // that case through the same close-and-report path as a socket error.
            if (result == null) {
                throw new SocketException("Conexão encerrada pelo servidor");
            }
            // Substring matching checked in order; a FAIL reply that carries none of the three
            // known codes gets the generic unauthorized message.
            if (result.contains("FAIL")) {
                if (result.contains("INVALID_DEVICE")) {
                    sendUIMessage(MESSAGE_ERROR, -1, "Aparelho não reconhecido pelo servidor");
                }
                else if (result.contains("INVALID_TIME")) {
                    sendUIMessage(MESSAGE_ERROR, -1, "Conexão fora do horário permitido");
                }
                else if (result.contains("INVALID_APPVERSION")) {
                    sendUIMessage(MESSAGE_ERROR, -1, "O servidor rejeitou a conexão deste aparelho pois a versão do aplicativo está defasada");
                }
                else {
                    sendUIMessage(MESSAGE_ERROR, -1, "Conexão não autorizada");
                }
                closeConnection();
                return false;
            }
        } catch (SocketException e) {
            closeConnection();
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            closeConnection();
            sendUIMessage(MESSAGE_ERROR, -1, e.getLocalizedMessage());
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Combines the two flags into a result: both set gives ALERT, only failure gives FAIL, only
     * success gives SUCCESS, and neither gives NEUTRAL. For example (true, false) sends
     * RESULT_FAIL with the given count.
     */
    void finnishItem(int item, int count, boolean hasFail, boolean hasSuccess) {
        if (hasFail && hasSuccess) {
            sendFinnishedMessage(item, count, RESULT_ALERT);
        }
        else if (hasFail) {
            sendFinnishedMessage(item, count, RESULT_FAIL);
        }
        else if (hasSuccess) {
            sendFinnishedMessage(item, count, RESULT_SUCCESS);
        }
        else {
            sendFinnishedMessage(item, count, RESULT_NEUTRAL);
        }
    }

    /**
     * Field 1 of the pipe-split header names the event and field 2 holds an item count, which is
     * returned. A START_ tag begins a section through startItem, a bare tag switches the current
     * section through changeItemAtual, and a FIM_ tag closes it through finnishItem. For example,
     * a header whose second field is START_ROTAS and third field is 25 posts STATUS with arg1 3,
     * PROGRESS 0 of 25 and START_ITEM with arg1 3, then returns 25.
     */
    int parseHeader(String header) {
        int maxItem = 1;
        // split takes a regular expression, so the pipe is escaped to match it literally.
        String[] params = header.split("\\|");
        // The String switch compares with equals, so tags must match exactly, including case.
        switch (params[1]) {
            case "START_VENDAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_VENDAS, "Preparando para receber dados das vendas");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_VENDAS);
                break;
            case "START_CIDADES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CIDADES, "Preparando para receber dados de cidades");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_CIDADES);
                break;
            // Field 2 is never read in this branch, so the method returns 1; the whole header is
            // passed on with the preferences it may update.
            case "CONFIGURACAO":
                // atualiza preferências do app
                SyncParse.itemAtual = SYNCITEM_NOITEM;
                SyncParse.itemAtualHasFail = false;
                SyncParse.itemAtualHasSuccess = false;
                SyncParse.updateConfiguracao(mPrefs, header);
                break;
            case "CIDADES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CIDADES, "Recebendo dados de cidades");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_CIDADES);
                break;
            case "START_ROTAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_ROTAS, "Preparando para receber dados de rotas");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_ROTAS);
                break;
            case "ROTAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_ROTAS, "Recebendo dados de rotas");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_ROTAS);
                break;
            case "START_PRODUTOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_PRODUTOS, "Preparando para receber dados de produtos");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_PRODUTOS);
                break;
            case "PRODUTOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_PRODUTOS, "Recebendo dados de produtos");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_PRODUTOS);
                break;
            case "START_CLIENTES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CLIENTES, "Preparando para receber dados de clientes");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_CLIENTES);
                break;
            case "CLIENTES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CLIENTES, "Recebendo dados de clientes");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_CLIENTES);
                break;
            case "START_PAGAMENTOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_PAGAMENTO, "Preparando para receber dados de pagamento");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_PAGAMENTO);
                break;
            case "PAGAMENTOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_PAGAMENTO, "Recebendo dados de opções de pagamento");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_PAGAMENTO);
                break;
            case "START_GRUPOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_GRUPOS, "Preparando para receber dados de grupos");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_GRUPOS);
                break;
            case "GRUPOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_GRUPOS, "Recebendo dados de grupos dos produtos");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_GRUPOS);
                break;
            case "START_FABRICANTES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_FABRICANTES, "Preparando para receber dados de fabricantes");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_FABRICANTES);
                break;
            case "FABRICANTES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_FABRICANTES, "Recebendo dados de fabricantes");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_FABRICANTES);
                break;
            case "START_FATURAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_FATURAS, "Preparando para receber dados da cobrança");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_FATURAS);
                break;
            case "FATURAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_FATURAS, "Recebendo dados de cobrança");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_FATURAS);
                break;
            case "START_IMAGENS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_IMAGENS, "Preparando para receber fotos dos produtos");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                startItem(SYNCITEM_IMAGENS);
                break;
            case "IMAGENS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_IMAGENS, "Recebendo fotos de produtos");
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
                changeItemAtual(SYNCITEM_IMAGENS);
                break;
            // FIM_ branches do not reset the SyncParse flags; they report what was gathered since
            // the last startItem or changeItemAtual, with field 2 as the final count.
            case "FIM_PRODUTOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_PRODUTOS, "Concluído o recebimento dos dados de produtos");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_PRODUTOS, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_CLIENTES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CLIENTES, "Concluído o recebimento dos dados de clientes");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_CLIENTES, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_PAGAMENTOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_PAGAMENTO, "Concluído o recebimento dos dados de opções de pagamento");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_PAGAMENTO, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_FABRICANTES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_FABRICANTES, "Concluído o recebimento dos dados de fabricantes");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_FABRICANTES, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_GRUPOS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_GRUPOS, "Concluído o recebimento dos dados de grupos");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_GRUPOS, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_FATURAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_FATURAS, "Concluído o recebimento dos dados de cobrança");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_FATURAS, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_ROTAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_ROTAS, "Concluído o recebimento dos dados de rotas");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_ROTAS, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_CIDADES":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_CIDADES, "Concluído o recebimento dos dados de cidades");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_CIDADES, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_VENDAS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_VENDAS, "Concluído o recebimento dos dados de faturamento das vendas");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_VENDAS, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            case "FIM_IMAGENS":
                sendUIMessage(MESSAGE_STATUS, SYNCITEM_IMAGENS, "Concluído o recebimento das fotos dos produtos");
                maxItem = Integer.parseInt(params[2]);
                finnishItem(SYNCITEM_IMAGENS, maxItem, SyncParse.itemAtualHasFail, SyncParse.itemAtualHasSuccess);
                break;
            // An unknown tag is reported as an error, but parsing continues: its count is still
            // read, progress is reset and the count is returned.
            default:
                sendUIMessage(MESSAGE_ERROR, -1, "Item desconhecido: " + params[1]);
                maxItem = Integer.parseInt(params[2]);
                sendProgress(0, maxItem);
        }
        return maxItem;
    }

    /**
     * Clears both outcome flags so finnishItem reflects only this section, then announces it with
     * RESULT_START.
     */
    private void startItem(int item) {
        SyncParse.itemAtual = item;
        SyncParse.itemAtualHasFail = false;
        SyncParse.itemAtualHasSuccess = false;
        sendUIMessage(MESSAGE_START_ITEM, item, RESULT_START);
    }

    /**
     * Same reset as startItem, but it posts MESSAGE_WORKING_ITEM with empty text, so the message
     * carries no status Bundle.
     */
    private void changeItemAtual(int item) {
        SyncParse.itemAtual = item;
        SyncParse.itemAtualHasFail = false;
        SyncParse.itemAtualHasSuccess = false;
        sendUIMessage(MESSAGE_WORKING_ITEM, item, "");
    }

    /**
     * Exact, case-sensitive comparison of the stored value with the BSSID of the current
     * connection; with no connection info the result is false, and a null BSSID cannot equal the
     * string either.
     */
    private boolean isCompanyWifi(String macaddress) {
        WifiManager wifimanager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifimanager.getConnectionInfo();
        if (info == null) {
            return false;
        }
        if (macaddress.equals(info.getBSSID())) {
            return true;
        }

        return false;
    }

}
