package Six.Sixp.Client;

import java.util.Vector;

/**
 * The rows of a query with their field set
 */
public interface IRecordSet {
  FieldInfoSet GetFieldSet();

  Vector<Update> GetRows();
}
