/*
 * Turns the callback-driven request into blocking snapshot queries. Each query creates a
 * non-subscribing Request with this object as listener and starts it with ExecuteAsync. It then
 * waits on _stop until OnTableFilled, OnText or OnError sets it, or until the timeout. Table
 * queries build a RecordSet when the field set arrives and add rows only between OnInitTable and
 * OnTableFilled. Text queries just keep the text from OnText.
 */
package Six.Sixp.Client;

import java.util.Vector;

/**
 * Internal object implementing the snapshot request.
 */
class SnapshotRequester implements ISnapshotRequester, IRequestEventListener {

  /**
   * All result fields are shared by every query, which is why both query methods hold _lock.
   */
  ISession _session;
  ManualResetEvent _stop;
  Object _lock = new Object();
  RecordSet _rs;
  String _text;
  ErrorItem _lastErr;
  /**
   * True only between OnInitTable and OnTableFilled; record updates outside that window are
   * ignored.
   */
  boolean _initTable;
  boolean _textQuery;
  int _numRecords;
  
  SnapshotRequester(ISession session) {
    _session = session;
    _stop = new ManualResetEvent(false);
    _textQuery = false;
    _text = null;
    _rs = null;
    _numRecords = 0;
  }
  
  /**
   * Timeout is in seconds. _lock allows one query at a time because all queries share the result
   * fields. Returns once OnTableFilled or OnError fires. The record set stays null if no field set
   * arrived. A request that times out is disposed, so its late answers reach no later query.
   */
  public IRecordSet Query(String prl, int timeout) throws SixpExceptionInvalidParameter, 
    SixpExceptionNotLoggedIn, SixpException {
    if (timeout <= 0)
      throw new SixpExceptionInvalidParameter("Invalid timeout");
    if (prl == null || prl.equals(""))
      throw new SixpExceptionInvalidParameter("Invalid prl");
    synchronized(_lock) {
      _textQuery = false;
      _stop.reset();
      _rs = null;
      _lastErr = null;
      IRequest rq = _session.CreateRequest(prl, AcceptFormat.Table, false, this);
      rq.ExecuteAsync();
      // The timeout is converted to milliseconds, for example 5 gives 5000.
      if (!_stop.waitOne(timeout * 1000)) {
        rq.Dispose();
        throw new SixpException(Error.Timeout, "Timeout");
      }
      if (_lastErr != null)
        throw new SixpException(_lastErr.GetError(), _lastErr.GetErrorMsg());
      return _rs;
    }
  }

  /**
   * Works like Query but accepts only Text or Xml format, and returns whatever OnText delivered.
   */
  public String QueryText(String prl, int timeout, AcceptFormat format) throws SixpExceptionInvalidParameter, 
    SixpExceptionNotLoggedIn, SixpException {
    if (timeout <= 0)
      throw new SixpExceptionInvalidParameter("Invalid timeout");
    if (prl == null || prl.equals(""))
      throw new SixpExceptionInvalidParameter("Invalid prl");
    if (format != AcceptFormat.Text && format != AcceptFormat.Xml)
      throw new SixpExceptionInvalidParameter("Invalid format");
    synchronized(_lock) {
      _textQuery = true;
      _stop.reset();
      _text = null;
      _lastErr = null;
      IRequest rq = _session.CreateRequest(prl, format, false, this);
      rq.ExecuteAsync();
      if (!_stop.waitOne(timeout * 1000)) {
        rq.Dispose();
        throw new SixpException(Error.Timeout, "Timeout");
      }
      if (_lastErr != null)
        throw new SixpException(_lastErr.GetError(), _lastErr.GetErrorMsg());
      return _text;
    }
  }
  
  @Override
  public void OnInitTable(IRequest request, int numRecords) {
    _initTable = true;
    _numRecords = numRecords;
  }

  @Override
  public void OnTableFilled(IRequest request) {
    _initTable = false;
    _stop.set();
  }

  @Override
  public void OnRecordUpdate(IRequest request, Vector<Update> updates) {
    // Updates arriving before OnInitTable or after OnTableFilled are dropped. Rows are also
    // dropped while no RecordSet exists.
    if (!_initTable)
      return;
    for(Update u:updates) {
      if (_rs != null)
        _rs.AddRow(u);
    }
  }

  @Override
  public void OnClearTable(IRequest request) {
  }

  @Override
  public void OnError(IRequest request, Error errorCode, String errorMessage) {
    _lastErr = new ErrorItem(errorCode, errorMessage);
    _stop.set();
  }

  @Override
  public void OnFieldSetReceived(IRequest request, FieldInfoSet fieldSet) {
    // Text queries build no record set, so _rs keeps the null it was reset to.
    if (_textQuery) {
      return;
    }
    // Sized from _numRecords, which holds the count from the most recent OnInitTable at the moment
    // the field set arrives.
    _rs = new RecordSet(fieldSet, _numRecords);
  }

  @Override
  public void OnText(IRequest request, String text) {
    _text = text;
    _stop.set();
  }

  @Override
  public void OnDestroyed(IRequest request) {
  }
}
