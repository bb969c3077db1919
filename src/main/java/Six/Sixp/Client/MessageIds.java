package Six.Sixp.Client;

import java.util.HashSet;

/**
 * The request ids of a session that are in use
 */
class MessageIds {
  private HashSet<Integer> _inUse = new HashSet<Integer>();
  private int _next = 0;

  /**
   * @return The next id that is not in use
   */
  synchronized int GetId() {
    do {
      _next = (_next == Integer.MAX_VALUE) ? 1 : _next + 1;
    } while (_inUse.contains(_next));
    _inUse.add(_next);
    return _next;
  }

  synchronized void Free(int id) {
    _inUse.remove(id);
  }

  synchronized int InUse() {
    return _inUse.size();
  }
}
