/*
 * Drives Client sessions end to end against a local StandInServer, started fresh for each test on
 * a free port with its tables loaded from stubs/tables.txt. One Recorder listens to both session
 * and request events. It turns each callback into a short string and keeps the row updates, the
 * last field set and the last text, so tests can assert on the order and content of events.
 * Blocking calls such as Connect, Login, Execute and Query are checked right after they return,
 * and asynchronous ones through Recorder.await. Reconnect tests restart the server on the same
 * port, and the proxy tests route the connection through an in-process CONNECT relay whose static
 * hold flag can delay traffic.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * The session's jobs, through Client against the stand-in server of stubs/.
 */
class SessionTest {

  /** Records the events of a session and its requests */
  static class Recorder implements ISessionEventListener, IRequestEventListener {
    /**
     * Synchronized lists, because the client calls the listener from its own threads while the
     * test thread reads and clears the same lists.
     */
    List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every record of every OnRecordUpdate batch, in arrival order; OnClearTable empties it, so
     * after a refill it holds only the fresh rows.
     */
    List<Update> updates = Collections.synchronizedList(new ArrayList<Update>());
    /**
     * The last field set received; a test compares it by identity to show that a second request
     * gets the same object.
     */
    FieldInfoSet fieldSet;
    String text;

    /**
     * Polls every 100 ms for at most 100 rounds, about ten seconds, then checks once more so an
     * event arriving at the very end still counts. Events recorded before the call also count,
     * which is why tests clear the list before waiting for a new event.
     */
    boolean await(String event) throws InterruptedException {
      for (int i = 0; i < 100 && !events.contains(event); i++)
        Thread.sleep(100);
      return events.contains(event);
    }

    /**
     * Each callback records its name plus the one argument tests check, e.g. "Connected:true"
     * after a reconnect; session and request errors are told apart by the Error and RequestError
     * prefixes.
     */
    public void OnError(ISession s, SixpServerSettings server, Error errorCode, String errorMessage) { events.add("Error:" + errorCode); }
    public void OnConnecting(ISession s, SixpServerSettings server, boolean reconnecting) { events.add("Connecting:" + reconnecting); }
    public void OnConnected(ISession s, SixpServerSettings server, boolean reconnected) { events.add("Connected:" + reconnected); }
    public void OnDisconnected(ISession s, boolean unexpected) { events.add("Disconnected:" + unexpected); }
    public void OnLoggedIn(ISession s, boolean reconnected) { events.add("LoggedIn:" + reconnected); }
    public void OnLoggedOut(ISession s, SixpServerSettings server, Error errorCode, String errorMessage) { events.add("LoggedOut:" + errorCode); }
    public void OnTimingInfo(ISession s, long turnaround, long delay, long queueSize) { events.add("TimingInfo"); }
    public void OnInitTable(IRequest r, int numRecords) { events.add("InitTable:" + numRecords); }
    public void OnTableFilled(IRequest r) { events.add("TableFilled"); }
    public void OnRecordUpdate(IRequest r, Vector<Update> u) { updates.addAll(u); events.add("RecordUpdate"); }
    public void OnClearTable(IRequest r) { events.add("ClearTable"); updates.clear(); }
    public void OnError(IRequest r, Error errorCode, String errorMessage) { events.add("RequestError:" + errorCode); }
    public void OnFieldSetReceived(IRequest r, FieldInfoSet fs) { fieldSet = fs; }
    public void OnText(IRequest r, String t) { text = t; }
    public void OnDestroyed(IRequest r) { events.add("Destroyed"); }
  }

  /**
   * Replaced inside subscribeAndRestart, so stop closes whichever server is current.
   */
  StandInServer server;
  /**
   * JUnit Jupiter creates a new test instance per test method by default, so each test gets its
   * own client and recorder.
   */
  Client client = new Client();
  Recorder rec = new Recorder();

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the operating system pick a free port, which the tests read back with getPort.
    server = new StandInServer(0, "USERNAME", "PASSWORD", Path.of("stubs", "tables.txt"));
  }

  @AfterEach
  void stop() throws Exception {
    client.Dispose();
    server.close();
  }

  /**
   * Connects and logs in with the credentials the server was started with; connectsAndLogsIn
   * checks events right after this returns, without waiting.
   */
  ISession login() throws SixpException {
    ISession s = client.CreateSession("localhost:" + server.getPort(), rec);
    s.Connect();
    s.Login(new ClassicLogin("USERNAME", "PASSWORD"));
    return s;
  }

  /**
   * Finds a field by the name in its field info and returns its value, or null when the update
   * does not carry that field.
   */
  static Object value(Update u, String field) {
    for (Field f : u.GetFields())
      if (f.GetFieldInfo().GetName().equals(field))
        return f.GetValue();
    return null;
  }

  @Test
  void connectsAndLogsIn() throws Exception {
    login();
    // Exact equality also proves that no other event, such as TimingInfo, has been recorded by the
    // time Login returns.
    assertEquals(List.of("Connecting:false", "Connected:false", "LoggedIn:false"), rec.events);
  }

  @Test
  void refusedLoginThrowsAndKeepsRequestsOut() throws Exception {
    ISession s = client.CreateSession("localhost:" + server.getPort(), rec);
    s.Connect();
    // A wrong password makes Login throw and fire OnLoggedOut with NotLoggedIn; CreateRequest
    // afterwards refuses with the same exception type.
    assertThrows(SixpExceptionNotLoggedIn.class, () -> s.Login(new ClassicLogin("USERNAME", "wrong")));
    assertTrue(rec.events.contains("LoggedOut:NotLoggedIn"));
    assertThrows(SixpExceptionNotLoggedIn.class, () -> s.CreateRequest("Quotes", AcceptFormat.Table, false, rec));
  }

  @Test
  void tableGetDeliversRowsAndReusesTheFieldSet() throws Exception {
    ISession s = login();
    // The blocking Execute has returned, so the listener already holds the field set and all three
    // rows.
    s.CreateRequest("Quotes", AcceptFormat.Table, false, rec).Execute();
    FieldInfoSet first = rec.fieldSet;
    assertEquals(4, first.size());
    assertEquals(3, rec.updates.size());
    // Index 1 relies on rows arriving in the order they appear in the data file.
    Update nestle = rec.updates.get(1);
    assertEquals("NESN", nestle.GetKey());
    assertEquals("CHF", value(nestle, "Currency"));
    // Numeric fields come back typed, here as Long, not as strings.
    assertTrue(value(nestle, "Volume") instanceof Long);

    rec.updates.clear();
    // The sixp: prefix and a Name condition select one row, and assertSame shows this request was
    // handed the Quotes field set the session already had.
    s.CreateRequest("sixp:Quotes?Name=Nestle SA", AcceptFormat.Table, false, rec).Execute();
    assertSame(first, rec.fieldSet);
    assertEquals(1, rec.updates.size());
    assertEquals("Nestle SA", value(rec.updates.get(0), "Name"));
  }

  @Test
  void textAndXmlGets() throws Exception {
    ISession s = login();
    s.CreateRequest("Indices;text", AcceptFormat.Text, false, rec).Execute();
    // With AcceptFormat.Text the answer arrives as one OnText string, tab separated; the text is
    // passed as the failure message.
    assertTrue(rec.text.contains("SMI\tSwiss Market Index"), rec.text);
    s.CreateRequest("Indices?Name=Swiss Performance Index", AcceptFormat.Xml, false, rec).Execute();
    assertTrue(rec.text.contains("<row key=\"SPI\"><Name>Swiss Performance Index</Name>"), rec.text);
    // The Xml answer holds only the row matching the condition, so the other index key must be
    // absent.
    assertFalse(rec.text.contains("SMI"));
  }

  @Test
  void subscriptionUpdatesUntilDisposed() throws Exception {
    ISession s = login();
    IRequest r = s.CreateRequest("Indices", AcceptFormat.Table, true, rec);
    // ExecuteAsync returns at once, so the test waits for TableFilled to know the initial fill is
    // done.
    r.ExecuteAsync();
    assertTrue(rec.await("TableFilled"));
    // Clearing both lists means the next RecordUpdate seen can only be a live change, not part of
    // the initial fill.
    rec.updates.clear();
    rec.events.clear();
    assertTrue(rec.await("RecordUpdate"));
    Update u = rec.updates.get(0);
    assertTrue(List.of("SMI", "SPI").contains(u.GetKey()), u.GetKey());
    // Changes to decimal fields arrive as Double.
    assertTrue(value(u, "Last") instanceof Double);
    r.Dispose();
    // Checked without waiting, so Dispose must have fired OnDestroyed before returning.
    assertTrue(rec.events.contains("Destroyed"));

    rec.events.clear();
    // Cast to the concrete Request, because DisposeFromSession is not on IRequest.
    Request fromSession = (Request)s.CreateRequest("Indices", AcceptFormat.Table, true, rec);
    fromSession.Execute();
    fromSession.DisposeFromSession(true);
    // Here Destroyed may come later, so the test waits, then sleeps 200 ms to catch any repeat and
    // requires exactly one.
    assertTrue(rec.await("Destroyed"));
    Thread.sleep(200);
    assertEquals(1, Collections.frequency(rec.events, "Destroyed"));
  }

  @Test
  void unknownTableFailsExecuteAndReachesOnError() throws Exception {
    ISession s = login();
    // Execute turns the server's error into a SixpExceptionGeneral whose message names the table.
    SixpException e = assertThrows(SixpExceptionGeneral.class, () -> s.CreateRequest("Nothing", AcceptFormat.Table, false, rec).Execute());
    assertTrue(e.getMessage().contains("Nothing"));
    // With ExecuteAsync the same failure reaches the listener as OnError with General instead of
    // being thrown.
    s.CreateRequest("Nothing", AcceptFormat.Text, false, rec).ExecuteAsync();
    assertTrue(rec.await("RequestError:General"));
  }

  @Test
  void snapshotRequesterQueries() throws Exception {
    ISnapshotRequester q = login().CreateSnapshotRequester();
    // The second argument is the time limit, as the timeout test with 1 further down shows; the
    // CHF condition keeps 3 rows.
    IRecordSet rs = q.Query("Quotes?Currency=CHF", 5);
    assertEquals(4, rs.GetFieldSet().size());
    assertEquals(3, rs.GetRows().size());
    assertTrue(q.QueryText("Quotes?Name=UBS Group AG", 5, AcceptFormat.Xml).contains("<Currency>CHF</Currency>"));
    // Each of these is rejected as invalid: a limit of zero, an empty PRL, and Table given to
    // QueryText, which here takes a text format such as Xml.
    assertThrows(SixpExceptionInvalidParameter.class, () -> q.Query("Quotes", 0));
    assertThrows(SixpExceptionInvalidParameter.class, () -> q.Query(new String(""), 5));
    assertThrows(SixpExceptionInvalidParameter.class, () -> q.QueryText("Quotes", 5, AcceptFormat.Table));
  }

  /** Subscribes, then stops the server and starts it again on the same port */
  IRequest subscribeAndRestart(ReconnectStrategy strategy) throws Exception {
    // This overload also takes a ReconnectStrategy, a count and proxy settings, here none.
    ISession s = client.CreateSession("localhost:" + server.getPort(), strategy, 1, null, rec);
    s.Connect();
    s.Login(new ClassicLogin("USERNAME", "PASSWORD"));
    IRequest r = s.CreateRequest("Quotes", AcceptFormat.Table, true, rec);
    r.Execute();
    // Cleared so the events checked afterwards are only those caused by the restart.
    rec.events.clear();
    int port = server.getPort();
    // Closing and reopening on the same port breaks the client's connection while leaving the same
    // address reachable for the reconnect.
    server.close();
    server = new StandInServer(port, "USERNAME", "PASSWORD", Path.of("stubs", "tables.txt"));
    return r;
  }

  @Test
  void reconnectResubscribes() throws Exception {
    subscribeAndRestart(ReconnectStrategy.ReconnectResubscribe);
    assertTrue(rec.await("TableFilled"));
    // A resubscribing reconnect runs in this order: an unexpected disconnect, then reconnect and
    // re-login, all flagged true, then the old table is cleared and refilled with its 3 rows.
    assertEquals(List.of("Disconnected:true", "Connecting:true", "Connected:true", "LoggedIn:true", "ClearTable", "InitTable:3"),
      rec.events.subList(0, 6));
    rec.events.clear();
    // Live updates resume on the renewed subscription.
    assertTrue(rec.await("RecordUpdate"));
  }

  @Test
  void reconnectWithoutResubscribeDestroysTheSubscription() throws Exception {
    subscribeAndRestart(ReconnectStrategy.ReconnectNoResubscribe);
    // Without resubscribing, the subscription is destroyed even though the session logs in again,
    // and no refill happens.
    assertTrue(rec.await("Destroyed"));
    assertTrue(rec.events.contains("LoggedIn:true"));
    assertFalse(rec.events.contains("ClearTable"));
  }

  @Test
  void timingInfoIsReported() throws Exception {
    login();
    // TimingInfo arrives by itself after login, with no request made.
    assertTrue(rec.await("TimingInfo"));
  }

  @Test
  void connectsThroughAnHttpProxy() throws Exception {
    // The relay listens on a free port and is closed by try-with-resources at the end of the test.
    try (ServerSocket proxy = new ServerSocket(0)) {
      new Thread(() -> relay(proxy)).start();
      // Only the proxy settings differ: the session still names the server's own address and
      // reaches it through the relay.
      ISession s = client.CreateSession("localhost:" + server.getPort(), ReconnectStrategy.ReconnectNoResubscribe, 0,
        new ProxySettings("localhost", proxy.getLocalPort()), rec);
      s.Connect();
      s.Login(new ClassicLogin("USERNAME", "PASSWORD"));
      ISnapshotRequester q = s.CreateSnapshotRequester();
      assertEquals(2, q.Query("Indices", 5).GetRows().size());

      // The answers to a query that timed out come late, while the next query waits
      hold = true;
      // Releases the relay after 1500 ms, so the Quotes query with limit 1 times out first.
      new Thread(() -> { try { Thread.sleep(1500); } catch (InterruptedException e) { } hold = false; }).start();
      assertEquals(Error.Timeout, assertThrows(SixpException.class, () -> q.Query("Quotes", 1)).getError());
      // The late Quotes answers must not be taken as this query's result: it still gets exactly
      // the two Indices rows.
      assertEquals(2, q.Query("Indices", 5).GetRows().size());
    }
  }

  /** A one-connection CONNECT relay */
  static void relay(ServerSocket proxy) {
    // Serves one client. It reads the CONNECT request line, skips headers up to the blank line,
    // opens the target and answers 200, then pipes both ways. An IOException anywhere ends the
    // relay silently.
    try (Socket in = proxy.accept()) {
      BufferedReader r = new BufferedReader(new InputStreamReader(in.getInputStream()));
      // The second word of the request line is host:port; for "CONNECT localhost:5000 HTTP/1.1"
      // this gives ["localhost", "5000"].
      String[] target = r.readLine().split(" ")[1].split(":");
      while (!r.readLine().isEmpty());
      try (Socket out = new Socket(target[0], Integer.parseInt(target[1]))) {
        // The 200 reply must go out before any relayed bytes, since the client reads it to learn
        // the tunnel is open.
        in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        // Server to client runs in a second thread and client to server on this one; the target
        // socket closes once the client side ends.
        new Thread(() -> pipe(out, in)).start();
        pipe(in, out);
      }
    } catch (IOException e) {
    }
  }

  /** While set, the relay keeps back what it reads */
  static volatile boolean hold;

  /**
   * Copies until end of stream or an error. After each read it waits while hold is set, then
   * writes, so held data is delivered late rather than lost; both directions share the one flag.
   */
  static void pipe(Socket from, Socket to) {
    try {
      byte[] buf = new byte[4096];
      for (int n; (n = from.getInputStream().read(buf)) > 0; to.getOutputStream().write(buf, 0, n))
        while (hold)
          Thread.sleep(10);
    } catch (IOException | InterruptedException e) {
    }
  }

  @Test
  void deadProxyFailsConnect() throws Exception {
    int port;
    // Binding and then closing a socket yields a port where nothing listens, so the proxy
    // connection is refused.
    try (ServerSocket dead = new ServerSocket(0)) {
      port = dead.getLocalPort();
    }
    ISession s = client.CreateSession("localhost:" + server.getPort(), ReconnectStrategy.ReconnectNoResubscribe, 0,
      new ProxySettings("localhost", port), rec);
    // Connect throws SixpExceptionProxy and also reports Error Proxy to the session listener.
    assertThrows(SixpExceptionProxy.class, () -> s.Connect());
    assertTrue(rec.events.contains("Error:Proxy"));
  }
}
