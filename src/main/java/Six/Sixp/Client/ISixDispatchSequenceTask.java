package Six.Sixp.Client;

/**
 * A task run in order on the session's dispatcher thread
 */
interface ISixDispatchSequenceTask {
  /** Event the task sets when done, handed in by SixDispatcher.addSequenceWait */
  void SetCompletionEvent(ManualResetEvent event);

  void WaitForCompletion();

  void ExecuteTask();
}
