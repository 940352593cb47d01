package com.draterio.jsf.record;

import com.draterio.jsf.base.ValidationException;

/**
 * All base entity views extend this class. FndBaseEntityView is the root of all business entity representations.
 * 
 * @see com.draterio.jsf.record.FndEntityState
 */
public class FndBaseEntityView extends FndPersistentView {
	
	public FndBaseEntityView( String name, String entity ) {
		super(new FndRecordMeta( name, entity ));
	}

	public FndBaseEntityView( FndRecordMeta meta ) {
		super(meta);
	}
   
	public FndAbstractRecord newInstance() {
		return new FndBaseEntityView(meta);
	}
   
	/**
	 * Gets state attribute for this entity.
	 * 
	 * @return the state attribute
	 */
	public FndEntityState entityState() {
		// This class returns null, so isInFinalState is false unless a subclass supplies a state.
		return null;
    }
	
   /**
    * Returns a state rule set for a certain state.
    * 
    * @param state the state for which the rule set is requested
    * @return The StateRules object for the specified state.
    */
   public FndStateRules getStateRules(FndEntityState.Enum state) {
      return null;
   }
   
   /**
    * Determines if the entity is in its final state and may therefore not be updated.
    * @return true if in final state.
    */
   public final boolean isInFinalState() {
	   // An entity without a state attribute is never treated as final.
	   FndEntityState entityState = entityState();
	   if (entityState==null) {
		   return false;
	   } else {
		   return entityState.isFinal();
	   }
   }
   
   /**
    * Checks if the entity is in its final state and may not be updated.
    */
   public void validate(boolean cascade) throws ValidationException {
	   // The final-state check is skipped while importing and for any record state other than NEW
	   // or MODIFIED. The super validation runs in every case that does not throw.
	   if (!isImporting()) {
		   FndRecordState recordState = getState();
		   if (recordState!=null) {
			   if ((recordState==FndRecordState.MODIFIED_RECORD) || 
				   (recordState==FndRecordState.NEW_RECORD)) 
			   {
				   // check if the entity is in its final state and may therefore not be modified
				   if (isInFinalState()) {
					   // &1 is replaced with the entity name.
					   throw new ValidationException(null, "FINALSTATEMOD:Entity &1 is in its final state and may not be modified", getEntity());
				   }
			   }
		   }		   
	   }
	   super.validate( cascade );
   }
}
