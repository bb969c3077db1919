/*
 * Collects the rows of a snapshot query, in arrival order, together with their field set.
 */
package Six.Sixp.Client;

import java.util.Vector;

/**
 * Rows collected by the snapshot requester
 */
class RecordSet implements IRecordSet {
  private FieldInfoSet _fieldSet;
  private Vector<Update> _rows;

  RecordSet(FieldInfoSet fieldSet, int capacity) {
    _fieldSet = fieldSet;
    // A capacity below 10 is raised to 10, so a zero or negative row count still builds a vector.
    _rows = new Vector<Update>(Math.max(capacity, 10));
  }

  void AddRow(Update row) {
    _rows.add(row);
  }

  public FieldInfoSet GetFieldSet() {
    return _fieldSet;
  }

  public Vector<Update> GetRows() {
    return _rows;
  }
}
