/*
 * Loads the tables from a semicolon-separated file into memory, then accepts TCP connections, each
 * served by a reader thread that decodes frames into handle and a writer thread that drains a
 * queue of finished frames, flushing only once the queue is empty. Gets and subscriptions run, and
 * the ticker changes rows, only while holding the server's monitor, so a table snapshot and a
 * pushed change never interleave. Each get or subscription keeps a Reply whose record-id delta,
 * set of sent keys and string numbering carry over from one records message to the next. A
 * subscription's ticker updates therefore continue its initial table's numbering. Get and
 * subscribe need a successful login first, while ping and unsubscribe are answered without one. A
 * read failure closes the socket and queues an empty frame, so the writer's blocking take returns
 * and its loop sees the closed socket.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the real market-data server, which can't be had here: it serves the tables of
 * stubs/tables.txt in the wire format written down in Six.Sixp.Client.EncodingBuffer, and changes
 * a row of each table every 100 ms, pushing the changed numeric fields to every subscriber.
 * Start it from the project's root: java stubs/StandInServer.java PORT USER PASSWORD
 */
public class StandInServer {

  static class Table {
    List<String> names = new ArrayList<>();
    List<Character> types = new ArrayList<>();
    List<String> keys = new ArrayList<>();
    List<Object[]> rows = new ArrayList<>();
    int next;
  }

  /** What one get or subscription has sent: its numbering of records, keys and strings */
  static class Reply {
    int id;
    Table table;
    int field = -1;
    String value;
    long lastRecId;
    Set<Long> keysSent = new HashSet<>();
    Map<String, Integer> strings = new HashMap<>();

    boolean matches(int row) {
      return field < 0 || String.valueOf(table.rows.get(row)[field]).equals(value);
    }
  }

  /** A message to the client: its body, then the frame with its header */
  static class Msg extends DataOutputStream {
    int cmd;

    Msg(int cmd) {
      super(new ByteArrayOutputStream());
      this.cmd = cmd;
    }

    Msg(int cmd, int id) throws IOException {
      this(cmd);
      writeInt(id);
    }

    Msg str(String s) throws IOException {
      if (s == null) {
        writeInt(-1);
        return this;
      }
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      writeInt(b.length);
      write(b);
      return this;
    }

    byte[] frame() {
      byte[] b = ((ByteArrayOutputStream) out).toByteArray();
      return ByteBuffer.allocate(6 + b.length).put((byte) 1).put((byte) cmd).putInt(b.length).put(b).array();
    }
  }

  private final Map<String, Table> _tables = new LinkedHashMap<>();
  private final ServerSocket _server;
  private final String _user;
  private final String _password;
  private final List<Connection> _connections = new CopyOnWriteArrayList<>();
  private final Thread _acceptor = new Thread(this::accept, "StandInServer accept");

  public StandInServer(int port, String user, String password, Path data) throws IOException {
    _user = user;
    _password = password;
    Table t = null;
    for (String line : Files.readAllLines(data)) {
      if (line.isBlank() || line.startsWith("#"))
        continue;
      String[] parts = line.split(";");
      if (line.startsWith("table ")) {
        t = new Table();
        _tables.put(parts[0].substring(6).trim(), t);
        for (int i = 1; i < parts.length; i++) {
          t.names.add(parts[i].split(":")[0]);
          t.types.add(parts[i].split(":")[1].charAt(0));
        }
        continue;
      }
      Object[] row = new Object[t.names.size()];
      for (int i = 0; i < row.length; i++) {
        String v = parts[i + 1];
        row[i] = t.types.get(i) == 'L' ? (Object) Long.valueOf(v) : t.types.get(i) == 'D' ? (Object) Double.valueOf(v) : v;
      }
      t.keys.add(parts[0]);
      t.rows.add(row);
    }
    _server = new ServerSocket(port);
    _acceptor.start();
    Thread ticker = new Thread(this::tick, "StandInServer ticker");
    ticker.setDaemon(true);
    ticker.start();
  }

  public int getPort() {
    return _server.getLocalPort();
  }

  /** Stops listening, once the port is free again, and drops every connection */
  public void close() throws IOException, InterruptedException {
    _server.close();
    _acceptor.join();
    for (Connection c : _connections)
      c.close();
  }

  public static void main(String[] args) throws IOException {
    new StandInServer(Integer.parseInt(args[0]), args[1], args[2], Path.of("stubs", "tables.txt"));
    System.out.println("StandInServer listening on port " + args[0]);
  }

  private void accept() {
    try {
      while (true) {
        Connection c = new Connection(_server.accept());
        _connections.add(c);
        new Thread(c::read, "StandInServer connection").start();
        new Thread(c::write, "StandInServer writer").start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  /** Changes the next row of each table: integers by 1, decimals by 0.01 */
  private void tick() {
    while (!_server.isClosed()) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        for (Table t : _tables.values()) {
          int row = t.next++ % t.rows.size();
          List<Integer> changed = new ArrayList<>();
          for (int f = 0; f < t.types.size(); f++) {
            Object[] values = t.rows.get(row);
            if (t.types.get(f) == 'L')
              values[f] = (Long) values[f] + 1;
            else if (t.types.get(f) == 'D')
              values[f] = Math.round(((Double) values[f] + 0.01) * 100) / 100.0;
            else
              continue;
            changed.add(f);
          }
          if (changed.isEmpty())
            continue;
          for (Connection c : _connections)
            for (Reply r : c.subscriptions.values())
              if (r.table == t && r.matches(row))
                c.records(r, List.of(row), changed);
        }
      }
    }
  }

  class Connection {
    Socket sock;
    LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    Map<Integer, Reply> subscriptions = new ConcurrentHashMap<>();
    boolean loggedIn;

    Connection(Socket sock) {
      this.sock = sock;
    }

    void close() {
      _connections.remove(this);
      try {
        sock.close();
      } catch (IOException e) {
      }
    }

    void send(Msg m) {
      queue.add(m.frame());
    }

    void write() {
      try {
        OutputStream out = new BufferedOutputStream(sock.getOutputStream());
        while (!sock.isClosed()) {
          out.write(queue.take());
          if (queue.isEmpty())
            out.flush();
        }
      } catch (IOException | InterruptedException e) {
        close();
      }
    }

    void read() {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        while (true) {
          in.readByte();
          int cmd = in.readByte();
          byte[] body = new byte[in.readInt()];
          in.readFully(body);
          handle(cmd, new DataInputStream(new ByteArrayInputStream(body)));
        }
      } catch (IOException e) {
        close();
        queue.add(new byte[0]);
      }
    }

    void handle(int cmd, DataInputStream in) throws IOException {
      if (cmd == 5) {
        Msg m = new Msg(5);
        m.writeLong(in.readLong());
        m.writeLong(queue.size());
        send(m);
        return;
      }
      int id = in.readInt();
      if (cmd == 1) {
        String user = readString(in);
        String password = readString(in);
        String application = readString(in);
        loggedIn = _user.equals(user) && _password.equals(password);
        Msg m = new Msg(1, id);
        m.writeInt(loggedIn ? 1 : 0);
        send(m.str(loggedIn ? "Welcome " + application : "Invalid user or password"));
      } else if (cmd == 4) {
        subscriptions.remove(id);
        send(new Msg(16, id));
      } else if (cmd == 2 || cmd == 3) {
        String prl = readString(in);
        if (cmd == 3)
          in.readInt();
        int format = (int) in.readLong();
        if (!loggedIn)
          error(id, 3, "Not logged in");
        else
          synchronized (StandInServer.this) {
            request(id, prl, format, cmd == 3);
          }
      }
    }

    /** A get or subscription of "T", "T?F=V" or, for the fields of T, "T#fs" */
    void request(int id, String prl, int format, boolean subscribe) throws IOException {
      boolean fieldSet = prl.endsWith("#fs");
      if (fieldSet)
        prl = prl.substring(0, prl.length() - 3).split("\\?")[0];
      int q = prl.indexOf('?');
      String name = q < 0 ? prl : prl.substring(0, q);
      Table t = _tables.get(name);
      if (name.isEmpty()) {
        error(id, 2, "Invalid prl");
        return;
      }
      if (t == null) {
        error(id, 1, "Unknown table " + name);
        return;
      }
      if (fieldSet) {
        Msg m = new Msg(10, id);
        m.writeInt(t.names.size());
        for (int f = 0; f < t.names.size(); f++) {
          m.str(t.names.get(f));
          m.writeByte(t.types.get(f));
        }
        send(m);
        return;
      }
      Reply r = new Reply();
      r.id = id;
      r.table = t;
      if (q >= 0) {
        String[] condition = prl.substring(q + 1).split("=", 2);
        r.field = t.names.indexOf(condition[0]);
        if (condition.length < 2 || r.field < 0) {
          error(id, 2, "Invalid prl");
          return;
        }
        r.value = condition[1];
      }
      List<Integer> rows = new ArrayList<>();
      for (int row = 0; row < t.rows.size(); row++)
        if (r.matches(row))
          rows.add(row);
      if (format == 2 || format == 4) {
        StringBuilder sb = new StringBuilder(format == 2 ? "Key\t" + String.join("\t", t.names) + "\n" : "<" + name + ">\n");
        for (int row : rows) {
          sb.append(format == 2 ? t.keys.get(row) : "<row key=\"" + t.keys.get(row) + "\">");
          for (int f = 0; f < t.names.size(); f++) {
            Object v = t.rows.get(row)[f];
            String n = t.names.get(f);
            sb.append(format == 2 ? "\t" + v : "<" + n + ">" + v + "</" + n + ">");
          }
          sb.append(format == 2 ? "\n" : "</row>\n");
        }
        send(new Msg(14, id).str(format == 2 ? sb.toString() : sb.append("</" + name + ">").toString()));
        return;
      }
      if (subscribe) {
        subscriptions.put(id, r);
        send(new Msg(15, id));
      }
      Msg m = new Msg(11, id);
      m.writeInt(rows.size());
      send(m);
      List<Integer> all = new ArrayList<>();
      for (int f = 0; f < t.names.size(); f++)
        all.add(f);
      records(r, rows, all);
      send(new Msg(13, id));
    }

    void records(Reply r, List<Integer> rows, List<Integer> fields) {
      try {
        Msg m = new Msg(12, r.id);
        m.writeInt(rows.size());
        for (int row : rows) {
          long recId = row + 1;
          m.writeLong(recId - r.lastRecId);
          r.lastRecId = recId;
          m.str(r.keysSent.add(recId) ? r.table.keys.get(row) : null);
          m.writeInt(fields.size());
          for (int f : fields) {
            m.writeInt(f);
            Object v = r.table.rows.get(row)[f];
            if (v instanceof Long)
              m.writeLong((Long) v);
            else if (v instanceof Double)
              m.writeDouble((Double) v);
            else if (r.strings.containsKey(v))
              m.writeInt(r.strings.get(v));
            else {
              m.writeInt(-1);
              m.str((String) v);
              r.strings.put((String) v, r.strings.size());
            }
          }
        }
        send(m);
      } catch (IOException e) {
        // not thrown by a message in memory
      }
    }

    void error(int id, int error, String message) throws IOException {
      Msg m = new Msg(17, id);
      m.writeInt(error);
      send(m.str(message));
    }
  }

  static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    return length < 0 ? null : new String(in.readNBytes(length), StandardCharsets.UTF_8);
  }
}
