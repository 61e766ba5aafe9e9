/*
 * Keeps a static registry of named ETLConnection entries that the whole program shares, and passes
 * connection handling and statement calls on to the entry found by name. writeToFile saves every
 * entry as a databases XML document, and readFromFile replaces the registry with the entries it
 * reads back. The two carry name, driver class, timeout, maximum connection count, url and
 * properties. The registry is a plain HashMap with no locking.
 */
package com.valsalia.etl.database;

import com.valsalia.util.DataMappingReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocument;

public class ETLConnectionMap {
	/**
	 * Keyed by connection name; putting a name that already exists replaces the earlier entry.
	 */
	private static final HashMap<String, ETLConnection> connections = new HashMap<String, ETLConnection>();
	
	/**
	 * Overwrites the entry's own name with the key so that the name and the map key agree;
	 * writeToFile writes db.name as the name attribute.
	 */
	public static void put(String key, ETLConnection dataBase) {
		dataBase.name = key;
		connections.put(key, dataBase);
	}
	
	public static void put(ETLConnection dataBase) {
		connections.put(dataBase.name, dataBase);
	}

	public static ETLConnection get(String key) {
		return connections.get(key);
	}

	public static boolean containsKey(String key) {
		return connections.containsKey(key);
	}

	/**
	 * Each element must be an ETLConnection; any other element throws ClassCastException partway
	 * through, and the elements before it stay added.
	 */
	public static void addAll(Object[] dataBases) {
		for(Object o : dataBases) {
			ETLConnection db = (ETLConnection) o;
			connections.put(db.name, db);
		}
	}
	
	/**
	 * Returns null for an unknown name instead of throwing.
	 */
	public static Connection getConnection(String connectionName) {
		if(connections.containsKey(connectionName)) {
			return connections.get(connectionName).getConnection();
		}
		return null;
	}
	
	/**
	 * An unknown name here makes get return null, so the call throws NullPointerException; the
	 * same holds for close and the statement methods below.
	 */
	public static void release(String connectionName, Connection connection) {
		ETLConnectionMap.get(connectionName).release(connection);
	}
	
	public static void close(String connectionName) {
		ETLConnectionMap.get(connectionName).close();
	}
	
	public static int executeUpdate(String databaseAlias, String query) throws SQLException {
		return get(databaseAlias).executeUpdate(query);
	}
	
	public static int executeBatchUpdate(String databaseAlias, String query) throws SQLException {
		return get(databaseAlias).executeBatchUpdate(query);
	}
	
	public static int insertOrUpdate(String databaseAlias, String insertStatement, String updateStatement) {
		return get(databaseAlias).insertOrUpdate(updateStatement, insertStatement);
	}
	
	public static Collection<ETLConnection> values() {
		return connections.values();
	}
	
	public static void writeToFile(File file) throws DocumentException, IOException {
		Document doc = new DOMDocument();
		Element databaseListNode = doc.addElement("databases");
		doc.setRootElement(databaseListNode);
		for(Element e: databaseListNode.elements("database")) {
			e.detach();
			databaseListNode.remove(e);
		}
		
		for(ETLConnection db : ETLConnectionMap.connections.values()) {
			Element dbNode = databaseListNode.addElement("database");
			dbNode.addAttribute("name", db.name);
			dbNode.addAttribute("driverClassName", db.driverClassName);
			dbNode.addAttribute("timeout", String.valueOf(db.timeout));
			// The maxThreads field is written under the attribute name maxConnections, and
			// readFromFile reads it back under that same name.
			dbNode.addAttribute("maxConnections", String.valueOf(db.maxThreads));
			dbNode.addAttribute("url", db.url);
			
			Element prop = dbNode.addElement("properties");

			// Keys and values are written through toString, so each property becomes one property
			// element with a key attribute and the value as its text.
			for(Map.Entry entry : db.properties.entrySet()) {
				prop.addElement("property").addAttribute("key", entry.getKey().toString()).setText(entry.getValue().toString());
			}
		}
		
		DataMappingReader.writeDocument(doc, file);
	}

	public static void readFromFile(File file) throws DocumentException, IOException {
		try {
			Document doc = DataMappingReader.readDocument(new FileInputStream(file));
			Element databaseListNode = doc.getRootElement();
			// The registry is cleared before any entry is parsed, so a failure partway through
			// leaves only the entries read up to that point.
			ETLConnectionMap.connections.clear();
			for(Element dbNode: databaseListNode.elements("database")) {
				String name = dbNode.attributeValue("name");
				String driverClassName = dbNode.attributeValue("driverClassName");
				String poolDriverClassName = dbNode.attributeValue("poolDriverClassName");
				String timeout = dbNode.attributeValue("timeout");
				String maxThreads = dbNode.attributeValue("maxConnections");
				String url = dbNode.attributeValue("url");
				Properties properties = new Properties();
				// A database element without a properties child makes element return null, and
				// this line then throws.
				for(Element e : dbNode.element("properties").elements("property")) {
					properties.put(e.attributeValue("key"), e.getText());
				}
				ETLConnection db = new ETLConnection(name, driverClassName, null, null, url, properties);
				// missing attributes keep the defaults; a new pool takes the read maximum
				if (timeout != null) db.timeout = Integer.parseInt(timeout);
				if (maxThreads != null) db.maxThreads = Integer.parseInt(maxThreads);
				db.close();
				ETLConnectionMap.connections.put(name, db);
			}
		} catch (Throwable t) {
			// Any failure, checked or not, reaches the caller unchanged.
			throw sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
