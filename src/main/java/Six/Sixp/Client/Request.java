/*
 * Sends one command over a session and routes the outcome either back to a blocked caller or to an
 * IRequestEventListener. A null prl makes a login request; any other prl makes a get or a
 * subscribe. For Table format, a cached field set is looked up first. On a cache miss a "#fs" get
 * is sent, and the main command goes out only when OnFieldsetReceived resumes the work. Execute
 * blocks on _executedDoneEvent until a Signal* call releases it, while ExecuteAsync returns at
 * once and errors reach the listener through dispatcher tasks. Disposal goes through Deinit,
 * started either by Dispose or by the session through DisposeFromSession.
 */
package Six.Sixp.Client;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Internal request handling. Not exposed outside the SDK.
 */
class Request implements IRequest {

  /**
   * Set in the constructor, but ExecutePart2 overwrites it with Get for every non-subscription
   * request, including one created as Login.
   */
  enum CmdType { None, Login, Get, Subscribe };
  
  /**
   * Dispatcher task that delivers OnError to the listener. Any exception from the listener is
   * swallowed, so the completion event is still set afterwards.
   */
  private class RequestOnErrorTask implements ISixDispatchSequenceTask {
    ManualResetEvent _completionEvent;
    IRequestEventListener _localEventHandler;
    IRequest _localRequest;
    Error _localErrorCode;
    String _localErrorMessage;
    
    public RequestOnErrorTask(IRequestEventListener eventHandler, IRequest request, Error errorCode, String errorMessage) {
      _localEventHandler = eventHandler;
      _localRequest = request;
      _localErrorCode = errorCode;
      _localErrorMessage = errorMessage;
    }
    public void SetCompletionEvent(ManualResetEvent event) {
      _completionEvent = event;
    }
    /**
     * Returns at once when no completion event was set; an exception from the wait is ignored.
     */
    public void WaitForCompletion() {
      if (_completionEvent != null) {
        try {
          _completionEvent.waitOne();
        }
        catch(Exception e) {
        }
      }
    }
    public void ExecuteTask() {
    try {
      if (_localEventHandler != null)
        _localEventHandler.OnError(_localRequest, _localErrorCode, _localErrorMessage);
    }
    catch(Exception e) {
    }
    // Set only after the handler has returned, so WaitForCompletion releases its waiter once the
    // listener is finished with the error.
    if (_completionEvent != null)
      _completionEvent.set();
    }
  }
  
  EncodingDictionary _dictionary = new EncodingDictionary();
  long _lastRecordId;
  private Session _sess;
  private IRequestEventListener _eventHandler;
  /**
   * Deinit waits on this during an external unsubscribe, and OnDestroyed sets it.
   */
  private ManualResetEvent _destroyedEvent;
  /**
   * Decides whether OnDestroyed or Deinit finishes teardown; only DisposeFromSession sets it to
   * true.
   */
  private boolean _fromSession;
  /**
   * Set by OnErrorWait and OnErrorAsync; nothing in this class sets it back to false, so Execute
   * and ExecuteAsync then do nothing.
   */
  private boolean _error;
  private FieldInfoSet _fieldSet;
  /**
   * True while the "#fs" field-set get is outstanding; OnFieldsetReceived clears it.
   */
  private boolean _isFieldSetGet;
  private boolean _isUnSubScribing;
  private boolean _isSubscription;
  private boolean _isSubScribed;
  private boolean _isDisposed;
  private AcceptFormat _format;
  private int _id;
  private String _prl;
  /**
   * Key for the session's field-set cache: the prl without its query part, except that a leading
   * ~sample="..." parameter is kept.
   */
  private String _fsPrl;
  private CmdType _cmd;
  private Hashtable<Long,String> _keys;
  private boolean _isDeleted;
  private Calendar _deleteTimestamp;
  private ManualResetEvent _executedDoneEvent = new ManualResetEvent(false);
  /**
   * Chooses whether Signal* calls release a blocked Execute (true) or go to the listener through
   * the dispatcher (false).
   */
  private boolean _executeSync;
  private ErrorItem _lastError;

  boolean getIsFieldSetGet() {
    return _isFieldSetGet;
  }
  
  boolean getIsSubscription() {
    return _isSubscription;
  }
  
  boolean getIsSubScribed() {
    return _isSubScribed;
  }
  
  void setIsSubScribed(boolean isSubscribed) {
    _isSubScribed = isSubscribed;
  }
  
  CmdType getCmd() {
    return _cmd;
  }
  
  Hashtable<Long, String> getKeys() {
    return _keys;
  }
  
  void SetLastRecId(long recId) {
    _lastRecordId = recId;
  }
  
  long GetLastRecId() {
    return _lastRecordId;
  }
  
  void SetIsDeleted(boolean isDeleted) {
    _isDeleted = isDeleted;
  }
  
  boolean GetIsDeleted() {
    
    return _isDeleted;
  }

  void SetDeleteTimestamp(Calendar deleteTimestamp) {
    _deleteTimestamp = deleteTimestamp;
  }
  
  Calendar GetDeleteTimestamp() {
    return _deleteTimestamp;
  }
  
  Request(Session sess, String prl, AcceptFormat format, boolean subscribe, IRequestEventListener eventHandler)
  throws SixpExceptionInvalidParameter {
    _error = false;
    _lastError = new ErrorItem(Error.NoError, "");
    _destroyedEvent = new ManualResetEvent(false);
    _isDisposed = false;
    // Subscriptions deliver rows, so any format other than Table is rejected before an id is taken
    // from the session.
    if (subscribe && format != AcceptFormat.Table)
      throw new SixpExceptionInvalidParameter("Only table format is valid on a subscription request");
    _isSubscription = subscribe;
    _isFieldSetGet = false;
    _sess = sess;
    _format = format;
    _id = _sess.getMessageIds().GetId();
    if (prl == null) {
      _cmd = CmdType.Login;
    } else {
      if (_isSubscription)
        _cmd = CmdType.Subscribe;
      else
        _cmd = CmdType.Get;
      // Strips a "sixp:" prefix and a ";text" or ";xml" suffix, for example "sixp:a/b;xml" becomes
      // "a/b".
      if (prl.startsWith("sixp:"))
        prl = prl.substring(5);
      if (prl.endsWith(";text"))
        prl = prl.substring(0, prl.length() - 5);
      if (prl.endsWith(";xml"))
        prl = prl.substring(0, prl.length() - 4);
      _prl = prl;
      
      // Split off the part in case we need fetch a fieldset
      int p = prl.indexOf('?');
      if (p == -1) {
        _fsPrl = prl;     
      }
      else {
        _fsPrl = prl.substring(0, p);
        // Example: "q?~sample=\"abc\"&x=1" gives _fsPrl "q?~sample=\"abc\"". Without a closing
        // quote, _fsPrl stays "q".
        String param = prl.substring(p).trim();
        if (param.startsWith("?~sample=\"")) {
          p = param.substring(11).indexOf("\"");
          if (p != -1) {
            _fsPrl = _fsPrl + param.substring(0, 11 +p + 1);
          }
        }
      }
    }
    _fieldSet = null;
    _keys = new Hashtable<Long, String>();
    _lastRecordId = 0L;
    _eventHandler = eventHandler;
    _isSubScribed = false;
    _isUnSubScribing = false;
    _isDeleted = false;
  }
  
  public boolean getIsInErrorState() {
    return _error;
  }
  
  public int getId() {
    return _id;
  }

  public FieldInfoSet getFieldSet() {
    return _fieldSet;
  }
  
  public String getPrl() {
    return _prl;
  }

  public String getFSPrl() {
    return _fsPrl;
  }

  public AcceptFormat getFormat() {
    return _format;
  }
  
  /**
   * Returns silently when the request is deleted or in error state. The error and the event are
   * reset before sending so that an earlier signal cannot release this wait. The wait has no
   * timeout and lasts until SignalDone or a Signal*Error call. Disconnected and Timeout are both
   * raised as SixpExceptionGeneral.
   */
  public void Execute() throws SixpException {
    if (_isDeleted) {
      return;
    }
    if (_error) {
      return;
    }
    _executeSync = true;
    _lastError.SetError(Error.NoError);
    _executedDoneEvent.reset();
    internalExecute();
    _executedDoneEvent.waitOne();
    if (_lastError.GetError() != Error.NoError) {
      switch(_lastError.GetError()) {
      case Connect:
        throw new SixpExceptionConnect(_lastError.GetErrorMsg());
      case Disconnected:
        throw new SixpExceptionGeneral(_lastError.GetErrorMsg());
      case General:
        throw new SixpExceptionGeneral(_lastError.GetErrorMsg());
      case InvalidParameter:
        throw new SixpExceptionInvalidParameter(_lastError.GetErrorMsg());
      case NotLoggedIn:
        throw new SixpExceptionNotLoggedIn(_lastError.GetErrorMsg());
      case Proxy:
        throw new SixpExceptionProxy(_lastError.GetErrorMsg());
      case Timeout:
        throw new SixpExceptionGeneral(_lastError.GetErrorMsg());
      default:
        throw new SixpException(_lastError.GetError(), _lastError.GetErrorMsg());
      }
    }
  }
  
  /**
   * With _executeSync false, a later error goes to the listener and puts the request into error
   * state, instead of being thrown.
   */
  public void ExecuteAsync() {
    if (_isDeleted) 
      return;
    if (_error) 
      return;
    _lastError.SetError(Error.NoError);
    _executeSync = false;
    internalExecute();
  }
  
  /**
   * In async mode nothing happens here, because completion is reported only through listener
   * callbacks.
   */
  public void SignalDone() {
    if (_executeSync) {
      _executedDoneEvent.set();
    }
  }
  
  /**
   * In sync mode the error is only recorded for Execute to throw, and _error is not set. In async
   * mode this queues the listener task with the dispatcher's addSequenceWait, whereas
   * SignalErrorAsync uses addSequence.
   */
  public void SignalErrorWait(Error error, String errMsg) {
    if (_executeSync) {
      _lastError.SetError(error);
      _lastError.SetErrorMsg(errMsg);
      _executedDoneEvent.set();
    } else
      OnErrorWait(error, errMsg);
  }
  
  public void SignalErrorAsync(Error error, String errMsg) {
  if (_executeSync) {
      _lastError.SetError(error);
      _lastError.SetErrorMsg(errMsg);
      _executedDoneEvent.set();
    } else
      OnErrorAsync(error, errMsg);
  }
  
  
  /**
   * Table format needs a field set. On a cache hit the listener is told and the main command is
   * sent at once. On a miss only the "#fs" get is sent, and the session's reply path continues
   * through OnFieldsetReceived. Other formats go straight to ExecutePart2.
   */
  public void internalExecute() {
    if (_format == AcceptFormat.Table) {
      _fieldSet = _sess.getFieldSets().Get(_fsPrl);
      if (_fieldSet == null) {
        _isFieldSetGet = true;
        if (_sess.getClient().GetIsDebugLoggingEnabled()) {
          _sess.getClient().Log(LogLevel.Debug, "Command - Req: ID:%d execute FS:%b SUB:%b %s",
            _id, _isFieldSetGet, _isSubscription, _fsPrl + "#fs");
        }        
        EncodingBuffer fbuf = new EncodingBuffer(10000);
        fbuf.AddInt(_id);
        fbuf.AddString(_fsPrl + "#fs");
        // The field-set fetch always asks for Table format, whatever _format is.
        fbuf.AddUInt64(AcceptFormat.Table.getOrdinal());
        fbuf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Get.getValue(), -1);
        try {
          _sess.ExecuteCommand(this, fbuf);
        }
        catch(IOException e) {
          _sess.getClient().Log(LogLevel.Error, "Command - Req: ID:%d execute FS:%b SUB:%b %s",
            _id, _isFieldSetGet, _isSubscription, _fsPrl + "#fs Exception:" + e.getMessage());
          // In sync mode this releases Execute, which then throws SixpExceptionGeneral.
          SignalErrorWait( Error.General, "Exception at execute FS get");
        }
        return;
      }
      if (_eventHandler != null)
        _eventHandler.OnFieldSetReceived(this, _fieldSet);
    }
    ExecutePart2();
  }
  
  
  /**
   * Builds the main command. A subscribe carries the id twice and always asks for Table format,
   * while a get carries the requested format.
   */
  private void ExecutePart2() {
    
    if (_sess.getClient().GetIsDebugLoggingEnabled()) {
      _sess.getClient().Log(LogLevel.Debug, "Command - Req: ID:%d execute FS:%b SUB:%b %s",
        _id, _isFieldSetGet, _isSubscription, _prl);
    }
    EncodingBuffer buf = new EncodingBuffer(10000);
    if (_isSubscription) {
      buf.AddInt(_id);
      buf.AddString(_prl);
      buf.AddInt(_id);
      buf.AddUInt64(AcceptFormat.Table.getOrdinal());
      buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Subscribe.getValue(), -1);
    }
    else {
      _cmd = CmdType.Get;
      buf.AddInt(_id);
      buf.AddString(_prl);
      buf.AddUInt64(_format.getOrdinal());
      buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Get.getValue(), -1);
    }
    try {
      _sess.ExecuteCommand(this, buf);
    }
    catch(IOException e) {
      _sess.getClient().Log(LogLevel.Error, "Command - Req: ID:%d execute FS:%b SUB:%b %s",
        _id, _isFieldSetGet, _isSubscription, _prl + "Exception:" + e.getMessage());  
      SignalErrorWait( Error.General, "Exception at execute get");
    }
  }
  
  //
  // Request unsubscription
  //
  void Unsubscribe() {
    // Sends only for a subscription that has been confirmed as subscribed and is not already
    // unsubscribing. Because an IOException is only logged, _isUnSubScribing stays true and later
    // calls return early.
    if (_isSubscription == false)
      return;
    if (_isUnSubScribing)
      return;
    if (!_isSubScribed)
      return;
    _isUnSubScribing = true;
    if (_sess.getClient().GetIsDebugLoggingEnabled())
      _sess.getClient().Log(LogLevel.Debug, "Command - Req: ID:%d execute unsubscribe %s", getId(), getPrl());
    EncodingBuffer buf = new EncodingBuffer(10000);
    buf.AddInt(getId());
    buf.AddInt(getId());
    buf.CreateHeader((byte)ProtocolFlag.SINGLE.getValue(), (byte)ClientCommand.Unsubscribe.getValue(), -1);
    try {
      _sess.ExecuteCommand(this, buf);
    }
    catch(IOException e) {
      _sess.getClient().Log(LogLevel.Error, "Exception at Command - Req: ID:%d execute unsubscribe %s ()", getId(), getPrl());
    }
  }
  
  
  /**
   * Clears both subscription flags, so Unsubscribe's guards allow a new unsubscribe once the
   * request is marked subscribed again.
   */
  void reset() {
    _isSubScribed = false;
    _isUnSubScribing = false;
  }
  
  void OnErrorWait(Error errorCode, String errorMessage) {
    try {
    // Set before queueing, so the request is in error state even if the dispatcher call throws.
    _error = true;
    _sess.getDispatcher().addSequenceWait(new RequestOnErrorTask(_eventHandler, this, errorCode, errorMessage), "Request.OnError");
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session.OnError: Escaped exception handled");
    }
  }
  
  void OnErrorAsync(Error errorCode, String errorMessage) {
  try {
    _error = true;
    _sess.getDispatcher().addSequence(new RequestOnErrorTask(_eventHandler, this, errorCode, errorMessage), "Request.OnError");
  }
  catch(Exception ex) {
    _sess.getClient().Log(LogLevel.Error, ex, "Session.OnError: Escaped exception handled");
  }
  }
  
  /**
   * Second half of a field-set fetch. If the listener throws here, the exception is logged and
   * ExecutePart2 is skipped, so the main command is not sent.
   */
  void OnFieldsetReceived(FieldInfoSet fieldSet) {
    try {
      _isFieldSetGet = false;
      _fieldSet = fieldSet;
      if (_eventHandler != null)
        _eventHandler.OnFieldSetReceived(this, _fieldSet);
      ExecutePart2();
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session.OnFieldsetReceived: Escaped exception handled");
    }
  }

  /**
   * These forwarders pass session callbacks to the listener and only log listener exceptions, so
   * they never propagate into the session.
   */
  void OnRecordUpdate(Vector<Update> updates) {
    try {
      if (_eventHandler != null)
        _eventHandler.OnRecordUpdate(this, updates);
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session.OnRecordUpdate: Escaped exception handled");
    }
  }
  
  void OnInitTable(int numRecords) {
    try {
      if (_eventHandler != null)
        _eventHandler.OnInitTable(this, numRecords);
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session.OnInitTable: Escaped exception handled");
    }
  }
  
  void OnTableFilled() {
    try {
      if (_eventHandler != null)
        _eventHandler.OnTableFilled(this);
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session.OnTableFilled: Escaped exception handled");
    }
  }
  
  void OnClearTable() {
    try {
      if (_eventHandler != null)
        _eventHandler.OnClearTable(this);
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session: Escaped exception handled");
    }
  }
  
  void OnText(String text) {
    try {
      if (_eventHandler != null)
        _eventHandler.OnText(this, text);
    }
    catch(Exception ex) {
      _sess.getClient().Log(LogLevel.Error, ex, "Session: Escaped exception handled");
    }
  }

  /**
   * For an external dispose this tells the listener and releases Deinit's wait on _destroyedEvent.
   * When disposal came from the session, teardown finishes here instead, and Deinit tells the
   * listener.
   */
  void OnDestroyed() {
    if (_fromSession == false) {
      if (_eventHandler != null)
        _eventHandler.OnDestroyed(this);
      _destroyedEvent.set();
    }
    else
      Deinit();
  }
  
  
  //
  // Discard this request from the session
  //
  private void Deinit() {
    // Guard that makes disposal run at most once, whichever path calls it first.
    if (_isDisposed)
      return;
    _isDisposed = true;
    if (!_fromSession) {
      // External dispose
      if (_isSubScribed) {
        // Reset before sending, so that only the OnDestroyed triggered by this unsubscribe can
        // release the wait below.
        _destroyedEvent.reset();
        Unsubscribe();
        if (_sess.getClient().GetIsDebugLoggingEnabled())
          _sess.getClient().Log(LogLevel.Debug, "Request.Deinit: Waiting for unsubscribe ok req %d.", getId());
        // Waits at most 3000 ms; on timeout teardown still continues. In this branch the listener
        // hears OnDestroyed only from OnDestroyed.
        if (!_destroyedEvent.waitOne(3000)) {
          if (_sess.getClient().GetIsDebugLoggingEnabled())
            _sess.getClient().Log(LogLevel.Debug, "Request.Deinit: Timeout on unsubscribe req %d.", getId());
        }
      }
      else {
        if (_eventHandler != null)
          _eventHandler.OnDestroyed(this);
      }
    }
    else {
      if (_eventHandler != null)
        _eventHandler.OnDestroyed(this);
    }
    // From here Execute and ExecuteAsync return early. The session reference is dropped last
    // because the debug log still needs it.
    _isDeleted = true;
    _deleteTimestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    _sess.DeleteRequest(_id);
    _keys.clear();
    _lastRecordId = 0;
    _eventHandler = null;
    if (_sess.getClient().GetIsDebugLoggingEnabled())
      _sess.getClient().Log(LogLevel.Debug, "Request.Deinit: Dispose req %d. Num Id in use %s", getId(), 
        _sess.getMessageIds().InUse());
    _sess = null;
  }
  
  /**
   * A subscribed request only sends the unsubscribe here. Because _fromSession is now true, Deinit
   * runs later, when OnDestroyed arrives.
   */
  void DisposeFromSession(boolean doUnSubscribe)  {
    _fromSession = true;
    if (doUnSubscribe) {
      if (_isSubScribed) 
        Unsubscribe();
      else
        Deinit();
    } else
      Deinit();
  }
  
  /**
   * {@inheritDoc}
   */
  public void Dispose() {
    Deinit();
  }
}
