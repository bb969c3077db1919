package Six.Sixp.Client;

/**
 * Address and port of an HTTP proxy to connect through
 */
public class ProxySettings {
  private String _address;
  private int _port;

  public ProxySettings(String address, int port) {
    _address = address;
    _port = port;
  }

  String getAddress() {
    return _address;
  }

  int getPort() {
    return _port;
  }
}
