/*
 * Placeholder field that paints a faint, tiled crossed pattern over its area and keeps a small
 * minimum height so it stays visible when empty. As a DesignerField it has type id 0, returns a
 * null value, ignores values, attributes and saved state, offers no property dialog, and reports
 * having a label.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.metadata.MetrixColumnDef;

public class DesignerEmptySelector extends LinearLayout implements DesignerField
{
	private final Paint crossedPaint;
	
	public DesignerEmptySelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Bitmap fillBMP = BitmapFactory.decodeResource(getResources(), R.drawable.designer_crossed_overlay);
		// Tiling in both directions lets the small overlay bitmap cover any size of placeholder.
		BitmapShader fillBMPshader = new BitmapShader(fillBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		crossedPaint = new Paint();
		crossedPaint.setStyle(Paint.Style.FILL);
		crossedPaint.setShader(fillBMPshader);
		// An alpha of 0x28 out of 0xFF keeps the pattern faint, letting what lies beneath show
		// through.
		crossedPaint.setAlpha(0x28);
		
		// The minimum height is in pixels and keeps an empty placeholder from collapsing to
		// nothing.
		setMinimumHeight(16);
		// A layout without a background skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The overlay is painted after the layout's own onDraw, over the whole area from the
		// origin.
		canvas.drawRect(0, 0, getRight(), getBottom(), crossedPaint);
	}
	
	@Override
	public int getTypeId()
	{
		return 0;
	}

	@Override
	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef)
	{
		// no implementation
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(Util.getFieldVisibility(this, visibility));
	}

	@Override
	public void attached(Customizable activity, DesignerRow owner)
	{
		// do nothing
	}

	@Override
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, PropertyListener listener)
	{
		return false;
	}

	@Override
	public boolean hasLabel()
	{
		// Unlike DesignerEditField, this reports that it has a label.
		return true;
	}

	@Override
	public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef)
	{
		return false;
	}

	@Override
	public void saveInstanceState(Bundle bundle)
	{
	}

	@Override
	public void restoreInstanceState(Bundle bundle)
	{
	}

	@Override
	public String getValue(DesignerColumnDef columnDef)
	{
		// Returns null rather than the empty string DesignerEditField gives, so callers reading
		// this field must handle null.
		return null;
	}

	@Override
	public void setValue(DesignerColumnDef columnDef, String value)
	{
	}
}
