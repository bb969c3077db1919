/*
 * Keeps one TCP connection, directly or through an HTTP proxy, to the first server of a list that
 * accepts, and carries many requests over it by integer id. connect starts a reader thread that
 * decodes each frame and hands it to the Request stored under its id, plus a daemon thread that
 * pings every three seconds while its socket is still _socket. _waiting holds requests whose final
 * answer is still due, so a lost connection can fail them. When the reader's stream ends,
 * disconnected retries connect and logs in again; the login answer then resubscribes or disposes
 * subscriptions by the reconnect strategy.
 */
package Six.Sixp.Client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Internal session to one of a list of servers. A reader thread per connection hands each server
 * message (see EncodingBuffer) to its request by id; the listener's events come on that thread.
 */
class Session implements ISession {

  /** Milliseconds between two timing pings */
  private static final int PING_INTERVAL = 3000;
  /**
   * Server message codes from the EncodingBuffer table; the ping answer is matched by
   * ClientCommand.Ping's value 5 instead.
   */
  private static final int MSG_LOGIN = 1, MSG_FIELDSET = 10, MSG_INITTABLE = 11,
    MSG_RECORDS = 12, MSG_TABLEFILLED = 13, MSG_TEXT = 14, MSG_SUBSCRIBED = 15, MSG_UNSUBSCRIBED = 16,
    MSG_ERROR = 17;

  private Client _client;
  private Vector<SixpServerSettings> _servers;
  private ReconnectStrategy _reconnectStrategy;
  private int _reconnectInterval;
  private ProxySettings _proxy;
  private ISessionEventListener _listener;
  private String _applicationName = "";
  private MessageIds _messageIds = new MessageIds();
  private FieldSets _fieldSets = new FieldSets();
  private SixDispatcher _dispatcher;
  /**
   * Every live request by its id, a pending login included; the reader looks up each message's id
   * here.
   */
  private Hashtable<Integer, Request> _requests = new Hashtable<Integer, Request>();
  /** Requests sent and not yet answered */
  private Vector<Request> _waiting = new Vector<Request>();
  /**
   * _socket, _out and _server change together under this object's lock; ping and disconnected
   * compare their own socket with _socket to tell whether their connection is still current.
   */
  private Socket _socket;
  private OutputStream _out;
  private SixpServerSettings _server;
  /**
   * The last login given, reused by disconnected to log in again after a reconnect.
   */
  private ClassicLogin _login;
  /** Set while the login after a reconnect is answered */
  private volatile boolean _reconnected;
  private volatile boolean _loggedIn;
  /**
   * Set by each login answer and by a lost connection, so a blocked Login is released by either.
   */
  private ManualResetEvent _loginDone = new ManualResetEvent(false);
  /**
   * Text of the last login answer, or "Not connected" until one arrives; Login throws with it on
   * failure.
   */
  private String _loginMessage;
  private volatile boolean _isDisposed;

  Session(Client client) {
    _client = client;
    // The dispatcher thread starts here, before Init, and runs until Dispose interrupts it.
    _dispatcher = new SixDispatcher(client);
  }

  /**
   * Must run before Connect, since connect loops over _servers, which stays null until set here.
   */
  void Init(Vector<SixpServerSettings> servers, ReconnectStrategy reconnectStrategy, int reconnectInterval,
    ProxySettings proxy, ISessionEventListener eventHandler) {
    _servers = servers;
    _reconnectStrategy = reconnectStrategy;
    _reconnectInterval = reconnectInterval;
    _proxy = proxy;
    _listener = eventHandler;
  }

  boolean getIsDisposed() {
    return _isDisposed;
  }

  Client getClient() {
    return _client;
  }

  MessageIds getMessageIds() {
    return _messageIds;
  }

  FieldSets getFieldSets() {
    return _fieldSets;
  }

  SixDispatcher getDispatcher() {
    return _dispatcher;
  }

  public void setApplicationName(String applicationName) {
    _applicationName = applicationName;
  }

  /**
   * Tries the servers in order and keeps the first connection that opens, through the proxy when
   * one is set.
   */
  public void Connect() throws SixpException {
    connect(false);
  }

  /**
   * reconnecting only reaches the listener events; the server loop is the same for a first connect
   * and a reconnect.
   */
  private void connect(boolean reconnecting) throws SixpException {
    for (SixpServerSettings s : _servers) {
      if (_listener != null)
        _listener.OnConnecting(this, s, reconnecting);
      try {
        Socket sock = _proxy == null ? new Socket() : new Socket(new java.net.Proxy(java.net.Proxy.Type.HTTP,
          new InetSocketAddress(_proxy.getAddress(), _proxy.getPort())));
        sock.connect(new InetSocketAddress(s.getAddress(), s.getPort()));
        // The disposed check and the socket swap share the lock with Dispose, so a socket that
        // opens while Dispose runs is closed here and not kept.
        synchronized (this) {
          if (_isDisposed) {
            close(sock);
            throw new SixpExceptionGeneral("Session is disposed");
          }
          _socket = sock;
          _out = new BufferedOutputStream(sock.getOutputStream());
          _server = s;
        }
        // The new reader and ping threads are bound to this socket; when the reader ends it calls
        // disconnected for this socket only.
        new Thread(() -> read(sock), "Session reader").start();
        Thread pinger = new Thread(() -> ping(sock), "Session ping");
        pinger.setDaemon(true);
        pinger.start();
        if (_listener != null)
          _listener.OnConnected(this, s, reconnecting);
        return;
      }
      catch (IOException e) {
        // A failed server is reported and the loop goes on with the next one.
        if (_listener != null)
          _listener.OnError(this, s, _proxy == null ? Error.Connect : Error.Proxy, e.getMessage());
      }
    }
    // All servers failed: Proxy is thrown when a proxy is configured, else Connect.
    if (_proxy != null)
      throw new SixpExceptionProxy("No server could be connected through the proxy");
    throw new SixpExceptionConnect("No server could be connected");
  }

  /**
   * Sends the login and waits for the server's answer.
   */
  public void Login(ClassicLogin login) throws SixpException {
    // Reset before sending, so a set left by an earlier answer or disconnect does not release the
    // wait at once.
    _loginDone.reset();
    LoginAsync(login);
    // Waits without limit; loginAnswer or disconnected releases it, and disconnected leaves
    // _loggedIn false.
    _loginDone.waitOne();
    if (!_loggedIn)
      throw new SixpExceptionNotLoggedIn(_loginMessage);
  }

  public void LoginAsync(ClassicLogin login) throws SixpException {
    _login = login;
    _loggedIn = false;
    _loginMessage = "Not connected";
    // The login uses a Request with no prl only for its id, so the answer is routed like any
    // reply; loginAnswer deletes it.
    Request r = new Request(this, null, AcceptFormat.None, false, null);
    _requests.put(r.getId(), r);
    EncodingBuffer buf = new EncodingBuffer(1000);
    buf.AddInt(r.getId());
    buf.AddString(login.getUser());
    buf.AddString(login.getPassword());
    buf.AddString(_applicationName);
    // Length -1 makes the header carry the size of the body added so far.
    buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Login.getValue(), -1);
    try {
      send(buf);
    }
    catch (IOException e) {
      // A login that could not be sent frees its id and table entry before the error is thrown.
      DeleteRequest(r.getId());
      throw new SixpExceptionGeneral("Login not sent: " + e.getMessage());
    }
  }

  public IRequest CreateRequest(String prl, AcceptFormat format, boolean subscribe, IRequestEventListener eventHandler)
    throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn {
    // Only an accepted login answer sets _loggedIn; a lost connection or Dispose clears it, so
    // requests fail at once until the next accepted login.
    if (!_loggedIn)
      throw new SixpExceptionNotLoggedIn("Not logged in");
    Request r = new Request(this, prl, format, subscribe, eventHandler);
    _requests.put(r.getId(), r);
    return r;
  }

  public ISnapshotRequester CreateSnapshotRequester() {
    return new SnapshotRequester(this);
  }

  /**
   * Sends a command of the request; the request waits for its answer until one arrives.
   */
  void ExecuteCommand(Request request, EncodingBuffer buf) throws IOException {
    // Added before sending so that an answer arriving before send returns still finds the request;
    // removed again if the write fails.
    _waiting.add(request);
    try {
      send(buf);
    }
    catch (IOException e) {
      _waiting.remove(request);
      throw e;
    }
  }

  /**
   * Synchronized on the session, so frames from callers, the pinger and the login never interleave
   * on the stream, and the _out check matches the state connect and disconnected set.
   */
  private synchronized void send(EncodingBuffer buf) throws IOException {
    if (_out == null)
      throw new IOException("Not connected");
    _out.write(buf.GetFrame());
    _out.flush();
  }

  /**
   * Removes the request from both tables, then frees its id for reuse by MessageIds.
   */
  void DeleteRequest(int id) {
    Request r = _requests.remove(id);
    if (r != null)
      _waiting.remove(r);
    _messageIds.Free(id);
  }

  private void ping(Socket sock) {
    try {
      while (true) {
        // Sleeps first, so the first ping goes out three seconds after connecting.
        Thread.sleep(PING_INTERVAL);
        // A disconnect or a newer connection has replaced _socket, so this thread ends.
        if (sock != _socket)
          return;
        EncodingBuffer buf = new EncodingBuffer(8);
        // The server echoes this time, from which handle computes the turnaround.
        buf.AddUInt64(System.currentTimeMillis());
        buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Ping.getValue(), -1);
        send(buf);
      }
    }
    catch (InterruptedException | IOException e) {
      // The connection has ended
    }
  }

  /**
   * Each frame is a flags byte (skipped), a command byte, an int length and exactly that many body
   * bytes. A RuntimeException in one message is logged and reading goes on; an IOException, such
   * as the socket closing, ends the loop.
   */
  private void read(Socket sock) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      while (true) {
        in.readByte();
        int cmd = in.readByte();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        try {
          handle(cmd, new DataInputStream(new ByteArrayInputStream(body)));
        }
        catch (RuntimeException ex) {
          _client.Log(LogLevel.Error, ex, "Session: message %d not handled", cmd);
        }
      }
    }
    catch (IOException e) {
      // The connection has ended
    }
    // Runs on the reader thread, so reconnect rounds also run on it.
    disconnected(sock);
  }

  private void handle(int cmd, DataInputStream in) throws IOException {
    if (cmd == ClientCommand.Ping.getValue()) {
      // Turnaround is now minus the echoed send time, and half of it is passed as the delay
      // estimate; sent at 1000 and answered at 1060 gives 60 and 30.
      long turnaround = System.currentTimeMillis() - in.readLong();
      if (_listener != null)
        _listener.OnTimingInfo(this, turnaround, turnaround / 2, in.readLong());
      return;
    }
    // Every other message starts with a request id; unknown or deleted ids are dropped with the
    // rest of the body unread.
    Request r = _requests.get(in.readInt());
    if (r == null || r.GetIsDeleted())
      return;
    // Field set, init table, records and subscribed are intermediate, so the request stays in
    // _waiting until a final message arrives.
    if (cmd != MSG_FIELDSET && cmd != MSG_INITTABLE && cmd != MSG_RECORDS && cmd != MSG_SUBSCRIBED)
      _waiting.remove(r);
    switch (cmd) {
    case MSG_LOGIN:
      loginAnswer(r, in.readInt() == 1, readString(in));
      break;
    case MSG_FIELDSET:
      // The field set is only stored and reported for a request whose getIsFieldSetGet is true,
      // cached under its getFSPrl.
      if (!r.getIsFieldSetGet())
        return;
      FieldInfoSet fs = new FieldInfoSet();
      for (int n = in.readInt(); n > 0; n--) {
        String name = readString(in);
        byte type = in.readByte();
        // Type byte L maps to Long, D to Double, and any other byte to String.
        fs.add(new FieldInfo(name, type == 'L' ? Long.class : type == 'D' ? Double.class : String.class));
      }
      _fieldSets.Add(r.getFSPrl(), fs);
      r.OnFieldsetReceived(fs);
      break;
    case MSG_INITTABLE:
      // The server numbers records, keys and strings anew for each table it sends
      r.SetLastRecId(0);
      r.getKeys().clear();
      r._dictionary = new EncodingDictionary();
      r.OnInitTable(in.readInt());
      break;
    case MSG_RECORDS:
      r.OnRecordUpdate(readRecords(r, in));
      break;
    case MSG_TABLEFILLED:
      r.OnTableFilled();
      r.SignalDone();
      break;
    case MSG_TEXT:
      r.OnText(readString(in));
      r.SignalDone();
      break;
    case MSG_SUBSCRIBED:
      r.setIsSubScribed(true);
      break;
    case MSG_UNSUBSCRIBED:
      r.OnDestroyed();
      break;
    case MSG_ERROR:
      // The int is taken as an Error ordinal, so both sides must order the Error constants the
      // same way.
      Error error = Error.values()[in.readInt()];
      r.SignalErrorAsync(error, readString(in));
      break;
    }
  }

  /**
   * Deletes the login request first so its id is free, then publishes the result; _loginDone is
   * set last, so a Login caller returns only after the listener and any resubscription have run.
   */
  private void loginAnswer(Request r, boolean accepted, String message) {
    DeleteRequest(r.getId());
    _loggedIn = accepted;
    _loginMessage = message;
    // Read and cleared here, so only the first answer after a reconnect counts as reconnected.
    boolean reconnected = _reconnected;
    _reconnected = false;
    if (_listener != null) {
      if (accepted)
        _listener.OnLoggedIn(this, reconnected);
      else
        _listener.OnLoggedOut(this, _server, Error.NotLoggedIn, message);
    }
    if (accepted && reconnected)
      resubscribe();
    _loginDone.set();
  }

  /**
   * After a reconnect: each subscription is sent again, or disposed from the session, by the
   * reconnect strategy.
   */
  private void resubscribe() {
    // Iterates a copy, so requests removed or added during the loop do not disturb it.
    for (Request r : new Vector<Request>(_requests.values())) {
      // Only subscriptions the server confirmed with a subscribed message are handled; the others
      // are left as they are.
      if (!r.getIsSubscription() || !r.getIsSubScribed())
        continue;
      if (_reconnectStrategy == ReconnectStrategy.ReconnectResubscribe) {
        r.reset();
        r.OnClearTable();
        r.internalExecute();
      }
      else
        r.DisposeFromSession(false);
    }
  }

  private Vector<Update> readRecords(Request r, DataInputStream in) throws IOException {
    FieldInfoSet fs = r.getFieldSet();
    int n = in.readInt();
    Vector<Update> updates = new Vector<Update>(n);
    for (int i = 0; i < n; i++) {
      // Record ids arrive as deltas from the request's last id; with last 40, deltas 2 and 3 give
      // ids 42 and 45.
      long recId = r.GetLastRecId() + in.readLong();
      r.SetLastRecId(recId);
      String key = readString(in);
      // A key is sent only the first time for a record id; later updates carry null and take the
      // stored key.
      if (key != null)
        r.getKeys().put(recId, key);
      else
        key = r.getKeys().get(recId);
      Vector<Field> fields = new Vector<Field>();
      for (int m = in.readInt(); m > 0; m--) {
        // Field indexes are positions in the request's field set.
        FieldInfo fi = fs.get(in.readInt());
        fields.add(new Field(fi, readValue(r, fi.GetType(), in)));
      }
      updates.add(new Update(recId, key, fields));
    }
    return updates;
  }

  private Object readValue(Request r, Class<?> type, DataInputStream in) throws IOException {
    if (type == Long.class)
      return in.readLong();
    if (type == Double.class)
      return in.readDouble();
    // A string comes as a dictionary number, or as -1 followed by a new string that takes the next
    // number; a first -1 with "A" makes "A" number 0, and a later 0 means "A".
    int number = in.readInt();
    if (number != -1)
      return r._dictionary.Get(number);
    String s = readString(in);
    r._dictionary.Add(s);
    return s;
  }

  private static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    // A length of -1 stands for a null string; any other length is a UTF-8 byte count.
    return length == -1 ? null : new String(in.readNBytes(length), StandardCharsets.UTF_8);
  }

  /**
   * The connection was lost, unless Dispose closed it. Reconnects after the interval, round after
   * round, and logs in again with the last login.
   */
  private void disconnected(Socket sock) {
    synchronized (this) {
      // Only the reader of the current socket handles the loss; after Dispose or a newer
      // connection _socket differs and this returns.
      if (sock != _socket)
        return;
      _socket = null;
      _out = null;
    }
    close(sock);
    // Clearing the login and setting _loginDone releases a blocked Login, which then throws
    // NotLoggedIn.
    _loggedIn = false;
    _loginDone.set();
    if (_listener != null)
      _listener.OnDisconnected(this, true);
    // Each request still waiting for its final answer gets a Disconnected error, and the list is
    // emptied.
    for (Request r : new Vector<Request>(_waiting))
      r.SignalErrorAsync(Error.Disconnected, "Disconnected");
    _waiting.clear();
    try {
      while (true) {
        // Waits the reconnect interval in seconds before each round, and each round tries every
        // server once; an interval of 5 waits 5000 ms.
        Thread.sleep(_reconnectInterval * 1000L);
        // Dispose stops the retries at the next wake-up.
        if (_isDisposed)
          return;
        try {
          connect(true);
          break;
        }
        catch (SixpException e) {
          // Next round
        }
      }
      // Logs in again only if a login was ever given; _reconnected makes loginAnswer report
      // reconnected and resubscribe.
      if (_login != null) {
        _reconnected = true;
        LoginAsync(_login);
      }
    }
    catch (InterruptedException | SixpException e) {
      // An interrupt or a relogin that could not be sent is only logged.
      _client.Log(LogLevel.Error, e, "Session: reconnect ended");
    }
  }

  /**
   * Close failures are ignored; the socket is dropped either way.
   */
  private static void close(Socket sock) {
    try {
      sock.close();
    }
    catch (IOException e) {
    }
  }

  /**
   * Disposes the requests, closes the connection and ends the threads.
   */
  void Dispose() {
    // A second Dispose does nothing.
    if (_isDisposed)
      return;
    // Set before the socket swap, so a connect in progress sees it under the lock and closes its
    // new socket.
    _isDisposed = true;
    _loggedIn = false;
    // Requests are disposed before the socket is closed.
    for (Request r : new Vector<Request>(_requests.values()))
      r.DisposeFromSession(false);
    Socket sock;
    synchronized (this) {
      sock = _socket;
      _socket = null;
      _out = null;
    }
    // OnDisconnected with unexpected false comes only when a connection existed; the reader's own
    // disconnected call then returns early because _socket is null.
    if (sock != null) {
      close(sock);
      if (_listener != null)
        _listener.OnDisconnected(this, false);
    }
    // The dispatcher thread is stopped last.
    _dispatcher.Dispose();
  }
}
