/*
 * Dialog for adding a field to a design-time layout. It lists the owner form's tables that have a
 * data-object definition. Picking a table fills a second spinner with that table's public columns.
 * The user can also give a label and set a read-only flag. Table selection must come first,
 * because loadColumnList rebuilds the column spinner and wires the Apply button. Apply either
 * re-shows an existing hidden field or adds a new one through the shared layout. It then dismisses
 * the dialog and calls the subclass hook onFieldAdded.
 */
package com.draterio.fndmob.android.designer;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DataObjectDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

abstract class DesignerAddNewFieldDlg extends DesignerDialog {
	/**
	 * Owning layout, used for the form definition, the toolbox settings and for adding fields and
	 * labels.
	 */
	private final DesignTimeLayoutImpl layout;
	
	DesignerAddNewFieldDlg(DesignTimeLayoutImpl layout) {
		super(layout);
		this.layout = layout;
	}
	
	@Override
	int getContentViewId() {
		return R.layout.designer_add_new_field;
	}
	
	@Override
	void beforeShow() {
		setDialogTitle(R.string.designer_menu_item_add_field);
		
		final Customizable customizable = layout.getOwner();
		
		// Table list
		Spinner spinner = (Spinner)findViewById(R.id.designer_addfield_table);
		final ArrayAdapter<TableItem> adapter = new ArrayAdapter<>(getContext(),	android.R.layout.simple_spinner_item, 
																	getList(customizable.getFormDef()));
		
		// With no tables, the column spinner and Apply stay disabled, because only a table
		// selection runs loadColumnList, which re-enables them.
		if (adapter.getCount() == 0) {
			findViewById(R.id.designer_addfield_column).setEnabled(false);
			findViewById(R.id.designer_addfield_apply).setEnabled(false);			
		}
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);		
		// A Spinner also reports its initial selection, so the first table's columns load without
		// any user action.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {															
				TableItem table = (TableItem)parent.getItemAtPosition(pos);
				final int capabilityFlags = getOwnerLayout().getOwner().getCapabilityFlags();
				
				// Shows or hides the read-only row for this table; the returned flag then decides
				// whether the read-only checkbox can be toggled for its columns.
				boolean updatable = setReadOnlyCheckboxStatus(capabilityFlags, table.getTable());
				loadColumnList(table.getTable(), updatable);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> view) { }
		});
		
		// Readonly checkbox
		final int capabilityFlags = customizable.getCapabilityFlags();		
		// A null table makes isApplicationAllowSave return true, so at first only capability bit
		// value 1 decides whether the read-only row shows.
		setReadOnlyCheckboxStatus(capabilityFlags, null);		
		
		// Add label checkbox
		CheckBox cb = (CheckBox)findViewById(R.id.designer_addfield_add_label);
		// Capability bit value 4 decides whether the label controls are offered at all.
		boolean showLabels = (capabilityFlags & 4) != 0;			
		cb.setChecked(showLabels);
		if (showLabels) {
			// Enables or disables every child of the label row to follow the checkbox, and moves
			// focus to the window's decor view.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
					TableRow row = (TableRow)findViewById(R.id.designer_addfield_row_label);
					int count = row.getChildCount();
					for (int i=0; i < count; i++) {
						View vw = row.getChildAt(i);
						vw.setEnabled(isChecked);
						getWindow().getDecorView().requestFocus();
					}
				}
			});
		}
		else {
			// The add-label checkbox stays unchecked here, so onApply never adds a label when
			// these rows are hidden.
			TableRow row = (TableRow) findViewById(R.id.designer_addfield_row_label);
			row.setVisibility(View.GONE);

			TableRow addLabelCheckRow = (TableRow) findViewById(R.id.designer_addfield_row_add_label_check);
			addLabelCheckRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Locked when capability bit value 1 is set or the table does not allow saving; for example,
	 * flags 0 and an UPDATE table give a visible row and true. It returns whether updates are
	 * allowed.
	 */
	protected boolean setReadOnlyCheckboxStatus(int capabilityFlags, String tableName) {
		boolean isLocked = (capabilityFlags & 1) != 0 || !isApplicationAllowSave(tableName);
		View readonlyRow = findViewById(R.id.designer_addfield_row_readonly);
		readonlyRow.setVisibility(isLocked ? View.GONE : View.VISIBLE);
		return !isLocked;
	}
	
	/**
	 * Keeps only form tables that DatabaseDefinition knows. Each item stores the object's name as
	 * the table and its label as the display text, so a null or empty form yields an empty array.
	 */
	private TableItem[] getList(MetrixFormDef def) {		
		ArrayList<TableItem> spinItems = new ArrayList<>();
		if (def != null) {
			int size = def.tables.size();			
			for (int i = 0; i < size; i++) {				
				MetrixTableDef table = def.tables.get(i);
				
				final DataObjectDefinition<?> doObj = DatabaseDefinition.getInstance().getDataObjectDefinition(table.tableName);
				if (doObj != null)
					spinItems.add(new TableItem(doObj.getName(), doObj.getLabel()));
			}
		}
		// Sorting compares display labels with String.compareTo, so the order is case-sensitive.
		if (layout.getToolBox().getSettings().sortLists) {
			Collections.sort(spinItems, new Comparator<TableItem>() {
				@Override
				public int compare(TableItem lhs, TableItem rhs) {
					return lhs.toString().compareTo(rhs.toString());
				}				
			});	
		}
		return spinItems.toArray(new TableItem[spinItems.size()]);
	}
	
	/**
	 * Spinner entry whose toString returns the label, which is what ArrayAdapter displays.
	 */
	private static class TableItem {		
		final String table;
		final String name;
		
		TableItem(String table, String name) {
			this.table = table;
			this.name = name;
		}
		
		public final String getTable() {
			return this.table;
		}
		
		public final String getName() {
			return this.name;
		}
		
		public String toString() {
			return name; 
		}		
	}
	
	/**
	 * Each call builds a new adapter and replaces both listeners, so the column list and Apply
	 * always reflect the table picked last.
	 */
	protected void loadColumnList(String table, final boolean updateAllowed) {
		final ColumnItem[] customItemList = loadTableColumnDetails(table);
				
		Spinner spinner = (Spinner)findViewById(R.id.designer_addfield_column);
		spinner.setEnabled(true);
		ArrayAdapter<ColumnItem> adapter = new ArrayAdapter<>(getContext(),	android.R.layout.simple_spinner_item, 
																customItemList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				ColumnItem tc = (ColumnItem)parent.getItemAtPosition(pos);													
				AttributeDefinition mField = tc.getField();
				
				EditText text = (EditText) findViewById(R.id.designer_addfield_label);				
				// Prefills the label text with the column's own label each time a column is
				// picked.
				text.setText(mField.getLabel());
				
				CheckBox cb = (CheckBox) findViewById(R.id.designer_addfield_readonly);
				// readonly flag can only be changed for writable fields								
				cb.setEnabled(updateAllowed && (mField.isInsertable() || mField.isUpdateable()));
				// Each column selection resets read-only to checked, even when the checkbox is
				// disabled, so that value is what onApply reads.
				cb.setChecked(true);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> view) {
				/* nothing is selected; no action required */				
			}
		});
		
		Button apply = (Button) findViewById(R.id.designer_addfield_apply);
		// Apply is usable only when the table has at least one listable column.
		apply.setEnabled(adapter.getCount() > 0);		
		apply.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Disabling the button blocks a second tap while applying; a false result from
				// onApply restores the earlier state and keeps the dialog open.
				boolean wasEnabled = v.isEnabled();
				v.setEnabled(false);
				
				// The dialog is dismissed before the subclass is told a field was added.
				if (onApply()) {
					dismiss();
					onFieldAdded();
				}
				else {
					v.setEnabled(wasEnabled);
				}
			}
		});
	}

	/**
	 * A null name returns true. A table found in the form returns true only for UPDATE or INSERT
	 * transactions. Any other type, or a name not in the form, returns false.
	 */
	protected boolean isApplicationAllowSave(String tableName) {
		if (tableName != null) {
			// Get table by name.
			final MetrixFormDef formDef = layout.getOwner().getFormDef();
			
			final int tables = formDef.tables.size();
			for (int i=0; i<tables; i++) {
				MetrixTableDef table = formDef.tables.get(i);
				if (table.tableName.equals(tableName)) {
					if (table.transactionType == MetrixTransactionTypes.UPDATE || table.transactionType == MetrixTransactionTypes.INSERT) {
						return true;
					}
					break;
				}
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Reads the chosen column and options. It then looks for a field already on the layout for
	 * that column, optionally adds or re-shows a label, and finally shows the existing field or
	 * adds a new one.
	 */
	protected boolean onApply() {		
		// Get selected field
		Spinner column = (Spinner) findViewById(R.id.designer_addfield_column);		
		ColumnItem columnSelection = (ColumnItem)column.getSelectedItem();
		
		// Is readonly ?
		CheckBox readonly = (CheckBox) findViewById(R.id.designer_addfield_readonly);
		final boolean isReadonly = readonly.isChecked();
		
		// Field already exists ?
		final View fieldView = getFieldView(columnSelection.getTableName(), columnSelection.getField().getName());
		DesignTimeFieldImpl designTimeField = null;
		if (fieldView != null) {
			designTimeField = (DesignTimeFieldImpl) FieldImpl.getField(fieldView);
		}
		
		// Add label?
		final CheckBox cb = (CheckBox) findViewById(R.id.designer_addfield_add_label);
		if (cb.isChecked()) {
			final EditText label = (EditText) findViewById(R.id.designer_addfield_label);
			final String labelText=label.getText().toString();
			// An empty label text adds no label even when the add-label box is checked.
			if (!TextUtils.isEmpty(labelText)) {
				if (designTimeField != null) {
					// Does hidden label exist?
					final DesignTimeFieldImpl labelField = designTimeField.getOwnerRow().getHiddenLabelFieldFromText(labelText);
					if (labelField == null) {
						// Add new label
						layout.addNewLabel(labelText, designTimeField.getOwnerRow(), 0);
					} else {
						// Show it now
						DesignerField.Util.clearAllFlags((DesignerField)labelField.editor());
						labelField.setHidden(false);
					}					
				} else {
					// Add new label
					layout.addNewLabel(labelText);
				}				
			}
		}
		
		// Create extra attributes
		final DesignerExtraAttributes attrs = new DesignerExtraAttributes();
		// These attributes reach only a newly added field; an existing field that is re-shown
		// keeps its own attributes.
		if (isReadonly)
			attrs.put("read_only", true);
		
		if (designTimeField != null) {
			// Make existing field visible			
			DesignerField.Util.clearAllFlags((DesignerField)fieldView);
			designTimeField.setHidden(false);
			layout.setModified();
		} else {
			// Add field to layout
			DesignerColumnDef columnDef = DesignerColumnDef.createFromAttributeDefinition(columnSelection.getTableName(), columnSelection.getField());
			layout.addNewField(columnDef, attrs);
		}
		
		return true;
	}
			
	/**
	 * Finds the form table by name, then the column by name, and looks up the layout view with the
	 * column definition's id. It stops at the first matching table and returns null when the table
	 * or column is absent.
	 */
	private View getFieldView(String tableName, String columnName) {
		final MetrixFormDef formDef = layout.getOwner().getFormDef();
		final int tables = formDef.tables.size();
		for (int i=0; i<tables; i++) {
			MetrixTableDef table = formDef.tables.get(i);
			if (table.tableName.equals(tableName)) {
				final int columnCount = table.columns.size();
				for (int j=0; j<columnCount; j++) {
					MetrixColumnDef cd = table.columns.get(j);
					if (cd.columnName.equals(columnName)) {
						final View vw = layout.findViewById(cd.id);
						return vw;
					}
				}
				return null;
			}
		}
		return null;
	}
	
	private ColumnItem[] loadTableColumnDetails(String table) {
		// When set, columns already shown on the layout are left out of the list; hidden ones stay
		// listed so Apply can reveal them.
		boolean hideColumnsAlreadyInUse = layout.getToolBox().getSettings().hideColumnsAlreadyInUse;
		
		final ArrayList<ColumnItem> items = new ArrayList<>();		
		final DataObjectDefinition<AttributeDefinition> doObj = DatabaseDefinition.getInstance().getDataObjectDefinition(table);
		if (doObj != null) {
			// Only public attributes are offered; an unknown table gives an empty list.
			for (AttributeDefinition attr : doObj.getPublicAttributes()) {
				// Does field already exist?
				if (hideColumnsAlreadyInUse && isVisibleFieldAvailable(table, attr.getName()))
					continue;								
				
				ColumnItem item = new ColumnItem(table, attr);
				items.add(item);
			}
		}
		if (layout.getToolBox().getSettings().sortLists) {
			Collections.sort(items, new Comparator<ColumnItem>() {
				@Override
				public int compare(ColumnItem lhs, ColumnItem rhs) {
					return lhs.toString().compareTo(rhs.toString());
				}
			});
		}
		
		return items.toArray(new ColumnItem[items.size()]);
	}

	/**
	 * True only for a field that has a view and whose visibility, as resolved by
	 * DesignerField.Util, is VISIBLE.
	 */
	private boolean isVisibleFieldAvailable(String table, String columnName) {
		View vw = getFieldView(table, columnName);
		return vw != null && DesignerField.Util.getFieldVisibility((DesignerField)vw, View.VISIBLE) == View.VISIBLE;		
	}
	
	/**
	 * Subclass hook, called after a successful apply once the dialog has been dismissed.
	 */
	abstract void onFieldAdded();
		
	/**
	 * Pairs a column's attribute definition with its table name; toString returns the attribute
	 * label for display.
	 */
	private static class ColumnItem {
		private final String tableName;
		private final AttributeDefinition attr;
		
		ColumnItem(String tableName, AttributeDefinition attr) {
			this.tableName = tableName;
			this.attr = attr;
		}
				
		public final AttributeDefinition getField() {
			return this.attr;
		}
		
		public final String getTableName() {
			return this.tableName;
		}
		
		@Override
		public String toString() {
			return attr.getLabel(); 
		}		
	}
}
