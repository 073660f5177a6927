/*
 * Stand-in for the company's sync server, written for this project (the real server cannot be
 * had). This class holds the server's data: it reads macros-data.txt, replays journal.txt (what
 * the server received and its per-device sync state), builds the lines of each sync and stores
 * the clients and sales the app sends. Every public method is synchronized on the store.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class DataStore
{
    static final String DATA_FILE = "macros-data.txt";
    static final String JOURNAL_FILE = "journal.txt";

    /**
     * Trailing field of every line the server writes: SyncParse reads an optional field only
     * when a later field exists, and String.split drops trailing empty fields.
     */
    static final String END = "ENDCMD";

    static final String CIDADE = "CIDADE";
    static final String ROTA = "ROTA";
    static final String GRUPO = "GRUPO";
    static final String FABRICANTE = "FABRICANTE";
    static final String CLIENTE = "CLIENTE";
    static final String PRODUTO = "PRODUTO";
    static final String PAGAMENTO = "PAGAMENTO";
    static final String FATURA = "FATURA";
    static final String VENDA = "VENDA";
    static final String BOLETO = "BOLETO";

    /** Number of fields after the table name, for each table of records with a codigo. */
    private static final Map<String, Integer> FIELDS = new LinkedHashMap<>();

    static
    {
        FIELDS.put(CIDADE, 3);
        FIELDS.put(ROTA, 4);
        FIELDS.put(GRUPO, 3);
        FIELDS.put(FABRICANTE, 2);
        FIELDS.put(CLIENTE, 25);
        FIELDS.put(PRODUTO, 18);
        FIELDS.put(PAGAMENTO, 5);
        FIELDS.put(FATURA, 9);
        FIELDS.put(VENDA, 23);
        FIELDS.put(BOLETO, 17);
    }

    private static final int EMPRESA_FIELDS = 16;
    private static final int VENDEDOR_FIELDS = 21;
    private static final int DEVICE_FIELDS = 4;

    // Client record (CLIENTE) field indexes.
    private static final int CLI_NOME = 1, CLI_RAZAO = 2, CLI_CONTATO = 3, CLI_ENDERECO = 4, CLI_CIDADE = 5,
            CLI_ROTA = 6, CLI_FONE = 7, CLI_CELULAR = 8, CLI_EMAIL = 9, CLI_ULTIMA_COMPRA = 10, CLI_TIPO = 11,
            CLI_CLASSIFICACAO = 12, CLI_CREDITO = 13, CLI_FATURAMENTO = 14, CLI_PAGAMENTO = 15, CLI_SEGMENTO = 16,
            CLI_PENDENCIAS = 17, CLI_NUMERO = 18, CLI_COMPLEMENTO = 19, CLI_BAIRRO = 20, CLI_CNPJ = 21, CLI_IE = 22,
            CLI_CEP = 23, CLI_OBS = 24;
    // Product record (PRODUTO) field indexes.
    private static final int PRD_QTDE_LOCAL = 8, PRD_QTDE_MATRIZ = 9, PRD_FOTO = 17;
    // Sale record (VENDA) field indexes.
    private static final int VND_DEVICE = 1, VND_LOCAL_ID = 2, VND_UUID = 3;

    private static final Pattern ITEM = Pattern.compile("-?\\d+:-?[0-9.,]+:-?[0-9.,]+:[01]:-?[0-9.,]+");
    private static final DateTimeFormatter DATA_NUM = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final LocalDate FEBRABAN_BASE = LocalDate.of(1997, 10, 7);

    /** One record of a table: its fields (index 0 is the codigo) and its change sequence numbers. */
    static final class Rec
    {
        String[] f;
        long created;   // sequence at which it was (last) created; 0 for the data file
        long seq;       // sequence of its last change (or of its deletion)
        long imgSeq = -1; // products: sequence at which its photo last changed, -1 without photo
        boolean deleted;

        int codigo()
        {
            return Integer.parseInt(f[0]);
        }
    }

    /** The lines of one data transfer and the sequence they cover, committed when the app acknowledges. */
    static final class Transfer
    {
        final String kind;
        final long seq;
        final List<String> lines = new ArrayList<>();

        Transfer(String kind, long seq)
        {
            this.kind = kind;
            this.seq = seq;
        }
    }

    private static final class Pending
    {
        final int batch;
        final String op;
        final String table;
        final String[] f;

        Pending(int batch, String op, String table, String[] f)
        {
            this.batch = batch;
            this.op = op;
            this.table = table;
            this.f = f;
        }
    }

    private final File dir;
    private final Map<String, LinkedHashMap<Integer, Rec>> tables = new LinkedHashMap<>();
    private final Map<String, String[]> devices = new LinkedHashMap<>();
    private final Map<Integer, String[]> vendedores = new HashMap<>();
    private final List<Pending> pending = new ArrayList<>();
    private final Map<String, long[]> cursors = new HashMap<>();      // device -> {partial, vendas}
    private final Map<String, Integer> origens = new HashMap<>();     // device|localId -> client codigo
    private String[] empresa;
    private int publishedBatch;
    private long seq;
    private Writer journal;
    private Consumer<String> log = s -> { };

    private DataStore(File dir)
    {
        this.dir = dir;
        for (String t : FIELDS.keySet())
        {
            tables.put(t, new LinkedHashMap<>());
        }
    }

    /** Reads the data file and replays the journal of the folder; log gets warnings and events. */
    static DataStore open(File dir, Consumer<String> log) throws IOException
    {
        DataStore s = new DataStore(dir);
        s.log = log;
        s.loadData(new File(dir, DATA_FILE));
        s.replayJournal(new File(dir, JOURNAL_FILE));
        s.journal = new OutputStreamWriter(new FileOutputStream(new File(dir, JOURNAL_FILE), true),
                StandardCharsets.UTF_8);
        return s;
    }

    synchronized void close()
    {
        try
        {
            if (journal != null)
            {
                journal.close();
            }
        }
        catch (IOException e)
        {
            log.accept("journal close: " + e);
        }
        journal = null;
    }

    // ------------------------------------------------------------------------------------------
    // Loading

    private void loadData(File file) throws IOException
    {
        if (!file.isFile())
        {
            throw new IOException("missing data file " + file);
        }
        int n = 0;
        for (String line : readLines(file))
        {
            n++;
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            String[] p = line.split("\\|", -1);
            String where = file.getName() + ":" + n + ": ";
            try
            {
                switch (p[0])
                {
                    case "EMPRESA":
                        empresa = fields(p, 1, EMPRESA_FIELDS, where);
                        break;
                    case "VENDEDOR":
                        String[] v = fields(p, 1, VENDEDOR_FIELDS, where);
                        vendedores.put(Integer.parseInt(v[0]), v);
                        break;
                    case "DEVICE":
                        String[] d = fields(p, 1, DEVICE_FIELDS, where);
                        Integer.parseInt(d[1]);
                        devices.put(d[0], d);
                        break;
                    case "PEND":
                        if (p.length < 5)
                        {
                            throw new IOException(where + "PEND needs batch, operation, table and fields");
                        }
                        String table = checkTable(p[3], where);
                        String[] pf = p[2].equals("DEL") ? new String[] {p[4]}
                                : fields(p, 4, FIELDS.get(table), where);
                        if (!p[2].equals("DEL") && !p[2].equals("UPD"))
                        {
                            throw new IOException(where + "PEND operation must be UPD or DEL");
                        }
                        Integer.parseInt(pf[0]);
                        pending.add(new Pending(Integer.parseInt(p[1]), p[2], table, pf));
                        break;
                    default:
                        String t = checkTable(p[0], where);
                        String[] rf = fields(p, 1, FIELDS.get(t), where);
                        Integer.parseInt(rf[0]);
                        upsert(t, rf, 0);
                }
            }
            catch (NumberFormatException e)
            {
                throw new IOException(where + "bad number: " + e.getMessage());
            }
        }
        if (empresa == null)
        {
            throw new IOException(file + ": no EMPRESA record");
        }
        if (!empresa[8].matches("\\d{7}") || !empresa[9].matches("\\d{2}") || !empresa[5].matches("\\d{1,3}"))
        {
            throw new IOException(file + ": EMPRESA needs a 3-digit bank, a 7-digit convenio and a 2-digit carteira");
        }
        for (String[] v : vendedores.values())
        {
            // The app parses these with Integer/Long/Float.parseFloat: check them here.
            try
            {
                for (int i : new int[] {0, 3, 5, 7, 20})
                {
                    Long.parseLong(v[i]);
                }
                for (int i : new int[] {12, 13, 18})
                {
                    Float.parseFloat(v[i]);
                }
            }
            catch (NumberFormatException e)
            {
                throw new IOException(file + ": VENDEDOR " + v[0] + ": bad number: " + e.getMessage());
            }
        }
    }

    private static String checkTable(String name, String where) throws IOException
    {
        if (!FIELDS.containsKey(name))
        {
            throw new IOException(where + "unknown record type " + name);
        }
        return name;
    }

    private static String[] fields(String[] p, int from, int count, String where) throws IOException
    {
        if (p.length - from != count)
        {
            throw new IOException(where + p[0] + " needs " + count + " fields, has " + (p.length - from));
        }
        return Arrays.copyOfRange(p, from, p.length);
    }

    private static List<String> readLines(File file) throws IOException
    {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                if (line.endsWith("\r"))
                {
                    line = line.substring(0, line.length() - 1);
                }
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Journal lines (written by the server only, appended):
     * CHG|seq|UPD|TABLE|fields  (record inserted or replaced), CHG|seq|DEL|TABLE|codigo,
     * PUB|batch (PEND batch published), ORIGEM|device|localId|codigo (client sent by a device),
     * CURSOR|device|partialSeq|vendasSeq|when (what that device has received).
     */
    private void replayJournal(File file) throws IOException
    {
        if (!file.isFile())
        {
            return;
        }
        int n = 0;
        for (String line : readLines(file))
        {
            n++;
            if (line.isBlank())
            {
                continue;
            }
            String[] p = line.split("\\|", -1);
            try
            {
                switch (p[0])
                {
                    case "CHG":
                        long s = Long.parseLong(p[1]);
                        seq = Math.max(seq, s);
                        if (p[2].equals("DEL"))
                        {
                            delete(p[3], Integer.parseInt(p[4]), s);
                        }
                        else
                        {
                            upsert(p[3], fields(p, 4, FIELDS.get(p[3]), ""), s);
                        }
                        break;
                    case "PUB":
                        publishedBatch = Math.max(publishedBatch, Integer.parseInt(p[1]));
                        break;
                    case "ORIGEM":
                        origens.put(p[1] + "|" + p[2], Integer.parseInt(p[3]));
                        break;
                    case "CURSOR":
                        cursors.put(p[1], new long[] {Long.parseLong(p[2]), Long.parseLong(p[3])});
                        break;
                    default:
                        throw new IOException("unknown journal record " + p[0]);
                }
            }
            catch (RuntimeException | IOException e)
            {
                // A line cut short by a crash is skipped; the rest of the journal still counts.
                log.accept(file.getName() + ":" + n + ": skipped (" + e.getMessage() + ")");
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Record changes

    private Map<Integer, Rec> table(String name)
    {
        return tables.get(name);
    }

    private void upsert(String table, String[] f, long s)
    {
        int codigo = Integer.parseInt(f[0]);
        Rec r = table(table).get(codigo);
        if (r == null || r.deleted)
        {
            if (r == null)
            {
                r = new Rec();
                table(table).put(codigo, r);
            }
            r.created = s;
            r.deleted = false;
            r.imgSeq = -1;
        }
        if (table.equals(PRODUTO))
        {
            boolean hasFoto = !f[PRD_FOTO].isEmpty();
            boolean changed = r.f == null || !f[PRD_FOTO].equals(r.f[PRD_FOTO]);
            if (!hasFoto)
            {
                r.imgSeq = -1;
            }
            else if (changed || r.imgSeq < 0)
            {
                r.imgSeq = s;
            }
        }
        r.f = f;
        r.seq = s;
    }

    private void delete(String table, int codigo, long s)
    {
        Rec r = table(table).get(codigo);
        if (r != null && !r.deleted)
        {
            r.deleted = true;
            r.seq = s;
        }
    }

    /** Applies a change with a new sequence number and writes it to the journal. */
    private void change(String table, String[] f) throws IOException
    {
        for (int i = 0; i < f.length; i++)
        {
            f[i] = clean(f[i]);
        }
        upsert(table, f, ++seq);
        journal("CHG|" + seq + "|UPD|" + table + "|" + String.join("|", f));
    }

    private void changeDelete(String table, int codigo) throws IOException
    {
        delete(table, codigo, ++seq);
        journal("CHG|" + seq + "|DEL|" + table + "|" + codigo);
    }

    private void journal(String line) throws IOException
    {
        if (journal == null)
        {
            throw new IOException("data store closed");
        }
        journal.write(line);
        journal.write('\n');
        journal.flush();
    }

    /** Publishes the lowest PEND batch not yet published; true when there was one. */
    private boolean publishNextBatch() throws IOException
    {
        int next = Integer.MAX_VALUE;
        for (Pending p : pending)
        {
            if (p.batch > publishedBatch && p.batch < next)
            {
                next = p.batch;
            }
        }
        if (next == Integer.MAX_VALUE)
        {
            return false;
        }
        for (Pending p : pending)
        {
            if (p.batch == next)
            {
                if (p.op.equals("DEL"))
                {
                    changeDelete(p.table, Integer.parseInt(p.f[0]));
                }
                else
                {
                    change(p.table, p.f.clone());
                }
            }
        }
        publishedBatch = next;
        journal("PUB|" + next);
        log.accept("published back-office change batch " + next);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Handshake

    /** The reply line to HLLO|deviceKey|syncType|appVersion. */
    synchronized String hello(String deviceKey, String syncType, String appVersion)
    {
        String[] d = devices.get(deviceKey);
        if (d == null || !vendedores.containsKey(Integer.parseInt(d[1])))
        {
            return "FAIL|INVALID_DEVICE|" + END;
        }
        int version;
        try
        {
            version = Integer.parseInt(appVersion.trim());
        }
        catch (NumberFormatException e)
        {
            version = 0;
        }
        if (version < 100)
        {
            return "FAIL|INVALID_APPVERSION|" + END;
        }
        if (!withinHours(d[3]))
        {
            return "FAIL|INVALID_TIME|" + END;
        }
        switch (syncType)
        {
            case "TOTAL_SYNC":
            case "PARTIAL_SYNC":
            case "SYNC_VENDAS":
            case "VENDAS_SYNC":
                break;
            default:
                return "FAIL|INVALID_SYNCTYPE|" + END;
        }
        return "OK|HLLO|" + deviceKey + "|" + now() + "|" + END;
    }

    private static boolean withinHours(String hours)
    {
        try
        {
            String[] p = hours.split("-");
            LocalTime from = LocalTime.parse(p[0].trim());
            LocalTime to = LocalTime.parse(p[1].trim());
            LocalTime t = LocalTime.now().withSecond(0).withNano(0);
            return from.isAfter(to) ? !t.isBefore(from) || !t.isAfter(to) : !t.isBefore(from) && !t.isAfter(to);
        }
        catch (RuntimeException e)
        {
            return true;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Transfers to the app

    private String configuracao(String deviceKey)
    {
        String[] d = devices.get(deviceKey);
        String[] v = vendedores.get(Integer.parseInt(d[1]));
        String[] c = {
            "HEAD", "CONFIGURACAO",
            empresa[0],     // 2 owner_name
            d[2],           // 3 device_activation
            v[0],           // 4 id_vendedor
            v[1],           // 5 nome_vendedor
            v[3],           // 6 id_estoque_local
            v[4],           // 7 estoque_local
            v[5],           // 8 id_estoque_matriz
            v[6],           // 9 estoque_matriz
            empresa[4],     // 10 suporte_info
            v[7],           // 11 preco_padrao
            v[8],           // 12 alterar_valor_item
            v[9],           // 13 bloq_clientes_pendencias
            v[10],          // 14 ask_faixa_preco
            v[11],          // 15 faixas_preco (comma separated)
            v[12],          // 16 limite_desconto
            v[13],          // 17 limite_acrescimo
            v[2],           // 18 email_vendedor
            v[14],          // 19 permite_editar_clientes
            v[15],          // 20 bloq_clientes_cnpj
            v[16],          // 21 bloq_clientes_restricao
            v[17],          // 22 bloq_novo_cliente_cpf
            v[18],          // 23 percentual_ad_ncontrib
            v[19],          // 24 valida_estoque_local
            v[20],          // 25 forma_pagamento_novo_cliente
            END
        };
        return String.join("|", c);
    }

    /** Everything the app keeps, for UDATA|REQUEST_TOTAL_SYNC. */
    synchronized Transfer totalSync(String deviceKey)
    {
        Transfer t = new Transfer("TOTAL", seq);
        t.lines.add(configuracao(deviceKey));
        block(t, "CIDADES", all(CIDADE, "CITY"));
        block(t, "ROTAS", all(ROTA, "ROTA"));
        block(t, "CLIENTES", all(CLIENTE, "CLIE"));
        block(t, "FABRICANTES", all(FABRICANTE, "FABR"));
        block(t, "GRUPOS", all(GRUPO, "GRUP"));
        block(t, "PRODUTOS", all(PRODUTO, "PROD"));
        block(t, "PAGAMENTOS", all(PAGAMENTO, "PGTO"));
        block(t, "FATURAS", all(FATURA, "NFAT"));
        block(t, "IMAGENS", imagens(-1));
        t.lines.add("HEAD|END_DATA_TRANSFER|" + END);
        return t;
    }

    /** What changed since the device's last sync, for UDATA|REQUEST_PARTIAL_SYNC. */
    synchronized Transfer partialSync(String deviceKey) throws IOException
    {
        publishNextBatch();
        long c = cursor(deviceKey)[0];
        Transfer t = new Transfer("PARTIAL", seq);
        t.lines.add(configuracao(deviceKey));
        block(t, "CIDADES", changes(CIDADE, c, "CITY", "CITY", null, null));
        block(t, "ROTAS", changes(ROTA, c, "ROTA", "UROT", null, null));
        block(t, "CLIENTES", changes(CLIENTE, c, "CLIE", "UCLI", "DCLI", null));
        block(t, "FABRICANTES", changes(FABRICANTE, c, "FABR", "UFAB", null, null));
        block(t, "GRUPOS", changes(GRUPO, c, "GRUP", "UGRP", null, null));
        block(t, "PRODUTOS", changes(PRODUTO, c, "PROD", "UPRD", "DPRD", null));
        block(t, "PAGAMENTOS", changes(PAGAMENTO, c, "PGTO", "UPGT", "DPGT", null));
        block(t, "VENDAS", changes(VENDA, c, "UVND", "UVND", null, deviceKey));
        List<String> cobranca = changes(FATURA, c, "NFAT", "UFAT", "DFAT", null);
        cobranca.addAll(changes(BOLETO, c, "NBOL", "UBOL", "DBOL", deviceKey));
        block(t, "FATURAS", cobranca);
        block(t, "IMAGENS", imagens(c));
        t.lines.add("HEAD|END_DATA_TRANSFER|" + END);
        return t;
    }

    /** Billing updates of the device's sales, for UDATA|REQUEST_VENDAS (background sync). */
    synchronized Transfer vendasSync(String deviceKey)
    {
        long c = cursor(deviceKey)[1];
        Transfer t = new Transfer("VENDAS", seq);
        block(t, "VENDAS", changes(VENDA, c, "UVND", "UVND", null, deviceKey));
        t.lines.add("HEAD|END_DATA_TRANSFER|" + END);
        return t;
    }

    /** Called when the app acknowledged a transfer with HEAD|END_DATA_TRANSFER. */
    synchronized void commit(String deviceKey, Transfer t) throws IOException
    {
        long[] c = cursor(deviceKey).clone();
        switch (t.kind)
        {
            case "TOTAL":
                c[0] = t.seq;
                c[1] = t.seq;
                break;
            case "PARTIAL":
                c[0] = t.seq;
                break;
            default:
                c[1] = t.seq;
        }
        cursors.put(deviceKey, c);
        journal("CURSOR|" + deviceKey + "|" + c[0] + "|" + c[1] + "|" + LocalDateTime.now().format(STAMP));
    }

    private long[] cursor(String deviceKey)
    {
        long[] c = cursors.get(deviceKey);
        return c != null ? c : new long[] {-1, -1};
    }

    private static void block(Transfer t, String name, List<String> records)
    {
        t.lines.add("HEAD|START_" + name + "|" + records.size() + "|" + END);
        t.lines.addAll(records);
        t.lines.add("HEAD|FIM_" + name + "|" + records.size() + "|" + END);
    }

    private List<String> all(String table, String prefix)
    {
        List<String> out = new ArrayList<>();
        for (Rec r : table(table).values())
        {
            if (!r.deleted)
            {
                out.add(wire(table, prefix, r));
            }
        }
        return out;
    }

    /**
     * Records changed after the cursor: created after it with the "new" prefix, changed with the
     * "update" one, deleted (when the device had them) with the "delete" one. Sales and boletos
     * go only to the device that sent the sale (owner not null).
     */
    private List<String> changes(String table, long c, String novo, String update, String del, String owner)
    {
        List<String> out = new ArrayList<>();
        for (Rec r : table(table).values())
        {
            if (r.seq <= c || (owner != null && !owner.equals(r.f[1])))
            {
                continue;
            }
            if (r.deleted)
            {
                if (del != null && r.created <= c)
                {
                    out.add(del + "|" + r.f[0] + "|" + END);
                }
            }
            else
            {
                out.add(wire(table, r.created > c ? novo : update, r));
            }
        }
        return out;
    }

    private List<String> imagens(long c)
    {
        List<String> out = new ArrayList<>();
        if (c < 0 && !empresa[12].isEmpty())
        {
            String img = base64(empresa[12]);
            if (img != null)
            {
                out.add("IMAG|0|logo|" + img + "|" + END);
            }
        }
        for (Rec r : table(PRODUTO).values())
        {
            if (!r.deleted && r.imgSeq > c && !r.f[PRD_FOTO].isEmpty())
            {
                String img = base64(r.f[PRD_FOTO]);
                if (img != null)
                {
                    out.add("IMAG|" + r.f[0] + "|" + String.format(Locale.ROOT, "prod%03d", r.codigo()) + "|"
                            + img + "|" + END);
                }
            }
        }
        return out;
    }

    private String base64(String fileName)
    {
        File f = new File(dir, fileName);
        try
        {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
        }
        catch (IOException e)
        {
            log.accept("photo not readable, not sent: " + f);
            return null;
        }
    }

    /** One record as the app's SyncParse reads it. */
    private static String wire(String table, String prefix, Rec r)
    {
        String[] f = r.f;
        List<String> w = new ArrayList<>();
        w.add(prefix);
        switch (table)
        {
            case CLIENTE:
                // codigo .. ie: fields 1..23 of SyncParse.parseCliente (cep and notes stay here)
                w.addAll(Arrays.asList(f).subList(0, CLI_CEP));
                break;
            case PRODUTO:
                // fields 1..17, then 18 = 1 when the product has a photo (the app keeps its
                // thumbnail) or 0 (the app deletes it)
                w.addAll(Arrays.asList(f).subList(0, PRD_FOTO));
                w.add(f[PRD_FOTO].isEmpty() ? "0" : "1");
                break;
            case PAGAMENTO:
                w.addAll(Arrays.asList(f).subList(0, 4));
                break;
            case VENDA:
                // UVND|localId|codigoRemoto|codigoVenda|numero|dataPedido|notaFiscal|serie|dataNF|
                //     numeroNFCe|serieNFCe|dataNFCe
                w.add(f[VND_LOCAL_ID]);
                w.add(f[0]);
                w.addAll(Arrays.asList(f).subList(13, 22));
                break;
            case BOLETO:
                // NBOL|codigo|idVenda(local id)|razaoEmpresa|cnpjEmpresa|codigoCliente|banco|agencia|
                //     cedente|codigoBarras|nossoNumero|emissao|vencimento|valor|multa|juros
                w.add(f[0]);
                w.addAll(Arrays.asList(f).subList(2, 16));
                break;
            default:
                w.addAll(Arrays.asList(f));
        }
        w.add(END);
        return String.join("|", w);
    }

    // ------------------------------------------------------------------------------------------
    // Clients from the app

    /**
     * NCLI3|localId|nome|razao|contato|endereco|numero|complemento|bairro|cep|cidade|rota|cnpj|ie|
     * fone|celular|email|obs (tokens without ENDCMD).
     */
    synchronized String novoCliente(String deviceKey, List<String> t) throws IOException
    {
        if (t.size() < 17)
        {
            return "FAIL|NCLI3|INVALID_COMMAND|0|" + END;
        }
        String localId = t.get(1).trim();
        String cnpj = digits(t.get(12));
        String nome = text(t.get(2));
        if (nome.isEmpty() && text(t.get(3)).isEmpty())
        {
            return "FAIL|NCLI3|NOME_OBRIGATORIO|0|" + END;
        }
        if (!cnpj.isEmpty() && !cnpj.replace("0", "").isEmpty() && !Documentos.valido(cnpj))
        {
            return "FAIL|NCLI3|CNPJ_INVALIDO|0|" + END;
        }
        // The same client sent again (its reply was lost) keeps the code it got.
        Integer known = origens.get(deviceKey + "|" + localId);
        if (known != null)
        {
            Rec r = table(CLIENTE).get(known);
            if (r != null && !r.deleted && r.f[CLI_CNPJ].equals(cnpj) && r.f[CLI_NOME].equals(nome))
            {
                log.accept("NCLI3 " + localId + " already stored as client " + known);
                return "OK|NCLI3|" + localId + "|" + known + "|" + END;
            }
        }
        int codigo = nextCodigo(CLIENTE, 100);
        String[] v = vendedorDo(deviceKey);
        String[] f = new String[FIELDS.get(CLIENTE)];
        Arrays.fill(f, "");
        f[0] = Integer.toString(codigo);
        f[CLI_ULTIMA_COMPRA] = "0";
        f[CLI_TIPO] = cnpj.length() == 14 ? "1" : "0";
        f[CLI_CLASSIFICACAO] = "0";     // normal
        f[CLI_CREDITO] = "0";           // em analise
        f[CLI_FATURAMENTO] = "0";
        f[CLI_PAGAMENTO] = v != null ? v[20] : "0";
        f[CLI_SEGMENTO] = cnpj.length() == 14 ? "1" : "0";
        f[CLI_PENDENCIAS] = "0";
        dadosCliente(f, t, cnpj);
        change(CLIENTE, f);
        origens.put(deviceKey + "|" + localId, codigo);
        journal("ORIGEM|" + deviceKey + "|" + localId + "|" + codigo);
        log.accept("NCLI3 from " + deviceKey + " (local " + localId + "): new client " + codigo + " " + f[CLI_NOME]);
        return "OK|NCLI3|" + localId + "|" + codigo + "|" + END;
    }

    /** ECLI3|codigo|... (same fields as NCLI3). */
    synchronized String editaCliente(String deviceKey, List<String> t) throws IOException
    {
        if (t.size() < 17)
        {
            return "FAIL|ECLI3|INVALID_COMMAND|0|" + END;
        }
        int codigo = parseInt(t.get(1), 0);
        Rec r = table(CLIENTE).get(codigo);
        if (r == null || r.deleted)
        {
            return "FAIL|ECLI3|CLIENTE_INEXISTENTE|0|" + END;
        }
        String cnpj = digits(t.get(12));
        if (!cnpj.isEmpty() && !cnpj.replace("0", "").isEmpty() && !Documentos.valido(cnpj))
        {
            return "FAIL|ECLI3|CNPJ_INVALIDO|0|" + END;
        }
        String[] f = r.f.clone();
        if (cnpj.length() == 14 && f[CLI_TIPO].equals("0"))
        {
            f[CLI_TIPO] = "1";
        }
        else if (cnpj.length() == 11)
        {
            f[CLI_TIPO] = "0";
        }
        dadosCliente(f, t, cnpj);
        change(CLIENTE, f);
        log.accept("ECLI3 from " + deviceKey + ": client " + codigo + " updated");
        return "OK|ECLI3|" + codigo + "|" + codigo + "|" + END;
    }

    private static void dadosCliente(String[] f, List<String> t, String cnpj)
    {
        f[CLI_NOME] = text(t.get(2));
        f[CLI_RAZAO] = text(t.get(3));
        f[CLI_CONTATO] = text(t.get(4));
        f[CLI_ENDERECO] = text(t.get(5));
        f[CLI_NUMERO] = text(t.get(6));
        f[CLI_COMPLEMENTO] = text(t.get(7));
        f[CLI_BAIRRO] = text(t.get(8));
        f[CLI_CEP] = digits(t.get(9));
        f[CLI_CIDADE] = Integer.toString(parseInt(t.get(10), 0));
        f[CLI_ROTA] = Integer.toString(parseInt(t.get(11), 0));
        f[CLI_CNPJ] = cnpj;
        f[CLI_IE] = text(t.get(13));
        f[CLI_FONE] = text(t.get(14));
        f[CLI_CELULAR] = text(t.get(15));
        f[CLI_EMAIL] = text(t.get(16));
        // The notes are the last field; a '|' typed in them splits them, so the rest is joined.
        f[CLI_OBS] = t.size() > 17 ? text(String.join("/", t.subList(17, t.size()))) : "";
    }

    private String[] vendedorDo(String deviceKey)
    {
        String[] d = devices.get(deviceKey);
        return d == null ? null : vendedores.get(Integer.parseInt(d[1]));
    }

    // ------------------------------------------------------------------------------------------
    // Sales from the app

    /**
     * Index of the first item of a VNDA3 command (tokens without ENDCMD): the items are the
     * trailing tokens shaped codigo:qtde:valor:alterado:diferenca after the 12 header tokens.
     */
    static int firstItem(List<String> t)
    {
        int i = t.size();
        while (i > 12 && ITEM.matcher(t.get(i - 1).trim()).matches())
        {
            i--;
        }
        return i;
    }

    /**
     * A sale: the header tokens of VNDA3 / VNDA4 (command, localId, data, estoque, codigoCliente,
     * valor, codigoPrePagamento, observacoes, faixaPreco, nfe, nfce, uuid) and its items
     * (codigoProduto:qtde:valor:alterado:diferenca, decimal comma). The server bills it at once:
     * the next partial or background sync brings its UVND (and boletos) back.
     */
    synchronized String novaVenda(String deviceKey, String cmd, List<String> header, List<String> items)
            throws IOException
    {
        if (header.size() < 12)
        {
            return "FAIL|" + cmd + "|0|INVALID_COMMAND|" + END;
        }
        int end = header.size();
        String uuid = text(header.get(end - 1));
        String nfce = header.get(end - 2).trim();
        String nfe = header.get(end - 3).trim();
        String faixa = header.get(end - 4).trim();
        String obs = text(String.join("/", header.subList(7, end - 4)));
        long localId = parseLong(header.get(1), 0);
        String data = digits(header.get(2));
        String estoque = header.get(3).trim().equals("0") ? "0" : "1";
        int codigoCliente = parseInt(header.get(4), 0);
        double valor = decimal(header.get(5));
        int codigoPgto = parseInt(header.get(6), 0);
        if (localId <= 0 || data.length() != 12)
        {
            return "FAIL|" + cmd + "|0|INVALID_COMMAND|" + END;
        }
        // A sale sent again (reply lost, or resent from the sale screen) keeps its code.
        for (Rec r : table(VENDA).values())
        {
            if (!uuid.isEmpty() && uuid.equals(r.f[VND_UUID]))
            {
                if (!r.f[VND_DEVICE].equals(deviceKey) || !r.f[VND_LOCAL_ID].equals(Long.toString(localId)))
                {
                    String[] f = r.f.clone();
                    f[VND_DEVICE] = deviceKey;
                    f[VND_LOCAL_ID] = Long.toString(localId);
                    change(VENDA, f);
                }
                log.accept(cmd + " " + uuid + " already stored as sale " + r.f[0]);
                return "OK|" + cmd + "|" + r.f[0] + "|" + localId + "|" + END;
            }
        }
        Rec cliente = table(CLIENTE).get(codigoCliente);
        if (cliente == null)
        {
            return "FAIL|" + cmd + "|0|CLIENTE_INEXISTENTE|" + END;
        }
        Rec pgto = table(PAGAMENTO).get(codigoPgto);
        if (codigoPgto != 0 && pgto == null)
        {
            return "FAIL|" + cmd + "|0|PAGAMENTO_INEXISTENTE|" + END;
        }
        List<String[]> itens = new ArrayList<>();
        for (String item : items)
        {
            String[] p = item.trim().split(":");
            if (!ITEM.matcher(item.trim()).matches() || !table(PRODUTO).containsKey(parseInt(p[0], -1)))
            {
                return "FAIL|" + cmd + "|0|ITEM_INVALIDO " + clean(item) + "|" + END;
            }
            itens.add(p);
        }

        String hoje = now();
        int codigoRemoto = nextCodigo(VENDA, 1000);
        boolean cancelada = cliente.f[CLI_CREDITO].equals("3");
        int numero = nextNumero();
        String[] f = new String[FIELDS.get(VENDA)];
        f[0] = Integer.toString(codigoRemoto);
        f[VND_DEVICE] = deviceKey;
        f[VND_LOCAL_ID] = Long.toString(localId);
        f[VND_UUID] = uuid;
        f[4] = data;
        f[5] = estoque;
        f[6] = Integer.toString(codigoCliente);
        f[7] = money(valor);
        f[8] = Integer.toString(codigoPgto);
        f[9] = obs;
        f[10] = Integer.toString(parseInt(faixa, 0));
        f[11] = nfe.equals("1") ? "1" : "0";
        f[12] = nfce.equals("1") ? "1" : "0";
        f[13] = Integer.toString(50000 + codigoRemoto);       // codigo do pedido no ERP
        f[14] = Integer.toString(cancelada ? -numero : numero);  // negative: cancelled
        f[15] = hoje;
        boolean emiteNfe = !cancelada && f[11].equals("1");
        boolean emiteNfce = !cancelada && f[12].equals("1");
        f[16] = emiteNfe ? Integer.toString(nextNota(16, 13)) : "0";
        f[17] = emiteNfe ? "1" : "0";
        f[18] = emiteNfe ? hoje : "0";
        f[19] = emiteNfce ? Integer.toString(nextNota(19, 14)) : "0";
        f[20] = emiteNfce ? "2" : "0";
        f[21] = emiteNfce ? hoje : "0";
        List<String> itensTexto = new ArrayList<>();
        for (String[] p : itens)
        {
            itensTexto.add(p[0] + ":" + qty(decimal(p[1])) + ":" + money(decimal(p[2])) + ":" + p[3] + ":"
                    + money(decimal(p[4])));
        }
        f[22] = String.join(";", itensTexto);
        change(VENDA, f);

        if (!cancelada)
        {
            baixaEstoque(itens, estoque);
            if (parseLong(cliente.f[CLI_ULTIMA_COMPRA], 0) < Long.parseLong(data))
            {
                String[] cf = cliente.f.clone();
                cf[CLI_ULTIMA_COMPRA] = data;
                change(CLIENTE, cf);
            }
            if (pgto != null)
            {
                cobranca(deviceKey, f, pgto, cliente, valor, emiteNfe ? f[16] : Integer.toString(numero));
            }
        }
        log.accept(cmd + " from " + deviceKey + " (local " + localId + "): sale " + codigoRemoto + ", "
                + itens.size() + " items, " + money(valor) + (cancelada ? ", CANCELLED (client blocked)" : ""));
        return "OK|" + cmd + "|" + codigoRemoto + "|" + localId + "|" + END;
    }

    private void baixaEstoque(List<String[]> itens, String estoque) throws IOException
    {
        Map<Integer, Double> porProduto = new TreeMap<>();
        for (String[] p : itens)
        {
            porProduto.merge(Integer.parseInt(p[0]), decimal(p[1]), Double::sum);
        }
        int campo = estoque.equals("0") ? PRD_QTDE_LOCAL : PRD_QTDE_MATRIZ;
        for (Map.Entry<Integer, Double> e : porProduto.entrySet())
        {
            Rec r = table(PRODUTO).get(e.getKey());
            if (r == null || r.deleted)
            {
                continue;
            }
            String[] pf = r.f.clone();
            pf[campo] = qty(decimal(pf[campo]) - e.getValue());
            change(PRODUTO, pf);
        }
    }

    /** Installments of a boleto or duplicata payment: an invoice each, and a boleto each for boletos. */
    private void cobranca(String deviceKey, String[] venda, Rec pgto, Rec cliente, double valor, String documento)
            throws IOException
    {
        String tipo = pgto.f[2];
        if (!tipo.equals("2") && !tipo.equals("3"))
        {
            return;
        }
        List<Integer> prazos = new ArrayList<>();
        for (String p : pgto.f[4].split("/"))
        {
            int d = parseInt(p, -1);
            if (d >= 0)
            {
                prazos.add(d);
            }
        }
        if (prazos.isEmpty())
        {
            prazos.add(tipo.equals("2") ? 28 : 30);
        }
        long total = Math.round(valor * 100);
        long parcela = total / prazos.size();
        LocalDate hoje = LocalDate.now();
        String emissao = hoje.atStartOfDay().format(DATA_NUM);
        for (int i = 0; i < prazos.size(); i++)
        {
            long centavos = parcela + (i == 0 ? total - parcela * prazos.size() : 0);
            LocalDate vencimento = hoje.plusDays(prazos.get(i));
            String venc = vencimento.atStartOfDay().format(DATA_NUM);
            String valorParcela = BigDecimal.valueOf(centavos, 2).toPlainString();
            String[] fat = {
                Integer.toString(nextCodigo(FATURA, 5000)), cliente.f[0], tipo.equals("2") ? "BOL" : "DUP",
                documento, emissao, venc, valorParcela, valorParcela, empresa[3]
            };
            change(FATURA, fat);
            if (tipo.equals("2"))
            {
                int codigo = nextCodigo(BOLETO, 0);
                String nossoNumero = empresa[8] + String.format(Locale.ROOT, "%010d", codigo);
                int banco = parseInt(empresa[5], 1);
                String barras = Febraban.codigoBarras(banco, Febraban.fatorVencimento(vencimento), centavos,
                        "000000" + nossoNumero + empresa[9]);
                String[] bol = {
                    Integer.toString(codigo), deviceKey, venda[VND_LOCAL_ID], empresa[1], empresa[2], cliente.f[0],
                    Integer.toString(banco), empresa[6], empresa[7], barras, nossoNumero, emissao, venc,
                    valorParcela, empresa[10], empresa[11], venda[0]
                };
                change(BOLETO, bol);
            }
        }
    }

    private int nextCodigo(String table, int floor)
    {
        int max = floor;
        for (int c : table(table).keySet())
        {
            max = Math.max(max, c);
        }
        for (Pending p : pending)
        {
            if (p.table.equals(table))
            {
                max = Math.max(max, parseInt(p.f[0], 0));
            }
        }
        return max + 1;
    }

    private int nextNumero()
    {
        int max = parseInt(empresa[15], 0);
        for (Rec r : table(VENDA).values())
        {
            max = Math.max(max, Math.abs(parseInt(r.f[14], 0)));
        }
        return max + 1;
    }

    private int nextNota(int vendaField, int empresaField)
    {
        int max = parseInt(empresa[empresaField], 0);
        for (Rec r : table(VENDA).values())
        {
            max = Math.max(max, parseInt(r.f[vendaField], 0));
        }
        return max + 1;
    }

    // ------------------------------------------------------------------------------------------
    // Small helpers

    static String now()
    {
        return LocalDateTime.now().format(DATA_NUM);
    }

    /** Text from the app: "null" (an unset field) is empty; '|' and line breaks cannot be kept. */
    static String text(String s)
    {
        if (s == null)
        {
            return "";
        }
        s = s.trim();
        return s.equals("null") ? "" : clean(s);
    }

    static String clean(String s)
    {
        return s.replace('|', '/').replace('\r', ' ').replace('\n', ' ')
                .replace("END_DATA_TRANSFER", "END DATA TRANSFER");
    }

    static String digits(String s)
    {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static int parseInt(String s, int def)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    static long parseLong(String s, long def)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    /** The app writes decimals with a comma (Locale.FRANCE); the data file uses a dot. */
    static double decimal(String s)
    {
        try
        {
            return Double.parseDouble(s.trim().replace(",", "."));
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    static String money(double v)
    {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String qty(double v)
    {
        BigDecimal b = BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
    }

    /** CPF and CNPJ check digits. */
    static final class Documentos
    {
        private Documentos()
        {
        }

        static boolean valido(String d)
        {
            if (d.length() != 11 && d.length() != 14)
            {
                return false;
            }
            int n = d.length() - 2;
            return digito(d, n) == d.charAt(n) - '0' && digito(d, n + 1) == d.charAt(n + 1) - '0';
        }

        private static int digito(String d, int len)
        {
            boolean cpf = d.length() == 11;
            int soma = 0;
            for (int i = 0; i < len; i++)
            {
                int peso = cpf ? len + 1 - i : (len - 1 - i) % 8 + 2;
                soma += (d.charAt(i) - '0') * peso;
            }
            int resto = soma % 11;
            return resto < 2 ? 0 : 11 - resto;
        }
    }

    /** The 44-digit bar code of a boleto (FEBRABAN layout). */
    static final class Febraban
    {
        private Febraban()
        {
        }

        /**
         * Days from 07/10/1997 to the due date; since 22/02/2025 the count starts again at 1000
         * (the factor goes 9999 -> 1000 every 9000 days).
         */
        static int fatorVencimento(LocalDate vencimento)
        {
            long dias = ChronoUnit.DAYS.between(FEBRABAN_BASE, vencimento);
            if (dias <= 9999)
            {
                return (int) dias;
            }
            return (int) ((dias - 10000) % 9000 + 1000);
        }

        /**
         * bank (3) + currency 9 + general check digit + due factor (4) + value in cents (10) +
         * free field (25, bank-specific; here the Banco do Brasil 7-digit agreement layout
         * 000000 + nosso numero (17) + carteira (2)).
         */
        static String codigoBarras(int banco, int fator, long centavos, String campoLivre)
        {
            String semDv = String.format(Locale.ROOT, "%03d9%04d%010d%s", banco, fator, centavos, campoLivre);
            if (semDv.length() != 43)
            {
                throw new IllegalArgumentException("bar code must have 44 digits: " + semDv);
            }
            return semDv.substring(0, 4) + modulo11(semDv) + semDv.substring(4);
        }

        /** General check digit: weights 2..9 from the right; 0, 10 and 11 become 1. */
        static int modulo11(String s)
        {
            int soma = 0;
            int peso = 2;
            for (int i = s.length() - 1; i >= 0; i--)
            {
                soma += (s.charAt(i) - '0') * peso;
                peso = peso == 9 ? 2 : peso + 1;
            }
            int dv = 11 - soma % 11;
            return dv == 0 || dv == 10 || dv == 11 ? 1 : dv;
        }
    }
}
