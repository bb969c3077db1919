package Six.Sixp.Client;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One thread that runs the session's tasks in the order they were added
 */
class SixDispatcher implements Runnable {
  private Client _client;
  private LinkedBlockingQueue<Object[]> _tasks = new LinkedBlockingQueue<Object[]>();
  private Thread _thread;

  SixDispatcher(Client client) {
    _client = client;
    _thread = new Thread(this, "SixDispatcher");
    _thread.setDaemon(true);
    _thread.start();
  }

  void addSequence(ISixDispatchSequenceTask task, String name) {
    _tasks.add(new Object[] { task, name });
  }

  /**
   * Waits until the task has run. On the dispatcher's own thread the task runs at once.
   */
  void addSequenceWait(ISixDispatchSequenceTask task, String name) {
    if (Thread.currentThread() == _thread) {
      task.ExecuteTask();
      return;
    }
    task.SetCompletionEvent(new ManualResetEvent(false));
    addSequence(task, name);
    task.WaitForCompletion();
  }

  public void run() {
    try {
      while (true) {
        Object[] t = _tasks.take();
        try {
          ((ISixDispatchSequenceTask)t[0]).ExecuteTask();
        }
        catch (RuntimeException ex) {
          _client.Log(LogLevel.Error, ex, "SixDispatcher: task %s failed", t[1]);
        }
      }
    }
    catch (InterruptedException e) {
      // Stopped by Dispose
    }
  }

  void Dispose() {
    _thread.interrupt();
  }
}
