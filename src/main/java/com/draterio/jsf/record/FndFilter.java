package com.draterio.jsf.record;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class represents information about one filter on an entity.
 * 
 */
public class FndFilter {

	private String pkg; // Filter Package name
	private String name; // Filter name
	private String from;
	private String where;
	private FndRecord parameters;

	public FndFilter(String pkg, String name, String from, String where) {
		this.pkg = pkg;
		this.name = name;
		this.from = from;
		this.where = where;
		// The parameters record starts empty, and addParameter appends to it in call order.
		this.parameters = new FndRecord();
	}

	public void addParameter(FndAttribute param) {
		parameters.add(param);
	}

	public FndRecord getParameters() {
		return parameters;
	}

	public String getPackage() {
		return pkg;
	}

	public String getName() {
		return name;
	}

	public String getFrom() {
		return from;
	}

	public String getWhere() {
		return where;
	}

	/**
	 * Iterates over filters.
	 * 
	 */
	public static class Iterator {

		private java.util.Iterator<FndFilter> iterator;

		public Iterator(List<FndFilter> list) {
			// A null list behaves like an empty one: hasNext is false and next throws
			// NoSuchElementException.
			iterator = list == null ? null : list.iterator();
		}

		public boolean hasNext() {
			return iterator == null ? false : iterator.hasNext();
		}

		/**
		 * Get next filter from iterator.
		 * 
		 * @return next element in iterator.
		 */
		public FndFilter next() {
			if (iterator == null)
				throw new NoSuchElementException();
			return iterator.next();
		}
	}
}
