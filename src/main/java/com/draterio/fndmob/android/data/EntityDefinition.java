/*
 * Base for table definitions backed by server entities, keeping in parallel a second attribute
 * list for a log table. The constructor seeds both lists with bookkeeping columns. The
 * addAttribute override copies each attribute whose name the table doesn't yet have into the log
 * list, then adds it to the table. Nested classes extend the column definition with local
 * mandatory and default overrides, update and mandatory expressions, enumeration and lookup
 * references, and fixed obj_id and obj_version columns.
 */
package com.draterio.fndmob.android.data;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityDefinition extends TableDefinition{

	/**
	 * Columns for the log table, which starts with its own metrix_log_id primary key and a
	 * mandatory metrix_row_id.
	 */
	private List<TableAttributeDefinition> logTableAttributes = new ArrayList<TableAttributeDefinition>();
	
	protected EntityDefinition(){
		super();
		logTableAttributes.add(new PrimaryKeyColumnDefinition("metrix_log_id", 8));
		logTableAttributes.add(new ColumnDefinition("metrix_row_id", 8).setMandatory());
		// Calls the super method directly, so the primary-key form of metrix_row_id goes into the
		// table only; the log list keeps its own mandatory non-key column of the same name.
		super.addAttribute(new PrimaryKeyColumnDefinition("metrix_row_id", 8));	
		// These pass through the override below and so land in both lists.
		addAttribute(new ColumnDefinition("__handler_method", 3));
		addAttribute(new ObjIdDefinition());
		addAttribute(new ObjVersionDefinition());
	}

	@Override
	public void addAttribute(TableAttributeDefinition attributeDefinition) {
		// Checked before super.addAttribute, so a name the table already has is not added to the
		// log list twice; the table still receives the call either way.
		if(getAttribute(attributeDefinition.getName())==null){
			logTableAttributes.add(attributeDefinition);
		}
		super.addAttribute(attributeDefinition);
	}
	
	/**
	 * Hides the bookkeeping columns, plus objstate, from the public attributes; any other name
	 * falls through to the base rule.
	 */
	@Override
	public boolean isAttributePublic(TableAttributeDefinition attribute) {
		if("__handler_method".equals(attribute.getName()) ||
				"metrix_row_id".equals(attribute.getName()) ||
				"obj_version".equals(attribute.getName()) ||
				"obj_id".equals(attribute.getName()) ||
				"objstate".equals(attribute.getName())){
			return false;
		}
		return super.isAttributePublic(attribute);
	}



	/**
	 * Returns the live list, so changes the caller makes affect this definition.
	 */
	public List<TableAttributeDefinition> getLogTableAttributes() {
		return logTableAttributes ;
	}
	
	public static class EntityAttributeDefinition extends TableColumnDefinition{

		/**
		 * ORed with the base flag in isMandatory, so setMandatory can only turn mandatory on,
		 * never off.
		 */
		boolean localIsMandatory = false;
		String mandatoryExpression;
		String updateAllowedExpression;
		String localDefaultValue;
		
		public EntityAttributeDefinition(String name, String label, int type) {
			super(name, type);
			this.label = label;
		}
		
		@Override
		public <T extends TableColumnDefinition> T setMandatory() {
			localIsMandatory = true;
			@SuppressWarnings("unchecked")
			T t = (T)this;
			return t;
		}
		
		@Override
		public boolean isMandatory() {
			return super.isMandatory() || localIsMandatory;
		}
		
		@Override
		public <T extends TableColumnDefinition> T setDefault(String defaultValue) {
			this.localDefaultValue = defaultValue;
			@SuppressWarnings("unchecked")
			T t = (T)this;
			return t;
		}
		
		/**
		 * A default set here wins; when none was set (null), the base default is used.
		 */
		@Override
		public String getDefaultValue() {
			return (localDefaultValue != null) ? localDefaultValue : super.getDefaultValue();
		}
		
		public <T extends TableColumnDefinition> T setMandatoryExpression(
				String mandatoryExpression) {
			this.mandatoryExpression = mandatoryExpression;
			@SuppressWarnings("unchecked")
			T t = (T)this;
			return t;
		}
		
		public <T extends TableColumnDefinition> T setUpdateAllowedExpression(
				String updateAllowedExpression) {
			this.updateAllowedExpression = updateAllowedExpression;
			@SuppressWarnings("unchecked")
			T t = (T)this;
			return t;
		}
		
		/**
		 * Only the literal false, in any letter case, forbids updates. Null, empty or any other
		 * expression allows them; for example, FALSE gives false and status = 'X' gives true.
		 */
		public boolean isUpdateAllowed() {
			return updateAllowedExpression == null || updateAllowedExpression.isEmpty() || !"false".equalsIgnoreCase(updateAllowedExpression);
		}
	}
	
	@SuppressLint("WrongConstant")
	public static class EnumerationAttributeDefinition extends EntityAttributeDefinition{

		String enumerationName;
		
		/**
		 * Fixes the data type at 15 and starts with hint 2; callers may replace the hint
		 * afterwards, as the definition cache does.
		 */
		protected EnumerationAttributeDefinition(String name, String label, String enumerationName) {
			super(name, label, 15);	
			this.enumerationName = enumerationName;
			setFieldTypeHint(2);
		}
		
		public String getEnumerationName() {
			return enumerationName;
		}		
	}
	
	protected static class LookupAttributeDefinition extends EntityAttributeDefinition{
		String lookupDataObjectName;
		/**
		 * Key column names for the lookup, stored as passed in.
		 */
		String[] keys;
		public LookupAttributeDefinition(String name, String label,int type, String lookupDataObjectName, String ... keys) {
			super(name, label, type);
			this.lookupDataObjectName = lookupDataObjectName;
			this.keys = keys;
		}
		public String getLookupDataObjectName() {
			return lookupDataObjectName;
		}
		public String[] getKeys() {
			return keys;
		}			
	}
	
	protected static class SimpleLookupAttributeDefinition extends EntityAttributeDefinition{
		String lookupDataObjectName;
		String lookupValueColumn;
		String lookupDisplayColumn;

		@SuppressLint("WrongConstant")
		public SimpleLookupAttributeDefinition(String name, String label, int type, String lookupDataObjectName, String lookupValueColumn, String lookupDisplayColumn) {
			super(name, label, type);
			this.lookupDataObjectName = lookupDataObjectName;
			this.lookupValueColumn = lookupValueColumn;
			this.lookupDisplayColumn = lookupDisplayColumn;
			setFieldTypeHint(2);
		}
		public String getLookupDataObjectName() {
			return lookupDataObjectName;
		}
		public String getLookupValueColumn() {
			return lookupValueColumn;
		}
		public String getLookupDisplayColumn() {
			return lookupDisplayColumn;
		}				
	}
	
	/**
	 * The constructor adds obj_version and obj_id to every entity, with maxLength 200 and 50
	 * respectively.
	 */
	protected static class ObjVersionDefinition extends TableAttributeDefinition{
		public ObjVersionDefinition() {
			super("obj_version", 14);
			maxLength = 200;
		}		
	}
	
	protected static class ObjIdDefinition extends TableAttributeDefinition{
		public ObjIdDefinition() {
			super("obj_id", 13);
			maxLength = 50;
		}		
	}
}
