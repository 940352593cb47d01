package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;

import java.util.ArrayList;

/**
 * TableRow that accepts only DesignerField children that have ids. Outside the layout editor,
 * children are kept aside until buildLayout turns them into fields.
 */
public class DesignerRow extends TableRow {

    /**
     * A child view added to this row that is kept aside, tagged with R.id.tag_temp_children, until buildLayout turns it into a field.
     */
    class AddViewInfo {
        int index;
        android.view.ViewGroup.LayoutParams params;
        DesignerField view;
    }

    public DesignerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Weight sum 1.0 makes child weights fractions of the row: two fields weighted 0.5 each
        // fill it.
        setWeightSum(1.0f);
    }

    public DesignerRow(Context context) {
        super(context);
        setWeightSum(1.0f);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        if (child instanceof DesignerField == false)
            throw new RuntimeException(child.getClass().getSimpleName() + " is not allowed here.");
        else if (child.getId() == View.NO_ID)
            throw new RuntimeException("View id must be defined for " + child.getClass().getSimpleName());

        // The layout editor never calls buildLayout, so children are added directly there.
        if (isInEditMode()) // editor mode does not call buildLayout
            super.addView(child, index, params);
        else { // otherwise we do custom processing of views and make the row a logical container

            AddViewInfo avi = new AddViewInfo();
            avi.view = (DesignerField) child;
            avi.index = index;
            // The same params object is kept and receives the vertical-centre gravity below.
            avi.params = params; // these need to be created at a later stage

            params = (TableRow.LayoutParams) params;
            ((TableRow.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;

            // recover the tag array, and store the pertinent information

            @SuppressWarnings("unchecked")
            ArrayList<AddViewInfo> childViews = (ArrayList<AddViewInfo>) getTag(R.id.tag_temp_children);

            // The deferred list is created on the first child, sized for 4 entries.
            if (childViews == null)
                setTag(R.id.tag_temp_children, (childViews = new ArrayList<AddViewInfo>(4)));

            childViews.add(avi);
        }
    }

    void addChildView(View view, int index, ViewGroup.LayoutParams params) {

        if (params == null)
            params = generateDefaultLayoutParams();

        // A row that wraps its content forces each child to wrap its height too.
        if (this.getLayoutParams() != null && this.getLayoutParams().height == LayoutParams.WRAP_CONTENT)
            params.height = LayoutParams.WRAP_CONTENT;

        super.addView(view, index, params);
    }

    void addChildView(View view, int width, int height) {
        ViewGroup.LayoutParams params = generateDefaultLayoutParams();

        params.width = width;
        params.height = height;

        // Index -1 appends the view after the existing children.
        addChildView(view, -1, params);
    }

    DesignerRow buildLayout(Customizable customizable, DesignerLayout layout) {
        // retrieve the views kept aside by addView
        @SuppressWarnings("unchecked")
        ArrayList<AddViewInfo> childViews = (ArrayList<AddViewInfo>) getTag(R.id.tag_temp_children);

        // Returns null when nothing was deferred, including on a second call, since the tag is
        // cleared below.
        if (childViews == null)
            return null;

        int size = childViews.size();

        for (int i = 0; i < size; i++) {
            AddViewInfo avi = childViews.get(i);

            int id = avi.view.getId();

            // look up the column definition with the same id as the view
            MetrixFormDef formDef = customizable.getFormDef();

            MetrixColumnDef def = null;

            // The first column with a matching id across all tables wins; the labelled break
            // leaves both loops.
            search:
            for (MetrixTableDef table : formDef.tables)
                for (MetrixColumnDef column : table.columns)
                    if (column.id.intValue() == id) {
                        def = column;
                        break search;
                    }

            // create it if a programming def doesn't exist..
            if (def == null)
                def = new DesignerColumnDef(id);

            // convert to FieldImpl
            addField(customizable, def, avi.view, avi.params, avi.index, true, null);
        }

        // clear the array out
        setTag(R.id.tag_temp_children, null);

        return this;
    }

    /**
     * Searches only the views still waiting for buildLayout, not the children already added.
     */
    DesignerField findDesignerViewById(int id) {
        @SuppressWarnings("unchecked")
        ArrayList<AddViewInfo> childViews = (ArrayList<AddViewInfo>) getTag(R.id.tag_temp_children);

        if (childViews != null) {
            for (int i = 0, size = childViews.size(); i < size; i++) {
                AddViewInfo avi = childViews.get(i);

                if (id == avi.view.getId())
                    return avi.view;
            }
        }

        return null;
    }

    public FieldImpl addField(Customizable customizable, MetrixColumnDef def, DesignerField child, ViewGroup.LayoutParams params, int column, boolean programmed,
                              DesignerLoader.StoredFieldInfo storedField) {

        FieldImpl field = new FieldImpl(def, child);

        field.setParent(this, column, params);
        child.attached(customizable, this);

        return field;
    }

    protected FieldImpl getField(View view) {
        return view != null ? FieldImpl.getField(view) : null;
    }

    FieldImpl getFieldById(int nID) {
        int count = super.getChildCount();

        for (int i = 0; i < count; i++) {
            View lv = super.getChildAt(i);

            if (lv.getId() == nID)
                return getField(lv);
        }

        return null;
    }

    @Override
    public int getVirtualChildCount() {
        // At runtime, only children that carry a FieldImpl are counted.
        return isInEditMode() ? super.getVirtualChildCount() : getFieldCount();
    }

    @Override
    public View getVirtualChildAt(int index) {

        View view;

        // Counts DesignerField children in order; an index past the last one throws
        // ArrayIndexOutOfBoundsException.
        if (isInEditMode() == false) {

            // implement our own way of retrieving a field
            int count = 0;

            for (int i = 0, nSize = super.getChildCount(); i < nSize; i++) {
                view = super.getChildAt(i);

                if (view instanceof DesignerField) {

                    if (index == count)
                        return view;

                    count++;
                }
            }

            throw new ArrayIndexOutOfBoundsException(index);
        }

        view = super.getVirtualChildAt(index);

        return view;
    }

    int getFieldCount() {
        int count = 0;

        for (int i = 0, nSize = super.getChildCount(); i < nSize; i++) {
            View view = super.getChildAt(i);

            if (getField(view) != null)
                count++;
        }

        return count;
    }

    /**
     * Only children with a FieldImpl are saved, and each is assumed to be a DesignerField.
     */
    void saveInstanceState(Bundle bundle) {
        int count = super.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = super.getChildAt(i);

            if (getField(view) != null)
                ((DesignerField) view).saveInstanceState(bundle);
        }
    }

    void restoreInstanceState(Bundle bundle) {
        int count = super.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = super.getChildAt(i);

            if (getField(view) != null)
                ((DesignerField) view).restoreInstanceState(bundle);
        }
    }

    /**
     * Return a new set of table row layout params copied from the layout params of the given field.
     *
     * @param source is the source field for which the params are determined.
     * @return an instance which can be safely used as params when adding a child to this group
     */
    public LayoutParams getLayoutParams(DesignerField source) {
        // A fresh params object is filled, so changing the result never touches the source field's
        // params.
        TableRow.LayoutParams params = (TableRow.LayoutParams) generateDefaultLayoutParams();

        //
        // copy along layout definition
        // width, height, gravity, layout weight, size, animation
        //
        TableRow.LayoutParams lp = (TableRow.LayoutParams) ((View) source).getLayoutParams();

        params.bottomMargin = lp.bottomMargin;
        params.column = lp.column;
        params.gravity = lp.gravity;
        params.height = lp.height;
        params.layoutAnimationParameters = lp.layoutAnimationParameters;
        params.leftMargin = lp.leftMargin;
        params.rightMargin = lp.rightMargin;
        params.span = lp.span;
        params.topMargin = lp.topMargin;
        params.weight = lp.weight;
        params.width = lp.width;

        return params;
    }
}
