package Six.Sixp.Client;

import java.util.Vector;

/**
 * A row or a change of a row: its record id, key and the fields sent
 */
public class Update {
  private long _recordId;
  private String _key;
  private Vector<Field> _fields;

  Update(long recordId, String key, Vector<Field> fields) {
    _recordId = recordId;
    _key = key;
    _fields = fields;
  }

  public long GetRecordId() {
    return _recordId;
  }

  public String GetKey() {
    return _key;
  }

  public Vector<Field> GetFields() {
    return _fields;
  }
}
