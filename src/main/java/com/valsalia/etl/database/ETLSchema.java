/*
 * Schema node whose children are ETLTable nodes keyed by name, with a link back to its catalog,
 * which may be null.
 */
package com.valsalia.etl.database;

@SuppressWarnings("serial")
public class ETLSchema extends AbstractDatabaseBranch<ETLTable>{
	public ETLCatalog catalog = null;
	public ETLSchema(String name, ETLCatalog catalog) {
		super(name);
		this.catalog = catalog;
	}
}
