/*
 * Lays out rows of fields for form design mode. The constructor reads a default column count,
 * capability bit flags and default column weights from XML attributes. startDynamicDesigner stores
 * the tool box, switches every row into design mode and settles the default column weights. Adding
 * fields or labels builds a new row, places the editor through setFieldToRowRuntime (which selects
 * it and marks the layout modified), then evens out weights with fixLayoutWeight. Moving a field
 * asks getContainerForMovedField for a target row, which may insert a new row and drops empty
 * custom rows. Selection is kept as a view id shared with the tool box, and DesignerLoader handles
 * saving and clearing; setOwner and startDynamicDesigner must run before the add methods, which
 * dereference owner and toolBox.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;

import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.fndmob.android.R;
import com.dorravo.architecture.metadata.MetrixColumnDef;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * DesignTimeLayout takes layouting help from DesignTimeRowImpl layout views which act as containers of fields.
 * While in design mode it works with the DesignerToolBox and with DesignTimeFieldImpl fields.
 * 
 * A layout designed in design mode can be saved and cleared again using DesignerLoader.
 */
public class DesignTimeLayoutImpl extends DesignerLayout {
    /**
     * Fields of this layout cannot be hidden.
     */
    static final int CAPABILITY_FIELDS_CANNOT_BE_HIDDEN = 0x0001;
    /**
     * Fields of this layout cannot be resized.
     */
    static final int CAPABILITY_FIELDS_CANNOT_BE_RESIZED = 0x0002;

    /**
     * Fixed at construction: the attribute value if given, otherwise 4 in landscape and 2 in any
     * other orientation.
     */
    private final int defaultColumnCount;

    private DesignerToolBox toolBox;
    private Customizable owner = null;
    private boolean customized = false;
    private boolean modified = false;
    /**
     * Bit flags such as CAPABILITY_FIELDS_CANNOT_BE_HIDDEN, read from the capabilities attribute;
     * 0 when no attributes are passed.
     */
    private final int capabilities;
    /**
     * Starts from the attribute string. startDynamicDesigner replaces it with an array that has at
     * least defaultColumnCount entries, and fixLayoutWeight reads it without a null check.
     */
    private float[] defaultColumnWeights = null;
    /**
     * View id of the selected field, or -1 when nothing is selected or the last field tried had a
     * hidden editor.
     */
    private int selectedField = -1;

    public DesignTimeLayoutImpl(Context context) {
        this(context, null);
    }

    public DesignTimeLayoutImpl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // -1 marks the column count as not given, so the orientation default applies below.
        int defaultCols = -1;
        int caps = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DesignerLayout);
            defaultCols = a.getInt(R.styleable.DesignerLayout_default_columns_count, defaultCols);
            caps = a.getInt(R.styleable.DesignerLayout_capabilities, caps);
            defaultColumnWeights = DesignerClientProfile.parseWeightsArray(a
                    .getString(R.styleable.DesignerLayout_default_columns_weights));
            a.recycle();

        }
        capabilities = caps;

        // Example: with no default_columns_count attribute, a landscape screen gets 4 columns and
        // a portrait screen gets 2.
        if (defaultCols == -1)
            this.defaultColumnCount = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2;
        else
            this.defaultColumnCount = defaultCols;
    }

    public void setOwner(Customizable owner) {
        this.owner = owner;
    }

    void removeRow(DesignTimeRowImpl row) {
        super.removeView(row);
    }

    void startDynamicDesigner(DesignerToolBox tb) {
        this.toolBox = tb;

        // Every child is cast to DesignTimeRowImpl, so only rows may be added as direct children
        // of this layout.
        int depth = super.getChildCount();
        for (int i = 0; i < depth; i++) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) super.getChildAt(i);
            row.startDynamicDesigner(this);
        }

        float[] defaultColWeights = tb.getSettings().defaultColumnWeights;
        // If the tool box settings have no weights, fall back to the
        // weights given in the layout attributes.
        if (defaultColWeights == null) {
            defaultColWeights = this.defaultColumnWeights;
            // If those are not found either, calculate the weights
            // from the loaded rows.
            if (defaultColWeights == null) {
                defaultColWeights = calculateColumnWeights();
            }
        }

        // Shorter weight arrays are padded by repeating their values cyclically, e.g. {0.3, 0.7}
        // with 4 columns becomes {0.3, 0.7, 0.3, 0.7}; an empty array gives 0.25 each. Longer
        // arrays are kept as they are.
        if (defaultColWeights.length < defaultColumnCount) {
            float[] newWeights = new float[defaultColumnCount];
            for (int i = 0, index = 0; i < newWeights.length; i++) {

                newWeights[i] = defaultColWeights.length == 0 ? 1.0f / defaultColumnCount : defaultColWeights[index++];
                if (index >= defaultColWeights.length)
                    index = 0;
            }
            defaultColWeights = newWeights;
        }
        this.defaultColumnWeights = defaultColWeights;
    }

    /**
     * Builds one default weight per column position from every row's original weights, picking per
     * position the value used most often, or the largest if none repeats. Example: rows {0.5,
     * 0.5}, {0.5, 0.5}, {0.3, 0.3, 0.4} give {0.5, 0.5, 0.4}. With no rows it returns an empty
     * array. Each row also stores its column weights as a side effect.
     */
    private float[] calculateColumnWeights() {
        ArrayList<WeightArray> weightsList = new ArrayList<WeightArray>(4);
        int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) getChildAt(i);
            float[] weights = row.getOriginalWeights();
            while (weightsList.size() < weights.length) {
                weightsList.add(new WeightArray());
            }

            for (int j = 0; j < weights.length; j++) {
                WeightArray wa = weightsList.get(j);
                wa.add(weights[j]);
            }
            row.storeColumnWeights();
        }

        // rowCount is reused here to mean the number of column positions seen.
        rowCount = weightsList.size();
        float[] weights = new float[rowCount];
        for (int i = 0; i < rowCount; i++) {
            WeightArray wa = weightsList.get(i);
            weights[i] = wa.get();
        }
        return weights;
    }

    /**
     * Attaches the column definition to the owner's form definition, gives it a fresh view id and
     * places its default editor alone in a new row. The extra attributes are copied onto the field
     * only after it is placed.
     */
    void addNewField(DesignerColumnDef colDef, DesignerExtraAttributes attrs) {

        DesignerColumnDef columnDef = attachColumnDef(owner.getFormDef(), colDef);
        columnDef.id = ControlAssistant.generateViewId();
        DesignTimeRowImpl targetRow = (DesignTimeRowImpl) createRow(toolBox.getSettings(), owner, null /*rowProfile*/);

        DesignerField editor = columnDef.getDefaultEditor().create(getContext(), targetRow, attrs, columnDef, false, isInDesignMode());
        DesignTimeFieldImpl field = setFieldToRowRuntime(columnDef, targetRow, editor, -1);
        field.getAttrs().addAll(attrs);
        fixLayoutWeight(targetRow);
    }

    /**
     * Sets a new field to a row, puts it into design mode and selects it.
     */
    final DesignTimeFieldImpl setFieldToRowRuntime(MetrixColumnDef colDef, DesignTimeRowImpl targetRow, DesignerField editor, int column) {
        // A null result means the row refused the field, and in that case nothing is selected or
        // marked modified.
        DesignTimeFieldImpl field = (DesignTimeFieldImpl) targetRow.addField(owner, colDef, editor, ((View) editor).getLayoutParams(), column /*column pos*/, false, null);
        if (field != null) {
            // The owner row is looked up again after addField and then laid out, redrawn and has
            // its recycle icon updated.
            DesignTimeRowImpl originalRow = getOwnerRow(field);
            // Make this field ready to enter in the design mode.
            field.setDesignerMode(this, targetRow);
            originalRow.requestLayout();
            originalRow.invalidate();
            setSelectedField(field);
            originalRow.updateRecycleIconStatus();
            setModified();
            ControlAssistant.scrollTo((View) editor);
        }
        return field;
    }

    /**
     * Centres every visible field vertically, then may reset weights to an even split. Example: 3
     * fields with 3 row weights get 1/3 each. 3 fields with 2 row weights and 4 default weights
     * are also evened. 1 field with 2 row weights keeps its weights.
     */
    void fixLayoutWeight(DesignTimeRowImpl targetRow) {
        if (targetRow != null) {
            float[] colWeights = targetRow.getColumnWeights();
            DesignTimeFieldImpl[] fields = targetRow.getVisibleFields();
            for (int i = 0; i < fields.length; i++) {
                ((TableRow.LayoutParams) fields[i].editor().getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            }

            // A row with no weights, or with one weight per field, is always evened. Otherwise
            // weights are evened only when the field count exceeds the row's weight count or
            // exceeds the default weight count.
            if (colWeights == null || fields.length == colWeights.length) {
                float totalWeights = 1.0f;
                for (int i = 0; i < fields.length; i++) {
                    fields[i].setFieldWeight(totalWeights / fields.length);
                }
            } else {
                // The row's field count differs from its column weights;
                // in these cases the weights are spread evenly.
                if ((fields.length <= defaultColumnWeights.length && fields.length > colWeights.length) || fields.length > defaultColumnWeights.length) {
                    float totalWeights = 1.0f;
                    for (int i = 0; i < fields.length; i++) {
                        fields[i].setFieldWeight(totalWeights / fields.length);
                    }
                }
            }
        }
    }

    /**
     * Adds a new label with the given text in a new row.
     */
    void addNewLabel(String labelText) {
        DesignTimeRowImpl targetRow = (DesignTimeRowImpl) createRow(toolBox.getSettings(), owner, null /*rowProfile*/);
        addNewLabel(labelText, false, targetRow, -1);
    }

    /**
     * Adds a new label with the given text to the given row and column.
     */
    void addNewLabel(String labelText, DesignTimeRowImpl targetRow, int column) {
        addNewLabel(labelText, false, targetRow, column);
    }

    /**
     * Asks the user for the label properties using the property dialog before adding the label.
     */
    void addNewLabel() {
        DesignTimeRowImpl targetRow = (DesignTimeRowImpl) createRow(toolBox.getSettings(), owner, null /*rowProfile*/);
        addNewLabel(null, true, targetRow, -1);
    }

    /**
     * A new column definition with a fresh view id backs the label. EditorType.toType(1001) must
     * produce a DesignerLabelField for the cast to hold.
     */
    private void addNewLabel(String labelText, boolean promptForLabel, final DesignTimeRowImpl targetRow, final int column) {
        final DesignerColumnDef columnDef = new DesignerColumnDef(ControlAssistant.generateViewId());
        final DesignerLabelField label = (DesignerLabelField) EditorType.toType(1001).create(getContext(), targetRow,
                null /*extraAttributes*/, columnDef, true, isInDesignMode());

        if (promptForLabel) {
            // With a property dialog, the label is placed only in onApply, and always at column
            // -1. Cancelling removes the row created beforehand, so no empty row is left behind.
            if (label.hasPropertyDialog(this, null/*extraAttributes*/)) {
                label.showProperties(this, null/*extraAttributes*/, new DesignerField.PropertyListener() {
                    @Override
                    public void onStart(DesignerFieldPropertyDlg dlg) {
                        dlg.setDialogTitle(R.string.designer_menu_item_add_label);
                    }

                    @Override
                    public DesignTimeFieldImpl onApply() {
                        DesignTimeFieldImpl field = setFieldToRowRuntime(columnDef, targetRow, label, -1);
                        fixLayoutWeight(targetRow);
                        return field;
                    }

                    @Override
                    public void onCancel() {
                        removeRow(targetRow);
                    }
                });
            } else {
                setFieldToRowRuntime(columnDef, targetRow, label, column);
                fixLayoutWeight(targetRow);
            }
        } else {
            // The text goes both onto the label editor and into the field under the "label" key.
            label.setText(labelText);
            DesignTimeFieldImpl field = setFieldToRowRuntime(columnDef, targetRow, label, column);
            field.put("label", labelText);
            fixLayoutWeight(targetRow);
        }
    }

    /**
     * Saves the current state of the layout in design mode.
     *
     * @throws Exception
     */
    public void saveCustomizedTemplate(boolean commit) throws Exception {
        // A commit writes only when something changed and then resets modified and sets
        // customized. A non-commit save always writes and leaves both flags untouched.
        if (modified || !commit) {
            DesignerLoader loader = new DesignerLoader(getContext(), owner, this);
            loader.save(commit);
            if (commit) {
                modified = false;
                customized = true;
            }
        }
    }

    /**
     * Selects the first focusable field, in row order, whose editor is visible. Each failed
     * attempt still moves the tool box selection, because setSelectedField updates it before
     * checking visibility.
     */
    boolean select() {
        int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) getChildAt(i);
            DesignTimeFieldImpl[] fields = row.getFocusableFields();
            for (DesignTimeFieldImpl field : fields) {
                if (setSelectedField(field))
                    return true;
            }
        }
        return false;
    }

    @Override
    DesignerRow newContainer(int pos) {
        // The new row is inserted at child position pos, gets a fresh id and receives the current
        // default column weights.
        DesignTimeRowImpl tmpRow = new DesignTimeRowImpl(getContext());
        addRow(tmpRow, pos, null);
        tmpRow.setId(ControlAssistant.generateViewId());
        tmpRow.setColumnWeights(defaultColumnWeights);
        return tmpRow;
    }

    /*
     * Returns the row a moved field should go to and removes empty custom rows.
     */
    DesignTimeRowImpl getContainerForMovedField(DesignTimeRowImpl current, boolean moveUp) {
        // Rows are scanned from the end so removing one does not shift the indices still to be
        // visited. Custom rows with no fields are removed, except the chosen target.
        DesignTimeRowImpl targetRow = getContainerForMovedField2(current, moveUp);

        // Find any other obsolete rows
        int depth = getChildCount();
        for (int i = depth - 1; i >= 0; i--) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) getChildAt(i);
            if (row == targetRow) {
                continue;
            }
            if (DesignerStorage.isCustom(row) && (row.getFieldCount() == 0)) {
                super.removeView(row);
            }
        }
        return targetRow;
    }

    // Create a new row only if we have fields to move away and the
    // target row has fields already there otherwise leave the state
    // after the move as it was before.
    DesignTimeRowImpl getContainerForMovedField2(DesignTimeRowImpl current, boolean moveUp) {
        // Only rows with visible fields or with every field hidden are candidates. The result is
        // null when current is not a candidate, or when it sits at the edge with a single field.
        // Example: moving up from the first candidate with 2 visible fields inserts a new row at
        // child 0; with 1 field it returns null.
        DesignTimeRowImpl targetRow = null;

        int rowCount = getChildCount();
        ArrayList<DesignTimeRowImpl> rowList = new ArrayList<DesignTimeRowImpl>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) getChildAt(i);
            if (row.getVisibleFieldCount() > 0 || row.isAllHidden())
                rowList.add(row);
        }

        int index = rowList.indexOf(current);
        if (index != -1) {
            int currentFieldCount = current.getVisibleFieldCount();
            if (moveUp) {
                if (index == 0) {
                    if (currentFieldCount > 1)
                        targetRow = (DesignTimeRowImpl) newContainer(0);
                } else {
                    targetRow = rowList.get(index - 1);
                    if (currentFieldCount > 1 && targetRow.getVisibleFieldCount() != 0) {
                        // Have more than one field in the current row and the target row isn't empty
                        // so better to create a new row.
                        int targetIndex = super.indexOfChild(targetRow) + 1;
                        // The insert position comes from the child index, not the candidate list,
                        // which can skip rows. One past the target row places the new row directly
                        // below it.
                        targetRow = (DesignTimeRowImpl) newContainer(targetIndex);
                    }
                }
            } else {
                int selChildPos = rowList.size();
                if (index >= (selChildPos - 1)) {
                    if (currentFieldCount > 1)
                        targetRow = (DesignTimeRowImpl) newContainer(rowCount);
                } else {
                    // Moving down mirrors moving up. A new row is inserted at the target's own
                    // child index, so it lands directly above the target.
                    targetRow = rowList.get(index + 1);
                    if (currentFieldCount > 1 && targetRow.getVisibleFieldCount() != 0) {
                        // Have more than one field in the current row and the target row isn't empty
                        // so better to create a new row.
                        int targetIndex = super.indexOfChild(targetRow);
                        targetRow = (DesignTimeRowImpl) newContainer(targetIndex);
                    }
                }
            }
        }
        return targetRow;
    }

    /**
     * Tries the closest visible field in the same row first. It then scans rows above from their
     * last field backwards, then rows below from their first field, skipping rows that are not
     * visible and fields that are hidden. It returns false only when no field could be selected.
     */
    boolean selectClosestField(DesignTimeRowImpl row, DesignTimeFieldImpl field) {
        boolean selected = true;
        int rowCount = super.getChildCount();
        if (row.getVisibility() == View.VISIBLE) {
            DesignTimeFieldImpl colAbove = row.findClosestVisibleField(field);
            if (colAbove != null) {
                setSelectedField(colAbove);
                return selected;
            }
        }

        int selChildPos = super.indexOfChild(row);

        for (int i = selChildPos - 1; i >= 0; i--) {
            row = (DesignTimeRowImpl) super.getChildAt(i);

            // Only iterate through rows that are visible
            if (row.getVisibility() == View.VISIBLE) {
                DesignTimeFieldImpl[] fields = row.getVisibleFields();
                for (int j = fields.length - 1; j >= 0; j--) {
                    if (!fields[j].isHidden() && setSelectedField(fields[j]))
                        return selected;
                }
            }
        }

        for (int i = selChildPos + 1; i < rowCount; i++) {
            row = (DesignTimeRowImpl) super.getChildAt(i);

            // Only iterate through rows that are visible
            if (row.getVisibility() == View.VISIBLE) {
                DesignTimeFieldImpl[] fields = row.getVisibleFields();
                for (DesignTimeFieldImpl fe : fields) {
                    if (!fe.isHidden() && setSelectedField(fe))
                        return selected;
                }
            }
        }

        return selected = false;
    }

    /**
     * Selects the given field; returns false if its editor isn't visible.
     */
    boolean setSelectedField(DesignTimeFieldImpl field) {
        // The tool box overlay moves to this field even when its editor is not visible, while
        // selectedField is reset to -1 in that case.
        toolBox.setSelection(field.getOverlay());
        if (field.editor().getVisibility() == View.VISIBLE) {
            selectedField = field.getId();
            return true;
        }
        selectedField = -1;
        return false;
    }

    /**
     * Returns false when no view has this id or the view belongs to no field.
     */
    boolean setSelectedField(int viewId) {
        View view = findViewById(viewId);
        DesignTimeFieldImpl field = view == null ? null : (DesignTimeFieldImpl) FieldImpl.getField(view);
        return field == null ? false : setSelectedField(field);
    }

    /**
     * Asks each row in order for its own idea of the selected field, which is separate from the
     * selectedField id kept here.
     */
    DesignTimeFieldImpl findSelectedField() {
        int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) getChildAt(i);
            DesignTimeFieldImpl field = row.findSelectedField();
            if (field != null)
                return field;
        }
        return null;
    }

    final int getSelectedField() {
        return selectedField;
    }

    @Override
    protected void layoutLoaded(DesignerLoader.StoredLayout layout) {
        // Restores the modified flag and selection id from the stored layout. Any loaded layout
        // counts as customized.
        modified = layout.isModified();
        selectedField = layout.getSelection();
        customized = true;
    }

    /**
     * Returns the first row whose field index for ft is not -1, or null when no row holds it.
     */
    DesignTimeRowImpl getOwnerRow(FieldImpl ft) {
        int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            DesignTimeRowImpl row = (DesignTimeRowImpl) getChildAt(i);
            if (row.getFieldIndex(ft) != -1)
                return row;
        }
        return null;
    }

    public final Customizable getOwner() {
        return owner;
    }

    @Override
    protected DesignerRow findRow(DesignerLoader.StoredRowInfo ri) {
        // When the base lookup finds nothing and no row info is given, the last row is reused if
        // it can take more children within defaultColumnCount. Otherwise the result stays null.
        DesignTimeRowImpl row = (DesignTimeRowImpl) super.findRow(ri);
        if (row == null && ri == null) {
            int depth = getChildCount();
            if (depth > 0) {
                row = (DesignTimeRowImpl) getChildAt(depth - 1);
                if (!row.canAddMoreChildren(defaultColumnCount))
                    row = null;
            }
        }
        return row;
    }

    int getLayoutCapabilities() {
        return capabilities;
    }

    boolean isModified() {
        return modified;
    }

    void setModified() {
        modified = true;
    }

    /**
     * Clears the stored layout through DesignerLoader and resets both flags, so a later commit
     * save writes nothing until the layout changes again.
     */
    void clear() {
        DesignerLoader loader = new DesignerLoader(getContext(), owner, this);
        loader.clear();
        modified = false;
        customized = false;
    }

    @Override
    protected boolean isInDesignMode() {
    	return true;
    }
    
    boolean isCustomized() {
        return customized;
    }

    DesignerToolBox getToolBox() {
        return toolBox;
    }

    /**
     * A distinct weight value with the number of times it was seen, starting at 1.
     */
    class Weights {
        final float floatKey;
        int count;

        Weights(float key) {
            floatKey = key;
            count = 1;
        }
    }

    private class WeightArray extends ArrayList<Weights> {
        private static final long serialVersionUID = 1L;

        WeightArray() {
            super(4);
        }

        /**
         * Uses exact float equality, so 0.33 and 0.333 are counted as separate values.
         */
        public void add(float key) {
            Iterator<Weights> iter = this.iterator();
            while (iter.hasNext()) {
                Weights weights = iter.next();
                if (weights.floatKey == key) {
                    weights.count++;
                    return;
                }
            }
            super.add(new Weights(key));
        }

        /**
         * Returns -1 when empty. Otherwise it returns the most frequent value if it occurs more
         * than once, with the first one seen winning ties because of the strict comparison. When
         * every value occurs once it returns the largest, e.g. {0.2, 0.5, 0.3} gives 0.5.
         */
        float get() {
            int size = super.size();
            if (size == 0)
                return -1;
            Weights winner = this.get(0);

            int i;
            for (i = 1; i < size; i++) {
                Weights weights = this.get(i);
                if (weights.count > winner.count)
                    winner = weights;
            }

            if (winner.count > 1)
                return winner.floatKey;

            winner = this.get(0);
            for (i = 1; i < size; i++) {
                Weights weights = this.get(i);
                if (weights.floatKey > winner.floatKey)
                    winner = weights;
            }
            return winner.floatKey;
        }
    }
}
