package Six.Sixp.Client;

import java.util.Vector;

/**
 * The fields of a table, in the order the server numbers them
 */
public class FieldInfoSet extends Vector<FieldInfo> {
  private static final long serialVersionUID = 1L;
}
