package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsRuntimeException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.internal.FndAttributeInternals;
import com.draterio.jsf.record.serialization.FndAutoString;

import java.text.Collator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Contains sort order utility methods.
 */
public final class FndSort {

    /**
     * Only these two instances exist, since the constructor is private, so directions may be
     * compared with ==.
     */
    public static final Direction ASCENDING = new Direction("ASCENDING");
    public static final Direction DESCENDING = new Direction("DESCENDING");

    /**
     * A parsed order by clause. The order by clause contains simple attributes and attribute paths (names separated
     * by '/') separated by commas. Each attribute may be followed by the string ' DESC', separated by a space.
     */
    public static final class OrderBy {
	private Direction[] direction;
	private String[][] path;
	private String text;

	private OrderBy() {
	}

	public int getAttributeCount() {
	    return direction.length;
	}

	/**
	 * @return for each attribute a string array with all names needed to navigate the attribute path. A simple
	 *         attribute has only one name.
	 */
	public String[][] getAttributePaths() {
	    return this.path;
	}

	/**
	 * @return array of directions of the same order as the array of attribute paths
	 */
	public Direction[] getSortDirections() {
	    return direction;
	}

	/**
	 * @return the order by clause as it was given to the parser
	 */
	public String getText() {
	    return text;
	}
    }
    
    private FndSort() {
    }

    /**
     * Parses an order by clause and returns the result.
     * 
     * @param orderBy
     *            the order by string to be parsed.
     * @return an OrderBy instance which contains the parsed info
     */
    public static OrderBy parseOrderByClause(String orderBy) {
	// Example: "a/b desc, c" gives paths {{"A","B"},{"C"}} and directions {DESCENDING, ASCENDING}.
	// getText keeps the text in its original case.
	OrderBy parsedOrderBy = new OrderBy();

	parsedOrderBy.text = orderBy;

	// Upper-casing makes " desc" match too. An empty clause gives zero attributes, and empty
	// entries such as in "A,,B" are skipped.
	String s = orderBy.toUpperCase().trim();
	StringTokenizer x = new StringTokenizer(s, ","); // split on comma - find each attribute name
	final int attributes = x.countTokens(); // number of attributes in the order by clause

	parsedOrderBy.path = new String[attributes][];
	parsedOrderBy.direction = new Direction[attributes];

	for (int i = 0; i < attributes; i++) {
	    String path = x.nextToken().trim();

	    boolean descending = path.endsWith(" DESC"); // desc or asc
	    if (descending) {
		// Removes the five characters of " DESC". The trim has already dropped spaces after it.
		path = path.substring(0, path.length() - 5);
	    }

	    parsedOrderBy.direction[i] = descending ? DESCENDING : ASCENDING;

	    StringTokenizer y = new StringTokenizer(path, "/");
	    String[] name = new String[y.countTokens()];

	    for (int j = 0; j < name.length; j++) {
		name[j] = y.nextToken();
	    }

	    parsedOrderBy.path[i] = name;
	}

	return parsedOrderBy;
    }
    
    public static String formatOrderByClause(FndAbstractRecord rec, FndSortField[] fields) throws SystemException {
	FndAutoString buf = new FndAutoString();
	for (int i = 0; i < fields.length; i++) {
	    FndSortField field = fields[i];
	    // The field's one direction is applied to every attribute its iterator yields.
	    FndAttribute.Iterator iter = field.sortFieldIterator();
	    while (iter.hasNext()) {
		if (buf.length() > 0) {
		    buf.append(',');
		}
		appendAttribute(buf, rec, (FndAttribute) iter.next());
		if (field.getSortDirection() == FndSort.DESCENDING) {
		    buf.append(" DESC");
		}
	    }
	}
	return buf.toString();
    }

    private static void appendAttribute(FndAutoString buf, FndAbstractRecord root, FndAttribute attr)
	    throws SystemException {
	buf.append(formatAttributePath(root, attr, attr));
    }

    static String formatAttributePath(FndAbstractRecord rootRec, FndAttribute attr, FndAttribute leafAttr)
	    throws SystemException {
	FndAbstractRecord parent = attr.getParentRecord();
	String s;
	// Recursion climbs through containers until it reaches the root record, matched by identity or
	// by the same meta. For example, DUEDATE inside aggregate HEADER gives "HEADER/DUEDATE".
	if (parent == rootRec || parent.getMeta() == rootRec.getMeta()) {
	    s = attr.getName();
	} else {
	    FndCompoundAttribute container = parent.getContainer();
	    if (container == null) {
		throw new SystemException(
			"ORDERBYPATH:Order by clause cannot contain attribute &1, which is not contained in the condition record &2.&3",
			leafAttr.getMeta().getFullName(), rootRec.getMeta().getPackage(), rootRec.getName());
	    }
	    // An array cannot be a path step, because a path holds names only and no element index.
	    if (container instanceof FndAbstractArray) {
		throw new SystemException("ORDERBYARRAY:Cannot add array attribute &1 to an order by clause", container
			.getMeta().getFullName());
	    }
	    s = formatAttributePath(rootRec, container, leafAttr) + '/' + attr.getName();
	}
	return s;
    }

    public static Collator getCollator(String languageCode) {
	// A null or empty code uses the collator for the default locale.
	return (languageCode != null && languageCode.length() > 0) ? Collator.getInstance(new Locale(languageCode))
		: Collator.getInstance();
    }

    /**
     * Gets the attribute at the specified path, failing if it does not exist.
     * 
     * @param rec
     *            the record
     * @param path
     *            a sort attribute path, such as {"DUEDATE"}
     * @return the attribute in the record corresponding to the path
     */
    public static FndAttribute getAttribute(FndAbstractRecord rec, String[] path) {
	return (FndAttribute) searchAttribute(rec, path, 0, true);
    }

    /**
     * Finds the attribute at the specified path.
     * 
     * @param rec
     *            the record of which an attribute is to be sought
     * @param path
     *            a sort attribute path, such as {"DUEDATE"}
     * @return the particular attribute if it could be found otherwise null returned
     */
    public static FndAttribute findAttribute(FndAbstractRecord rec, String[] path) {
	return (FndAttribute) searchAttribute(rec, path, 0, false);
    }

    /**
     * Performs the actual search needed by {@link #getAttribute(FndAbstractRecord, String[])} and
     * {@link #findAttribute(FndAbstractRecord, String[])}. It can find an FndAttribute given a path.
     * 
     * @param rec
     *            the record
     * @param path
     *            an array of names which together form the attribute path
     * @param index
     *            the index of where to get the name
     * @param force
     *            true if the attribute must be found, in which case a missing attribute throws an exception
     * @return the attribute if found, otherwise null
     */
    private static FndAttribute searchAttribute(FndAbstractRecord rec, String[] path, int index, boolean force) {

	FndAttribute attr = rec.getAttribute(path[index]);

	if (attr == null) {
	    if (force) {
		throw new IfsRuntimeException("BADATTRPATH:Attribute &1 not found in record &2.&3", path[index],
			rec.getMeta().getPackage(), rec.getName());
	    } else {
		attr = null;
	    }
	} else if (index != path.length - 1) {
	    // Every name before the last must be an aggregate, since it is cast here. A missing name
	    // at any depth gives null when force is false.
	    FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
	    FndAbstractRecord subrec = FndAttributeInternals.internalGetRecord(aggr);
	    attr = searchAttribute(subrec, path, index + 1, force);
	}
	return attr;
    }

    public static final class Direction {
	private String name;

	private Direction(String name) {
	    this.name = name;
	}

	public String toString() {
	    return name;
	}
    }

}
