/*
 * Writes the result of each registered SQL query to its own zipped CSV file, one worker thread per
 * query. addEntry records a name and a query. run then gives each job a connection from the named
 * ETLConnection and a path in the export directory, wraps it in an ExportThread, adds the threads
 * to a ThreadListWithSemaphore sized by processor count and calls join. Each worker streams its
 * result set through a RecordWriter into a single zip entry and hands its connection back through
 * release in its finally block.
 */
package com.valsalia.etl;

import com.valsalia.common.tools.RecordWriter;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.util.ThreadListWithSemaphore;
import com.valsalia.util.ThreadWithSemaphore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CSVExport {

	public static final Logger logger = Logger.getLogger(CSVExport.class.getName());
	public ETLConnection connection = null;
	private String directory;
	private ArrayList <ExportJob> entries;
	
	public CSVExport(String connection, String directory) {
		super();
		// A null or empty directory falls back to the java.io.tmpdir system property.
		this.directory= (directory==null ||directory.length()<=0)?System.getProperty("java.io.tmpdir"):directory;		
		this.connection = ETLConnectionMap.get(connection);
		this.entries = new ArrayList<ExportJob>();		
	}
	
	public void addEntry(String table, String query) {
		entries.add(new ExportJob(table, query));		
	}
	
	
	@SuppressWarnings("unchecked")
	public void run() {
		int threads = Runtime.getRuntime().availableProcessors();
		ThreadListWithSemaphore list = new ThreadListWithSemaphore(threads);
		
		for (Iterator<ExportJob> iter = entries.iterator(); iter.hasNext() ;) {
			ExportJob entry =iter.next();			
			entry.connection = connection.getConnection();
			// The path is the job name plus ".csv.zip", with a separator added only when the
			// directory lacks one: directory "/tmp" and name "sales" give "/tmp/sales.csv.zip"
			// where the separator is "/".
			entry.path = directory.endsWith(File.separator)?directory.concat(entry.name).concat(".csv.zip"):directory.concat(File.separator).concat(entry.name).concat(".csv.zip");
			
			ExportThread t=new ExportThread(entry);
			list.add(t);				
		}
		
		logger.info ("All CSV threads started, please wait ...");
		list.join();
		logger.info ("All CSV files written, will exit.");

	}
	
	final class ExportJob {
		public ExportJob(String name,String query ) {
			super();
			this.name= name;
			this.query=query;
		}
		Connection connection;
		String name;
		String query;
		String path;
	}	
	
	final class ExportThread extends ThreadWithSemaphore {
		private ExportJob job;
		/**
		 * This is set when run() builds the thread, so the logged duration also counts any time
		 * before the thread starts working.
		 */
		private long startTime = System.currentTimeMillis();
		
		public ExportThread(ExportJob job) {
			super();
			this.job=job;
		}

		@Override
		public final void run()  {
			
			logger.log(Level.INFO, "start CSV thread {0}", job.path);
			FileOutputStream out = null;
			try {
				Statement stmt;			
				stmt=job.connection.createStatement();				
				// This asks the driver to fetch 4096 rows per round trip instead of its default.
				stmt.setFetchSize(4*1024);

				ResultSet rs;				
				rs=stmt.executeQuery(job.query);				
				File file = new File(job.path);
				out= new FileOutputStream(file);
				
				ZipOutputStream z = new ZipOutputStream(out);
				// Every archive holds one entry named report.csv, whatever the job name.
				z.putNextEntry(new ZipEntry("report.csv"));

				OutputStreamWriter oswriter = new OutputStreamWriter(z);				
				RecordWriter prw = new RecordWriter(oswriter);
				prw.writeAll(rs);					
				// Flushing the writer pushes its buffered characters into the zip entry before the
				// streams are closed.
				oswriter.flush();
				oswriter.close();
				
				z.flush();
				z.close();
				
				out.flush();
				out.close();
				
				double timeDelta = (System.currentTimeMillis() - startTime) / 1000;				
				logger.log(Level.INFO, "finished CSV thread {0} in {1} seconds. ", new Object[]{job.path, timeDelta});
				
			} catch (IOException ex) {
				Logger.getLogger(CSVExport.class.getName()).log(Level.SEVERE, null, ex);
			} catch (SQLException ex) {
				Logger.getLogger(CSVExport.class.getName()).log(Level.SEVERE, null, ex);
				logger.log(Level.WARNING, "error when executing {0}\n{1}", new Object[]{job.path,job.query});
			} finally {
				// Each job's connection is released here on success and on failure alike; closing
				// out again matters only when an exception left the file open.
				connection.release(job.connection);
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(CSVExport.class.getName()).log(Level.SEVERE, null, ex);
				}				
			}
		}			
	}
}
