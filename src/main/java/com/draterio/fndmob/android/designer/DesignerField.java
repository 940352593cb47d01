/*
 * Declares the contract that designer field widgets implement, plus a helper that keeps per-view
 * flags and applies stored attributes to a field. Util casts each DesignerField to an Android
 * View, so implementations must be Views. Flags live as an Integer in the view tag
 * R.id.tag_field_flags, where the VIEW_HIDDEN bit records that attributes hid the field.
 * Util.applyAttrs applies column metadata first (length limit, formatting), then the extra
 * attributes (hidden, label), then the required flag and its hint.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.dorravo.architecture.metadata.MetrixColumnDef;

public interface DesignerField
{
	/**
	 * Callbacks a property dialog makes: onStart before its widgets are populated, onApply when
	 * the apply button is pressed, and onCancel when the dialog is cancelled.
	 */
	interface PropertyListener
	{
		void onStart( DesignerFieldPropertyDlg dlg );
		DesignTimeFieldImpl onApply();
		void onCancel();
	}
	
	public final static String	ATTR_LABEL						= "label";
	public final static String	ATTR_VISIBILITY					= "visibility";
	public final static String	ATTR_HIDDEN						= "hidden";
	public final static String	ATTR_READONLY					= "read_only";
	public final static String	ATTR_REQUIRED					= "required";
	public final static String	ATTR_WEIGHT						= "weight";
	public final static String	ATTR_NUMERIC_PRECISION			= "precision";
	public final static String	ATTR_NUMERIC_SCALE				= "scale";
		
	public final static int		VIEW_HIDDEN						= 0x1;

	int getTypeId();

	void setValue( DesignerColumnDef columnDef, String value );
	void applyAttrs( DesignerExtraAttributes attrs, MetrixColumnDef columnDef );
	String getValue( DesignerColumnDef columnDef );
	boolean hasLabel();
	boolean hasPropertyDialog( DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef );
	boolean showProperties( DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, PropertyListener listener );
	int getId();
	void attached( Customizable customizable, DesignerRow row );
	
	void saveInstanceState( Bundle outState );
	void restoreInstanceState( Bundle savedInstanceState );

	static class Util
	{
		/**
		 * Flags are only ever ORed in here; the only way to clear them is clearAllFlags, which
		 * removes the tag entirely.
		 */
		static void setFlag( DesignerField view, int flag )
		{
			Integer x = (Integer) ((View)view).getTag( R.id.tag_field_flags );
			int flags = (x == null ? 0 : x);
			flags |= flag;
			((View)view).setTag( R.id.tag_field_flags, flags );
		}
		
		static void clearAllFlags( DesignerField view )
		{
			((View)view).setTag( R.id.tag_field_flags, null );
		}
		
		/**
		 * Returns GONE when the hidden bit is set; otherwise it passes the requested visibility
		 * through unchanged.
		 */
		static int getFieldVisibility( DesignerField view, int visibility )
		{
			Integer x = (Integer) ((View)view).getTag( R.id.tag_field_flags );
			boolean hidden = (x != null ? (x & VIEW_HIDDEN) == VIEW_HIDDEN : false);
			return hidden ? View.GONE : visibility;
		}

		/**
		 * Exports only the hidden flag: a view with VIEW_HIDDEN set yields a map holding
		 * hidden=true, and any other view yields an empty map.
		 */
		public static DesignerExtraAttributes from( DesignerField view )
		{
			Integer x = (Integer) ((View)view).getTag( R.id.tag_field_flags );
			int flags = (x == null ? 0 : x);
			DesignerExtraAttributes attrs = new DesignerExtraAttributes();
			
			if( (flags & VIEW_HIDDEN) == VIEW_HIDDEN )
				attrs.put( ATTR_HIDDEN, true );
			
			return attrs;
		}
		
		static void applyAttrs( Context context, DesignerField view, DesignerExtraAttributes attrs, MetrixColumnDef columnDef )
		{
			applyAttrs( view, columnDef );
			applyAttrs( view, attrs );
			
			if( attrs != null )
			{
				// Overwrites entryRequired from the attributes, defaulting to false when the key
				// is absent, so the column is required only if its attributes say so.
				columnDef.entryRequired = attrs.get( ATTR_REQUIRED, false );
				if( view instanceof TextView )
				{
					if( columnDef.isEntryRequired() )
						((TextView)view).setHint( R.string.Required );
					else
						((TextView)view).setHint( "" );

					CustomizableActivity activity = (CustomizableActivity) context;
					if( activity != null && activity.getListView() != null )
					{
						// remove padding in list view
						((TextView)view).setPadding( 0, 0, 0, 0 );
					}
				}
			}
		}

		private static void applyAttrs( DesignerField view, DesignerExtraAttributes attrs )
		{
			if( attrs != null )
			{
				if( attrs.get( DesignerField.ATTR_HIDDEN, false ) )
				{
					setFlag( view, DesignerField.VIEW_HIDDEN );
					((View)view).setVisibility( View.GONE );
				}
				else if( attrs.get( DesignerField.ATTR_VISIBILITY, 0 ) != 0 )
				{
					setFlag( view, DesignerField.VIEW_HIDDEN );
					((View)view).setVisibility( View.GONE );
				}
				
				if( view instanceof TextView )
				{
					String text = attrs.get( DesignerField.ATTR_LABEL, null );
					if( text != null )
						((TextView)view).setText( text );
				}
			}
		}

		private static void applyAttrs( DesignerField view, MetrixColumnDef columnDef )
		{
			if( columnDef instanceof DesignerColumnDef )
			{
				if( view instanceof EditText )
				{
					int maxCharCount = ((DesignerColumnDef)columnDef).getMaxLength();
					// A max length of -1 or below means no limit, so no length filter is added.
					if( maxCharCount > -1 )
					{
						InputFilter.LengthFilter lf = new InputFilter.LengthFilter( maxCharCount );
						EditorType.addFilter( (TextView)view, lf );					
					}
				}

				EditorType.applyFormatting( view, (DesignerColumnDef)columnDef );
			}
		}
	};
};
