/*
 * Pools JDBC connections for one ETLConnection's settings, opening new ones until the maximum
 * count is reached and handing out idle ones after that. getConnection and releaseConnection share
 * two queues: allConnections tracks every open connection and its capacity caps the pool, while
 * idleConnections holds connections handed back for reuse. Each connection obtained is expected to
 * come back through releaseConnection, and closeAll empties the pool.
 */
package com.valsalia.etl.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionPool {
	private ETLConnection connectionInfo;
	// open connections ready for reuse
	private LinkedBlockingQueue<Connection> idleConnections;
	// every open connection, bounded by the maximum connection count
	private LinkedBlockingQueue<Connection> allConnections;

	public ConnectionPool(ETLConnection connectionInfo) {
		super();
		this.connectionInfo = connectionInfo;
		idleConnections = new LinkedBlockingQueue<Connection>();
		// The capacity of this queue is the connection limit; with maxThreads 3, remainingCapacity
		// reaches 0 after the third new connection, and later requests wait on the idle queue.
		allConnections = new LinkedBlockingQueue<Connection>(connectionInfo.maxThreads);
	}

	public final Connection getConnection() {
		try {
			Connection connection = null;
			// Locking on allConnections makes the capacity check and the open step one step across
			// callers, so two threads cannot both see a free slot and go past the limit; while one
			// thread waits in poll, other getConnection calls wait for the lock.
			synchronized (allConnections) {
				// An idle connection is taken before a new one is opened; when none is idle and
				// the pool is full, the call waits for a release.
				if (!idleConnections.isEmpty() || allConnections.remainingCapacity() <= 0) {
					// Waits up to timeout seconds; releaseConnection does not take the lock, so a
					// release can still arrive during this wait.
					connection = idleConnections.poll(connectionInfo.timeout, TimeUnit.SECONDS);
					if(connection == null) {
						// On timeout the caller gets an error rather than a connection that another
						// caller is still using.
						throw new SQLException("could not get an available connection within " + connectionInfo.timeout + " seconds");
					}
					Logger.getAnonymousLogger().log(Level.FINE, "reused conection, now {0} are open and {1} are available.", new Object[]{allConnections.size(), idleConnections.size()});
				} else {
					// Loads the driver class so that DriverManager can find it before it connects.
					Class.forName(connectionInfo.driverClassName);
					connection = DriverManager.getConnection(connectionInfo.url, connectionInfo.properties);
					allConnections.offer(connection);
					Logger.getAnonymousLogger().log(Level.FINE, "opened new conection, now {0} are open and {1} are available.", 
							new Object[]{allConnections.size(), idleConnections.size()});
					if (connection == null) {
						System.out.println("connection is null after new");
					}
				}
			}
			return (connection);
		} catch (Throwable t) {
			// Checked exceptions such as SQLException or ClassNotFoundException reach the caller
			// unwrapped, although the method declares none.
			throw sneakyThrow(t);
		}
	}

	public final void releaseConnection(Connection connection) {
		if(connection!=null){
			try {
				// A closed connection is dropped from both queues instead of going back to the
				// idle queue, which frees a slot for a new one.
				if(connection.isClosed()) {
					removeConnection(connection);
				} else {
					idleConnections.offer(connection);
					Logger.getAnonymousLogger().log(Level.FINE, "released conection, now {0} are open and {1} are available.", new Object[]{allConnections.size(), idleConnections.size()});
				}
			} catch (SQLException ex) {
				// When isClosed itself fails, the connection is treated as unusable and removed.
				removeConnection(connection);
				Logger.getLogger(ConnectionPool.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Removing it from allConnections frees one unit of capacity, so getConnection can open a
	 * replacement.
	 */
	private void removeConnection(Connection connection) {
		idleConnections.remove(connection);
		allConnections.remove(connection);
		try {
			connection.close();
		} catch (SQLException ex) {
			Logger.getLogger(ConnectionPool.class.getName()).log(Level.SEVERE, null, ex);
		}
		Logger.getAnonymousLogger().log(Level.FINE, "removed conection, now {0} are open and {1} are available.", new Object[]{allConnections.size(), idleConnections.size()});
	}

	public final void closeAll() {
		// Drains every tracked connection, including ones still handed out to callers.
		while(!allConnections.isEmpty()) {
			Connection con = allConnections.poll();
			removeConnection(con);
			try {
				con.close();
			} catch (SQLException ex) {
				Logger.getLogger(ConnectionPool.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		Logger.getAnonymousLogger().log(Level.FINE, "closed all conections, now {0} are open and {1} are available.", new Object[]{allConnections.size(), idleConnections.size()});
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
