/*
 * Builds column definitions for designer fields, either bare from a view id or filled from an
 * attribute definition (name, type, case, label, mandatory flag, maximum length, precision, scale
 * and enumeration values). Reading and writing a value go through the DesignerField found in a
 * layout by the definition's id. When reading, date-only or time-only values are padded to a full
 * ISO date-time, but only if a dbFormatter is set. copy makes shallow copies that share lookup
 * data and the formatter with their source.
 */
package com.draterio.fndmob.android.designer;

import android.view.ViewGroup;

import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DataObjectUtil;
import com.draterio.fndmob.android.data.ViewDefinition;
import com.dorravo.architecture.constants.MetrixControlCase;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.lang.reflect.Type;
import java.text.Format;
import java.util.Date;

public class DesignerColumnDef extends MetrixColumnDef
{
	private int fieldDataType;
	private int fieldTypeHint;
	public Format dbFormatter;
	private int precision;
	private int scale;

	static DesignerColumnDef createFromAttributeDefinition(String tableName, AttributeDefinition attributeDefinition)
	{
		return new DesignerColumnDef(tableName, attributeDefinition);
	}
	
	/**
	 * Creates a definition tied to a view id, with no length limit (-1), no forced case, not
	 * required and not a key; column and table names are not assigned here.
	 */
	DesignerColumnDef(int id)
	{
		this.id = id;
		this.forceCase = MetrixControlCase.NONE;
		this.maximumCharacters = -1;
		this.required = false;
		this.friendlyName = null;
		this.primaryKey = false;
	}
	
	private DesignerColumnDef(String tableName, AttributeDefinition attributeDefinition)
	{
		// -1 is a placeholder id, so a real view id must be assigned before getValue or setValue,
		// which look the view up by id.
		this.id = -1;
		this.columnName = attributeDefinition.getName();
		this.tableName = tableName;
		this.fieldDataType = attributeDefinition.getType();
		this.fieldTypeHint = attributeDefinition.getFieldTypeHint();
		this.dataType = attributeDefinition.getObjectType(); 
		
		switch (this.fieldDataType)
		{
			case 1:		// lower case string
				this.forceCase = MetrixControlCase.LOWER;
				break;
			case 2:		// upper case string
				this.forceCase = MetrixControlCase.UPPER;
				break;
			default:
				this.forceCase = MetrixControlCase.NONE;
		}
		
		this.friendlyName = attributeDefinition.getLabel();
		this.required = attributeDefinition.isMandatory();
		// A maximum length of zero or less maps to -1, the same no-limit value the id constructor
		// uses; for example 0 gives -1 and 40 stays 40.
		this.maximumCharacters = attributeDefinition.getMaxLength() > 0 ? attributeDefinition.getMaxLength() : -1;
		
		// enumerations (type 15) get their lookup values, except on view attributes
		if (attributeDefinition.getType() == 15 && !(attributeDefinition instanceof ViewDefinition.ViewAttributeDefinition))
			this.lookupValues = DataObjectUtil.getEnumerationValues(attributeDefinition);
		
		this.precision = attributeDefinition.getPrecision();
		this.scale = attributeDefinition.getScale();
	}
	
	/**
	 * Shallow copy: lookupDef, lookupValues and dbFormatter are shared with the source.
	 */
	private DesignerColumnDef(DesignerColumnDef def)
	{
		this.id = def.id;
		this.columnName = def.columnName;
		this.tableName = def.tableName;
		this.fieldDataType = def.fieldDataType;
		this.fieldTypeHint = def.fieldTypeHint;		
		this.dataType = def.dataType;
		this.forceCase = def.forceCase;
		this.maximumCharacters = def.maximumCharacters;
		this.required = def.required;
		this.entryRequired = def.entryRequired;
		this.friendlyName = def.friendlyName;
		this.lookupDef = def.lookupDef;
		this.lookupValues = def.lookupValues;
		this.precision = def.precision;
		this.scale = def.scale;
		this.dbFormatter = def.dbFormatter;
	}

	public DesignerColumnDef copy()
	{
		return new DesignerColumnDef(this);
	}
	
	int getFieldDataType()
	{
		// An unset or non-positive type reports 3; for example 0 gives 3, while 9 stays 9.
		return fieldDataType < 1 ? 3 : fieldDataType;
	}
	
	// Defaults to hint 1 when no hint has been set
	int getFieldTypeHint()
	{
		return fieldTypeHint <= 0 ? 1 : fieldTypeHint;
	}
	
	boolean isBound()
	{
		// A definition counts as bound whenever a table name is present, so a null tableName given
		// to createFromAttributeDefinition yields an unbound one.
		return this.tableName != null;
	}

	EditorType getDefaultEditor()
	{
		// The editor is chosen from the Java object type together with the hint, which falls back
		// to 1.
		return EditorType.create(this.dataType, getFieldTypeHint());
	}
	
	DesignerExtraAttributes getAttrs()
	{
		// Returns a new, empty attribute set on each call, so changes made to the result are not
		// kept here.
		return new DesignerExtraAttributes();
	}

	int getMaxLength()
	{
		return maximumCharacters;
	}

	public int getPrecision()
	{
		return precision;
	}
	
	public int getScale()
	{
		return scale;
	}

	@Override
	public String getValue(ViewGroup layout)
	{
		// The view with this id must exist in the layout and implement DesignerField, since the
		// result is cast and used directly.
		String value = ((DesignerField)layout.findViewById(id)).getValue(this);
		Type dataType = this.dataType;
		
		
		if (Date.class == dataType && !MetrixStringHelper.isNullOrEmpty(value) && dbFormatter != null)
		{
			// Incoming value needs to be converted to ISO format in order to be stored in the database
			// Format is established based off of type - DATE (9), TIME (11), or DATETIME
			if (fieldDataType == 11)
			{
				// A time such as "14:30:00" becomes "0001-01-01T14:30:00"; date types other than 9
				// and 11 pass through unchanged.
				value = "0001-01-01T" + value;
			}
			else if (fieldDataType == 9)
			{
				// A date-only value gets a midnight time part appended so it parses as a full
				// date-time.
				value = value + "T00:00:00";
			}
		}
		
		return value;
	}

	@Override
	public boolean setValue(ViewGroup layout, String value)
	{
		((DesignerField)layout.findViewById(id)).setValue(this, value);
		// Always reports success; parsing and display of the value are left to the field itself.
		return true;
	}
}
