/*
 * Stand-in for the company's sync server, written for this project: the real server cannot be
 * had, so this small plain-Java server speaks the protocol of the app's sync package
 * (com.raldeno.macros.sync) over TCP on 127.0.0.1 and does the work itself, from the data in
 * stubs/server/data (see DataStore and macros-data.txt).
 *
 * Protocol, as the app speaks it: the app writes each command with DataOutputStream.writeUTF,
 * one frame "FIELD|FIELD|...|ENDCMD\n"; the server answers with text lines (UTF-8, '\n'), each
 * ending with a trailing "|ENDCMD" field.
 *   HLLO|deviceKey|TOTAL_SYNC, PARTIAL_SYNC, SYNC_VENDAS or VENDAS_SYNC|appVersion
 *       -> OK|HLLO|deviceKey|yyyyMMddHHmm, or FAIL|INVALID_DEVICE (INVALID_APPVERSION,
 *          INVALID_TIME) and the connection is closed.
 *   UDATA|REQUEST_TOTAL_SYNC, UDATA|REQUEST_PARTIAL_SYNC, UDATA|REQUEST_VENDAS
 *       -> HEAD|CONFIGURACAO|..., then HEAD|START_x|n, n records, HEAD|FIM_x|n per table, then
 *          HEAD|END_DATA_TRANSFER; the app's HEAD|END_DATA_TRANSFER acknowledgement marks the
 *          device as up to date (nothing is marked when the connection drops before it).
 *   NCLI3|localId|... -> OK|NCLI3|localId|newCodigo    ECLI3|codigo|... -> OK|ECLI3|codigo|codigo
 *   VNDA3|localId|...|items or VNDA4|... + SLICE|SLICE_ITENS_VENDA|items + SLICE|END_ITENS_VENDA|localId
 *       -> OK|VNDA3 (VNDA4)|codigoRemoto|localId; failures are FAIL|cmd|0|reason (a sale) or
 *          FAIL|cmd|reason|0 (a client), so the app reads code 0.
 *   HEAD|END_DATA_TRANSFER -> end of the session; the server closes the connection.
 *
 * Run: java -cp target/syncserver stubs.server.SyncServer <port, 0 = any free one> <dataDir>
 * In-process: new SyncServer(0, dir).start(); getPort(); stop().
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncServer
{
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final int requestedPort;
    private final File dataDir;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connectionCount = new AtomicInteger();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile DataStore store;
    private volatile ServerSocket serverSocket;
    private volatile boolean running;
    private volatile boolean verbose;
    private volatile int readTimeoutMillis = 120_000;

    /** port 0 picks a free port (see getPort after start); dataDir holds macros-data.txt. */
    public SyncServer(int port, String dataDir)
    {
        this(port, new File(dataDir));
    }

    public SyncServer(int port, File dataDir)
    {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    /** Prints each connection and command on System.out (the command-line server does). */
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    /** How long a connection may stay silent before the server drops it (default 2 minutes). */
    public void setReadTimeoutMillis(int millis)
    {
        this.readTimeoutMillis = millis;
    }

    public File getDataDir()
    {
        return dataDir;
    }

    /** Loads the data folder and starts listening on 127.0.0.1; returns at once. */
    public synchronized void start() throws IOException
    {
        if (running)
        {
            return;
        }
        DataStore s = DataStore.open(dataDir, this::log);
        ServerSocket ss = new ServerSocket();
        try
        {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        }
        catch (IOException e)
        {
            ss.close();
            s.close();
            throw e;
        }
        store = s;
        serverSocket = ss;
        running = true;
        Thread accept = new Thread(this::acceptLoop, "syncserver-accept-" + ss.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        log("listening on 127.0.0.1:" + ss.getLocalPort() + ", data " + dataDir.getAbsolutePath());
    }

    /** Stops listening, closes every open connection and the journal. */
    public synchronized void stop()
    {
        if (!running)
        {
            return;
        }
        running = false;
        try
        {
            serverSocket.close();
        }
        catch (IOException e)
        {
            log("close: " + e);
        }
        for (Socket s : connections)
        {
            closeQuietly(s);
        }
        store.close();
        log("stopped");
        stopped.countDown();
    }

    /** The port it listens on (the chosen one when started with port 0). */
    public int getPort()
    {
        ServerSocket ss = serverSocket;
        return ss != null ? ss.getLocalPort() : requestedPort;
    }

    public boolean isRunning()
    {
        return running;
    }

    private void acceptLoop()
    {
        while (running)
        {
            try
            {
                Socket s = serverSocket.accept();
                connections.add(s);
                int id = connectionCount.incrementAndGet();
                Thread t = new Thread(() -> serve(s, id), "syncserver-conn-" + id);
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (running)
                {
                    log("accept: " + e);
                }
            }
        }
    }

    /** One connection: reads writeUTF frames until HEAD|END_DATA_TRANSFER or until the app closes. */
    private void serve(Socket socket, int id)
    {
        String who = "#" + id;
        String device = null;
        DataStore.Transfer awaiting = null;
        List<String> vendaHeader = null;
        List<String> vendaItens = null;
        try
        {
            socket.setSoTimeout(readTimeoutMillis);
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            log(who + " connected");
            boolean open = true;
            while (open && running)
            {
                String frame;
                try
                {
                    frame = in.readUTF();
                }
                catch (EOFException e)
                {
                    log(who + " closed by the app" + (awaiting != null ? " before acknowledging the data" : ""));
                    break;
                }
                List<String> t = tokens(frame);
                String cmd = t.get(0).trim();
                log(who + " <- " + abbreviate(frame.trim()));
                if (device == null)
                {
                    if (!cmd.equals("HLLO") || t.size() < 4)
                    {
                        send(out, who, "FAIL|HANDSHAKE_REQUIRED|" + DataStore.END);
                        break;
                    }
                    String reply = store.hello(t.get(1).trim(), t.get(2).trim(), t.get(3));
                    send(out, who, reply);
                    if (reply.startsWith("FAIL"))
                    {
                        break;
                    }
                    device = t.get(1).trim();
                    continue;
                }
                switch (cmd)
                {
                    case "UDATA":
                        String request = t.size() > 1 ? t.get(1).trim() : "";
                        DataStore.Transfer transfer;
                        switch (request)
                        {
                            case "REQUEST_TOTAL_SYNC":
                                transfer = store.totalSync(device);
                                break;
                            case "REQUEST_PARTIAL_SYNC":
                                transfer = store.partialSync(device);
                                break;
                            case "REQUEST_VENDAS":
                                transfer = store.vendasSync(device);
                                break;
                            default:
                                transfer = null;
                        }
                        if (transfer == null)
                        {
                            send(out, who, "FAIL|UNKNOWN_REQUEST|" + DataStore.END);
                            break;
                        }
                        for (String line : transfer.lines)
                        {
                            out.write(line);
                            out.write('\n');
                        }
                        out.flush();
                        log(who + " -> " + transfer.kind + " data to " + device + ": " + transfer.lines.size()
                                + " lines");
                        awaiting = transfer;
                        break;
                    case "NCLI3":
                        send(out, who, store.novoCliente(device, t));
                        break;
                    case "ECLI3":
                        send(out, who, store.editaCliente(device, t));
                        break;
                    case "VNDA3":
                        int first = DataStore.firstItem(t);
                        send(out, who, store.novaVenda(device, cmd, t.subList(0, first), t.subList(first, t.size())));
                        break;
                    case "VNDA4":
                        // The reply comes after SLICE|END_ITENS_VENDA, as the app reads it then.
                        vendaHeader = new ArrayList<>(t);
                        vendaItens = new ArrayList<>();
                        break;
                    case "SLICE":
                        String part = t.size() > 1 ? t.get(1).trim() : "";
                        if (part.equals("SLICE_ITENS_VENDA") && vendaItens != null)
                        {
                            for (String item : t.subList(2, t.size()))
                            {
                                if (!item.trim().isEmpty())
                                {
                                    vendaItens.add(item);
                                }
                            }
                        }
                        else if (part.equals("END_ITENS_VENDA"))
                        {
                            if (vendaHeader == null)
                            {
                                send(out, who, "FAIL|VNDA4|0|NO_VNDA4_HEADER|" + DataStore.END);
                            }
                            else
                            {
                                if (t.size() > 2 && !t.get(2).trim().equals(vendaHeader.get(1).trim()))
                                {
                                    log(who + " SLICE end names sale " + t.get(2) + ", header was "
                                            + vendaHeader.get(1));
                                }
                                send(out, who, store.novaVenda(device, "VNDA4", vendaHeader, vendaItens));
                            }
                            vendaHeader = null;
                            vendaItens = null;
                        }
                        else
                        {
                            log(who + " SLICE ignored (no VNDA4 before it or unknown part " + part + ")");
                        }
                        break;
                    case "HEAD":
                        if (t.size() > 1 && t.get(1).trim().equals("END_DATA_TRANSFER"))
                        {
                            if (awaiting != null)
                            {
                                store.commit(device, awaiting);
                                log(who + " " + device + " acknowledged " + awaiting.kind + " data (up to change "
                                        + awaiting.seq + ")");
                                awaiting = null;
                            }
                            open = false;
                        }
                        else
                        {
                            log(who + " HEAD ignored: " + frame.trim());
                        }
                        break;
                    default:
                        send(out, who, "FAIL|UNKNOWN_COMMAND|0|0|" + DataStore.END);
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            log(who + " silent for too long, dropped");
        }
        catch (SocketException | EOFException e)
        {
            log(who + " connection lost: " + e.getMessage());
        }
        catch (IOException e)
        {
            log(who + " I/O error: " + e);
        }
        catch (RuntimeException e)
        {
            log(who + " error: " + e);
            if (verbose)
            {
                e.printStackTrace(System.out);
            }
        }
        finally
        {
            closeQuietly(socket);
            connections.remove(socket);
            log(who + " closed");
        }
    }

    /** The fields of a frame, without its line break and its ENDCMD terminator; never empty. */
    static List<String> tokens(String frame)
    {
        String f = frame.replaceAll("[\\r\\n]+$", "");
        List<String> t = new ArrayList<>(Arrays.asList(f.split("\\|", -1)));
        if (t.size() > 1 && t.get(t.size() - 1).trim().equals("ENDCMD"))
        {
            t.remove(t.size() - 1);
        }
        return t;
    }

    private void send(Writer out, String who, String line) throws IOException
    {
        out.write(line);
        out.write('\n');
        out.flush();
        log(who + " -> " + line);
    }

    private static String abbreviate(String s)
    {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private static void closeQuietly(Socket s)
    {
        try
        {
            s.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    private void log(String msg)
    {
        if (verbose)
        {
            System.out.println("[syncserver " + LocalTime.now().format(CLOCK) + "] " + msg);
        }
    }

    /** Blocks until stop() is called. */
    public void awaitStop() throws InterruptedException
    {
        stopped.await();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: java -cp <classes> stubs.server.SyncServer <port (0 = any free)> <dataDir>");
            System.exit(2);
        }
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), args[1]);
        server.setVerbose(!Boolean.getBoolean("syncserver.quiet"));
        server.start();
        System.out.println("SyncServer listening on 127.0.0.1:" + server.getPort());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.awaitStop();
    }
}
