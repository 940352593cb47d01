package com.draterio.fndmob.android.designer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.LogManager;

import java.util.ArrayList;

public class DesignerLayout extends TableLayout {
	private Context context;
	private final String key;	// typically set explicitly in the layout.xml

	public DesignerLayout(Context context) {
		this(context, null);
	}

	public DesignerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		String key = null;
		
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DesignerLayout);
			key = typedArray.getString(R.styleable.DesignerLayout_layout_key);
			typedArray.recycle();
		}
		
		// Without a layout_key attribute the key falls back to the entry name of the view's id. In
		// edit mode, or without an id, there is no fallback, so the key can stay null.
		if (key == null && !isInEditMode() && getId() != View.NO_ID) {
			int id = getId();
			key = getResources().getResourceEntryName(id);
		}
		
		this.key = key;
	}
	
	/** the key/layout-part of the layout. */
	final String getKey() {
		return key;
	}
	
	private DesignerField findProgrammedFieldEditor(int resId) {
		// Holds the ChildView list gathered by addView(). buildLayout() clears it, after which
		// this lookup always returns null.
		ArrayList<ChildView> designerRows = (ArrayList<ChildView>) super.getTag(R.id.tag_temp_children);
		if (designerRows != null) {
			for (ChildView row : designerRows) {
				DesignerField field = row.row.findDesignerViewById(resId);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	protected DesignerRow findRow(DesignerLoader.StoredRowInfo storedRow) {
		if (storedRow != null && storedRow.resId != -1 && storedRow.fields != null) {
			ArrayList<ChildView> designerRows = (ArrayList<ChildView>) getTag(R.id.tag_temp_children);
			for (ChildView row : designerRows) {
				if (row.row.getId() == storedRow.resId) {
					// Re-adds the declared row at its declared index with its declared params. A
					// stored resId of -1 never matches.
					addRow(row.row, row.index, row.params);
					return row.row;
				}
			}
		}
		return null;
	}
	
	private boolean loadCustomized(Customizable customizable) {
		try {
			return loadCustomizedTemplate(customizable);
		} catch (Throwable t) {
			Toast.makeText(getContext(), R.string.designer_template_loading_failed, Toast.LENGTH_LONG).show();
			LogManager.getInstance().error(t);
			super.removeAllViews();
		}
		return false;
	}
	
	private boolean loadCustomizedTemplate(Customizable customizable) {
		boolean added = false;
		DesignerLoader loader = new DesignerLoader(getContext(), customizable, this);
		DesignerLoader.StoredLayout layout = loader.loadDesign();
		ArrayList<DesignerLoader.StoredRowInfo> loadedRows = loader.getRows(layout);
		if (loadedRows != null) {
			DesignerClientProfile.ConfigSettings settings = new DesignerClientProfile.ConfigSettings().load(context);
			int size = loadedRows.size();
			for (int i=0;i<size;i++) {
				DesignerLoader.StoredRowInfo sri = loadedRows.get(i);
				// Stored rows must be numbered 0..n-1 in order; anything else throws and is
				// handled by loadCustomized().
				if (sri.index != i) {
					throw new RuntimeException("saved template is not valid");
				}
				// createRow() never returns null, so this is true as soon as one stored row
				// exists. An empty list gives false.
				added |= createRow(settings, customizable, sri) != null;
			}
			layoutLoaded(layout);
		}
		return added;
	}

	protected void layoutLoaded(DesignerLoader.StoredLayout layout) { }

	protected final DesignerRow createRow(DesignerClientProfile.ConfigSettings settings, Customizable customizable, DesignerLoader.StoredRowInfo storedRow) {
		// if we have stored a DesignerRow id for a row in this layout, then check if that row already exists.
		DesignerRow container = findRow(storedRow);										
		if (container == null) {
			// An index of -1 appends the new row at the end.
			container = newContainer(-1);
		}
		
		if (storedRow != null && storedRow.fields != null) {
			int size = storedRow.fields.size();
			for (int i=0;i<size;i++) {
				DesignerLoader.StoredFieldInfo field = storedRow.fields.get(i);
				addField(settings, customizable, container, field);
			}
		}
		
		return container;
	}

	private void addField(DesignerClientProfile.ConfigSettings settings, Customizable customizable, DesignerRow container, DesignerLoader.StoredFieldInfo storedField) {
		MetrixFormDef formDef = customizable.getFormDef();
		MetrixColumnDef programmedColumnDef = findProgrammedColumnDef(formDef, storedField);	// attempt to find the programmed column that matches this view.

		// a bit hairy, but we want to assign an id (based on the column id) to make the DesignerField. Therefore we want to know here
		// if this widget was auto-generated (no id) or if a id has been set in the layout.xml
		boolean programmed = !ControlAssistant.isGeneratedViewId(storedField.resId);
	
		if (!programmed && programmedColumnDef != null && programmedColumnDef.id == 0) {
			// A stored field with a generated id hands that id to a matched column that has id 0,
			// so later lookups by id find it.
			programmedColumnDef.id = storedField.resId;
		}
		
		if (programmedColumnDef != null) {
			// This must run before the editor is created, so a plain view holding the column id
			// does not clash with the designer field.
			disassociateHiddenField(customizable, programmedColumnDef);	// corner case, get rid of previous view id.
		}
		
		MetrixColumnDef columnDef = programmedColumnDef;
		if (columnDef == null) {
			if (storedField.isBound()) {
				DesignerColumnDef def = storedField.createColumnDef();
				if (def != null) {
					columnDef = attachColumnDef(formDef, def);
				}
			} else if (programmed) {
				columnDef = new DesignerColumnDef(storedField.resId);	// TODO: we should check for a unique id?
			}
		}
		
		if (columnDef == null) {
			// From here on columnDef is never null; display-only fields get a fresh generated id.
			columnDef = new DesignerColumnDef(ControlAssistant.generateViewId());	// add fake column def for display only fields
		}
		
		// get extra attrs.
		DesignerExtraAttributes attr = getDesignerExtraAttributes(formDef, columnDef, storedField);
		
		// create field-view
		DesignerField editor = null;
		if (programmed || programmedColumnDef != null) {	// programmed fields, or fields bound to a programmed column
			// If a programmed column matched, its id wins over the stored id.
			int resId = (programmedColumnDef == null ? storedField.resId : programmedColumnDef.id);
			editor = findProgrammedFieldEditor(resId);
			if (editor != null) {
				editor.applyAttrs(attr, columnDef);
	
				if (attr != null && !isInDesignMode()) {
					// see if this field is readonly.
					boolean readOnly = attr.get("read_only", false);
		
					if (readOnly) {
						// special conditions for readonly fields. If designer is enabled and this field is not masked then don't make this field readonly.
						boolean editable = (customizable.getCapabilityFlags() & 2) == 2;
						EditorType editorType = EditorType.toType(editor.getTypeId());
						// A read-only programmed editor is replaced by a new editor of the same
						// type id, and the programmed view is dropped. It is created read-only
						// unless capability bit 2 is set.
						editor = editorType.create(getContext(), container, attr, columnDef, !editable, isInDesignMode());
					}
				}
			}
		}

		if (editor == null) {
			// not a programmed editor, we should make one based on the column def.
			boolean editable = (customizable.getCapabilityFlags() & 2) == 2;
			EditorType editorType = EditorType.toType(storedField.inputType);
			editor = editorType.create(getContext(), container, attr, columnDef, !editable, isInDesignMode());	
		}
		
		TableRow.LayoutParams params = DesignTimeFieldImpl.createLayoutParams(storedField.layoutParams);
		container.addField(customizable, columnDef, editor, params, storedField.column, programmed, storedField);
	}

	
	private DesignerExtraAttributes getDesignerExtraAttributes(MetrixFormDef formDef, MetrixColumnDef columnDef, DesignerLoader.StoredFieldInfo storedField) {
		// get extra attrs and special properties from attribute definitions, set in fnd, cannot be overridden
		DesignerExtraAttributes attrs = new DesignerExtraAttributes();
		
		// add attributes from storedField
		if (storedField.attrs != null) {
			attrs.addAll(storedField.attrs);
		}
		
		// attempt to add attributes from DatabaseDefinition
		MetrixTableDef tableDef = formDef.findTableDefForColumn(columnDef);
		if (tableDef != null) {
			AttributeDefinition attributeDefinition = DatabaseDefinition.getInstance().getAttributeDefinition(tableDef.tableName, columnDef.columnName);
			if (attributeDefinition != null) {
				// A column becomes read-only when it is neither insertable nor updateable, or when
				// it is not updateable and its table is not an INSERT transaction.
				if (!attributeDefinition.isInsertable() && !attributeDefinition.isUpdateable()) {
					attrs.put("read_only", true);
				}
				
				if (!attributeDefinition.isUpdateable() && tableDef.transactionType != MetrixTransactionTypes.INSERT) {
					attrs.put("read_only", true);
				}
								
				if (attributeDefinition.isMandatory()) {
					attrs.put("required", true);
				}
				
				// Stored precision and scale win. The definition fills them only when they are
				// unset (-1) and its value is above 0.
				if (attributeDefinition.getPrecision() > 0 && attrs.get("precision", -1) == -1) {
					attrs.put("precision", attributeDefinition.getPrecision());
				}
				
				if (attributeDefinition.getScale() > 0 && attrs.get("scale", -1) == -1) {
					attrs.put("scale", attributeDefinition.getScale());
				}
			}
		}
		
		if (attrs.isEmpty()) {
			// Callers receive null, not an empty set, when no attribute applies.
			attrs = null;
		}
		
		return attrs;
	}
	
	private void disassociateHiddenField(Customizable customizable, MetrixColumnDef columnDef) {
		if (customizable instanceof Activity) {
			// Only an Activity is searched; other Customizables are left untouched.
			View view = ((Activity)customizable).findViewById(columnDef.id);
			if (view != null) {
				if (!(view instanceof DesignerField)) {
					// if we find a view with the same id, but it is not associated with any designer field, then we should disassociate it from this id.
					view.setId(ControlAssistant.generateViewId());
				}
			}
		}
	}

	/** attempts to find a programmed column that matches the stored info. so much ugly stuff */
	final MetrixColumnDef findProgrammedColumnDef(MetrixFormDef formDef, DesignerLoader.StoredFieldInfo storedField) {
		// if ColumnDef was specified in the layout.xml file for this field then find it.
		if (formDef.tables != null) {
			// match based on id only if a resConst was defined in layout.xml
			if (!ControlAssistant.isGeneratedViewId(storedField.resId)) {
				// Matching by id is done only for ids declared in layout.xml, since generated ids
				// cannot match a column.
				for (MetrixTableDef table : formDef.tables) {
					for (MetrixColumnDef def : table.columns) {
						if (def.id == storedField.resId) {
							return def;
						}
					}
				}			
			}

			// however, if this is a bound field, then we may know additional info to find the field
			if (storedField.isBound()) {
				// Bound fields then fall back to matching by exact table and column name.
				String tableName = storedField.getBoundTableName();
				String colName = storedField.getBoundColumnName();
			
				int tblCount = formDef.tables.size();
				for (int i=0;i<tblCount;i++) {
					MetrixTableDef table = formDef.tables.get(i);
					if (table.tableName.equals(tableName) && table.columns != null) {
						int colCount = table.columns.size();
						for (int j=0;j<colCount;j++) {
							if (colName.equals(table.columns.get(j).columnName)) {
								return table.columns.get(j);
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	protected final DesignerColumnDef attachColumnDef(MetrixFormDef formDef, DesignerColumnDef def) {
		if (formDef.tables != null) {
			int size = formDef.tables.size();
			for (int i=0;i<size;i++) {
				MetrixTableDef table = formDef.tables.get(i);
				if (table.tableName.equals(def.tableName)) {
					DesignerColumnDef copy = def.copy();
					// The copy is appended to the table's columns, so each call grows the form
					// definition. A missing table throws.
					table.columns.add(copy);
					return copy;
				}
			}
		}
		
		throw new RuntimeException("Table " + def.tableName + " was not found in the form definition.");
	}
	
	DesignerRow newContainer(int index) {
		DesignerRow temp = new DesignerRow(getContext());
		addRow(temp, index, null);
		// The id is assigned after the row is added.
		temp.setId(ControlAssistant.generateViewId());
		return temp;
	}

	final void addRow(DesignerRow row, int index, ViewGroup.LayoutParams params) {
		if (params == null) {
			params = generateDefaultLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		super.addView(row, index, params);
	}
	
	// record information about every child view to be added
	static class ChildView {
		DesignerRow row;
		int index;
		ViewGroup.LayoutParams params;
	}
	
	/** During Activity construction AddView will be called for each thing the layout contains.
	 * However, the contents must be stripped from their DesignerRow children and rebuilt from the
	 * stored design or the fixed design. Therefore, we will save all ChildViews to a temp-area until
	 * buildLayout() is called. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Only DesignerRows with ids are accepted, because findRow() matches on row ids and state
		// is kept per row.
		if (!(child instanceof DesignerRow)) {
			throw new RuntimeException(child.getClass().getSimpleName() + " is not allowed here.");
		}
		if (child.getId() == View.NO_ID) {
			throw new RuntimeException("View id must be defined for " + child.getClass().getSimpleName());
		}
		// In edit mode rows go straight in. Otherwise they are parked until buildLayout().
		if (isInEditMode()) {
			super.addView(child, index, params);	// the designer does not act on this so fast ...
		} else {
			ChildView avi = new ChildView();
			avi.row = (DesignerRow) child;
			avi.index = index;
			avi.params = params;
			ArrayList<ChildView> designerRows = (ArrayList<ChildView>) getTag(R.id.tag_temp_children);
			if (designerRows == null) {
				designerRows = new ArrayList<ChildView>(4);
				setTag(R.id.tag_temp_children, designerRows);
			}
			designerRows.add(avi);
		}
	}

	/** whereas addView() call can (roughly) contain the controls as they were defined in the layout.xml -var staticaly or
	 * loaded from a saved design, buildLayout() is where they must be added to the real layout. */
	public void buildLayout(Customizable customizable) {
		ArrayList<ChildView> designerRows = (ArrayList<ChildView>) getTag(R.id.tag_temp_children);
		
		if (designerRows != null) {
			// check if we have a saved customization
			if (!loadCustomized(customizable)) {
				// create a row for each of them. They each may contain the fields that they were declared with in the layout.xml
				for (ChildView designerRow : designerRows) {
					// build the row and see if we have any fields added to it. If we do we need to add it to the real layout.
					DesignerRow dr = designerRow.row.buildLayout(customizable, this);
					int count = dr.getChildCount();
					// Declared rows that end up with no fields are not added.
					if (count > 0) {
						super.addView(dr, designerRow.index, designerRow.params);
					}
				}
			} else {
				boolean loadedOldDesign = false;
				for (ChildView designerRow : designerRows) {
					// if there are stored fields then we need to check that none of the stored field views already exist in the layout.
					ArrayList<DesignerRow.AddViewInfo> childViews = (ArrayList<DesignerRow.AddViewInfo>) designerRow.row.getTag(R.id.tag_temp_children);
					if (childViews == null) {
						continue;
					}
					
					// search for any of these views in existing (loaded) row if it does not exist then treat this as an old layout and add it to the end.
					// this is a bit convoluted way to do it, but the thinking is that if we have saved a design we should not add new rows from
					// above that have been added to the end of the layout, however in this instance we do want to add any new field that have been
					// added to our pre-existing rows.
					boolean rowFieldExists = false;
					for (DesignerRow.AddViewInfo avi : childViews) {
						// A declared row counts as new only if none of its field ids already
						// exists in the loaded design. It is then appended at the end.
						if (findViewById(avi.view.getId()) != null) {
							rowFieldExists = true;
							break;
						}
					}
					
					if (!rowFieldExists) {
						// this row is not part of the current layout. Lets add it.
						DesignerRow dr = designerRow.row.buildLayout(customizable, this);
						if (findViewById(dr.getId()) != null) {
							// The row gets a fresh id if a loaded row already uses its id.
							dr.setId(ControlAssistant.generateViewId());
						}
						super.addView(dr, getChildCount(), designerRow.params);
						loadedOldDesign = true;
					}
				}

				if (loadedOldDesign) {
					LogManager.getInstance(getContext()).warn("Layout has been changed since it was modified with the UI Designer. " +
							"You should clear the design and redo any customizations to ensure proper operation. " +
							"Layout: " + customizable.getLayoutName() + "." + getKey());
				}
			}						
		}
		
		setTag(R.id.tag_temp_children, null); 	// all rows are added, release temp container.
	}

	public void saveInstanceState(Bundle outState) {
		Bundle bundle = new Bundle();
		// Every row writes into one sub-bundle under the key, so two layouts with the same key
		// overwrite each other. All children must be DesignerRows.
		outState.putBundle(key, bundle);
		int count = this.getChildCount();
		for (int i=0;i<count;i++) {
			DesignerRow row = (DesignerRow) getChildAt(i);
			row.saveInstanceState(bundle);
		}
	}

	public void restoreInstanceState(Bundle inState) {
		Bundle bundle = inState.getBundle(key);
		// A missing bundle leaves all rows as they are.
		if (bundle != null) {
			int count = this.getChildCount();
			for (int i=0;i<count;i++) {
				DesignerRow row = (DesignerRow) getChildAt(i);
				row.restoreInstanceState(bundle);
			}
		}
	}

	protected boolean isInDesignMode() {
		// When this returns true, the read-only editor replacement in addField() is skipped.
		return false;
	}
	
}
