package Six.Sixp.Client;

/**
 * Name and value type of a field
 */
public class FieldInfo {
  private String _name;
  private Class<?> _type;

  FieldInfo(String name, Class<?> type) {
    _name = name;
    _type = type;
  }

  public String GetName() {
    return _name;
  }

  /**
   * @return Class of the field's values: String, Long or Double
   */
  public Class<?> GetType() {
    return _type;
  }
}
