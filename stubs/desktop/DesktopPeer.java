/*
 * Stand-in for the desktop program that the app syncs with: a host program that can't be had here.
 * It is no part of the app; it lets the app's own sync code run against a peer on this machine.
 *
 * It holds its own records per conduit (addr, cal, todo, memo, history), read from and written
 * back to DIR/<conduit>.tsv: a header row of field names (UID and ACTION among them), then one row
 * a record. A row whose ACTION is add, change or delete is a change the phone has not had yet; once
 * sent it is kept with an empty ACTION (or dropped, for a delete). The phone's records are stored
 * the same way, by their UID. It speaks each way that the app syncs with it:
 * - Wi-Fi and the USB socket (syncType 3 and 6): WifiSync's PPP data records over TCP. It waits on
 *   UDP (the wifiPort) for the phone's "clxppp-sync" broadcast and connects to the address in it,
 *   or connects once where --connect says (the USB socket, forwarded to this machine). It logs in
 *   with the wireless password, sends its changes ("clxppp-update", the header row, the records),
 *   "clxppp-done", stores the phone's changes up to its "clxppp-done" and ends with its own.
 * - Bluetooth (syncType 7): the same rows over the streams of an RFCOMM socket (sync(in, out)).
 * - The packet-based wireless sync (syncType 2): it is the PPP server that ClxPPPHostService posts
 *   to (Status, ListFiles, GetFile, SaveFile, DeleteFile under /v10/), holding the files of its
 *   account (--user, --password) and refusing any other login. The phone reaches it through its
 *   HTTP proxy setting (http.proxyHost/http.proxyPort). The desktop's side lives beside it: its ID
 *   packet, its changes posted as a packet per conduit when the phone asks for the status, and the
 *   phone's packets read and deleted when the phone ends its sync (drops its FLAG file). Packets are
 *   as the app makes them at version 1: a 34-byte header, the data records, a checksum, encrypted
 *   with Blowfish under the password, the user name and the protocol's key.
 * - USB storage (syncType 1): --card FILE opens the app's database file on the card with SQLite's
 *   JDBC driver, as the desktop program does while the card is mounted on the PC: it takes the
 *   phone's records changed since the last sync into its own, writes its changes into the tables
 *   and sets the "sync" setting to -1, so that the app syncs when the card comes back.
 *
 * Start (README): mvn -q -ntp compile exec:java -Dexec.mainClass=desktop.DesktopPeer -Dexec.classpathScope=test
 */
package desktop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesktopPeer
{
    public static final String[] CONDUITS = { "addr", "cal", "todo", "memo", "history" };
    static final String TYPES = "ADTMH";
    static final String LOGIN = "clxppp-login", UPDATE = "clxppp-update", DONE = "clxppp-done", SYNC = "clxppp-sync";
    static final String APP = "DESKTOP", ID = "PC", FLAG = "FLAG.DAT";
    /** The protocol's own key, which ClxPPPHostService adds to the password and user name. */
    static final String PROTOCOL_KEY = "KEY_PLACEHOLDER";
    static final byte[] ENCRYPTED_FLAG = { 0x0f, 0x1e, 0x2d, 0x3c };

    final File dir;
    final String user, password;
    /** Per conduit, its records by UID; each record its fields by upper-case name. */
    final Map<String, Map<String, Map<String, String>>> records = new LinkedHashMap<>();
    boolean verbose = false;

    /** The packet server's files by name, the time they last changed, and its packet number. */
    final Map<String, byte[]> files = new TreeMap<>();
    final Map<String, Date> fileDates = new TreeMap<>();
    Date lastUpdated = new Date();
    long packetNumber = 0;

    DatagramSocket udp;
    Thread udpThread;
    HttpServer http;

    public DesktopPeer(File dir, String user, String password) throws IOException
    {
        this.dir = dir;
        this.user = user;
        this.password = password;
        for (String conduit : CONDUITS)
        {
            records.put(conduit, new LinkedHashMap<>());
            File file = new File(dir, conduit + ".tsv");
            if (file.exists())
            {
                String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
                for (int i = 1; i < lines.length; i++)
                    store(conduit, lines[0], lines[i], true);
            }
        }
    }

    /** The peer's records of a conduit, each its fields by upper-case name. */
    public synchronized List<Map<String, String>> records(String conduit)
    {
        return new ArrayList<>(records.get(conduit).values());
    }

    void report(String message)
    {
        if (verbose)
            System.out.println(message);
    }

    //==============================================================================================
    // The records
    //==============================================================================================

    /**
     * Stores one row under the header: mine (the peer's own file) keeps its ACTION; the phone's
     * is applied, a delete dropping the record.
     */
    synchronized void store(String conduit, String header, String row, boolean mine)
    {
        String[] names = header.trim().toUpperCase(Locale.ROOT).split("\t");
        String[] values = row.split("\t", -1);
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++)
            record.put(names[i], i < values.length ? values[i].trim() : "");
        String uid = record.getOrDefault("UID", "");
        String action = record.getOrDefault("ACTION", "");
        if (uid.isEmpty() || row.trim().isEmpty())
            return;
        if (mine == false && action.equalsIgnoreCase("delete"))
            records.get(conduit).remove(uid);
        else
        {
            if (mine == false)
                record.put("ACTION", "");
            records.get(conduit).put(uid, record);
        }
    }

    /**
     * Per conduit with changes the phone has not had: the command row, the header row and a row
     * a record, the type letter first.
     */
    synchronized List<List<String>> changes()
    {
        List<List<String>> changes = new ArrayList<>();
        for (int c = 0; c < CONDUITS.length; c++)
        {
            List<Map<String, String>> pending = new ArrayList<>();
            for (Map<String, String> record : records.get(CONDUITS[c]).values())
                if (record.getOrDefault("ACTION", "").isEmpty() == false)
                    pending.add(record);
            if (pending.isEmpty())
                continue;
            List<String> rows = new ArrayList<>(List.of(String.valueOf(TYPES.charAt(c)), UPDATE + "\t" + CONDUITS[c]));
            rows.addAll(rows(pending));
            changes.add(rows);
        }
        return changes;
    }

    /** The header row of the records' field names (UID and ACTION first), then a row a record. */
    static List<String> rows(Collection<Map<String, String>> records)
    {
        LinkedHashSet<String> names = new LinkedHashSet<>(List.of("UID", "ACTION"));
        for (Map<String, String> record : records)
            names.addAll(record.keySet());
        List<String> rows = new ArrayList<>(List.of(String.join("\t", names)));
        for (Map<String, String> record : records)
        {
            List<String> values = new ArrayList<>();
            for (String name : names)
                values.add(record.getOrDefault(name, ""));
            rows.add(String.join("\t", values));
        }
        return rows;
    }

    /** The changes were sent: they become records the phone holds too. */
    synchronized void sent()
    {
        for (Map<String, Map<String, String>> conduit : records.values())
        {
            conduit.values().removeIf(record -> record.getOrDefault("ACTION", "").equalsIgnoreCase("delete"));
            for (Map<String, String> record : conduit.values())
                record.put("ACTION", "");
        }
    }

    /** Writes the records back to their files. */
    synchronized void save() throws IOException
    {
        if (dir == null)
            return;
        dir.mkdirs();
        for (String conduit : CONDUITS)
        {
            File file = new File(dir, conduit + ".tsv");
            if (file.exists() || records.get(conduit).isEmpty() == false)
                Files.write(file.toPath(), (String.join("\n", rows(records.get(conduit).values())) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The conduit of a "clxppp-update" row, or null. */
    static String conduitOf(String row)
    {
        String[] parts = row.trim().split("\t");
        if (parts[0].equals(UPDATE) && parts.length > 1 && Arrays.asList(CONDUITS).contains(parts[1].toLowerCase(Locale.ROOT)))
            return parts[1].toLowerCase(Locale.ROOT);
        return null;
    }

    //==============================================================================================
    // PPP data records: a 20-byte type, the data type, flag and size (little-endian), the data
    //==============================================================================================

    static byte[] record(String type, String text)
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(32 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        byte[] name = type.getBytes(StandardCharsets.UTF_8);
        buffer.put(Arrays.copyOf(name, 20)).putInt(3).putInt(0).putInt(data.length).put(data);
        return buffer.array();
    }

    static String readRow(DataInputStream in) throws IOException
    {
        byte[] head = new byte[32];
        in.readFully(head);
        int size = ByteBuffer.wrap(head, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (size < 0 || size > 10000000)
            throw new IOException("Record size " + size + " out of range");
        byte[] data = new byte[size];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    //==============================================================================================
    // Wi-Fi, the USB socket and Bluetooth: the rows over a connection
    //==============================================================================================

    /**
     * One sync over a connection to the phone; returns the phone's answer to the login (0, or 1
     * for a wrong password, which ends it).
     */
    public int sync(InputStream input, OutputStream output) throws IOException
    {
        DataInputStream in = new DataInputStream(input);
        output.write(record("", LOGIN + "\t" + password));
        output.flush();
        String[] login = readRow(in).trim().split("\t");
        int result = (login[0].equals(LOGIN) && login.length > 1) ? Integer.parseInt(login[1]) : 1;
        if (result != 0)
        {
            report("The phone refused the password");
            return result;
        }

        List<List<String>> changes = changes();
        int sent = 0;
        for (List<String> rows : changes)
        {
            for (String row : rows.subList(1, rows.size()))
                output.write(record(rows.get(0), row));
            sent += rows.size() - 3;
        }
        output.write(record("", DONE));
        output.flush();

        List<String> rows = new ArrayList<>();
        for (String row = readRow(in); row.trim().equals(DONE) == false; row = readRow(in))
            rows.add(row);
        int received = storeRows(rows);
        sent();
        output.write(record("", DONE));
        output.flush();
        save();
        report("Synced: " + sent + " records sent, " + received + " received");
        return result;
    }

    /**
     * Stores the phone's rows: a "clxppp-update" row names a conduit, the row after it is the
     * header and each row after that a record. Returns how many records it stored.
     */
    int storeRows(List<String> rows)
    {
        int received = 0;
        String conduit = null, header = null;
        for (String row : rows)
        {
            if (row.startsWith(UPDATE))
            {
                conduit = conduitOf(row);
                header = null;
            }
            else if (conduit != null && header == null)
                header = row;
            else if (conduit != null)
            {
                store(conduit, header, row, false);
                received++;
            }
        }
        return received;
    }

    /** Connects to the phone listening at host:port (waiting a little while it starts) and syncs. */
    public int syncWith(String host, int port) throws IOException, InterruptedException
    {
        for (int i = 0; ; i++)
        {
            try (Socket socket = new Socket(host, port))
            {
                socket.setSoTimeout(60000);
                return sync(socket.getInputStream(), socket.getOutputStream());
            }
            catch (java.net.ConnectException e)
            {
                if (i >= 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Waits on the UDP port for the phone's broadcasts; "clxppp-sync" (its address, port and
     * name) starts a sync with it.
     */
    public void listen(int port) throws IOException
    {
        udp = new DatagramSocket(port);
        udpThread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (udp.isClosed() == false)
            {
                try
                {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    String[] parts = readRow(new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()))).split("\t");
                    if (parts[0].equals(SYNC) && parts.length > 2)
                    {
                        String host = parts[1].isEmpty() ? packet.getAddress().getHostAddress() : parts[1];
                        report("The phone asks for a sync at " + host + ":" + parts[2]);
                        syncWith(host, Integer.parseInt(parts[2].trim()));
                    }
                }
                catch (Exception e)
                {
                    if (udp.isClosed() == false)
                        report("Sync failed: " + e);
                }
            }
        });
        udpThread.start();
    }

    //==============================================================================================
    // The packet-based wireless sync: the PPP server and the desktop's packets
    //==============================================================================================

    /** Starts the PPP server on the port (0: any); returns its port. */
    public int serve(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v10/", this::answer);
        http.start();
        saveFile("ID_" + APP + "_" + ID + ".DAT", idPacket().getBytes(StandardCharsets.UTF_8), false);
        return http.getAddress().getPort();
    }

    static String webDate(Date date)
    {
        return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(date);
    }

    String idPacket()
    {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return String.join("\t", APP, ID, "", "10000", "ADTM", date, "-1", "Desktop", "0", "", "1", "1", "", "0");
    }

    synchronized void saveFile(String name, byte[] data, boolean dated)
    {
        files.put(name, data);
        fileDates.put(name, new Date());
        if (dated)
            lastUpdated = new Date();
    }

    void answer(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int end = 0;
        while (end < body.length && body[end] != 0)
            end++;
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : new String(body, 0, end, StandardCharsets.UTF_8).split("&"))
            if (pair.contains("="))
                params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        byte[] data = Arrays.copyOfRange(body, Math.min(end + 1, body.length), body.length);
        String command = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        String name = params.getOrDefault("FILE_NAME", "").toUpperCase(Locale.ROOT);

        byte[] reply = { 0 };
        if (user.equalsIgnoreCase(params.get("LOGIN")) == false || password.equals(params.get("PASSWORD")) == false)
            reply = new byte[] { 1 };
        else if (command.equals("Status.aspx"))
        {
            postChanges();
            reply = ("0\t" + webDate(lastUpdated) + "\t" + webDate(new Date()) + "\t0").getBytes(StandardCharsets.UTF_8);
        }
        else if (command.equals("ListFiles.aspx"))
        {
            StringBuilder list = new StringBuilder();
            synchronized (this)
            {
                for (String file : files.keySet())
                    list.append(file).append('\t').append(webDate(fileDates.get(file))).append("\r\n");
            }
            reply = list.toString().getBytes(StandardCharsets.UTF_8);
        }
        else if (command.equals("GetFile.aspx"))
        {
            synchronized (this)
            {
                reply = files.get(name);
            }
        }
        else if (command.equals("SaveFile.aspx"))
        {
            synchronized (this)
            {
                if ("TRUE".equals(params.get("FAIL_IF_EXISTS")) && files.containsKey(name))
                    reply = new byte[] { 6 };
                else
                    saveFile(name, data, "TRUE".equals(params.get("NO_FILEDATE_CHANGE")) == false);
            }
        }
        else if (command.equals("DeleteFile.aspx"))
        {
            String pattern = "\\Q" + name.replace("*", "\\E.*\\Q") + "\\E";
            synchronized (this)
            {
                files.keySet().removeIf(file -> file.matches(pattern));
                fileDates.keySet().retainAll(files.keySet());
            }
            if (name.equals(FLAG))
                takePackets();
        }
        else
            reply = null;

        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            if (reply != null)
                out.write(reply);
        }
    }

    byte[] cipher(int mode, byte[] data) throws IOException
    {
        byte[] key = (password.toLowerCase(Locale.ROOT) + user.toLowerCase(Locale.ROOT) + PROTOCOL_KEY).getBytes(StandardCharsets.UTF_8);
        try
        {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, Math.min(key.length, 56)), "Blowfish"));
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    static int checksum(byte[] packet, int length)
    {
        int sum = 0;
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 4 <= length; i += 4)
            sum += buffer.getInt(i);
        return sum;
    }

    /** Posts the desktop's changes, a packet a conduit, while the phone is not syncing. */
    synchronized void postChanges() throws IOException
    {
        if (files.containsKey(FLAG))
            return;
        for (List<String> rows : changes())
        {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            ByteBuffer header = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN).putInt(1);
            header.put(Arrays.copyOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).getBytes(StandardCharsets.UTF_8), 20));
            header.put(Arrays.copyOf("1.0".getBytes(StandardCharsets.UTF_8), 10));
            packet.write(header.array());
            for (String row : rows.subList(1, rows.size()))
                packet.write(record(rows.get(0), row));
            int length = packet.size() + 4;
            byte[] plain = Arrays.copyOf(packet.toByteArray(), length + (8 - length % 8) % 8);
            ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).putInt(plain.length - 4, checksum(plain, plain.length - 4));
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(ENCRYPTED_FLAG);
            file.write(cipher(Cipher.ENCRYPT_MODE, plain));
            saveFile("PACKET_" + APP + "_" + ID + "_" + (++packetNumber) + ".DAT", file.toByteArray(), true);
            report("Posted " + (rows.size() - 3) + " " + rows.get(1).split("\t")[1] + " records");
        }
        sent();
        save();
    }

    /** Reads the phone's packets in their order, stores their records and deletes them. */
    synchronized void takePackets() throws IOException
    {
        Map<Long, String> packets = new TreeMap<>();
        for (String name : files.keySet())
            if (name.startsWith("PACKET_") && name.startsWith("PACKET_" + APP + "_") == false)
                packets.put(Long.parseLong(name.replaceAll(".*_(\\d+)\\..*", "$1")), name);
        int received = 0;
        for (String name : packets.values())
        {
            byte[] file = files.remove(name);
            fileDates.remove(name);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(file, 4, file.length));
            if (Arrays.equals(Arrays.copyOf(file, 4), ENCRYPTED_FLAG) == false
                    || checksum(plain, plain.length - 4) != ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt(plain.length - 4))
            {
                report("Packet " + name + " does not open with this password");
                continue;
            }
            // The rows after the 34-byte header, up to the padding and checksum
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain, 34, plain.length - 34));
            List<String> rows = new ArrayList<>();
            while (in.available() > 12)
                rows.add(readRow(in));
            received += storeRows(rows);
        }
        save();
        report("Took " + received + " records from the phone's packets");
    }

    //==============================================================================================
    // USB storage: the app's database on the card
    //==============================================================================================

    /** Per conduit: its table in the app's database, its type in the deleted table, and its fields' columns. */
    static final String[][] TABLES = {
        { "addr", "contacts", "1", "NEWFNAME=firstName", "NEWLNAME=lastName", "COMPANY=companyName", "TITLE=jobTitle", "EMAIL=emailValue1", "NOTE=notes" },
        { "cal", "calendar", "2", "SUBJECT=subject", "LOCATION=location", "NOTE=note" },
        { "todo", "tasks", "3", "SUBJECT=subject", "NOTE=note" },
        { "memo", "memos", "4", "SUBJECT=subject", "NOTE=note" } };

    static long pref(Connection db, String name) throws SQLException
    {
        try (PreparedStatement query = db.prepareStatement("SELECT value_int FROM preferences WHERE name=?"))
        {
            query.setString(1, name);
            ResultSet result = query.executeQuery();
            return result.next() ? result.getLong(1) : 0;
        }
    }

    static void setPref(Connection db, String name, long value) throws SQLException
    {
        try (PreparedStatement update = db.prepareStatement("UPDATE preferences SET value_int=? WHERE name=?"))
        {
            update.setLong(1, value);
            update.setString(2, name);
            if (update.executeUpdate() > 0)
                return;
        }
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO preferences (name, value_int) VALUES (?, ?)"))
        {
            insert.setString(1, name);
            insert.setLong(2, value);
            insert.executeUpdate();
        }
    }

    static int execute(Connection db, String sql, Object... values) throws SQLException
    {
        try (PreparedStatement statement = db.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
                statement.setObject(i + 1, values[i]);
            return statement.executeUpdate();
        }
    }

    /**
     * Syncs with the app's database on the card, as the desktop program does while the card is
     * mounted on the PC: the phone's records changed since the last sync (all of them the first
     * time) and its deletions come in, the desktop's changes go into the tables, and the "sync"
     * setting asks the app to sync when the card comes back.
     */
    public synchronized void syncCard(File database) throws IOException, SQLException
    {
        long now = System.currentTimeMillis();
        int received = 0;
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + database.getPath()))
        {
            long last = pref(db, "lastSync_PcTime");
            for (String[] table : TABLES)
            {
                Map<String, Map<String, String>> conduit = records.get(table[0]);
                try (PreparedStatement changed = db.prepareStatement("SELECT * FROM " + table[1] + " WHERE ? = 0 OR modifiedHH > ?"))
                {
                    changed.setLong(1, last);
                    changed.setLong(2, last);
                    ResultSet rows = changed.executeQuery();
                    while (rows.next())
                    {
                        String uid = rows.getString("id");
                        if (uid == null || uid.isEmpty())
                            execute(db, "UPDATE " + table[1] + " SET id=? WHERE autoid=?", uid = "hh-" + rows.getLong("autoid"), rows.getLong("autoid"));
                        Map<String, String> record = new LinkedHashMap<>(Map.of("UID", uid, "ACTION", ""));
                        for (int f = 3; f < table.length; f++)
                            record.put(table[f].split("=")[0], Objects.toString(rows.getString(table[f].split("=")[1]), ""));
                        conduit.put(uid, record);
                        received++;
                    }
                }
                try (PreparedStatement deleted = db.prepareStatement("SELECT id FROM deleted WHERE recordType=? AND modifiedHH > ?"))
                {
                    deleted.setInt(1, Integer.parseInt(table[2]));
                    deleted.setLong(2, last);
                    ResultSet rows = deleted.executeQuery();
                    while (rows.next())
                        conduit.remove(rows.getString(1));
                }

                for (Map<String, String> record : conduit.values())
                {
                    String action = record.getOrDefault("ACTION", "");
                    String uid = record.get("UID");
                    if (action.equalsIgnoreCase("delete"))
                        execute(db, "DELETE FROM " + table[1] + " WHERE id=?", uid);
                    else if (action.isEmpty() == false && execute(db, "UPDATE " + table[1] + " SET modifiedPC=? WHERE id=?", now, uid) == 0)
                        execute(db, "INSERT INTO " + table[1] + " (id, modifiedPC) VALUES (?, ?)", uid, now);
                    for (int f = 3; f < table.length && action.isEmpty() == false; f++)
                        if (record.containsKey(table[f].split("=")[0]))
                            execute(db, "UPDATE " + table[1] + " SET " + table[f].split("=")[1] + "=? WHERE id=?", record.get(table[f].split("=")[0]), uid);
                }
            }
            setPref(db, "sync", -1);
            setPref(db, "lastSync_PcTime", now);
        }
        sent();
        save();
        report("Took " + received + " records from the card's database; the app syncs when the card comes back");
    }

    //==============================================================================================
    // Start and stop
    //==============================================================================================

    public void close() throws InterruptedException
    {
        if (udp != null)
        {
            udp.close();
            udpThread.join(10000);
        }
        if (http != null)
            http.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--dir", "peer-data", "--user", "user", "--password", "secret", "--port", "28228", "--http-port", "28229"));
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        DesktopPeer peer = new DesktopPeer(new File(options.get("--dir")), options.get("--user"), options.get("--password"));
        peer.verbose = true;
        if (options.containsKey("--card"))
        {
            peer.syncCard(new File(options.get("--card")));
            return;
        }
        if (options.containsKey("--connect"))
        {
            String[] address = options.get("--connect").split(":");
            peer.syncWith(address[0], Integer.parseInt(address[1]));
            return;
        }
        peer.listen(Integer.parseInt(options.get("--port")));
        int httpPort = peer.serve(Integer.parseInt(options.get("--http-port")));
        System.out.println("Desktop peer: records in " + peer.dir.getAbsolutePath() + "; waiting for the phone's broadcast on UDP port "
                + options.get("--port") + "; PPP server (the phone's HTTP proxy) on 127.0.0.1:" + httpPort);
        Thread.currentThread().join();
    }
}
