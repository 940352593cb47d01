/*
 * Base class for the designer's field property dialogs: it builds the shared dialog frame,
 * inflates a subclass-supplied template into it, and offers helpers that read and write the
 * template's widgets by view id. beforeShow sets the title from the subclass title resource, wires
 * the apply button and calls the listener's onStart. Only then does it call populate, so
 * subclasses fill widgets after the template exists. Pressing apply goes through apply(), which by
 * default asks the listener for the edited field; the dialog closes only when a field comes back,
 * and the owner layout is marked modified either way.
 */
package com.draterio.fndmob.android.designer;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.draterio.fndmob.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

abstract class DesignerFieldPropertyDlg extends DesignerDialog
{
	/**
	 * Spinner item pairing a key with its display text. toString supplies the text an adapter
	 * shows, and equals compares keys, so a KeyValue matches another with the same key or the bare
	 * key object itself, which setSpinnerSelection relies on.
	 */
	static class KeyValue
	{
		final Object key;
		final String value;
		
		KeyValue( Object key, String value )
		{
			this.key = key;
			this.value = value;
		}
		
		public String toString()
		{
			return value;
		}
		
		public boolean equals( Object o )
		{
			if( o instanceof KeyValue )
				return ((KeyValue)o).key.equals( key );
			else if( o instanceof String )
				return o.equals( key );
			return key.equals( o );
		}
	};
	
	protected DesignerFieldPropertyDlg( DesignTimeLayoutImpl ownerLayout, DesignerField.PropertyListener listener, DesignerField propertyOwner )
	{
		super( ownerLayout );
		this.propertyOwner = propertyOwner;
		this.listener = listener;
	}
	
	protected abstract void populate();
	protected abstract int getTitleResourceId();
	protected abstract int getTemplateResourceId();

	@Override
	int getContentViewId()
	{
		return R.layout.designer_editor_extra_attrs;
	}

	@Override
	void beforeShow()
	{
		Resources res = getContext().getResources();
		setDialogTitle( res.getString( R.string.designer_text_editor_properties, res.getString( getTitleResourceId() ) ) );

		LinearLayout optionslayout = (LinearLayout)findViewById( R.id.designer_extra_attrs_field_options );
		getLayoutInflater().inflate( getTemplateResourceId(), optionslayout, true );
		
		Button apply = (Button)findViewById( R.id.designer_apply_attrs );
		apply.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				DesignTimeFieldImpl fi = apply();
				if( fi != null )
				{
					dismiss();
				}
				getOwnerLayout().setModified();
			}
		});
		
		if( listener != null )
		{
			listener.onStart( this );
			// The cancel hook is installed only when there is a listener, since it forwards
			// straight to listener.onCancel.
			super.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				public void onCancel( DialogInterface dialog )
				{
					listener.onCancel();
				}
			});
		}
		
		populate();
	}

	/**
	 * Toggles a collapsible group of options: each click flips show, then hides or shows the group
	 * view and swaps the expander icon on the button. The constructor applies the initial state at
	 * once, so both views must already be inflated.
	 */
	class ClickListener implements View.OnClickListener
	{
		private boolean show;
		private int groupResId;
		private int buttonId;

		ClickListener( int buttonId, int groupViewResId, boolean initialVisiability )
		{
			show = initialVisiability;
			groupResId = groupViewResId;
			this.buttonId = buttonId;
			setGroupViewVisibility();
		}
		
		public void onClick( View v )
		{
			show = !show;
			setGroupViewVisibility();
		}
		
		private void setGroupViewVisibility()
		{
			View v = findViewById( groupResId );
			v.setVisibility( show ? View.VISIBLE : View.GONE );		
	
			Button advance = (Button)findViewById( buttonId );
			advance.setCompoundDrawablesWithIntrinsicBounds( 0, 0, show ? R.drawable.expander_ic_max : R.drawable.expander_ic_min, 0);
		}
	};

	protected void check( LinearLayout radioGrp, int radioButtonId )
	{
		RadioButton rb = (RadioButton)(((ViewGroup)radioGrp).findViewById( radioButtonId ));
		if( rb != null )
			rb.setChecked( true );
	}
	
	/**
	 * Walks the view tree depth-first and collects RadioButtons at any nesting depth, since the
	 * buttons can sit inside intermediate layouts rather than directly in the group.
	 */
	private RadioButton[] getAllRadioButtons( ViewGroup radioGrp )
	{
		ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
		int count = radioGrp.getChildCount();
		for( int i = 0; i < count; i++ )
		{
			View view = radioGrp.getChildAt( i );
			if( view instanceof RadioButton )
				buttons.add( (RadioButton)view );
			if( view instanceof ViewGroup )
			{
				RadioButton[] rbs = getAllRadioButtons( (ViewGroup)view );
				Collections.addAll( buttons, rbs );
			}
		}
		
		return buttons.toArray( new RadioButton[ buttons.size() ] );
	}
	
	/**
	 * Returns the id of the first checked button found in that depth-first order, or -1 when none
	 * is checked.
	 */
	protected int getCheckedRadioButton( int radioGrpResId )
	{
		RadioButton[] buttons = getAllRadioButtons( (ViewGroup)(findViewById( radioGrpResId )) );
		
		int count = buttons.length;
		for( int i = 0; i < count; i++ )
		{
			if( buttons[ i ].isChecked() )
			{
				return buttons[ i ].getId();
			}
		}
		
		return -1;
	}
	
	/**
	 * Makes the listed buttons mutually exclusive by hand: each button carries the id array as a
	 * tag, and a click checks only the clicked one. The view specifyText is shown only while
	 * specifyRadioButton is checked. For example, with ids {a, b} and specifyRadioButton b,
	 * clicking b shows it and clicking a hides it.
	 */
	protected void setRadioButtonGroup( int[] resIds, final int specifyRadioButton, final int specifyText )
	{
		for( int i = 0; i < resIds.length; i++ )
		{
			final RadioButton rb = (RadioButton)findViewById( resIds[ i ] );
			rb.setTag( R.id.tag_radio_button_group, resIds );
			rb.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					int[] resIds = (int[])v.getTag( R.id.tag_radio_button_group );
					for( int i = 0; i < resIds.length; i++ )
					{
						RadioButton rb = (RadioButton)findViewById( resIds[ i ] );
						rb.setChecked( v == (RadioButton)rb );
						if( specifyRadioButton == resIds[ i ] )
						{
							View view = findViewById( specifyText );
							view.setVisibility( rb.isChecked() ? View.VISIBLE : View.GONE );
						}
					}
				}
			} );
		}
	}

	void enableView( int viewId, boolean set )
	{
		View vw = findViewById( viewId );
		vw.setEnabled( set );
	}

	void setViewVisibility( int viewId, boolean set )
	{
		View vw = findViewById( viewId );
		vw.setVisibility( set ? View.VISIBLE : View.GONE );
	}	
	
	protected DesignTimeFieldImpl apply()
	{
		return listener == null ? null : listener.onApply();
	}
	
	protected DesignerField getPropertyOwner()
	{
		return propertyOwner;
	}

	protected void updateApplyButtonState( boolean enabled )
	{
		final Button apply = (Button)findViewById( R.id.designer_apply_attrs );
		apply.setEnabled( enabled );
	}
	
	protected void clearEditText( int viewId )
	{
		TextView tv = (TextView)findViewById( viewId );
		if( tv != null )
		{
			tv.setText( null );
			tv.setEnabled( false );
		}
	}
	
	void setChecked( int viewId, boolean checked )
	{
		CheckBox cb = (CheckBox)findViewById( viewId );
		if( cb != null )
			cb.setChecked( checked );
	}
	
	protected void setNumericSpinValue( int viewId, int value )
	{
		DesignerNumericSpinner ns = (DesignerNumericSpinner)findViewById( viewId );
		if( ns != null )
			ns.setValue( value );
	}

	/**
	 * Any exception from the lookup or from the spinner's getValue is swallowed and the default is
	 * returned, as it is when the view is missing.
	 */
	protected int getNumericSpinValue( int viewId, int defValue )
	{
		try
		{
			DesignerNumericSpinner ns = (DesignerNumericSpinner)findViewById( viewId );
			if( ns != null )
				return ns.getValue();
		}
		catch( Exception e )
		{			
		}
		return defValue;
	}
	
	protected void setText( int viewId, int value )
	{
		setText( viewId, String.valueOf( value ) );
	}
	
	/**
	 * Formats with at most three decimals and a dot separator, whatever the device locale: 2.5f
	 * gives "2.5", 3.0f gives "3" and 1.23456f gives "1.235".
	 */
	protected void setText( int viewId, float value )
	{
		setText( viewId, new DecimalFormat( "#.###", new DecimalFormatSymbols( Locale.US ) ).format( value ) );
	}

	protected void setText( int viewId, String text )
	{
		setText( viewId, (CharSequence)text );
	}
	
	protected void setText( int viewId, CharSequence text )
	{
		TextView tv = (TextView)findViewById( viewId );
		if( tv != null )
			tv.setText( text );
	}
	
	protected String getText( int viewId )
	{
		TextView tv = (TextView)findViewById( viewId );
		if( tv != null )
		{
			CharSequence charseq = tv.getText();
			if( charseq != null )
				return charseq.toString();
		}

		return null;
	}
	
	/**
	 * The default is used only when no text can be read from the view; any text that is present
	 * must parse as an int, or parseInt throws.
	 */
	protected int get( int viewId, int defaultValue )
	{
		String text = getText( viewId );
		return text != null ? Integer.parseInt( text ) : defaultValue;
	}
	
	protected float get( int viewId, float defaultValue )
	{
		String text = getText( viewId );
		return text != null ? Float.parseFloat( text ) : defaultValue;
	}
	
	protected boolean getChecked( int viewId )
	{
		CheckBox cb = (CheckBox)findViewById( viewId );
		return cb != null ? cb.isChecked() : false;
	}
	
	protected Object getSpinnerSelection( int spinnerId )
	{
		final Spinner spinner = (Spinner)findViewById( spinnerId );
		return spinner.getSelectedItem();
	}

	protected void setSpinnerAdapter( int spinnerId, BaseAdapter adapter )
	{
		final Spinner spinner = (Spinner)findViewById( spinnerId );
		spinner.setAdapter( adapter );
		spinner.setEnabled( true );
		
		// start with no selection
		spinner.setSelection( -1 );
	}

	protected void clearSpinner( int spinnerId )
	{
		Spinner spinner = (Spinner)findViewById( spinnerId );
		if( spinner != null )
		{
			spinner.setAdapter( null );
			spinner.setEnabled( false );
		}
	}
	
	// selects the first adapter item equal to the given selection
	protected void setSpinnerSelection( int spinnerId, Object selection )
	{
		Spinner spinner = (Spinner)findViewById( spinnerId );
		SpinnerAdapter adaptor = spinner.getAdapter();
		int count = adaptor.getCount();
		for( int i = 0; i < count; i++ )
		{
			// Uses the adapter item's equals, so with KeyValue items the selection may be either a
			// key or a KeyValue. If nothing matches, the current selection is left as it is.
			Object item = adaptor.getItem( i );
			if( item.equals( selection ) )
			{
				spinner.setSelection( i );
				break;
			}
		}
	}

	/**
	 * The field whose properties the dialog edits, and the optional listener. A null listener
	 * makes apply return null, so the dialog then never closes through the apply button.
	 */
	private final DesignerField propertyOwner;
	private final DesignerField.PropertyListener listener;
}
