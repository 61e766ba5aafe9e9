/*
 * Catalog node in the metadata tree, whose children are ETLSchema nodes keyed by name.
 */
package com.valsalia.etl.database;

@SuppressWarnings("serial")
public class ETLCatalog extends AbstractDatabaseBranch<ETLSchema>{
	public ETLCatalog(String name) {
		super(name);
	}
}
