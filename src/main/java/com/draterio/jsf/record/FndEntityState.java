package com.draterio.jsf.record;

/**
 * The base class for entity states. To be used to create the actual state enumerations.
 * 
 */
public abstract class FndEntityState extends FndEnumeration {

	protected FndEntityState(FndAttributeMeta meta) {
		super(meta);
	}

	/**
	 * Is the current state value final?
	 * 
	 * @return true if final
	 */
	public boolean isFinal() {
		Enum state = (Enum) internalGetValue();
		// A null state counts as not final.
		return state == null ? false : state.isFinal();
	}

	/**
	 * Get the current enumeration state value.
	 * 
	 * @return current state
	 */
	public Enum getStateValue() {
		return (Enum) internalGetValue();
	}

	/**
	 * Subclasses of FndEntityState should override this class in turn.
	 */
	public static abstract class Enum {

		private boolean isFinal;

		/**
		 * Whether a state is final is fixed when the Enum is constructed.
		 */
		protected Enum(boolean isFinal) {
			this.isFinal = isFinal;
		}

		public boolean isFinal() {
			return isFinal;
		}

		/**
		 * Get the value as it is stored in the database. For some state values, the database value does not have exactly the same
		 * value.
		 * 
		 * @return value as stored in db
		 */
		public String getDatabaseValue() {
			// Subclasses override this where the stored text differs from getValue.
			return getValue();
		}

		/**
		 * Return the state value.
		 * 
		 * @return string value of state
		 */
		public abstract String getValue();
	}
}
