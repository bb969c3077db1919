package Six.Sixp.Client;

import java.util.Vector;

/**
 * Receives the results of a request
 */
public interface IRequestEventListener {
  /** A table of numRecords rows follows */
  void OnInitTable(IRequest request, int numRecords);

  /** All rows of the table were sent */
  void OnTableFilled(IRequest request);

  void OnRecordUpdate(IRequest request, Vector<Update> updates);

  /** The table is sent again from the start */
  void OnClearTable(IRequest request);

  void OnError(IRequest request, Error errorCode, String errorMessage);

  void OnFieldSetReceived(IRequest request, FieldInfoSet fieldSet);

  /** Result of a request in Text or Xml form */
  void OnText(IRequest request, String text);

  void OnDestroyed(IRequest request);
}
