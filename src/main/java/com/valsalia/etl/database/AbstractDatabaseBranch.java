/*
 * Holds a node's child nodes by name in a sorted map, so the catalog, schema and table types share
 * one way to add, look up and list their children.
 */
package com.valsalia.etl.database;

import java.util.Collection;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class AbstractDatabaseBranch <E extends AbstractDatabaseNode> extends AbstractDatabaseNode {
	/**
	 * TreeMap keeps the keys in String order, so values() returns children alphabetically by name,
	 * for example "b" before "c".
	 */
	public TreeMap<String, E> elementMap = new TreeMap<String, E>();
	
	public AbstractDatabaseBranch(String name) {
		super(name);
	}
	
	/**
	 * A child whose name is already present replaces the earlier child under that key.
	 */
	public E put(E element) {
		elementMap.put(element.name, element);
		return element;
	}
	
	public E get(String elementName) {
		return elementMap.get(elementName);
	}

	public boolean containsKey(String elementName) {
		return elementMap.containsKey(elementName);
	}

	public boolean containsValue(E element) {
		return elementMap.containsValue(element);
	}
	
	public Collection<E> values() {
		return elementMap.values();
	}
}
