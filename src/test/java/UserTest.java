/*
 * Runs User against a local test server with one valid table and one unknown table, then checks
 * after three seconds that update rates were still recorded despite the second request failing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * The test program against the stand-in server of stubs/.
 */
class UserTest {

  @Test
  void printsUpdateRatesAlsoWhenALaterPrlFails() throws Exception {
    StandInServer server = new StandInServer(0, "USERNAME", "PASSWORD", Path.of("stubs", "tables.txt"));
    try {
      User user = new User("User", "localhost:" + server.getPort(), new Vector<String>(List.of("Quotes", "Nothing")));
      user.Start();
      Thread.sleep(3000);
      assertTrue(user._prevNumUpdates > 0, "no update rate printed");
    } finally {
      server.close();
    }
  }
}
