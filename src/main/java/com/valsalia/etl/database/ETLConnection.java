/*
 * Wraps one JDBC data source, given by a driver class name, URL and properties, with a
 * ConnectionPool, and runs SQL updates, batches and queries through it. It also builds a tree of
 * catalogs, schemas, tables and columns from the database metadata and caches that tree as a
 * gzipped serialized file. readDatabaseObjects loads the cache, or else walks the metadata with
 * nested thread lists: catalogs, then schemas per catalog, then tables per schema, then columns
 * per table. Each level borrows its own pooled connection and joins its threads before releasing
 * it. Query methods return a ResultSet that keeps its connection borrowed until closeResultSet
 * runs. Checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.valsalia.etl.database;

import com.valsalia.util.Settings;
import com.valsalia.util.ThreadListWithSemaphore;
import com.valsalia.util.ThreadWithSemaphore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ETLConnection {

	/**
	 * Key for the cache file looked up through Settings.getStandardConfigFile, and the text
	 * returned by toString.
	 */
	public String name = "";
	public String driverClassName = "";
	public String url = "";
	/**
	 * Passed to the driver on lookup; the constructors store the user and password here.
	 */
	public Properties properties = new Properties();
	public int timeout = 60;
	/**
	 * Sizes the thread lists: 2 for catalogs and 3 for schemas when above 5, and maxThreads minus
	 * 5 for tables; at 5 or below every level gets 1.
	 */
	public int maxThreads = 25;
	/**
	 * Keyed by catalog name and written by parallel catalog threads. loadCatalogs replaces the
	 * whole map, and the transient modifier keeps it out of any serialization of this object.
	 */
	public transient ConcurrentSkipListMap<String, ETLCatalog> catalogs = new ConcurrentSkipListMap<String, ETLCatalog>();
	/**
	 * Default-locale, date-only format shared by getSQLDate and parseSQLDate, so a formatted value
	 * loses its time of day.
	 */
	private static DateFormat dateFormat = DateFormat.getDateInstance();
	/**
	 * Table types passed as the type filter to getTables; tables of other types are not loaded.
	 */
	private static String[] tableTypes = {"FOREIGN TABLE", "TABLE", "TEMPORARY TABLE", "TEMPORARY VIEW", "VIEW"};
	/**
	 * Compared case-insensitively by ignoreSchema, either against the bare schema name or against
	 * "catalog.schema".
	 */
	private static String[] systemSchemas = {"SYS", "SYSTEM", "XDB"};
	private static Logger logger = Logger.getLogger(ETLConnection.class.getName());
	private transient ConnectionPool connectionSource;
	/**
	 * Created lazily by prepareSqlMap: resource file name to a map of upper-cased marker to
	 * statement text.
	 */
	private static transient HashMap<String, HashMap<String, String>> sqlMaps = null;
	/**
	 * Maps a driver class name to its URL forms, with angle brackets around placeholders and
	 * square brackets around optional parts.
	 */
	public static final HashMap<String, String[]> driverUrlTemplates = new HashMap<String, String[]>();

	static {

		driverUrlTemplates.put("oracle.jdbc.driver.OracleDriver", new String[]{"jdbc:oracle:thin:@<server>[:<1521>]:<database_name>"});
		driverUrlTemplates.put("com.ibm.as400.access.AS400JDBCDriver", new String[]{"jdbc:as400://<host_name>/<default-schema>;<properties>"});
		// Support for Sybase and MS SQL Server
		driverUrlTemplates.put("net.sourceforge.jtds.jdbc.Driver", new String[]{"jdbc:jtds:sybase://<hostname>[:<4100>]/<dbname>[;<property>=<value>[;...]]", "jdbc:jtds:sqlserver://<hostname>[:<1433>]/<dbname>[;<property>=<value>[;...]]"});
		// JDBC to ODBC Bridge
		driverUrlTemplates.put("sun.jdbc.odbc.JdbcOdbcDriver", new String[]{"jdbc:odbc:<alias>"});
		// PostgreSQL
		driverUrlTemplates.put("org.postgresql.Driver", new String[]{"jdbc:postgresql:[<//host>[:<5432>/]]<database>"});
		// CSV files
		driverUrlTemplates.put("org.relique.jdbc.csv.CsvDriver", new String[]{"jdbc:relique:csv:<filepath>"});
		// H2 Database
		driverUrlTemplates.put("org.h2.Driver", new String[]{"jdbc:h2:[file:][<path>]<databaseName>",
					" jdbc:h2:mem:<databaseName>",
					" jdbc:h2:tcp://<server>[:<port>]/[<path>]<databaseName>"});
		// MySQL
		driverUrlTemplates.put("com.mysql.jdbc.Driver", new String[]{"jdbc:mysql://<hostname>[,<failoverhost>][<:3306>]/<dbname>[?<param1>=<value1>][&<param2>=<value2>]"});

		// Identify potential drivers
		for (String driver : driverUrlTemplates.keySet()) {
			// Loading a driver class lets it register with DriverManager; classes that are absent
			// are only logged at FINE, so getDriverClassNameList shows just the drivers that
			// loaded.
			try {
				Class.forName(driver);
				Logger.getLogger(ETLConnection.class.getName()).log(Level.FINE, "found {0}", driver);
			} catch (ClassNotFoundException ex) {
				Logger.getLogger(ETLConnection.class.getName()).log(Level.FINE, " not found {0}", driver);
			}
		}
	}

	/**
	 * With no catalog, the schema name alone is checked; otherwise "catalog.schema" is checked, so
	 * catalog "DB" with schema "SYS" gives "DB.SYS", which matches no entry and is kept.
	 */
	public static boolean ignoreSchema(String catalog, String schema) {
		boolean b = false;
		if ((catalog == null) || (catalog.length() == 0)) {
			for (String s : systemSchemas) {
				b |= s.equalsIgnoreCase(schema);
			}
		} else {
			for (String s : systemSchemas) {
				b |= s.equalsIgnoreCase(catalog.concat(".").concat(schema));

			}
		}
		return b;
	}

	/**
	 * Creates a connection with default settings and its own pool.
	 */
	public ETLConnection(String name){
		this.name = name;
		this.connectionSource = new ConnectionPool(this);
	}
	
	/**
	 * Lists the class names of the drivers DriverManager reports as registered, in its enumeration
	 * order.
	 */
	public static ArrayList<String> getDriverClassNameList() {
		ArrayList<String> l = new ArrayList<String>();
		for (Enumeration<Driver> e = DriverManager.getDrivers(); e.hasMoreElements();) {
			Driver d = e.nextElement();
			l.add(d.getClass().getName());
		}
		return l;
	}

	/**
	 * The given Properties object is stored, not copied, so the user and password are written into
	 * the caller's object.
	 */
	public ETLConnection(String name, String driverClassName, String user, String password, String url, Properties properties) {
		this.name = name;
		this.driverClassName = driverClassName;
		this.url = url;
		this.properties = properties;
		// A null user or password leaves the one in properties, as when read from a file.
		if (user != null) {
			this.properties.put("user", user);
		}
		if (password != null) {
			this.properties.put("password", password);
		}
		this.connectionSource = new ConnectionPool(this);
	}

	/**
	 * Leaves name empty; user and password must be non-null, because Properties, a Hashtable,
	 * rejects null values.
	 */
	public ETLConnection(String driverClassName, String url, String user, String password) {
		this.driverClassName = driverClassName;
		this.url = url;
		this.properties.put("user", user);
		this.properties.put("password", password);
		this.connectionSource = new ConnectionPool(this);

	}

	/**
	 * With no class name, the driver is found from the URL scheme; otherwise the first registered
	 * driver whose class name matches exactly is taken. Returns null when neither finds one.
	 */
	public Driver getDriver() {
		Driver drv = null;
		if (this.driverClassName == null || this.driverClassName.length() == 0) {
			try {
				// look up the driver by the JDBC URL
				drv = DriverManager.getDriver(this.url);

			} catch (SQLException ex) {
				// could not find driver by URL scheme.
				logger.log(Level.SEVERE, "could not get a JDBC driver for " + this.driverClassName + "\n Please install one.", ex);
			}

		} else {
			for (Enumeration<Driver> e = DriverManager.getDrivers(); drv == null && e.hasMoreElements();) {
				Driver d = e.nextElement();
				if (d.getClass().getName().equals(this.driverClassName)) {
					drv = d;
				}
			}
		}

		return drv;
	}

	/* You can get the entire list of driver properties for available connection properties */
	public DriverPropertyInfo[] getPropertyInfo() {
		DriverPropertyInfo[] dpi = null;
		Driver driv = getDriver();
		if (driv != null) {
			try {
				dpi = driv.getPropertyInfo(this.url, this.properties);
			} catch (SQLException ex) {
				Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return dpi;

	}

	/**
	 * One row per driver property: name, value now in properties (null if unset), driver value,
	 * "Y" if required or "", and description. No driver gives an empty array.
	 */
	public String[][] getPropertyInfoArr() {
		ArrayList<String[]> l = new ArrayList<String[]>();
		Driver driv = getDriver();
		DriverPropertyInfo[] dpi = null;
		if (driv != null) {
			try {
				dpi = driv.getPropertyInfo(this.url, this.properties);
			} catch (SQLException ex) {
				logger.log(Level.SEVERE, null, ex);
			}
			if (dpi != null) {
				for (DriverPropertyInfo pi : dpi) {
					l.add(new String[]{pi.name, properties.getProperty(pi.name), pi.value, pi.required ? "Y" : "", pi.description});
				}
			}
		}
		return l.toArray(new String[0][]);

	}

  /**
   * On success the deserialized map replaces catalogs. On a missing class or an IO error it logs,
   * returns false and leaves catalogs unchanged, so the caller rebuilds from the database.
   */
  private boolean loadCatalogs(File file) {
    boolean result = false;
    FileInputStream fileIn = null;
    GZIPInputStream gzIn = null;
    try {
      fileIn = new FileInputStream(file);
      gzIn = new GZIPInputStream(fileIn);
      ObjectInputStream oin = new ObjectInputStream(gzIn);
      this.catalogs = (ConcurrentSkipListMap<String, ETLCatalog>) oin.readObject();
      result = true;
      Logger.getAnonymousLogger().log(Level.INFO, "read {0} from file {1}", new Object[]{this.name, file.getAbsolutePath()});
    } catch (ClassNotFoundException ex) {
      logger.log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
    } finally {
      if (fileIn != null) {
        try {
          fileIn.close();
        } catch (IOException ex) {
          logger.log(Level.SEVERE, null, ex);
        }
      }
      if (gzIn != null) {
        try {
          gzIn.close();
        } catch (IOException ex) {
          logger.log(Level.SEVERE, null, ex);
        }
      }
    }

    return result;
  }

	/**
	 * Each connection taken here must be given back through release, which every method below does
	 * in a finally block.
	 */
	public Connection getConnection() {
		return connectionSource.getConnection();
	}

	public void release(Connection jdbcConnection) {
		connectionSource.releaseConnection(jdbcConnection);
	}

	/**
	 * A fresh pool is created after closing all connections, so this object stays usable and the
	 * next getConnection opens new ones.
	 */
	public void close() {
		connectionSource.closeAll();
		this.connectionSource = new ConnectionPool(this);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Rebuilds from metadata when updateCatalogs is true, or when the cache file is missing,
	 * unreadable or fails to load; otherwise the cached map stands. Rebuilt catalogs are put over
	 * existing entries by name, and the result is written back to the file.
	 */
	public void readDatabaseObjects(boolean updateCatalogs) {
		try {
			File file = Settings.getStandardConfigFile(this.name);
			if (updateCatalogs
				|| !file.exists()
				|| !file.canRead()
				|| !loadCatalogs(file)) {

				Connection jdbcConnection = null;
				ResultSet ctlgs = null;
				// Two catalog threads when maxThreads exceeds 5, otherwise one.
				ThreadListWithSemaphore<ThreadWithSemaphore> threadList = new ThreadListWithSemaphore<ThreadWithSemaphore>(maxThreads > 5 ? 2 : 1);
				try {
					jdbcConnection = getConnection();
					DatabaseMetaData md = jdbcConnection.getMetaData();

					// 1. GET THE LIST OF CATALOGS
					ctlgs = md.getCatalogs();
					while (ctlgs.next()) {
						// The name is read on this thread before the cursor moves on and is
						// captured as final for the worker.
						final String catalogName = ctlgs.getString(1);
						threadList.add(new ThreadWithSemaphore() {
							@Override
							public final void run() {
								// Exceptions from loadSchemas are caught below, so
								// releaseSemaphore is reached after a failed catalog.
								acquireSemaphore();
								ETLCatalog catalog = new ETLCatalog(catalogName);
								catalogs.put(catalog.name, catalog);
								try {
									loadSchemas(catalog);
								} catch (Exception ex) {
									Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
								}
								releaseSemaphore();
							}
						});
					}
					// Joining first ensures every catalog thread has put its entry before the map
					// is tested for emptiness.
					threadList.join();
					// For databases that report no catalogs, one catalog with a null name is
					// stored under "default"; the null name makes loadSchemas call getSchemas()
					// and getTables pass no catalog filter.
					if (catalogs.isEmpty()) {
						ETLCatalog catalog = new ETLCatalog(null);
						catalogs.put("default", catalog);
						loadSchemas(catalog);
					}

				} catch (java.sql.SQLException ex) {
					throw ex;
				} finally {
					// wait for all threads to finish
					threadList.join();

					if (ctlgs != null) {
						try {
							ctlgs.close();
						} catch (SQLException ex) {
							Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
					release(jdbcConnection);
				}
				// Runs only after a rebuild, overwriting the cache file.
				saveCatalogs(file);
			}
		} catch (Throwable t) {
			// Rethrows SQL and other checked exceptions without declaring them.
			throw sneakyThrow(t);
		}
	}

  /**
   * Writes catalogs as a gzipped serialized stream, replacing any earlier file. An IO error is
   * logged and the method returns false.
   */
  private boolean saveCatalogs(File file) {
    boolean result = false;
    FileOutputStream fileOut = null;
    GZIPOutputStream gzOut = null;
    try {
      fileOut = new FileOutputStream(file);
      gzOut = new GZIPOutputStream(fileOut);
      ObjectOutputStream oos = new ObjectOutputStream(gzOut);
      oos.writeObject(this.catalogs);
      oos.flush();
      oos.close();
      gzOut.flush();
      gzOut.close();
      fileOut.flush();
      fileOut.close();
      result = true;
      Logger.getAnonymousLogger().log(Level.INFO, "wrote {0} to file {1}", new Object[]{this.name, file.getAbsolutePath()});
    } catch (IOException i) {
      logger.log(Level.SEVERE, null, i);
    } finally {
      if (fileOut != null) {
        try {
          fileOut.close();
        } catch (IOException ex) {
          logger.log(Level.SEVERE, null, ex);
        }
      }
      if (gzOut != null) {
        try {
          gzOut.close();
        } catch (IOException ex) {
          logger.log(Level.SEVERE, null, ex);
        }
      }
    }

    return result;
  }

	/**
	 * Runs on a catalog thread with its own pooled connection, starting one thread per schema that
	 * is not a system schema, and joins them before releasing.
	 */
	private void loadSchemas(final ETLCatalog catalog) {
		try {
			Connection jdbcConnection = null;
			ResultSet schemas = null;
			ThreadListWithSemaphore<ThreadWithSemaphore> threadList = new ThreadListWithSemaphore<ThreadWithSemaphore>(maxThreads > 5 ? 3 : 1);
			try {
				jdbcConnection = getConnection();
				DatabaseMetaData md = jdbcConnection.getMetaData();
				try {
					// 2. GET THE LIST OF SCHEMAS
					if (catalog.name == null || md.getCatalogTerm().length() == 0) {
						schemas = md.getSchemas();
					} else {
						schemas = md.getSchemas(catalog.name, null);
					}
				} catch (Exception | AbstractMethodError ex) {
					logger.info("this database does not support metaData.getSchemas(catalog, null)! ");
					schemas = md.getSchemas();
				}
				while (schemas.next()) {
					final String schemaName = schemas.getString(1);
					// System schemas are skipped before any thread is created for them.
					if (!ignoreSchema(catalog.name, schemaName)) {
						threadList.add(new ThreadWithSemaphore() {
							@Override
							public final void run() {
								acquireSemaphore();
								final ETLSchema schema = new ETLSchema(schemaName, catalog);
								// the sibling threads add to the same map at the same time
								synchronized (catalog) {
									catalog.put(schema);
								}
								try {
									loadTables(schema);
								} catch (Exception ex) {
									Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
								}
								releaseSemaphore();
							}
						});
					}
				}

			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				// wait for all threads to finish
				threadList.join();
				if (schemas != null) {
					try {
						schemas.close();
					} catch (SQLException ex) {
						Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				release(jdbcConnection);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the affected row count; the statement is closed and the connection released even
	 * when the update throws.
	 */
	public int executeUpdate(String sql)
		throws SQLException {
		Connection jdbcConnection = null;
		Statement stmt = null;
		try {
			jdbcConnection = getConnection();
			stmt = jdbcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			return stmt.executeUpdate(sql);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			this.release(jdbcConnection);
		}
	}

	/**
	 * Parameters bind 1-based in the order given. Any java.util.Date, including java.sql.Date as a
	 * subclass, is bound as a Timestamp with the same millisecond value, so it keeps its time.
	 */
	public int executeUpdate(String sql, Object... params) {
		try {
			Connection jdbcConnection = null;
			PreparedStatement stmt = null;
			try {
				jdbcConnection = getConnection();
				stmt = jdbcConnection.prepareStatement(sql);
				for (int i = 0; i < params.length; i++) {
					if (params[i] instanceof Date) {
						stmt.setTimestamp(i + 1, new java.sql.Timestamp(((Date) params[i]).getTime()));
					} else {
						stmt.setObject(i + 1, params[i]);
					}
				}
				return stmt.executeUpdate();
			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException ex) {
						Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				this.release(jdbcConnection);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The statement belongs to the caller, who executes and closes the batch. Clearing first stops
	 * a shorter parameter list from reusing the values of the previous row.
	 */
	public void addBatch(PreparedStatement ps, Object... params) {
		try {
			try {
				ps.clearParameters();
				for (int i = 0; i < params.length; i++) {
					if (params[i] instanceof Date) {
						ps.setTimestamp(i + 1, new java.sql.Timestamp(((Date) params[i]).getTime()));
					} else {
						ps.setObject(i + 1, params[i]);
					}
				}
				ps.addBatch();

			} catch (java.sql.SQLException ex) {
				throw ex;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static String getSQLDate(Date date) {
		return dateFormat.format(date);
	}

	public static Date parseSQLDate(String sql) throws ParseException {
		return dateFormat.parse(sql);
	}

	/**
	 * Splits on every ';', including one inside a quoted literal, and skips fragments of 3
	 * characters or fewer after trimming, such as whitespace after the last ';'. Each statement
	 * gets its own connection. On the first failure it logs the statement and throws, so the
	 * statements before it have already run. Returns the number executed.
	 */
	public int executeBatchUpdate(String sql) throws SQLException {
		int result = 0;
		StringTokenizer tok = new StringTokenizer(sql, ";");
		String statement;
		while (tok.hasMoreTokens()) {
			statement = tok.nextToken().trim();
			Logger.getAnonymousLogger().log(Level.FINEST, statement);
			Connection jdbcConnection = null;
			Statement stmt = null;

			try {
				if (statement.length() > 3) {
					jdbcConnection = getConnection();
					stmt = jdbcConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.executeUpdate(statement);
					Logger.getAnonymousLogger().log(Level.INFO, "updated {0} records", stmt.getUpdateCount());
					result++;
				}

			} catch (java.sql.SQLException ex) {
				logger.warning("statement failed:\n" + statement);
				throw ex;
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException ex) {
						Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				this.release(jdbcConnection);
			}
		}
		Logger.getLogger(this.getClass().getName()).log(Level.INFO, "{0} updates applied successfully.", result);
		return result;
	}

	/**
	 * Runs the update and, only if it touched zero rows, runs the insert on the same statement;
	 * returns the count from whichever ran last.
	 */
	public int insertOrUpdate(String updateSql, String insertSql) {
		try {
			Connection jdbcConnection = null;
			Statement stmt = null;
			int result = 0;
			try {
				jdbcConnection = getConnection();
				stmt = jdbcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				result = stmt.executeUpdate(updateSql);
				if (result == 0) {
					logger.info("Could not update record, so will insert it");
					result = stmt.executeUpdate(insertSql);
				}
				return result;
			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException ex) {
						Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				this.release(jdbcConnection);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * On success the statement and connection stay open with the result set; the caller must pass
	 * it to closeResultSet. On failure both are closed here.
	 */
	public ResultSet getResultSet(String sql) throws SQLException {

		Connection jdbcConnection = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			jdbcConnection = getConnection();
			stmt = jdbcConnection.createStatement();
			try {
				rs = stmt.executeQuery(sql);
			} catch (SQLException ex) {
				logger.log(Level.INFO, "failed statement:\n{0}", sql);
				throw ex;
			}
		} finally {
			// A null result set means executeQuery threw, so nothing else will close the statement
			// or release the connection.
			if (rs == null) {
				if (stmt != null) {
					stmt.close();
				}
				this.release(jdbcConnection);
			}
		}
		return rs;
	}

	public ResultSet getResultSet(String sql, Object... params) {
		return getResultSet(sql, -1, params);
	}

	/**
	 * Every ';' is removed, including any inside a literal. A fetchRowCount of 0 or less keeps the
	 * driver default, a driver that refuses setFetchSize is ignored, and params may be null.
	 */
	public ResultSet getResultSet(String sql, int fetchRowCount, Object... params) {
		try {
			Connection jdbcConnection = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				jdbcConnection = getConnection();
				// strip statement terminators
				stmt = jdbcConnection.prepareStatement(sql.replace(";", ""));
				try {
					if (fetchRowCount > 0) {
						stmt.setFetchSize(fetchRowCount);
					}
				} catch (Exception ex) {
					logger.finer("The driver does not support this feature: setFetchsize()");
				}
				for (int i = 0; params != null && i < params.length; i++) {
					if (params[i] instanceof Date) {
						stmt.setTimestamp(i + 1, new java.sql.Timestamp(((Date) params[i]).getTime()));
					} else {
						stmt.setObject(i + 1, params[i]);
					}
				}
				rs = stmt.executeQuery();
			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				if (rs == null) {
					if (stmt != null) {
						stmt.close();
					}
					this.release(jdbcConnection);
				}
			}
			return rs;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Closing the statement also closes the result set under JDBC; the connection found through
	 * the statement goes back to the pool. Null is ignored.
	 */
	public void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				Statement stmt = rs.getStatement();
				Connection jdbcConnection = stmt.getConnection();
				stmt.close();
				this.release(jdbcConnection);

			} catch (SQLException ex) {
				Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
			}

		}
	}

	/**
	 * Tries the given catalog, then a null catalog (no catalog filter), then an empty catalog
	 * (schemas without one), stopping at the first match.
	 */
	public boolean foundSchema(String Catalog, String Schema) {
		try {
			boolean result = false;
			Connection jdbcConnection = null;
			try {
				jdbcConnection = getConnection();
				DatabaseMetaData md = jdbcConnection.getMetaData();
				ResultSet schemas = null;
				try {
					schemas = md.getSchemas(Catalog, Schema);
					result = schemas.next();
					schemas.close();
					if (!result) {
						schemas = md.getSchemas(null, Schema);
						result = schemas.next();
						schemas.close();
					}
					if (!result) {
						schemas = md.getSchemas("", Schema);
						result = schemas.next();
						schemas.close();
					}

				} catch (Exception ex) {
					logger.log(Level.INFO, "metaData.getSchemas(catalog, schema) unsupported.");
					schemas = md.getSchemas();
					String schemaName = "";
					String catalogName = "";
					// The non-short-circuit & calls next() once more after a match, but the loop
					// then ends. wasNull refers to the catalog column just read, so Schema
					// "PUBLIC" with Catalog null matches a row of "public" with a NULL catalog.
					while (schemas.next() & !result) {
						schemaName = schemas.getString("TABLE_SCHEM");
						catalogName = schemas.getString("TABLE_CATALOG");
						result = (Schema.equalsIgnoreCase(schemaName) && (Catalog == null && schemas.wasNull() || Catalog != null && Catalog.equalsIgnoreCase(catalogName)));

					}
					schemas.close();


				} catch (AbstractMethodError ex) {
					// Drivers without the two-argument getSchemas are matched on schema name
					// alone, ignoring the catalog.
					logger.log(Level.INFO, "metaData.getSchemas(catalog, schema) unsupported.");
					schemas = md.getSchemas();
					String schemaName = "";
					while (schemas.next() & !result) {
						schemaName = schemas.getString("TABLE_SCHEM");
						result = (Schema.equalsIgnoreCase(schemaName));
					}
					schemas.close();
				}

			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				this.release(jdbcConnection);
			}
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Starts at the first line beginning with "--" whose text from the fourth character, trimmed,
	 * equals the marker ignoring case; "-- GET_ROWS" gives "GET_ROWS". It keeps that line, as an
	 * SQL comment, and every line through the first one that holds ';', then removes all ';'. A
	 * marker that is not found gives an empty string.
	 */
	public static String getSqlFromResource(String fileName, String marker) {
		String statements = "";
		int parserState = 0;
		boolean terminate = false;
		StringBuilder statementBuilder = new StringBuilder();

		InputStream is = ETLConnection.class.getResourceAsStream(fileName);
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader r = new BufferedReader(isr);
		String thisLine = null;
		try {
			while (((thisLine = r.readLine()) != null) && !terminate) {

				if (parserState == 0 && thisLine.startsWith("--") && thisLine.substring(3).trim().equalsIgnoreCase(marker)) {
					parserState = 1;
				}
				if (parserState != 0) {
					statementBuilder.append(thisLine).append("\n");
					terminate = thisLine.contains(";");
				}
			}


		} catch (IOException ex) {
			Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
		}

		statements = statementBuilder.toString().replace(";", "");

		return statements;
	}

	/**
	 * Loads the SQL text from the resource file, then runs it with no fetch or row limit.
	 */
	public Object[][] getResultSetData(String fileName, String marker, Object... params) {
		return this.getResultSetData(this.getSqlFromResource(fileName, marker), params);
	}

	public Object[][] getResultSetData(String fileName, String marker, int maxRows, Object... params) {
		return this.getResultSetData(this.getSqlFromResource(fileName, marker), params);
	}

	/**
	 * No fetch size hint and no row limit.
	 */
	public Object[][] getResultSetData(String sql, Object... params) {
		return getResultSetData(sql, -1, -1, params);
	}

	/**
	 * Passes null params, which the binding loop in getResultSet accepts.
	 */
	public Object[][] getResultSetData(String sql) {
		return getResultSetData(sql, -1, -1, null);
	}

	/**
	 * The result set is closed and its connection released even when reading fails; if the query
	 * itself failed, rs is null and closeResultSet does nothing.
	 */
	public Object[][] getResultSetData(String sql, int fetchLimit, int returnLimit, Object... params) {
		ResultSet rs = null;

		try {
			rs = getResultSet(sql, fetchLimit, params);
			return getResultSetData(rs, returnLimit);

		} finally {
			closeResultSet(rs);
		}

	}

	/**
	 * Returns two entries: [0] is the String[] of column labels, and [1] is the Object[][] of
	 * rows. A negative limit reads all rows; rs.next() is called before the limit test, so one row
	 * past the limit is fetched but not stored.
	 */
	public Object[][] getResultSetData(ResultSet rs, int limit) {
		try {
			ArrayList<Object[]> resultSetData = new ArrayList<Object[]>();
			ResultSetMetaData rsmd;
			int columnCount;
			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			String[] columns = new String[columnCount];
			for (int i = 0; i < columnCount; i++) {
				columns[i] = rsmd.getColumnLabel(i + 1);
			}
			Object[] row;
			int rowCount = 0;
			while (rs.next() && (limit < 0 || rowCount < limit)) {
				row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					// NUMERIC columns with scale 0 are read as int; SQL NULL stays null, and a value
					// beyond the int range keeps its exact value.
					if (rsmd.getColumnType(i + 1) == Types.NUMERIC
						&& rsmd.getScale(i + 1) == 0) {
						java.math.BigDecimal n = rs.getBigDecimal(i + 1);
						// bitLength below 32 means the value fits an int: 2147483647 has bitLength
						// 31 and becomes Integer, while 2147483648 has 32 and stays BigDecimal;
						// -2147483648 has 31 and becomes Integer.
						row[i] = n != null && n.toBigInteger().bitLength() < 32 ? (Object) n.intValue() : n;
					} else {
						row[i] = rs.getObject(i + 1);
					}
				}
				resultSetData.add(row);
				rowCount++;
			}
			// Both slots are replaced on the next two lines, so the inner arrays sized here are
			// discarded.
			Object[][] result = new Object[2][columnCount];
			result[0] = columns;
			result[1] = resultSetData.toArray(new Object[0][]);
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void executeSqlBatch(String sql) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Parses a resource file once into marker-to-statement entries; a file name already present is
	 * skipped. While idle, "--" lines set the marker (fourth character onward, trimmed,
	 * upper-cased) and blank lines are skipped. Any other line starts a statement, and lines are
	 * collected until one contains ';'.
	 */
	public static void prepareSqlMap(String fileName) {
		if (sqlMaps == null) {
			sqlMaps = new HashMap<String, HashMap<String, String>>();
		}
		if (!sqlMaps.containsKey(fileName)) {
			HashMap<String, String> sqlMap = new HashMap<String, String>();

			String statements = "";
			int parserState = 0;

			StringBuilder statementBuilder = new StringBuilder();

			InputStream is = ETLConnection.class.getResourceAsStream(fileName);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader r = new BufferedReader(isr);
			String thisLine = null;
			String marker = "";
			try {
				while (((thisLine = r.readLine()) != null)) {
					if (parserState == 0 && thisLine.startsWith("--")) {
						marker = thisLine.substring(3).trim().toUpperCase();
					}
					// Example: "-- FIND", "", "SELECT *", "FROM t;" gives the marker FIND; the
					// blank line keeps the state idle, SELECT starts the statement, and "FROM t;"
					// ends it, storing "SELECT *\nFROM t\n". Once a statement has started, "--"
					// lines are collected as SQL.
					parserState = parserState == 0 ? (thisLine.startsWith("--") || thisLine.trim().length() <= 0 ? 0 : 1) : 1;
					boolean done = parserState != 0 ? thisLine.contains(";") : false;
					if (parserState != 0) {
						statementBuilder.append(thisLine).append("\n");
					}
					if (done) {
						statements = statementBuilder.toString().replace(";", "");
						// A later statement with no new marker line replaces the earlier one under
						// the same marker.
						sqlMap.put(marker, statements);
						statementBuilder.setLength(0);
						parserState = 0;
					}
				}


			} catch (IOException ex) {
				Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
			}



			sqlMaps.put(fileName, sqlMap);
		}
	}

	/**
	 * Runs on a schema thread with its own pooled connection, starting one thread per table, each
	 * loading its columns, and joins them before releasing.
	 */
	private void loadTables(final ETLSchema schema) {
		try {
			Connection jdbcConnection = null;
			ResultSet tables = null;
			// maxThreads minus 5 is the table-level pool size, e.g. 25 gives 20; a maxThreads of 5
			// or less gives 1, as at the other levels.
			ThreadListWithSemaphore<ThreadWithSemaphore> threadList = new ThreadListWithSemaphore<ThreadWithSemaphore>(maxThreads > 5 ? maxThreads - 5 : 1);
			try {
				jdbcConnection = getConnection();
				DatabaseMetaData md = jdbcConnection.getMetaData();

				// 1. GET THE LIST OF TABLES
				tables = md.getTables(schema.catalog.name, schema.name, null, ETLConnection.tableTypes);

				while (tables.next()) {
					// Columns 3 and 4 of getTables are TABLE_NAME and TABLE_TYPE under JDBC.
					final String tableName = tables.getString(3);
					final String tableType = tables.getString(4);
					threadList.add(new ThreadWithSemaphore() {
						@Override
						public final void run() {
							acquireSemaphore();
							final ETLTable table = new ETLTable(tableName, schema, tableType);
							// Prints one progress line per table to standard output.
							System.out.format("analyze table \t%1s.%2s.%3s \n", schema.catalog.name, schema.name, table.name);
							// the sibling threads add to the same map at the same time
							synchronized (schema) {
								schema.put(table);
							}
							try {
								loadColumns(table);
							} catch (Exception ex) {
								Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
							}
							releaseSemaphore();
						}
					});
				}

			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				threadList.join();
				if (tables != null) {
					try {
						tables.close();
					} catch (SQLException ex) {
						Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				release(jdbcConnection);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Runs on the table's own thread; only that thread fills this table, so put takes no lock.
	 * Column positions follow JDBC getColumns: 4 name, 5 data type, 6 type name, 7 size, 9 decimal
	 * digits, 11 nullable, 12 remarks, 13 default, 16 octet length, 17 ordinal position, 18
	 * IS_NULLABLE.
	 */
	private void loadColumns(final ETLTable table) {
		try {
			Connection jdbcConnection = null;
			ResultSet columns = null;
			try {
				jdbcConnection = getConnection();
				DatabaseMetaData md = jdbcConnection.getMetaData();
				columns = md.getColumns(table.schema.catalog.name, table.schema.name, table.name, null);
				String columnName = "";
				int dataType = 0;
				int columnSize = 0;
				String typeName = "";
				int decimalDigits = 0;
				int nullable = 0;
				String remarks = "";
				String defaultValue = "";
				int octetLength = 0;
				Integer index = 0;
				String isNullable = "";
				while (columns.next()) {
					columnName = columns.getString(4);
					dataType = columns.getInt(5);
					columnSize = columns.getInt(7);
					typeName = columns.getString(6);
					// getInt returns 0 for SQL NULL, so a column without decimal digits records 0.
					decimalDigits = columns.getInt(9);
					nullable = columns.getInt(11);
					remarks = columns.getString(12);
					defaultValue = columns.getString(13);
					octetLength = columns.getInt(16);
					index = columns.getInt(17);
					isNullable = columns.getString(18);
					table.put(new ETLColumn(columnName, table, dataType, typeName, columnSize, decimalDigits, nullable, remarks, defaultValue, octetLength, index, isNullable));
				}

			} catch (java.sql.SQLException ex) {
				throw ex;
			} finally {
				if (columns != null) {
					try {
						columns.close();
					} catch (SQLException ex) {
						Logger.getLogger(ETLConnection.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				this.release(jdbcConnection);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
