package Six.Sixp.Client;

import java.util.Hashtable;

/**
 * The field sets a session has received, by field-set prl
 */
class FieldSets {
  private Hashtable<String, FieldInfoSet> _sets = new Hashtable<String, FieldInfoSet>();

  /**
   * @return The cached field set, or null
   */
  FieldInfoSet Get(String fsPrl) {
    return _sets.get(fsPrl);
  }

  void Add(String fsPrl, FieldInfoSet fieldSet) {
    _sets.put(fsPrl, fieldSet);
  }
}
