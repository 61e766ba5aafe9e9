/*
 * Loads CSV files, plain or zipped, into database tables, one worker thread per file. addEntry
 * records a file name, a target table and optional parsing settings. run gives each job a
 * connection from the named ETLConnection, wraps it in an ImportThread, adds the threads to a
 * ThreadListWithSemaphore sized by processor count and calls join. Each worker reads the table's
 * column types from a SELECT on it and builds an INSERT with one placeholder per column. It
 * converts every CSV value by its column's type and sends rows in batches of 1000.
 */
package com.valsalia.etl;

import com.valsalia.common.tools.RecordReader;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.util.ThreadListWithSemaphore;
import com.valsalia.util.ThreadWithSemaphore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

public class CSVImport {
	/**
	 * Describes one import; table holds the target table name, while name holds
	 * the file name.
	 */
	final class ImportJob {
		public ImportJob(String name,String table ) {
			super();
			this.name= name;
			this.table=table;
		}
		
		public ImportJob(String name,String table, String dateFormat, String timeFormat ) {
			super();
			this.name= name;
			this.table=table;
			this.dateFormat=dateFormat;
			this.timestampFormat=timeFormat;
		}
		
		public ImportJob(String name,String table, String dateFormat, String timeFormat, int skipLines, int firstColumn, boolean append ) {
			super();
			this.name= name;
			this.table=table;
			this.dateFormat=dateFormat;
			this.timestampFormat=timeFormat;
			this.skipLines=skipLines;
			this.firstColumn=firstColumn;
			this.appendMode=append;
		}
		
		/**
		 * These defaults hold unless a constructor replaces them: the two-argument constructor
		 * keeps all of them, and the four-argument one replaces only the two formats, keeping
		 * skipLines 1, firstColumn 0 and appendMode false.
		 */
		String dateFormat= "dd-MM-yyyy";
		String timestampFormat="dd-MM-yyyy HH:mm:ss.SSS";
		
		Connection connection = null;
		String name;
		String table;		
		int skipLines = 1;
		int firstColumn = 0;
		boolean appendMode = false;
	}

	final class ImportThread extends ThreadWithSemaphore {					
		private SimpleDateFormat dateFormat;
		private SimpleDateFormat timestampFormat;
		private final DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
		private String fileName;
		private String tableName;
		/**
		 * Like the export thread, this counts from construction inside run(), not from the start
		 * of the import.
		 */
		private long startTime = System.currentTimeMillis();
		private ImportJob job;
		
		public ImportThread(ImportJob job) {
			super();
			this.job=job;
			// The path is resolved against the outer CSVImport's directory. A name ending in
			// neither ".csv" nor ".csv.zip" gets ".csv.zip" added, so "orders" becomes
			// "orders.csv.zip" and "orders.txt" becomes "orders.txt.csv.zip".
			this.fileName = directory.endsWith(File.separator)?directory.concat(job.name):directory.concat(File.separator).concat(job.name);				
			if (!(fileName.endsWith(".csv") || fileName.endsWith(".csv.zip"))) fileName=fileName.concat(".csv.zip");
			this.tableName=job.table;
				
			decimalFormat.setParseBigDecimal(true);
			// Each thread builds its own SimpleDateFormat instances, because that class keeps
			// mutable parsing state and is not made for concurrent use.
			dateFormat = new SimpleDateFormat(job.dateFormat);
			timestampFormat = new SimpleDateFormat(job.timestampFormat);
			
		}

		@Override
		public final void run() {
			logger.log(Level.INFO, "start CSV thread {0}", fileName);
			
			FileInputStream in = null;
			try {
				Statement stmt = job.connection.createStatement();
			
				File file = new File(fileName);
				in= new FileInputStream(file);
				// Zip handling is chosen by the ".zip" suffix alone, and getNextEntry places the
				// stream at the first entry, so only that entry is read.
				InputStream iin = fileName.endsWith(".zip")?new ZipInputStream (in):in;
				if (iin instanceof ZipInputStream ) ((ZipInputStream)iin).getNextEntry();
				InputStreamReader  isreader = new InputStreamReader(iin);						
				RecordReader recordParser = new RecordReader(isreader,job.skipLines);
								
				
				// Without append mode the table is emptied first, so the file replaces the table's
				// contents.
				if (!job.appendMode) stmt.execute("DELETE FROM ".concat(tableName));
											
				// This query only serves to get column metadata, so the fetch size is kept at one
				// row.
				stmt.setFetchSize(1);
				ResultSet rs;
				rs = stmt.executeQuery("SELECT * FROM ".concat(tableName));				
				ResultSetMetaData md = rs.getMetaData();
				StringBuilder queryString = new StringBuilder("INSERT INTO ".concat(tableName).concat(" VALUES ("));				
				// The loop adds count minus one "?, " pieces and the closing "? )" adds the last,
				// so a three-column table gives "INSERT INTO t VALUES (?, ?, ? )". Values bind by
				// position, so CSV fields must follow the table's column order.
				for (int i=1;i<md.getColumnCount();i++){
					queryString.append("?, ");
				}
				queryString.append("? )");
				PreparedStatement ps = job.connection.prepareStatement(queryString.toString());
															
				String[] line;	
				long batchCount = 0;
				while ((line=recordParser.readNext()) != null) {

					// rows whose values are all empty are not inserted
					Boolean isEmpty = Boolean.TRUE;
					// CSV field i binds to parameter i+1-firstColumn and uses that column's type:
					// with firstColumn 2, line[2] fills column 1, and line[0] and line[1] are
					// ignored.
					for (int i = job.firstColumn; i < line.length ; i++) {
						// isEmpty stays true only if every field from firstColumn on is empty; a
						// line with no fields past firstColumn also counts as empty.
						isEmpty &= (line[i].length()==0);
						switch (md.getColumnType(i+1 - job.firstColumn)) {
							case Types.BOOLEAN:
								// Boolean.valueOf gives true only for "true" in any letter case;
								// anything else, the empty string included, becomes false.
								ps.setBoolean(i + 1 - job.firstColumn, Boolean.valueOf(line[i]));
							break;
							case Types.BIGINT:
								// For the numeric types an empty field is stored as 0, not NULL.
								// For BIGINT, INTEGER and DOUBLE, text that does not parse throws
								// NumberFormatException. Neither catch clause below handles it, so
								// the thread ends after the finally block runs.
								ps.setLong(i + 1 - job.firstColumn, new Long(line[i].length()>0?line[i]:"0"));
							break;
							case Types.INTEGER:
								ps.setInt(i + 1 - job.firstColumn, new Integer(line[i].length()>0?line[i]:"0"));
							break;						
							case Types.FLOAT:
								// For FLOAT and DECIMAL, a parse failure is logged and the
								// value is stored as NULL.
								try {
									ps.setFloat(i + 1 - job.firstColumn, new Float(line[i].length()>0?line[i]:"0"));
								} catch (Exception e) {
									logger.log(Level.SEVERE, fileName, e);
									logger.log (Level.INFO, "could not parse:{0}",line[i]);
									ps.setNull(i + 1 - job.firstColumn, Types.FLOAT);
								}
								
							break;
							case Types.DOUBLE:
								ps.setDouble(i + 1 - job.firstColumn, new Double(line[i].length()>0?line[i]:"0"));
							break;
							case Types.NUMERIC:
							case Types.DECIMAL:
								try {									
									ps.setBigDecimal(i + 1 - job.firstColumn, new BigDecimal(line[i].length()>0?line[i]:"0"));									
								} catch (Exception e) {
									logger.log(Level.SEVERE, fileName, e);
									logger.log (Level.INFO, "could not parse:{0}",line[i]);
									ps.setNull(i + 1 - job.firstColumn, Types.DECIMAL);
								}
							break;

							case Types.DATE:	
								// An empty date field is bound as null; text that does not match
								// dateFormat is logged and stored as NULL.
								if (line[i] != null && line[i].length()>0)
								try {																																							
									Date d = dateFormat.parse(line[i]);																									
									ps.setDate(i + 1 - job.firstColumn, new java.sql.Date(d.getTime()));
								} catch (ParseException ex) {
									Logger.getLogger(CSVImport.class.getName()).log(Level.SEVERE, tableName, ex);
									ps.setNull(i + 1 - job.firstColumn, Types.DATE);
								}	else {
									ps.setDate(i + 1 - job.firstColumn, null);
								}
							break;
							case Types.TIME:
							case Types.TIMESTAMP:
								// TIME and TIMESTAMP values must both match timestampFormat and
								// are bound as a Timestamp.
								if (line[i] != null && line[i].length()>0)
								try {												
									Date d = timestampFormat.parse(line[i]);
									ps.setTimestamp(i + 1 - job.firstColumn, new java.sql.Timestamp(d.getTime()));
								} catch (ParseException ex) {
									Logger.getLogger(CSVImport.class.getName()).log(Level.SEVERE, tableName, ex);
									ps.setNull(i + 1 - job.firstColumn, Types.TIMESTAMP);
								} else {
									ps.setDate(i + 1 - job.firstColumn, null);
								}
							break;
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.OTHER:
							default:
								// Any other type, CHAR and VARCHAR included, gets the raw field
								// text.
								ps.setString(i + 1 - job.firstColumn, line[i]);
							break;
						}
					}				
					if (isEmpty) {
						// clearParameters drops the values just bound, so the all-empty line is
						// never sent.
						ps.clearParameters();
					} else {
						ps.addBatch();
						batchCount++;
					}					
					// The pending batch is sent after every 1000 added rows. The executeBatch
					// after the loop sends the rest, for example rows 2001 to 2345 of 2345.
					if (batchCount%1000==0) {
						ps.executeBatch();
						System.out.println(tableName + ": " + batchCount + " rows processed.");
					}										    
				}
				ps.executeBatch();
				System.out.println(tableName + ": " + batchCount + " rows finally processed.");
				double timeDelta = (System.currentTimeMillis() - startTime) / 1000;				
				logger.log(Level.INFO, "finished CSV thread {0} in {1} seconds. ", new Object[]{fileName, timeDelta});
				
			} catch (IOException ex) {
				Logger.getLogger(CSVImport.class.getName()).log(Level.SEVERE, null, ex);
			} catch (SQLException ex) {
				Logger.getLogger(CSVImport.class.getName()).log(Level.SEVERE, null, ex);
				logger.log(Level.WARNING, "error when executing {0}\n{1}", new Object[]{fileName,tableName});
			} finally {								
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(CSVImport.class.getName()).log(Level.SEVERE, tableName, ex);
				}
				// The connection is released even when the import fails.
				connection.release(job.connection);
			}
		}
	}
	
	public static final Logger logger = Logger.getLogger(CSVImport.class.getName());
	public ETLConnection connection = null;
	String directory;
	private ArrayList <ImportJob> entries;
	
	
	
	public CSVImport(String connection,String directory) {
		super();
		this.directory= (directory==null ||directory.length()<=0)?System.getProperty("java.io.tmpdir"):directory;		
		this.entries = new ArrayList<ImportJob>();
		this.connection = ETLConnectionMap.get(connection);		
	}
	
	public void addEntry(String name, String table) {
		entries.add(new ImportJob(name,table));		
	}
	
	public void addEntry(String name, String table, String dateFormat, String timeFormat) {
		entries.add(new ImportJob(name,table,dateFormat,timeFormat));		
	}
	
	public void addEntry(String name, String table, String dateFormat, String timeFormat,  int skipLines, int firstColumn, boolean append) {
		entries.add(new ImportJob(name,table,dateFormat,timeFormat, skipLines, firstColumn, append));		
	}
	
	@SuppressWarnings("unchecked")
	public void run() {
		int threads = Runtime.getRuntime().availableProcessors();
		ThreadListWithSemaphore list = new ThreadListWithSemaphore(threads);
		Iterator<ImportJob> iter;
		for (iter = entries.iterator(); iter.hasNext();) {
			ImportJob job =iter.next();
			// Connections are taken here, one per job, before the thread list gets the threads.
			job.connection = connection.getConnection();
			list.add(new ImportThread(job));
		}		
		
		logger.info ("All CSV threads started, please wait ...");
		list.join();
		logger.info ("All CSV files written, will exit.");

	}
}
