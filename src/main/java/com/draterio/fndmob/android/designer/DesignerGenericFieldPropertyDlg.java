/*
 * Property dialog for generic fields that edits only the read-only and required flags. populate
 * seeds the two checkboxes from the column's attributes overlaid by the field's own, and locks a
 * checkbox as checked when database metadata forces it. apply writes the checkbox states back into
 * the field's attributes and reapplies them to the widget.
 */
package com.draterio.fndmob.android.designer;

import android.view.View;
import android.widget.CheckBox;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixTableDef;

public class DesignerGenericFieldPropertyDlg extends DesignerFieldPropertyDlg
{
	public DesignerGenericFieldPropertyDlg( DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, DesignerField.PropertyListener listener, DesignerField field )
	{
		super( ownerLayout, listener, field );
		this.columnDef = columnDef;
	}

	@Override
	protected void populate()
	{
		// always check metadata
		boolean alwaysReadOnly = false, alwaysRequired = false;
		// Read-only is forced when the attribute can be neither inserted nor updated, and required
		// is forced when the attribute is mandatory. If no table or attribute definition is found,
		// neither is forced.
		MetrixTableDef tableDef = getOwnerLayout().getOwner().getFormDef().findTableDefForColumn( columnDef );
		if( tableDef != null )
		{
			AttributeDefinition attributeDefinition = DatabaseDefinition.getInstance().getAttributeDefinition( tableDef.tableName, columnDef.columnName );
			if( attributeDefinition != null )
			{
				alwaysReadOnly = !attributeDefinition.isInsertable() && !attributeDefinition.isUpdateable();
				alwaysRequired = attributeDefinition.isMandatory();
			}
		}

		// Column attributes are added first and field attributes after, so a field value replaces
		// a column value under the same key, compared ignoring case.
		DesignerExtraAttributes attrs = new DesignerExtraAttributes();
		if( columnDef instanceof DesignerColumnDef )
			attrs.addAll( ((DesignerColumnDef)columnDef).getAttrs() );
		
		DesignTimeFieldImpl field = (DesignTimeFieldImpl)FieldImpl.getField( (View)getPropertyOwner() );
		if( field != null )
		{
			attrs.addAll( field.getAttrs() );
		}
		
		boolean readOnly = attrs.get( DesignerField.ATTR_READONLY, false );
		CheckBox cb = (CheckBox)findViewById( R.id.designer_text_type_read_only );
		if( alwaysReadOnly )
		{
			cb.setChecked( true );
			cb.setEnabled( false );
		}
		else
			cb.setChecked( readOnly );
		
		boolean required = attrs.get( DesignerField.ATTR_REQUIRED, false );
		cb = (CheckBox)findViewById( R.id.designer_text_type_required );
		if( alwaysRequired )
		{
			cb.setChecked( true );
			cb.setEnabled( false );
		}
		else
			cb.setChecked( required );
	}
	
	@Override
	protected DesignTimeFieldImpl apply()
	{
		DesignTimeFieldImpl fi = super.apply();
		if( fi != null )
		{
			// Disabled checkboxes still report checked, so values forced by metadata are stored as
			// true here.
			DesignerExtraAttributes attrs = fi.getAttrs();			
			attrs.put( DesignerField.ATTR_READONLY, ((CheckBox)findViewById( R.id.designer_text_type_read_only )).isChecked() );
			attrs.put( DesignerField.ATTR_REQUIRED, ((CheckBox)findViewById( R.id.designer_text_type_required )).isChecked() );
			getPropertyOwner().applyAttrs( attrs, columnDef );
		}

		return fi;
	}

	@Override
	protected int getTitleResourceId()
	{
		return R.string.designer_menu_field_options;
	}

	@Override
	protected int getTemplateResourceId()
	{
		return R.layout.designer_property_dlg_generic_field;
	}

	private final MetrixColumnDef columnDef;
}
