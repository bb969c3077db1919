package Six.Sixp.Client;

import java.util.Vector;

/**
 * Represents a sixp client
 */
public class Client {

	/** Vector of sessions
	 */
	private Vector<Session> _sessions;
	
	/** Vector of sessions
	 * @return Vector of sessions
	 */
	Vector<Session> GetSessions() {
		// Returns the live vector, not a copy. Callers iterating it should lock it as this class
		// does.
		return _sessions;
	}
	
	/** Event listener for log handler
	 */
	private IClientLogging _loghandler;
	
	/**
	 * Constructor
	 */
	public Client() {
		// Initial capacity only; the vector grows as sessions are added.
		_sessions = new Vector<Session>(10);
		_loghandler = null;
	}

	/** Set an event listener for the client
	 * @param clientLogging Event listener for the client
	 */
	public void SetLogging(IClientLogging clientLogging) {
		_loghandler = clientLogging;
	}
	
	/** Event listener for the client. Contains methods for logging etc.
	 * @return clientLogging
	 */
	public IClientLogging GetLogHandler() {
		return _loghandler;
	}
	
	/**
	 * Get whether _loghandler is set and debug logging is enabled.
	 * @return true if _loghandler is set and debug logging is enabled
	 */
	boolean GetIsDebugLoggingEnabled() {
		// False when no handler is set. Callers check this to skip formatting debug messages.
		return (_loghandler != null && _loghandler.getIsDebugLoggingEnabled());
	}

	/**
	 * Writes message to log handler
	 * @param level LogLevel
	 * @param msgFormat Message format
	 * @param params Parameters to format
	 */
	void Log(LogLevel level, String msgFormat, Object ... params) {
		// Any exception from formatting or from the handler is caught and the raw format is
		// printed instead, so logging never throws to the caller.
		try {
			if (_loghandler != null)
				_loghandler.OnLogMessage(level, String.format(msgFormat, params));
		}
		catch (Exception ex) {
			System.out.println(msgFormat);
			System.out.println(ex);
		}
	}
	
	/**
	 * Writes message to log handler
	 * @param level LogLevel
	 * @param ex Exception object
	 * @param msgFormat Message format
	 * @param params Parameters to format
	 */
	void Log(LogLevel level, Exception ex, String msgFormat, Object ... params) {
		// With no handler nothing is printed. If the handler throws, both the logged and the new
		// exception go to stdout.
		if (_loghandler != null) {
			try {
				_loghandler.OnLogMessage(level, String.format(msgFormat, params), ex);
			}
			catch (Exception e) {
				System.out.println(ex);
				System.out.println(e);
			}
		}
	}
	
	/**
	 * Parse a list of addresses into a vector of SixpServerSettings objects.
	 * @param address Comma-separated list of addresses to parse
	 * @return Vector of SixpServerSettings objects for the passed addresses
	 * @throws SixpExceptionInvalidParameter Passed parameters are not valid
	 */
	private Vector<SixpServerSettings> parseAddress(String address) throws SixpExceptionInvalidParameter {
		// Plain comma split with no trimming: "h1:1, h2:2" passes " h2:2" on. "a,,b" yields an
		// empty entry, while trailing commas are dropped.
		Vector<SixpServerSettings> ss = new Vector<SixpServerSettings>(10);
		String[] adresses = address.split(",");
		for (String a : adresses) {
			SixpServerSettings s = new SixpServerSettings(a);
			ss.add(s);
		}
		return ss;
	}
	
	/**
	 * Creates a sixp session to a server. The session is in disconnected state and must be explicitly Connect()-ed.
	 * Multiple CreateSession() calls will result in multiple sessions ready to be connected. 
	 * @param address SixpServer addresses to connect in the format host1:port1,...
	 * @param eventHandler Event handler for session
	 * @return The ISession interface
	 * @throws SixpExceptionInvalidParameter Passed parameters are not valid
	 */
	public ISession CreateSession(String address, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral {
		// Short overloads use ReconnectNoResubscribe, interval 0 and no proxy.
		return CreateSession(address, ReconnectStrategy.ReconnectNoResubscribe, 0, null, eventHandler);
	}

	/**
	 * Creates a sixp session to a server. The session is in disconnected state and must be explicitly Connect()-ed.
	 * Multiple CreateSession() calls will result in multiple sessions ready to be connected. 
	 * @param server SixpServerSettings server object
	 * @param eventHandler Event handler for session
	 * @return The ISession interface
	 * @throws SixpExceptionInvalidParameter Passed parameters are not valid
	 */
	public ISession CreateSession(SixpServerSettings server, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral {
		return CreateSession(server, ReconnectStrategy.ReconnectNoResubscribe, 0, null, eventHandler);
	}
	
	/**
	 * Creates a sixp session to a server. The session is in disconnected state and must be explicitly Connect()-ed.
	 * Multiple CreateSession() calls will result in multiple sessions ready to be connected. 
	 * @param address SixpServer addresses to connect in the format host1:port1,...
	 * @param reconnectStrategy Reconnect strategy
	 * @param reconnectInterval Reconnect interval
	 * @param proxy Proxy settings
	 * @param eventHandler Event handler for session
	 * @return The ISession interface
	 * @throws SixpExceptionInvalidParameter Passed parameters are not valid
	 */
	public ISession CreateSession(String address, ReconnectStrategy reconnectStrategy, int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral {

		// Only the whole string is checked here. Each entry is handled by the SixpServerSettings
		// constructor.
		if (address == null || address.equals(""))
			throw new SixpExceptionInvalidParameter("Address is null or empty");
		
		// Parse address
		Vector<SixpServerSettings> srvs = parseAddress(address);		
		Session s = new Session(this);
		s.Init(srvs, reconnectStrategy, reconnectInterval, proxy, eventHandler);
		
		// Locking _sessions keeps the add and the logged count consistent; every add and remove
		// takes this lock.
		synchronized (_sessions) {
			_sessions.add(s);
			if (this.GetIsDebugLoggingEnabled())
				this.Log(LogLevel.Debug, "CreateSession: numsess %d", _sessions.size());
		}
		
		return s;
	}
	
	/**
	 * Creates a sixp session to a server. The session is in disconnected state and must be explicitly Connect()-ed.
	 * Multiple CreateSession() calls will result in multiple sessions ready to be connected. 
	 * @param server SixpServerSettings server object
	 * @param reconnectStrategy Reconnect strategy
	 * @param reconnectInterval Reconnect interval
	 * @param proxy Proxy settings
	 * @param eventHandler Event handler for session
	 * @return The ISession interface
	 * @throws SixpExceptionInvalidParameter Passed parameters are not valid
	 */
	public ISession CreateSession(SixpServerSettings server, ReconnectStrategy reconnectStrategy, int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral {

		// Server rules: service at most 30 characters when set, non-empty address, non-zero port.
		if (server.getService() != null && server.getService().length() > 30)
			throw new SixpExceptionInvalidParameter("Service name too long");
		
		if (server.getAddress() == null || server.getAddress().equals(""))
			throw new SixpExceptionInvalidParameter("Address is null or empty");

		if (server.getPort() == 0)
			throw new SixpExceptionInvalidParameter("Port is 0");
		
		Vector<SixpServerSettings> srvs = new Vector<SixpServerSettings>(1);
		srvs.add(server);
		Session s = new Session(this);
		s.Init(srvs, reconnectStrategy, reconnectInterval, proxy, eventHandler);
		
		synchronized (_sessions) {
			_sessions.add(s);
			if (this.GetIsDebugLoggingEnabled())
				this.Log(LogLevel.Debug, "CreateSession: numsess %d", _sessions.size());
		}
		
		return s;
	}
	
	/**
	 * Creates a sixp session to a server. The session is in disconnected state and must be explicitly Connect()-ed.
	 * Multiple CreateSession() calls will result in multiple sessions ready to be connected. 
	 * @param servers Vector of SixpServerSettings
	 * @param reconnectStrategy Reconnect strategy
	 * @param reconnectInterval Reconnect interval
	 * @param proxy Proxy settings
	 * @param eventHandler Event handler for session
	 * @return The ISession interface
	 * @throws SixpExceptionInvalidParameter Passed parameters are not valid
	 */
	public ISession CreateSession(Vector<SixpServerSettings> servers, ReconnectStrategy reconnectStrategy, int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral {
		
		// Validate servers
		Vector<SixpServerSettings> srvs = new Vector<SixpServerSettings>();
		// All entries are validated before a session is built, so one bad entry means no session
		// is created. An empty vector passes with no servers.
		for (SixpServerSettings srv : servers) {

			if (srv.getService() != null && srv.getService().length() > 30)
				throw new SixpExceptionInvalidParameter("Service name too long");
			
			if (srv.getAddress() == null || srv.getAddress().equals(""))
				throw new SixpExceptionInvalidParameter("Address is null or empty");

			if (srv.getPort() == 0)
				throw new SixpExceptionInvalidParameter("Port is 0");

			// Add server
			srvs.add(srv);
		}
		
		Session sess = null;
		try {
			// Construction failures are rethrown as SixpExceptionGeneral.
			sess = new Session(this);
		} catch (Exception e) {
			throw new SixpExceptionGeneral("Error creating session. " + e.getMessage());
		}
		
		sess.Init(srvs, reconnectStrategy, reconnectInterval, proxy, eventHandler);
		
		synchronized (_sessions) {
			_sessions.add(sess);
			if (this.GetIsDebugLoggingEnabled())
				this.Log(LogLevel.Debug, "CreateSession: numsess %d", _sessions.size());
		}
		
		return sess;
	}
	
	
	/**
	 * Deinitializes the sixp client. Removes all existing sessions.
	 */
	private void Deinit() {
		
		// The lock is held through disposal and clearing. Already disposed sessions are skipped,
		// and looping over a copy stays valid if disposal changes _sessions.
		synchronized (_sessions) {
			// Keep a copy of the sessions
			Vector<Session> tmp = new Vector<Session>(_sessions);
			
			// Dispose all sessions
			for (Session s : tmp)
				if (!s.getIsDisposed())
					s.Dispose();
			
			// Clear the sessions
			_sessions.clear();
		}
		
	}

	/**
	 * Destroys a session
	 * @param session Session to destroy
	 */
	void DestroySession(ISession session) {
		
		// Only sessions created by a Client can be passed. Any other ISession implementation fails
		// this cast. Disposal happens before removal and outside the lock.
		Session sess = (Session)session;
		
		// Dispose session
		sess.Dispose();
		
		// Remove from collection
		synchronized (_sessions) {
			_sessions.remove(sess);
			if (this.GetIsDebugLoggingEnabled())
				this.Log(LogLevel.Debug, "DestroySession: numsess %d", _sessions.size());
		}
	}
	
	/**
	 * Dispose
	 */
	public void Dispose() {
		// Disposes and forgets every session. The vector stays usable, so CreateSession still
		// works afterwards.
		Deinit();
	}
}
