/*
 * Binds one editor view to its column definition. The constructor stores the wrapper in the view's
 * tag and copies the definition's id onto the view, so getField can later recover the wrapper from
 * the view alone. The other methods move the view between rows and read its id, type, name and
 * position.
 */
package com.draterio.fndmob.android.designer;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.metadata.MetrixColumnDef;

/*
 * Thin wrapper that ties an editor view to its column definition and
 * provides the bounding rectangle of the view
 */
public class FieldImpl {

	private final MetrixColumnDef def;
	private View view;
	
	protected FieldImpl(MetrixColumnDef def, DesignerField view) {
		this.def = def;
		this.view = (View) view;
		// getField returns null for views that never went through this constructor.
		this.view.setTag(R.id.tag_field, this);
		this.view.setId(def.id);
	}
	
	public static FieldImpl getField(View view) {
		return (FieldImpl) view.getTag(R.id.tag_field);
	}

	void setParent(DesignerRow parent, int index, ViewGroup.LayoutParams params) {
		// A view may have only one parent, so it is removed from its current row before being
		// added to the new one at index.
		ViewGroup currentParent = (ViewGroup) view.getParent();
		if( currentParent != null) {
			currentParent.removeView(view);
		}
		parent.addChildView(view, index, params);
	}

	void layout(int l, int t, int r, int b) {
	}
	
	Rect getBoundingRect() {
		Rect area = new Rect();

		area.left   = view.getLeft();
		area.top    = view.getTop();
		area.right  = view.getRight();
		area.bottom = view.getBottom();
		
		return area;
	}
	
	public MetrixColumnDef getColumnDef() {
		return this.def;
	}
	
	final int getId() {
		return this.view.getId();
	}
	
	final View editor() {
		return this.view;
	}
	
	final DesignerField field() {
		return (DesignerField) view;
	}
	
	String getName() {
		return def.friendlyName;
	}
	
	int getType() {
		return field().getTypeId();
	}
}
