package Six.Sixp.Client;

import java.util.Vector;

/**
 * The strings a request has received, by number: a string value is sent once and then by its number.
 */
class EncodingDictionary {
  private Vector<String> _strings = new Vector<String>();

  /**
   * @return Number of the added string
   */
  int Add(String value) {
    _strings.add(value);
    return _strings.size() - 1;
  }

  String Get(int number) {
    return _strings.get(number);
  }
}
