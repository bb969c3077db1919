/*
 * One field value of a received record, with the FieldInfo whose type decided how Session decoded
 * it.
 */
package Six.Sixp.Client;

/**
 * A field's value in an update
 */
public class Field {
  private FieldInfo _fieldInfo;
  private Object _value;

  Field(FieldInfo fieldInfo, Object value) {
    _fieldInfo = fieldInfo;
    _value = value;
  }

  public FieldInfo GetFieldInfo() {
    return _fieldInfo;
  }

  public Object GetValue() {
    return _value;
  }
}
