package com.valsalia.etl.database;

import java.io.Serializable;

/**
 * A named node of the database tree (catalog, schema, table or column). Nodes are serialized
 * into the catalog cache and shown in a JTree, which renders them by toString.
 */
@SuppressWarnings("serial")
public abstract class AbstractDatabaseNode implements Serializable {
	/**
	 * With no serialVersionUID, changing this class's fields changes its serial id, and older
	 * cache files no longer load.
	 */
	public String name;

	public AbstractDatabaseNode(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// The JTree shows this text, so changing it changes the tree labels.
		return name;
	}
}
