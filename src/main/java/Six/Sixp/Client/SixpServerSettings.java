package Six.Sixp.Client;

/**
 * Internal holder of server settings like address, port and service
*/
public class SixpServerSettings
{
  private String _service;
  private String _address;
  private int _port;
    
  public SixpServerSettings() {
  }
  
  /**
   * Accepts at most one '@', and exactly one ':' in the part after it. Example: "svc@host:9000"
   * gives service "svc", address "host", port 9000. The service is trimmed and limited to 30
   * characters.
   */
  private void parseAddress(String address) throws SixpExceptionInvalidParameter {
    String []parts = address.split("@");
    String []adrParts = null;
    if (parts.length > 2) {
      throw new SixpExceptionInvalidParameter("Invalid address");
    }
    if (parts.length == 2) {
      _service = parts[0].trim();
      if (_service.length() > 30)
        throw new SixpExceptionInvalidParameter("Service name too long");
      adrParts = parts[1].split(":");
    } else {
      _service = "";
      adrParts = address.split(":");
    }
    if (adrParts.length != 2) {
      throw new SixpExceptionInvalidParameter("Invalid address");
    }
    _address = adrParts[0].trim();
    try {
      _port = Integer.parseInt(adrParts[1].trim());
    } catch (NumberFormatException e) {
      throw new SixpExceptionInvalidParameter("Invalid address");
    }
    if (_address == null || _address.equals(""))
      throw new SixpExceptionInvalidParameter("Address is null or empty");
    // Only port 0 is rejected, and the range is not otherwise checked.
    if (_port == 0)
      throw new SixpExceptionInvalidParameter("Port is 0");    
  }
  
  /** 
   * The address format is:
   *  [service@]dnsname:portnr, or
   *  [service@]nnn.nnn.nnn.nnn:portnr
   *  
   * @param address
   * @throws SixpExceptionInvalidParameter on invalid address format
   */
  public SixpServerSettings(String address) throws SixpExceptionInvalidParameter {
    parseAddress(address);
  }
  
  public SixpServerSettings(String address, int port) throws SixpExceptionInvalidParameter {
    _service = "";
    _address = address;
    _port = port;
    if (_address == null || _address.equals(""))
      throw new SixpExceptionInvalidParameter("Address is null or empty");
    if (_port == 0)
      throw new SixpExceptionInvalidParameter("Port is 0");    
  }

  public SixpServerSettings(String service, String address, int port) throws SixpExceptionInvalidParameter {
    _service = service;
    _address = address;
    _port = port;
    // A null service passes, since only its length is checked.
    if (_service != null && _service.length() > 30)
      throw new SixpExceptionInvalidParameter("Service name too long");
    if (_address == null || _address.equals(""))
      throw new SixpExceptionInvalidParameter("Address is null or empty");
    if (_port == 0)
      throw new SixpExceptionInvalidParameter("Port is 0");    
  }

  /**
   * The setters store values without the checks the constructors apply.
   */
  public void setService(String service) {
    _service = service;
  }

  public void setAddress(String address) {
    _address = address;
  }

  public void setPort(int port) {
    _port = port;
  }
  
  /**
   * @param address is a string in the format [service@]dnsname:port
   * @throws SixpExceptionInvalidParameter Invalid address
   */
  public void setAddressAndPort(String address) throws SixpExceptionInvalidParameter {
    parseAddress(address);
  }

  String getService() {
    return _service; 
  }

  String getAddress() {
    return _address;
  }
    
  int getPort() {
    return _port;
  }
}
