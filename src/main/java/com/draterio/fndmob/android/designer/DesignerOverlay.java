/*
 * Draws an editing overlay on top of one field in a design-time layout and turns user actions into
 * layout edits. attach binds it to a field and its row, and detach clears both, so most methods
 * expect attach to have run first. Clicks select the field in the owner layout. Move, width, hide,
 * show and edit actions are first checked with the field's actionQuery and then carried out
 * through the row and the owner layout, which is marked modified afterwards. actionQuery decides
 * which action-bar buttons are enabled, using the owner layout's capability bits.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;

final class DesignerOverlay extends RelativeLayout {

    private DesignTimeFieldImpl field; // The field this overlay draws handles for
    private DesignTimeRowImpl rowImpl; // The row this overlay draws handles for
    /**
     * Loaded on first use by setDefaultBackground and reused each time the overlay is deselected.
     */
    private Drawable defaultbackground = null;
    private Drawable selectedbackground = null;
    /**
     * Icon drawn in the corner of fields that are not programmed; it is decoded once, in the
     * constructor.
     */
    private Bitmap customDefined = null;

    private final DesignTimeLayoutImpl ownerLayout;
    private final Paint iconPaint;
    private final Paint textPaint;
    /**
     * Pixel height of the bounds of "Hg", which covers both the ascender and the descender of the
     * label font.
     */
    private final int textHeight;

    DesignerOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        ownerLayout = null;

        // Should never be instantiated from android layouts
        // since there is no way to make sure it's associated with a field & row
        throw new UnsupportedOperationException();
    }

    DesignerOverlay(DesignTimeLayoutImpl ownerLayout) {
        super(ownerLayout.getContext());
        this.ownerLayout = ownerLayout;

        // Must run before any selection change so there is a background to fall back to.
        setDefaultBackground();

        iconPaint = new Paint();
        textPaint = new Paint();
        textPaint.setTextSize(26.0f);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.GRAY);
        Rect r = new Rect();
        textPaint.getTextBounds("Hg", 0, 2, r);
        textHeight = r.height();

        customDefined = BitmapFactory.decodeResource(getResources(), R.drawable.equipmentobj);

        // A ViewGroup skips onDraw by default; without this call the label and icon would never be
        // painted.
        setWillNotDraw(false);

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clicked();
            }
        });
    }

    protected void clicked() {
        ownerLayout.setSelectedField(field);
    }

    private void showAll() {
        // Local copy so the first visible field can still be taken from this row if rowImpl
        // changes during the calls below.
        DesignTimeRowImpl temp = rowImpl;
        rowImpl.makeAllVisible();

        modified();

        /*
         * When this method is executed the rowImpl might be reloaded and hence
         * the DesignerOverlay instance will change.
         */
        DesignTimeFieldImpl impl;

        // With no field bound, index 0 picks the row's first visible field as the selection.
        if (field == null) {
            /* Pick the first visible field as the new active field. */
            impl = temp.getVisibleFieldAt(0);
        } else {
            impl = field;
        }
        ownerLayout.setSelectedField(impl);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // ** WITHOUT HANDLES
        String name = field.getDescriptionText();

        if (name != null && name.length() > 0) {
            // ascent is negative, so subtracting it moves the baseline down. For example, height
            // 100, textHeight 25 and ascent -24 give y = 100 - 25 + 24 - 4 = 95, placing the label
            // near the bottom edge.
            canvas.drawText(name, 3, getHeight() - textHeight - textPaint.ascent() - 4, textPaint);
        }
        if (field.isProgrammed() == false) {
            canvas.drawBitmap(customDefined, 2, 2, iconPaint);
        }

        canvas.restore();
    }

    private void setDefaultBackground() {
        if (defaultbackground == null) {
            defaultbackground = getResources().getDrawable(R.drawable.designer_field_background);
            // Alpha 120 of 255 makes the unselected background partly transparent so the field
            // underneath shows through.
            defaultbackground.setAlpha(120);
        }
        setBackgroundDrawable(defaultbackground);
    }

    void attach(DesignTimeRowImpl container, DesignTimeFieldImpl field) {
        rowImpl = container;
        this.field = field;
    }

    /**
     * Asks the owner layout for the row below. If there is none (null), nothing changes.
     */
    void moveDown() {
        if (field.actionQuery(R.id.custom_toolbox_down_arrow)) {
            DesignTimeRowImpl newOwner = ownerLayout.getContainerForMovedField(rowImpl, false);

            if (newOwner != null) {

                // Kept in a local because detach sets this.field to null before the field is
                // re-added.
                DesignTimeFieldImpl field = this.field;

                // detach the field view from the old owner
                detach();

                // create the field for the new owner
                createNewField(newOwner, field);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            // The selected background is loaded once and reused. Deselecting restores the cached
            // default background.
            if (selectedbackground == null)
                selectedbackground = getResources().getDrawable(R.drawable.designer_field_selected_background);
            setBackgroundDrawable(selectedbackground);
        } else
            setDefaultBackground();
    }

    public void moveUp() {
        if (field.actionQuery(R.id.custom_toolbox_up_arrow)) {
            // true asks for the row above. Otherwise this is the same detach-then-recreate
            // sequence as moveDown.
            DesignTimeRowImpl newOwner = ownerLayout.getContainerForMovedField(rowImpl, true);

            if (newOwner != null) {

                DesignTimeFieldImpl field = this.field;

                // detach the field view from the old owner
                detach();

                // create the field for the new owner
                createNewField(newOwner, field);
            }
        }

    }

    void updateWidth(float weight) {
        // Only runs when the field allows action 15. The row applies the new weight, and then the
        // layout is flagged as changed.
        if (field.actionQuery(15)) {
            rowImpl.updateWidth(field, weight);
            ownerLayout.setModified();
        }
    }

    /**
     * Order matters: the field leaves its parent first so fixLayoutWeight redistributes weights
     * over the remaining fields only, and the references are cleared last because every earlier
     * step uses them.
     */
    void detach() {
        // remove the field from its current parent
        field.clearParent();
        rowImpl.updateRecycleIconStatus();

        // field was removed, adapt the column weights for remaining fields in row
        ownerLayout.fixLayoutWeight(rowImpl);

        // we don't need any references so lets clear these
        rowImpl = null;
        field = null;
    }

    /**
     * Re-parents the field into the target row with its current editor layout params and rebinds
     * this overlay. It then recomputes that row's weights, selects the field and flags the layout
     * as modified. A null field does nothing and returns null.
     */
    private DesignTimeFieldImpl createNewField(DesignTimeRowImpl owner, DesignTimeFieldImpl field) {

        if (field != null) {
            // parent

            field.setParent(owner, -1, field.editor().getLayoutParams());
            attach(owner, field);
            owner.updateRecycleIconStatus();

            // field was added, adapt the column weights for all the fields in
            // the row
            ownerLayout.fixLayoutWeight(owner);

            // set the selected field
            ownerLayout.setSelectedField(field);

            // set layout to modified
            ownerLayout.setModified();
        }

        return field;
    }

    void moveLeft() {
        if (field.actionQuery(R.id.custom_toolbox_left_arrow)) {
            rowImpl.moveFieldLeft(field);
        }
    }

    void moveRight() {
        if (field.actionQuery(R.id.custom_toolbox_right_arrow)) {
            rowImpl.moveFieldRight(field);
        }
    }

    DesignTimeLayoutImpl getOwnerLayout() {
        return ownerLayout;
    }

    /**
     * Passes -1 instead of a field, so the owner layout's int overload handles deselection.
     */
    void clearSelection() {
        ownerLayout.setSelectedField(-1);
    }

    DesignTimeFieldImpl getOwnerField() {
        return field;
    }

    @Override
    public String toString() {
        String str = field.getDescriptionText();
        return str;
    }

    interface ActionChangesAppliedListener {
        void onActionChangesApplied();
    }

    /**
     * Handles three action-bar ids: edit, hide and show hidden. Any other id is ignored and the
     * listener is not called. Edit notifies the listener only when the property dialog applies its
     * changes.
     */
    void actionInvoke(int buttonId, final ActionChangesAppliedListener changesAppliedListener) {
        if (buttonId == R.id.designer_action_bar_item_edit) {

            field.field().showProperties(ownerLayout, field.getColumnDef(), new DesignerField.PropertyListener() {

                @Override
                public void onStart(DesignerFieldPropertyDlg dialog) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public DesignTimeFieldImpl onApply() {
                    changesAppliedListener.onActionChangesApplied();

                    return field;
                }
            });
        } else if (buttonId == R.id.designer_action_bar_item_hide) {
            // Programmed fields are only hidden and stay in the row. Other fields are removed with
            // detach. The closest field is selected before detach because detach clears rowImpl
            // and field.
            boolean selected = false;
            if (field.isProgrammed()) {
                field.setHidden(true);
                rowImpl.updateRecycleIconStatus();
                selected = ownerLayout.selectClosestField(rowImpl, field);
            } else {
                selected = ownerLayout.selectClosestField(rowImpl, field);
                int count = rowImpl.getVisibleFieldCount();
                if (count == 1) {
                    // if this is the last visible field, hide the first
                    // programmed field of the row instead
                    DesignTimeFieldImpl[] fields = rowImpl.getAllFields();

                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].isProgrammed()) {
                            fields[i].setHidden(true);
                            ownerLayout.setSelectedField(fields[i]);
                            break;
                        }
                    }
                }
                detach();
            }

            // selectClosestField returns false when no neighbour was chosen, so the owner layout
            // selects a field itself.
            if (!selected) {
                ownerLayout.select(); // make sure we have a field that is
                                         // selected!
            }

            // After a detach, rowImpl is null, so modified skips the weight fix and only marks the
            // layout and redraws.
            modified();
            changesAppliedListener.onActionChangesApplied();
        } else if (buttonId == R.id.designer_action_bar_item_show_hidden) {
            showAll();
            changesAppliedListener.onActionChangesApplied();
        }
    }

    /**
     * Marks the layout changed, recomputes column weights if still bound to a row, and repaints
     * the overlay.
     */
    private void modified() {
        ownerLayout.setModified();
        if (rowImpl != null)
            ownerLayout.fixLayoutWeight(rowImpl);
        invalidate();
    }

    /**
     * Returns false when no field is bound or the field refuses the action. Otherwise each known
     * button narrows the result, and any unknown id the field accepts stays true.
     */
    boolean actionQuery(int buttonId) {
        boolean rv = false;

        if(field != null && field.actionQuery(buttonId) ){        
            rv = true;
            if (buttonId == R.id.designer_action_bar_item_edit) {
    			// Edit is blocked only when the field's read_only attribute is set and its table
    			// is read-only. Otherwise a visible field that has a property dialog can be
    			// edited.
    			if(getOwnerField().getAttrs().get("read_only", false) && isTableReadOnly())
    				rv = false;
    			else
    				rv = !field.isHidden() && field.field().hasPropertyDialog(ownerLayout, field.getColumnDef());

            } else if (buttonId == R.id.designer_action_bar_item_hide) {
                // Capability bit 1 disables hiding; bit 2, below, disables left, right and width
                // changes.
                rv = !field.isHidden() && (ownerLayout.getLayoutCapabilities() & 1) == 0;
            } else if (buttonId == R.id.designer_action_bar_item_show_hidden) {
                rv = rowImpl.hasHiddenFields();
            } else if (buttonId == R.id.custom_toolbox_right_arrow || buttonId == R.id.custom_toolbox_left_arrow || buttonId == 15) {
                rv = (ownerLayout.getLayoutCapabilities() & 2) == 0;
            }
        }

        return rv;
    }
    
    /**
     * True when a form table with the same name as the field's column table uses a SELECT
     * transaction and the owner's capability bit 1 is clear. For example, flags 2 with a SELECT
     * table give read-only, and flags 3 do not.
     */
    private boolean isTableReadOnly(){
		boolean readOnly = false;

		MetrixFormDef formDef = getOwnerLayout().getOwner().getFormDef();
		for(MetrixTableDef table : formDef.tables){
			if(table.tableName.equals(field.getColumnDef().tableName)){
				int capabilities = getOwnerLayout().getOwner().getCapabilityFlags();
				if(( table.transactionType == MetrixTransactionTypes.SELECT ) &&
					  ( capabilities & 1 ) == 0) {
					readOnly = true;
					break;
				}
			}
		}

		return readOnly;
	}

}
