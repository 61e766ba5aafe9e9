/*
 * Table node that holds its columns by name and builds a plain SELECT of every column under the
 * alias a.
 */
package com.valsalia.etl.database;

@SuppressWarnings("serial")
public class ETLTable extends AbstractDatabaseBranch<ETLColumn>{
	public ETLSchema schema;
	public String type;
	
	public ETLTable(String name, ETLSchema schema, String type)  {
		super(name);
		this.schema = schema;
		this.type = type;
	}
	
	/**
	 * Columns come out in name order from the map, not in ordinal position; table t in schema s
	 * with columns id and code gives SELECT a.code, a.id FROM s.t AS a, laid out with newlines and
	 * tabs, and with useCatalog and catalog c it reads FROM c.s.t.
	 */
	public String getSimpleSelectStatement(boolean useCatalog) {
		StringBuilder sets = new StringBuilder();
		sets.append("SELECT \n");
		int count = 0;
		for(ETLColumn column : this.elementMap.values()) {
			// Only the first column is written without a leading comma.
			if(count == 0) {
				sets.append("\t a.").append(column.name).append("\n");
			} else {
				sets.append("\t, a.").append(column.name).append("\n");
			}
			count++;
		}
		sets.append(" FROM ");
		// The catalog prefix is left out when the schema has no catalog or the catalog no name.
		if(useCatalog && this.schema.catalog != null && this.schema.catalog.name != null)
			sets.append(this.schema.catalog.name).append(".");
		sets.append(this.schema.name).append(".").append(this.name);
		sets.append(" AS a ");

		return sets.toString();
	}
}
