/*
 * Checks that SixpServerSettings splits "service@address:port" strings and rejects malformed ones,
 * and that Client.CreateSession refuses bad server lists without keeping a session.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The address rules of SixpServerSettings and the checks of Client.CreateSession.
 */
class AddressTest {

  @Test
  void serverSettingsParseAndRejectAddresses() throws Exception {
    // Spaces around the parts are trimmed, giving service svc, address host and port 9000.
    SixpServerSettings s = new SixpServerSettings(" svc @ host : 9000");
    assertEquals("svc", s.getService());
    assertEquals("host", s.getAddress());
    assertEquals(9000, s.getPort());
    assertEquals("", new SixpServerSettings("host:1").getService());
    // Rejected: two @ signs, no port, two colons, a blank address, port 0, a non-numeric port and
    // a 31-character service.
    for (String bad : new String[] { "a@b@host:1", "host", "host:1:2", " :1", "host:0", "host:abc", "0123456789012345678901234567890@host:1" })
      assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings(bad), bad);
    assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings("", 1));
    assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings(null, "host", 0));
  }

  @Test
  void createSessionChecksItsServers() throws Exception {
    Client c = new Client();
    assertThrows(SixpExceptionInvalidParameter.class, () -> c.CreateSession("", null));
    assertThrows(SixpExceptionInvalidParameter.class, () -> c.CreateSession("host:1,,host:2", null));
    SixpServerSettings s = new SixpServerSettings("host", 1);
    // Port 0 set after construction is only caught when the settings reach CreateSession.
    s.setPort(0);
    assertThrows(SixpExceptionInvalidParameter.class, () -> c.CreateSession(s, null));
    Vector<SixpServerSettings> list = new Vector<SixpServerSettings>();
    list.add(new SixpServerSettings("host", 1));
    list.add(s);
    assertThrows(SixpExceptionInvalidParameter.class, () -> c.CreateSession(list, ReconnectStrategy.ReconnectNoResubscribe, 0, null, null));
    // None of the failed calls keeps a session; the valid comma list then adds exactly one.
    assertEquals(0, c.GetSessions().size());
    c.CreateSession("host:1,host:2", null);
    assertEquals(1, c.GetSessions().size());
    c.Dispose();
  }
}
