package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsRuntimeException;

/**
 * <p>
 * This class represents compound conditions. FndCondition can be combined in turn to make more complex conditions.
 * <p>
 */

public class FndCondition extends FndView {

	/**
	 * This record meta is shared by every condition built with the default constructor.
	 */
	private static final FndRecordMeta viewMeta = new FndRecordMeta("__COMPOUND");
	private static final FndAttributeMeta categoryMeta = new FndAttributeMeta("CATEGORY");
	private static final FndAttributeMeta leftMeta = new FndAttributeMeta("LEFT");
	private static final FndAttributeMeta rightMeta = new FndAttributeMeta("RIGHT");
	private static final String categoryAnd = "AND";
	private static final String categoryOr = "OR";

	/**
	 * Can be <code>AND</code> or <code>OR</code>
	 */
	public final FndAlpha category = new FndAlpha(categoryMeta);

	/**
	 * First operand
	 */
	public final FndCompoundItem left = new FndCompoundItem(leftMeta);

	/**
	 * Second operand
	 */
	public final FndCompoundItem right = new FndCompoundItem(rightMeta);

	// Owner record of the condition, used to find the record a detail condition belongs to.
	private transient FndAbstractRecord owner;

	/**
	 * Default constuctor for compound conditions. Sets state to QUERY_RECORD.
	 */
	protected FndCondition() {
		super(viewMeta);
		// The add order fixes the attribute order: category, left, right.
		add(category);
		add(left);
		add(right);
		setState(FndRecordState.QUERY_RECORD);
	}

	/**
	 * Constuctor for compound conditions. Sets state to QUERY_RECORD. This one accepts a record meta.
	 */
	protected FndCondition(FndRecordMeta meta) {
		super(meta);
		add(category);
		add(left);
		add(right);
		setState(FndRecordState.QUERY_RECORD);
	}

	/**
	 * Create a condition with the given record meta without adding the category and operand attributes.
	 */
	protected FndCondition(boolean dummy, FndRecordMeta meta) {
		// dummy only selects this overload. The category and operand attributes are not added
		// here.
		super(meta);
		setState(FndRecordState.QUERY_RECORD);
	}

	/**
	 * Sets the owner record of <code>this</code> condition.
	 * 
	 * @param owner
	 *            the owner record
	 */
	final void setOwner(FndAbstractRecord owner) {
		this.owner = owner;
	}

	/**
	 * Makes a new empty instance of <code>FndCondition</code>.
	 */
	public FndAbstractRecord newInstance() {
		return new FndCondition();
	}

	private FndCondition combine(FndCondition condition, String categoryValue) {
		FndCondition newcond = new FndCondition();
		try {
			// setRecord also sets the owner of a condition operand, so both this and condition
			// have their owner changed by combining.
			newcond.left.setRecord(this);
			newcond.right.setRecord(condition);
			newcond.category.setValue(categoryValue);
		} catch (ApplicationException e) {
			// The checked ApplicationException is wrapped so that and/or need no throws clause.
			throw new IfsRuntimeException(e, "CONDCOMBINE:Error combining conditions");
		}
		return newcond;
	}

	/**
	 * Constructs a compound condition from <code>this</code> and the passed <code>condition</code> using the (&&) AND
	 * operator.
	 * 
	 * @param condition
	 *            the right side of the condition
	 * @return condtion combining <code>this</code> condition and the passed <code>condition</code> using the AND
	 *         operator.
	 */
	public FndCondition and(FndCondition condition) {
		return combine(condition, categoryAnd);
	}

	/**
	 * Constructs a compound condition from <code>this</code> and the passed <code>condition</code> using the (||) OR
	 * operator.
	 * 
	 * @param condition
	 *            the right side of the condition
	 * @return condtion combining <code>this</code> condition and the passed <code>condition</code> using the OR
	 *         operator.
	 */
	public FndCondition or(FndCondition condition) {
		return combine(condition, categoryOr);
	}

	final FndAbstractRecord findOwnerRecord() {
		// Follows owner links through nested conditions until a non-condition owner is reached.
		// The result may be null.
		return owner instanceof FndCondition ? ((FndCondition) owner).findOwnerRecord() : owner;
	}
}
