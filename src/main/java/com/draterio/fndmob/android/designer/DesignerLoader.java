/*
 * Saves, reloads and clears a form design in a client profile keyed by the layout name plus layout
 * key, the screen orientation and the screen size class. Saving walks the live layout's rows and
 * fields, turning each row that has fields into a StoredRowInfo and each of its fields into a
 * StoredFieldInfo; these write themselves as nested storage nodes under a "rows" node inside a
 * "template" node. Loading returns a StoredLayout, and getRows rebuilds the same row and field
 * records from its nodes. Resource ids are written as resource names and mapped back through
 * DesignerStorage on reload. Static helpers read string, boolean and int cursor columns by name.
 */
package com.draterio.fndmob.android.designer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.widget.Toast;

import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.designer.DesignerStorage.StorageNode;
import com.dorravo.architecture.metadata.MetrixColumnDef;

import java.util.ArrayList;
import java.util.Locale;

final class DesignerLoader {

    /**
     * Node and attribute names shared by the saving and loading paths; both sides must use the
     * same strings for a saved design to read back.
     */
    private final static String TEMPLATE = "template";
    private final static String MODIFIED = "modified";
    private final static String SELECTION = "selection";

    private final static String ROWS = "rows";
    private final static String ROW = "row";
    private final static String FIELDS = "fields";

    private final Customizable customizable;
    private final DesignerLayout layout;
    private final Context context;
    private final Configuration conf;

    DesignerLoader(Context context, Customizable customizable, DesignerLayout layout) {
        this.customizable = customizable;
        this.layout = layout;
        // The application context is kept and later used for storage access and for the error
        // toast in clear.
        this.context = context.getApplicationContext();
        this.conf = context.getResources().getConfiguration();
    }

    /**
     * Stores a null layout for the current layout, orientation and size class, with writeToDisk
     * set to true. Any failure is printed and shown as a short toast, never thrown.
     */
    void clear() {
        try {
            String layoutName = customizable.getLayoutName() + '.' + layout.getKey();
            // Any orientation other than landscape, including undefined, is treated as "portrait".
            String orientation = (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
            // The mask keeps only the screen size class bits and drops the other screenLayout
            // flags, so the key does not depend on them.
            int screenLayout = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            new DesignerClientProfile(this.context).setProfile(layoutName, orientation, screenLayout, null, true);
        } catch (Throwable t) {
            t.printStackTrace();
            Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike clear and loadDesign, this method lets storage exceptions reach the caller;
     * writeToDisk is passed straight to the profile.
     */
    void save(boolean writeToDisk) throws Exception {
        StorageNode template = new StorageNode(TEMPLATE);
        template = createTemplateStore(template);

        String layoutName = customizable.getLayoutName() + '.' + layout.getKey();
        String orientation = (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        int screenLayout = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both casts require the layout to be a DesignTimeLayoutImpl. The selection is stored as
        // the selected field's id, or -1 when no field is selected.
        StoredLayout storedLayout = new StoredLayout(template,
                ((DesignTimeLayoutImpl)layout).isModified(), ((DesignTimeLayoutImpl)layout).findSelectedField());

        new DesignerClientProfile(this.context).setProfile(layoutName, orientation, screenLayout, storedLayout, writeToDisk);
    }

    /**
     * Adds a "rows" child only when the layout has at least one child view, and returns the same
     * root node that was passed in.
     */
    StorageNode createTemplateStore(StorageNode root) throws Exception {
        StorageNode rows;

        int rowCount = layout.getChildCount();
        if (rowCount > 0) {
            rows = root.addChildren(ROWS);

            // rowIx counts only rows that are saved, so stored indexes have no gaps: children with
            // 2, 0 and 3 fields are stored as rows 0 and 1.
            for (int r = 0, rowIx = 0; r < rowCount; ++r) {
                // Every child of the layout must be a DesignTimeRowImpl, or the cast throws.
                DesignTimeRowImpl designRow = (DesignTimeRowImpl) layout.getChildAt(r);
                if (designRow != null) {
                    int fieldCount = designRow.getFieldCount();
                    if (fieldCount > 0) {
                        StoredRowInfo rowInfo = new StoredRowInfo(designRow, rowIx++);
                        rowInfo.save(rows);
                    }
                }
            }
        }

        return root;
    }

    /**
     * Returns null when reading the profile throws; the exception is only printed.
     */
    StoredLayout loadDesign() {
        try {
            String layoutName = customizable.getLayoutName() + '.' + layout.getKey();
            String orientation = (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
            int screenLayout = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            return new DesignerClientProfile(this.context).getFromProfile(layoutName, orientation, screenLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @SuppressLint("DefaultLocale")
    static String getStringLower(Cursor cursor, String columnName) {
        String value = getString(cursor, columnName);
        return value != null ? value.toLowerCase(Locale.getDefault()) : null;
    }

    static String getString(Cursor cursor, String columnName) {
        // The column index is looked up by name on every call.
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    static String getString(Cursor cursor, int columnIndex) {
        return cursor.getString(columnIndex);
    }

    static boolean getBoolean(Cursor cursor, String columnName) {
        // Only the text "true", in any letter case, gives true; null and any other text give
        // false.
        return Boolean.parseBoolean(getString(cursor, columnName));
    }

    static int getInt(Cursor cursor, String columnName, int defaultValue) {
        String intStr = getString(cursor, columnName);
        // A null column value returns defaultValue, while text that is not a number throws
        // NumberFormatException.
        return (intStr != null) ? Integer.parseInt(intStr) : defaultValue;
    }

    /**
     * Capitalizes the first letter of each underscore-separated word and turns the underscore that
     * ends a word into a space. For example, "work_order" becomes "Work Order", "_id" becomes
     * "_Id", and "a__b" becomes "A _B", because the second underscore comes while upper is already
     * true. The remaining letters keep their case, so "WORK" stays "WORK".
     */
    static String createDisplayName(String tableName) {
        final StringBuilder builder = new StringBuilder(tableName);
        boolean upper = true;

        for (int i = 0, size = builder.length(); i < size; ++i) {
            char c = builder.charAt(i);
            if (c == '_') {
                if (!upper) {
                    // always set inside underscores as space
                    builder.setCharAt(i, ' ');
                    upper = true;
                }
            } else {
                if (upper) {
                    builder.setCharAt(i, Character.toUpperCase(c));
                    upper = false;
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns null when storedLayout, its template or its rows node is missing, or when rebuilding
     * a row throws. Otherwise it returns rows in stored order, which may be an empty list. It is
     * an instance method because StoredRowInfo is an inner class that needs this loader's context.
     */
    final ArrayList<StoredRowInfo> getRows(StoredLayout storedLayout) {
        if (storedLayout != null) {
            try {
                StorageNode template = storedLayout.getTemplate();
                if (template != null) {
                    StorageNode rows = template.findNode(ROWS);
                    if (rows != null) {
                        ArrayList<StoredRowInfo> rowList = new ArrayList<StoredRowInfo>(4);

                        for (int i = 0, size = rows.getChildCount(); i < size; ++i) {
                            StorageNode rowItem = rows.getChildAt(i);
                            StoredRowInfo rowInfo = new StoredRowInfo(rowItem);
                            rowList.add(rowInfo);
                        }

                        return rowList;
                    }
                }
            } catch (Exception e) {
                // fail
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Holds a saved template together with the modified flag and the id of the selected field,
     * where -1 means nothing is selected.
     */
    static class StoredLayout {
        private final StorageNode template;
        private final boolean modified;
        private final int selection;

        /**
         * Reads from a profile node that contains a "template" child. Missing attributes default
         * to not modified and no selection.
         */
        StoredLayout(StorageNode saved) {
            this.template = saved.findNode(TEMPLATE);
            this.modified = saved.getAttribute(MODIFIED, false);
            this.selection = saved.getAttribute(SELECTION, -1);
        }

        StoredLayout(StorageNode template, boolean modified, DesignTimeFieldImpl selection) {
            this.template = template;
            this.modified = modified;
            this.selection = selection == null ? -1 : selection.getId();
        }

        StorageNode getTemplate() {
            return this.template;
        }

        final boolean isModified() {
            return modified;
        }

        final int getSelection() {
            return this.selection;
        }
    }

    class StoredFieldInfo {

        private static final String FIELD = "field";
        private static final String FIELD_ATTRS = "attrs";
        private static final String FIELD_LAYOUT = "layout";

        private static final String COLUMN_DEF = "column_def";
        private static final String STORE_TABLE = "table";
        private static final String STORE_COL = "col";

        private static final String RES_ID = "id";
        private static final String INPUT_TYPE = "input";
        /**
         * Shares the text "col" with STORE_COL, but the two are written on different nodes (the
         * field node and its column_def child), so they do not clash.
         */
        private static final String COLUMN_INDEX = "col";

        final int resId;
        final String resName;
        final int inputType;
        final int column;
        final String boundTableName;
        final String boundColumnName;
        final DesignerExtraAttributes attrs;
        final DesignerExtraAttributes layoutParams;

        private DesignerColumnDef cachedColumnDef;

        /**
         * The field's column definition must be non-null here, because its table and column names
         * are read directly.
         */
        StoredFieldInfo(DesignTimeFieldImpl field) {
            this.resId = field.getId();
            this.resName = field.toString();
            this.inputType = field.getType();

            DesignTimeRowImpl ownerRow = ((DesignTimeLayoutImpl)layout).getOwnerRow(field);
            // column is the field's position within its own row, not within the whole layout.
            this.column = ownerRow.getFieldIndex(field);

            MetrixColumnDef colDef = field.getColumnDef();
            this.boundTableName = colDef.tableName;
            this.boundColumnName = colDef.columnName;

            this.attrs = new DesignerExtraAttributes();
            this.attrs.addAll(field.getAttrs());
            // Visibility is put after the copied attributes, so the editor's current visibility is
            // stored with the field's other attributes.
            this.attrs.put("visibility", field.editor().getVisibility());

            this.layoutParams = field.getLayoutParams();
        }

        /**
         * A missing input type falls back to EditorType.defaultType() and a missing column falls
         * back to -1. Missing attrs or layout nodes leave those fields null rather than empty, and
         * a missing column_def node leaves the field unbound.
         */
        StoredFieldInfo(StorageNode field) throws Exception {
            this.resName = field.getAttribute(RES_ID, null);
            DesignerStorage storage = new DesignerStorage(context);
            this.resId = storage.resourceNameToResourceId(resName);

            this.inputType = field.getAttribute(INPUT_TYPE, EditorType.defaultType());
            this.column = field.getAttribute(COLUMN_INDEX, -1);

            StorageNode n = field.findNode(FIELD_ATTRS);
            this.attrs = n != null ? new DesignerExtraAttributes(n) : null;

            n = field.findNode(FIELD_LAYOUT);
            this.layoutParams = n != null ? new DesignerExtraAttributes(n) : null;

            StorageNode colDef = field.findNode(COLUMN_DEF);
            if (colDef != null){
                this.boundTableName = colDef.getAttribute(STORE_TABLE, null);
                this.boundColumnName = colDef.getAttribute(STORE_COL, null);
            } else {
                this.boundTableName = null;
                this.boundColumnName = null;
            }
        }

        public boolean isBound(){
            return this.boundTableName != null && this.boundColumnName != null;
        }

        public String getBoundTableName(){
            return this.boundTableName;
        }

        public String getBoundColumnName(){
            return this.boundColumnName;
        }

        //creates a new column def based off column info
        public DesignerColumnDef createColumnDef(){
            // The attribute definition is looked up once and cached. While the lookup keeps
            // finding nothing, it is retried on later calls. Unbound fields and fields without a
            // definition give null.
            if (this.isBound()){
                if (this.cachedColumnDef == null){
                    AttributeDefinition attributeDef = DatabaseDefinition.getInstance().getAttributeDefinition(
                            this.getBoundTableName(), this.getBoundColumnName());
                    if (attributeDef != null){
                        this.cachedColumnDef = DesignerColumnDef.createFromAttributeDefinition(this.getBoundTableName(), attributeDef);
                    }
                }

                if (this.cachedColumnDef != null){
                    // Each caller gets its own copy with an id generated from the table and
                    // column, so setting that id never changes the cached definition.
                    DesignerColumnDef newColDef = this.cachedColumnDef.copy();
                    newColDef.id = ControlAssistant.generateViewIdForFormField(this.getBoundTableName(), this.getBoundColumnName());
                    return newColDef;
                }
            }

            return null;
        }

        /**
         * A column_def node is written only for bound fields, and empty attrs or layout data are
         * skipped. A reloaded field therefore comes back with those values null.
         */
        void save(StorageNode parent) throws Exception {
            StorageNode field = parent.addChildren(FIELD);
            DesignerStorage storage = new DesignerStorage(context);
            // An id of -1 is written as the literal "-1" instead of being mapped to a resource
            // name.
            field.add(RES_ID, this.resId == -1 ? "-1" : storage.resourceIdToResourceName(this.resId));
            field.add(INPUT_TYPE, this.inputType);
            field.add(COLUMN_INDEX, this.column);

            if (this.isBound()){
                StorageNode colDef = field.addChildren(COLUMN_DEF);
                colDef.add(STORE_TABLE, this.boundTableName);
                colDef.add(STORE_COL, this.boundColumnName);
            }

            if (attrs != null && !attrs.isEmpty()) {
                StorageNode n = field.addChildren(FIELD_ATTRS);
                attrs.save(n);
            }

            if (layoutParams != null && !layoutParams.isEmpty()) {
                StorageNode n = field.addChildren(FIELD_LAYOUT);
                layoutParams.save(n);
            }
        }
    }

    class StoredRowInfo {
        private static final String RES_ID = "id";
        private static final String ITEM_INDEX = "index";

        final int resId;
        final ArrayList<StoredFieldInfo> fields;
        final int index;

        /**
         * layoutRowIndex is the gap-free index assigned by createTemplateStore, not the row's
         * position among the layout's children.
         */
        StoredRowInfo(DesignTimeRowImpl row, int layoutRowIndex) {
            this.resId = row.getId();
            this.fields = new ArrayList<StoredFieldInfo>(4);
            this.index = layoutRowIndex;

            DesignTimeFieldImpl[] rowFields = row.getAllFields();
            for (DesignTimeFieldImpl field : rowFields) {
                StoredFieldInfo fieldInfo = new StoredFieldInfo(field);
                this.fields.add(fieldInfo);
            }
        }

        /**
         * fields stays null, not empty, when the stored row has no fields node.
         */
        StoredRowInfo(StorageNode row) throws Exception {
            String resName = row.getAttribute(RES_ID, null);
            DesignerStorage storage = new DesignerStorage(context);
            this.resId = storage.resourceNameToResourceId(resName);

            this.index = row.getAttribute(ITEM_INDEX, -1);

            ArrayList<StoredFieldInfo> list = null;

            StorageNode fields = row.findNode(FIELDS);
            if (fields != null) {
                list = new ArrayList<StoredFieldInfo>(4);

                for (int i = 0, count = fields.getChildCount(); i < count; ++i) {
                    StorageNode field = fields.getChildAt(i);
                    StoredFieldInfo fieldInfo = new StoredFieldInfo(field);
                    list.add(fieldInfo);
                }
            }

            this.fields = list;
        }

        /**
         * The fields node is written only when the row has at least one field, so a reloaded row
         * with no fields gets null fields.
         */
        void save(StorageNode parent) throws Exception {
            StorageNode row = parent.addChildren(ROW);
            row.add(ITEM_INDEX, this.index);

            DesignerStorage storage = new DesignerStorage(context);
            row.add(RES_ID, this.resId == -1 ? "-1" : storage.resourceIdToResourceName(this.resId));

            if (fields != null && fields.size() > 0) {
                // This local node shadows the fields list, so the loop names this.fields
                // explicitly.
                StorageNode fields = row.addChildren(FIELDS);
                for (StoredFieldInfo fieldInfo : this.fields) {
                    fieldInfo.save(fields);
                }
            }
        }
    }
}
