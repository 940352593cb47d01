/*
 * Base dialog for a design-time layout, built on that layout's context. Subclasses supply the
 * content layout id and a beforeShow hook. show is final and runs a fixed order: it sets the
 * content, widens the window to at least three quarters of the display width, calls beforeShow,
 * and only then displays.
 */
package com.draterio.fndmob.android.designer;

import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

abstract class DesignerDialog extends Dialog
{
	private final DesignTimeLayoutImpl ownerLayout;
	
	protected DesignerDialog(DesignTimeLayoutImpl ownerLayout)
	{
		super(ownerLayout.getContext());
		this.ownerLayout = ownerLayout;
	}

	abstract int getContentViewId();
	
	public DesignTimeLayoutImpl getOwnerLayout()
	{
		return this.ownerLayout;
	}
	
	@Override
	public final void show()
	{
		setContentView(getContentViewId());
		
		Window win = getWindow();
		win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		View decorView = win.getDecorView();
		decorView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Display display = win.getWindowManager().getDefaultDisplay();
		int displayW = display.getWidth();
		decorView.setMinimumWidth(displayW / 2);
		int w = decorView.getMeasuredWidth();
		
		// For example, with a 1000-pixel display and a measured width of 600, the window is set to
		// 750; a measured width of 800 keeps MATCH_PARENT.
		if ((displayW * 0.75) > w)
			win.setLayout((int)(displayW * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Runs after setContentView, so subclasses can find and fill their views before the dialog
		// appears.
		beforeShow();
		
		super.show();
	}
	
	abstract void beforeShow();
	
	void setDialogTitle(int resourceId)
	{
		setTitle(resourceId);
	}
	
	void setDialogTitle(String title)
	{
		setTitle(title);
	}
}
