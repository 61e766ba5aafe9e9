/*
 * Holds one table column's metadata with a link back to its owning table, and orders columns by
 * their ordinal position.
 */
package com.valsalia.etl.database;

@SuppressWarnings("serial")
public class ETLColumn extends AbstractDatabaseNode implements Comparable<ETLColumn> {
	ETLTable table;
	public int type;
	public String typeName;
	public int length;
	public int precision;
	public int nullable;
	public String description;
	public String def;
	public int charLength;
	public Integer position;
	public String isNullable;
	
	public ETLColumn(
		String name,
		ETLTable table,
		int type,
		String typeName,
		int length, 
		int precision, 
		int nullable,
		String description, 
		String defaultValue,
		int charOctetLength, 
		int ordinalPosition, 
		String isNullable
	) {
		super(name);
		this.table = table;
		this.type = type;
		this.typeName = typeName;
		this.length = length;
		this.precision = precision;
		this.nullable = nullable;
		this.description = description;
		this.def = defaultValue;
		this.charLength = charOctetLength;
		// The int is boxed into an Integer here so that compareTo can call Integer.compareTo.
		this.position = ordinalPosition;
		this.isNullable = isNullable;
	}
	
	@Override
	public int compareTo(ETLColumn e) {
		return this.position.compareTo(e.position);
	}
}
