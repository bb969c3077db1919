package Six.Sixp.Client;

/**
 * An event that stays signalled from set until reset. Waiting threads are released by set; an
 * interrupted wait returns false with the interrupt flag kept.
 */
class ManualResetEvent {
  private boolean _signalled;

  ManualResetEvent(boolean signalled) {
    _signalled = signalled;
  }

  synchronized void set() {
    _signalled = true;
    notifyAll();
  }

  synchronized void reset() {
    _signalled = false;
  }

  synchronized boolean waitOne() {
    return waitOne(0);
  }

  /**
   * @param ms Longest wait in milliseconds, 0 waits without limit
   * @return true when signalled, false on timeout
   */
  synchronized boolean waitOne(long ms) {
    long end = System.currentTimeMillis() + ms;
    try {
      while (!_signalled) {
        long left = end - System.currentTimeMillis();
        if (ms > 0 && left <= 0)
          return false;
        wait(ms > 0 ? left : 0);
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
    return true;
  }
}
