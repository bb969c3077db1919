/*
 * Holds the user name and password that Session sends at login and again after a reconnect.
 */
package Six.Sixp.Client;

/**
 * Login with user name and password
 */
public class ClassicLogin {
  private String _user;
  private String _password;

  public ClassicLogin(String user, String password) {
    _user = user;
    _password = password;
  }

  String getUser() {
    return _user;
  }

  String getPassword() {
    return _password;
  }
}
