/*
 * Drives one sixp session as a test program: Start creates a session through Client for a server
 * address, connects and logs in synchronously, then creates and executes a Table request for each
 * given prl. The same object is session listener, request listener and log handler, so both
 * library callbacks and its own messages end up on standard output, prefixed with the name and the
 * thread id. After a table is filled, record updates are counted and a rate is printed about every
 * two seconds. A request error starts the next prl taken off the list.
 */
import Six.Sixp.Client.AcceptFormat;
import Six.Sixp.Client.ClassicLogin;
import Six.Sixp.Client.Client;
import Six.Sixp.Client.Field;
import Six.Sixp.Client.FieldInfoSet;
import Six.Sixp.Client.IClientLogging;
import Six.Sixp.Client.IRequest;
import Six.Sixp.Client.IRequestEventListener;
import Six.Sixp.Client.ISession;
import Six.Sixp.Client.ISessionEventListener;
import Six.Sixp.Client.LogLevel;
import Six.Sixp.Client.ReconnectStrategy;
import Six.Sixp.Client.SixpException;
import Six.Sixp.Client.SixpExceptionGeneral;
import Six.Sixp.Client.SixpExceptionInvalidParameter;
import Six.Sixp.Client.SixpServerSettings;
import Six.Sixp.Client.Update;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

public class User implements ISessionEventListener, IClientLogging, IRequestEventListener {

	/**
	 * Created in Start; handleNewsUpdates and OnError use it to create further requests, so they
	 * rely on Start having succeeded.
	 */
	ISession _sess;
	/**
	 * Start sets this to true before Connect, so OnConnected leaves login to Start instead of
	 * calling LoginAsync.
	 */
	private boolean _sync;

	private Vector<String> _prls;	
	/**
	 * Gates the rate counting in handleQuotesUpdate; OnTableFilled sets it and OnConnected clears
	 * it.
	 */
	boolean _startLogging;
	long _numUpdates;
	long _prevNumUpdates;
	/**
	 * Start of the current measuring window; Start sets it before the first request so
	 * handleQuotesUpdate always has a value to subtract.
	 */
	Date _prevDate;
	/**
	 * Prints rates with at most two decimals, e.g. 1.234 gives "1.23" and 3.0 gives "3".
	 */
	DecimalFormat _df = new DecimalFormat("#.##");
	
	String _name;
	String _server;
	
	public User(String name, String server, Vector<String> prls) {		
		_name = name;
		_numUpdates = 0;
		_startLogging = false;
		_prls=prls;
		_server=server;
		}
	
	/** Starts one User: the server address, then the prls to subscribe
	 */
	public static void main(String[] args) {
		// args[0] is the address and the rest are prls; the sublist is copied into a Vector so
		// OnError can remove entries. With no arguments args[0] throws
		// ArrayIndexOutOfBoundsException.
		new User("User", args[0], new Vector<String>(java.util.Arrays.asList(args).subList(1, args.length))).Start();
	}
	
	public void Start() {		
				
			// Because this object is the log handler and getIsDebugLoggingEnabled returns true,
			// Client's debug lines such as "CreateSession: numsess" arrive at OnLogMessage.
			Client c = new Client();
			
			c.SetLogging(this);
			_sess = null;	
			try {
				// Create a sixp session
				_sess = c.CreateSession(_server, ReconnectStrategy.ReconnectResubscribe, 5,null, this);	
				_sess.setApplicationName(_name + ":Testprog in api projekt.");
				
			} catch (SixpExceptionInvalidParameter e) {
				System.out.println(_name + ":Exception (" + e.getError() + ") " + e.getMessage());
				return;
			} catch (SixpExceptionGeneral ee) {
				System.out.println(_name + ":Exception (" + ee.getError() + ") " + ee.getMessage());
				return;
			}
			
			
			try {
				// Test with synchronous connecting
				_sync = true;
				// Connect must come before Login; a SixpException from either, or from any request
				// below, jumps to the catch and skips the remaining prls.
				_sess.Connect();
				_sess.Login(new ClassicLogin("USERNAME", "PASSWORD" ));
				
				_prevDate = new Date();
				for(int i=0; i<_prls.size();i++) {

					String prl = _prls.get(i);
					IRequest r = _sess.CreateRequest(prl, AcceptFormat.Table,true, this);
					
					System.out.println(_name + ":********* Executing " + prl);

					// CreateRequest may return null, in which case the prl is reported as executed
					// without running.
					if(r != null) {
						r.Execute();
					}
					System.out.println(_name + ":********* Executed " + prl);
				}
				System.out.println(_name + ":******************** F\u00c4RDIG *****************************");

						
			} catch (SixpException e) {
				System.out.println(_name + ":Exception (" + e.getError() + ") " + e.getMessage());
			}
	}

	// Error from the session
	@Override
	public void OnError(ISession session, SixpServerSettings server, Six.Sixp.Client.Error errorCode, String errorMessage) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") Test.OnError errorcode:"+errorCode+" msg:"+errorMessage); 			
	}

	// Establishing connection
	@Override
	public void OnConnecting(ISession session, SixpServerSettings server, boolean reconnecting) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnConnecting"); 			
	}

	// Connected
	@Override
	public void OnConnected(ISession session, SixpServerSettings server, boolean reconnected) {
		// Runs on every connection, reconnects included, so counting restarts from zero and waits
		// for the next OnTableFilled.
		_numUpdates = 0;
		_prevNumUpdates = 0;
		_startLogging = false;
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnConnected reconnected=" + reconnected); 
			
		// Only the first connection in asynchronous mode logs in here.
		if (!_sync && !reconnected) {				
			try {
				session.LoginAsync(new ClassicLogin("USERNAME", "PASSWORD" ));
			} catch (Exception e) {
				OnLogMessage(LogLevel.Error, _name + ":Error logging in: " + e.getMessage());
			}
		}
	}

	// Disconnected
	@Override
	public void OnDisconnected(ISession session, boolean unexpected) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnDisconnected unexpected=" + unexpected); 			
	}

	// Logged in
	@Override
	public void OnLoggedIn(ISession session, boolean reconnected) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnLoggedin reconnected=" + reconnected); 			
			
		// If reconnected we do nothing. Session will be resubscribed automatically.
		if (reconnected)
			return;
	}

	// Logged out
	@Override
	public void OnLoggedOut(ISession session, SixpServerSettings server, Six.Sixp.Client.Error errorCode, String errorMessage) {
	}

	// Timing info data.
	@Override
	public void OnTimingInfo(ISession session, long pingTurnaroundTime, long estimatedDelayTime, long queueSize) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "OnTimingInfo: pingTurnaroundTime:" + pingTurnaroundTime + " estimatedDelayTime:" + estimatedDelayTime + " queueSize:" + queueSize);	
	}

	// Logging from the sixp library.
	@Override
	public void OnLogMessage(LogLevel level, String text) {
		System.out.println(_name + ":(" + Thread.currentThread().getId() + ") " + new Date().toString() + ": " + text);
	}

	// Logging from the sixp library.
	@Override
	public void OnLogMessage(LogLevel level, String text, Exception ex) {
		System.out.println(_name + ":(" + Thread.currentThread().getId() + ") " + new Date().toString() + ": Exception occurred: " + text + "(" + ex.getMessage() + ")");
	}

	// Logging from the sixp library.
	@Override
	public boolean getIsDebugLoggingEnabled() {
		// Returning true makes Client format and forward every debug message.
		return true;
	}

	// Requests
	@Override
	public void OnInitTable(IRequest request, int numRecords) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnInitTable " + numRecords);			
	}

	// Requests
	@Override
	public void OnTableFilled(IRequest request) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnTableFilled for prl:" + request.getPrl());			
		// Stays true until the next OnConnected, so every later update batch is counted.
		_startLogging=true;
	}

	// Requests
 	private void handleNewsUpdates(IRequest request, Vector<Update> updates) {
	
		// Builds one line per update from record id, key and all fields; a field named Text has
		// its value used as a prl and fetched asynchronously as Xml, its result arriving in
		// OnText.
		for (Update u: updates) {			
			StringBuilder sb = new StringBuilder();
			sb.append("r:" + u.GetRecordId() + " k:" + u.GetKey() + " ");			
			boolean first = true;
			
			for (Six.Sixp.Client.Field f: u.GetFields()) {		
				String name = f.GetFieldInfo().GetName();
				if (name.equals("Text")) {
					String prl = (String)f.GetValue();
					try {
						IRequest r = _sess.CreateRequest(prl, AcceptFormat.Xml, false, this);
						r.ExecuteAsync();
					} catch (Exception e) {
						OnLogMessage(LogLevel.Error, _name + ":Test.OnRecordUpdate. Tried to fetch new. Exception at creating request: " + e.getMessage());
					}
					
				}
				// Runs for the Text field as well, so it is printed whether or not its request
				// could be created.
				sb.append(name + "=" + f.GetValue().toString() + " ");
			}
			System.out.println(sb.toString());			
		}
	}
	
	private void handleQuotesUpdate(IRequest request, Vector<Update> updates) {
		if (_startLogging) {
			_numUpdates += updates.size();
			Date tmp = new Date();
			// Elapsed milliseconds turned into seconds.
			double diff = (tmp.getTime() - _prevDate.getTime()) / 1000d;
			
			// Example: _numUpdates 1500, _prevNumUpdates 500, diff 2.5 gives 400 per second,
			// printed as "400"; below two seconds the window keeps growing and nothing is printed.
			if (diff >= 2d) {
				_prevDate = tmp;
				double perSec = (_numUpdates - _prevNumUpdates) / diff;
				
				System.out.println(_name + ":Number of updates: " + _numUpdates + " . Num per second:" + _df.format(perSec));
				_prevNumUpdates = _numUpdates;
			}
		}
	}

	@Override
	public void OnRecordUpdate(IRequest request, Vector<Update> updates) {		
		// Each batch goes only to the rate counter.
		handleQuotesUpdate(request, updates);
	}

	// Requests
	@Override
	public void OnClearTable(IRequest request) {
	}

	// Requests
	@Override
	public void OnError(IRequest request, Six.Sixp.Client.Error errorCode, String errorMessage) {
		OnLogMessage(LogLevel.Debug, _name + ":(" + Thread.currentThread().getId() + ") " + "IRequestEventListener.OnError: (" +  errorCode + ") " + errorMessage);
		
		// Each error takes the head of the list and starts it asynchronously, so the chain ends
		// once the list is empty or creation fails.
		if (_prls.size() > 0) {
			String prl = _prls.firstElement();
			_prls.remove(0);
			
			try {
				IRequest r = _sess.CreateRequest(prl, AcceptFormat.Table,true, this);
				// A null request ends this chain step without executing anything.
				if (r == null)
					return;
								
				r.ExecuteAsync();
				
			} catch (Exception e) {		
				OnLogMessage(LogLevel.Error, _name + ":(" + Thread.currentThread().getId() + ") " + "Test.OnError. Execption creating Request for prl:" + prl);
				return;
			}
		}
	}

	// Requests
	@Override
	public void OnFieldSetReceived(IRequest request, FieldInfoSet fieldSet) {
		System.out.println(fieldSet.size());
		
	}

	// Requests
	@Override
	public void OnText(IRequest request, String text) {
		// The text is already in the parameter, so disposing the request first does not affect the
		// print below.
		request.Dispose();
		
		System.out.println(_name + ":---------------------------------------------------------------------\n" + text + "\n---------------------------------------------------------------------\n");
	}

	// Requests
	@Override
	public void OnDestroyed(IRequest request) {
	}	
}
