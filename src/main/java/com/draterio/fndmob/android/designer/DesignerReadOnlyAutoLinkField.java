/*
 * Read-only designer text field that differs from its parent only by reporting type id 1013
 * instead of 1000.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.util.AttributeSet;

public class DesignerReadOnlyAutoLinkField extends DesignerReadonlyField {

	public DesignerReadOnlyAutoLinkField(Context context) {
		super(context);
	}

	public DesignerReadOnlyAutoLinkField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DesignerReadOnlyAutoLinkField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public int getTypeId() {
		return 1013;
	}

}
