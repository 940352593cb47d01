/*
 * Edit-based designer field that differs from DesignerEditField only in the type id it reports,
 * 1013, which sets it apart from other designer field types.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.util.AttributeSet;

public class DesignerAutoLinkField extends DesignerEditField {
	public DesignerAutoLinkField(Context context) {
		super(context);
	}

	public DesignerAutoLinkField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DesignerAutoLinkField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getTypeId() {
		return 1013;
	}
}
