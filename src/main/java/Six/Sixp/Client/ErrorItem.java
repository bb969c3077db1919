/*
 * Pairs an error code with its message; both stay changeable through the setters, so one item can
 * be filled in after it is created.
 */
package Six.Sixp.Client;

/**
 * An error code with its message
 */
class ErrorItem {
  private Error _error;
  private String _errorMsg;

  ErrorItem(Error error, String errorMsg) {
    _error = error;
    _errorMsg = errorMsg;
  }

  Error GetError() {
    return _error;
  }

  String GetErrorMsg() {
    return _errorMsg;
  }

  void SetError(Error error) {
    _error = error;
  }

  void SetErrorMsg(String errorMsg) {
    _errorMsg = errorMsg;
  }
}
