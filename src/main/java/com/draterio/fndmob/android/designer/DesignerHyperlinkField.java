/*
 * Read-only designer field that renders its text as a clickable link to callbackURL while
 * remembering the unformatted text, which getText returns. setText builds the link by wrapping the
 * HTML-escaped text in an anchor. Touches tint the background until the gesture ends. The field
 * reports type id 1003, and saving or restoring instance state does nothing.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.draterio.fndmob.android.R;

/**
 * Hyper link editor
 */

public class DesignerHyperlinkField extends DesignerReadonlyField
{
	public DesignerHyperlinkField( Context context )
	{
		super( context, null );
	}	
	
	public DesignerHyperlinkField( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		super.setClickable( true );
	}

	public DesignerHyperlinkField( Context context, AttributeSet attrs,
			int defStyle )
	{
		super( context, attrs, defStyle );
		super.setClickable( true );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Down and move tint the background, while up, cancel and outside clear it; the event
		// always continues to the superclass, so clicks still fire.
		if( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE )
		{
			setBackgroundColor( getResources().getColor( R.color.HyperLinkBackground ) );
		}

		if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE )
		{			
			setBackgroundColor(getResources().getColor(android.R.color.transparent));			
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setText( CharSequence text, BufferType type )
	{				
		if(text != null)
		{
			// save plain text unaltered value
			plainValue = text.toString();
			// Text is passed through unchanged in the layout editor, when it already carries spans
			// (see hasURL), or when the view is not clickable; only other text gets wrapped in the
			// link.
			if( isInEditMode() || hasURL(text, type) || !isClickable() )
			{
				super.setText( text, type );
			}
			else
			{					
				// modify value to preserve white spaces in html rendered version
				String s = TextUtils.htmlEncode( text.toString() ).replace(" ", "&nbsp;");
				Spanned s1 = Html.fromHtml( "<a href=\"" + callbackURL + "\">" + s + "</a>" );
				
				super.setText( s1, BufferType.SPANNABLE );
			}
		}
		else
		{
			plainValue = "";
			super.setText( text, type );
		}
	}
		
	/**
	 * Overrides TextView.getText with a String result, so callers get the raw text rather than the
	 * rendered link.
	 */
	public String getText()
	{
		return plainValue;
	}
	
	public void setClickable( boolean clickable )
	{
		super.setClickable( true );
	}
	
	/**
	 * NORMAL text never counts and EDITABLE always does; SPANNABLE counts only if parsing its
	 * string form as HTML yields at least one span.
	 */
	private boolean hasURL(CharSequence text, BufferType type)
	{
		boolean hasURL = false;
		if( type != TextView.BufferType.NORMAL )
		{
			hasURL = true;
			if( type == TextView.BufferType.SPANNABLE && text != null )
			{
				Spanned s1 = Html.fromHtml( text.toString() );
				Object[] hyperlink =s1.getSpans( 0, s1.length(), Object.class );
				if( hyperlink == null || hyperlink.length == 0 )
				{
					hasURL = false;
				}
			}
		}
		
		return hasURL;
	}

	public String getCallbackURL()
	{
		return callbackURL;
	}

	public void setCallbackURL( String callbackURL )
	{
		this.callbackURL = callbackURL;
	}
			
	private String callbackURL = "";
	private String plainValue;

	@Override
	public int getTypeId()
	{
		return 1003;
	}

	public void saveInstanceState( Bundle outState )
	{		
		// ignore state
	}

	public void restoreInstanceState( Bundle savedInstanceState )
	{
		// ignore state
	}
}
