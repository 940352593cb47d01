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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.fndmob.android.R;
import com.dorravo.architecture.metadata.MetrixColumnDef;

import java.util.ArrayList;

public class DesignTimeRowImpl extends DesignerRow {

    private Paint iconPaint;
    private Bitmap recycleIcon;
    private Paint textPaint;
    private int textHeight;
    /**
     * Number of hidden fields found by the last updateRecycleIconStatus call; onDraw and
     * hasHiddenFields read it rather than recounting.
     */
    private int hiddenCount = 0;
    /**
     * Weight snapshot written by storeColumnWeights or setColumnWeights; null until one of them
     * runs.
     */
    private float[] columnWeights;
    /**
     * Base padding without the notice space; the extra top space is always added on top of it, so
     * it must not include paddingExtra itself.
     */
    private Rect padding = null;
    /**
     * Extra top padding reserved for the hidden-fields icon and text line; zero while no field is
     * hidden.
     */
    private int paddingExtra = 0;
    /**
     * Placeholder shown when every field is hidden; whether it is non-null is what isAllHidden,
     * the virtual child methods, onDraw and getFocusableFields use to tell that state.
     */
    private DesignerEmptySelector allHiddenSelector;

    public DesignTimeRowImpl(Context context) {
        super(context);
        // we want onDraw to be called for icon/text drawing
        setWillNotDraw(false);
    }

    public DesignTimeRowImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // we want onDraw to be called for icon/text drawing
        setWillNotDraw(false);
    }

    /**
     * Searches backward from the disappearing field's child index to 0, then forward to the last
     * child, returning the first other field whose editor is VISIBLE, or null. Example: children
     * A(visible), B(hidden), C(disappearing), D(visible) checks C, B, A and returns A before D is
     * reached.
     */
    DesignTimeFieldImpl findClosestVisibleField(DesignTimeFieldImpl disappearingField) {
    	int pos = super.indexOfChild(disappearingField.editor());
    	
    	for (int i = pos; i >= 0; i--) {
        	View view = super.getChildAt(i);
        	DesignTimeFieldImpl field = (DesignTimeFieldImpl) super.getField(view);
        	
        	if (field != null) {
        		if (field != disappearingField && field.editor().getVisibility() == View.VISIBLE) {
        			return field;
        		}
        	}
    	}
    	
    	for (int i = pos, nc = super.getChildCount(); i < nc; i++) {
        	View view = super.getChildAt(i);
        	DesignTimeFieldImpl field = (DesignTimeFieldImpl) super.getField(view);
        	
        	if (field != null) {
        		if (field != disappearingField && field.editor().getVisibility() == View.VISIBLE) {
        			return field;
        		}
        	}
    	}
    	
    	return null;
    }

    /**
     * Counts only children that map to a field, so non-field views do not shift the result;
     * returns -1 when the field is not a child.
     */
    int getFieldIndex(FieldImpl disappearingField) {
    	int cnt = 0;
    	
    	for (int i = 0, nc = super.getChildCount(); i < nc; i++) {
        	View view = super.getChildAt(i);
        	FieldImpl field = super.getField(view);
        	
        	if (field != null) {
        		if (field == disappearingField) {
        			return cnt;
        		}
        		
        		cnt++;
        	}
    	}
    	
    	return -1;
    }

    /**
     * Works on all fields, hidden ones included, but lands next to the nearest non-hidden field to
     * the left, skipping hidden ones. Example: A, H(hidden), F moving F checks H, then A, so F
     * goes to index 0, giving F, A, H. If only hidden fields lie to the left, the target stays 0
     * and the field moves to the front.
     */
    void moveFieldLeft(DesignTimeFieldImpl field) {
    	ArrayList<DesignTimeFieldImpl> vfields = getFieldsInternal(false, false);
    	int idxInArray = vfields.indexOf(field);
    	
    	if (idxInArray == -1) {
    		throw new RuntimeException("?");
    	}
    	
    	if (idxInArray > 0) {
    		int idxInArray2 = 0;
    		
    		for (int i = idxInArray - 1; i >= 0; i--) {
    			DesignTimeFieldImpl vfld = vfields.get(i);
    			
    			if (!vfld.isHidden()) {
    				idxInArray2 = i;
    				break;
    			}
    		}
    		
    		vfields.remove(idxInArray);
    		vfields.add(idxInArray2, field);
    	}
    	else {
    		// The first field wraps around to the end of the row.
    		vfields.remove(0);
    		vfields.add(field);
    	}
    	
    	this.recreateAllFields(vfields);
    }

    /**
     * Mirrors moveFieldLeft: after the removal the list shifts left, so inserting at the found
     * index places the field just after the nearest non-hidden field. Example: F, H(hidden), A
     * gives target 2; removing F leaves H, A and adding at 2 gives H, A, F. If only hidden fields
     * lie to the right, the target stays 0 and the field moves to the front.
     */
    void moveFieldRight(DesignTimeFieldImpl field) {
    	ArrayList<DesignTimeFieldImpl> vfields = getFieldsInternal(false, false);
    	int idxInArray = vfields.indexOf(field);
    	
    	if (idxInArray == -1) {
    		throw new RuntimeException("?");
    	}
    	
    	final int NC = vfields.size();
    	
    	if (idxInArray < NC - 1) {
    		int idxInArray2 = 0;
    		
    		for (int i = idxInArray + 1; i < NC; i++) {
    			DesignTimeFieldImpl vfld = vfields.get(i);
    			
    			if (!vfld.isHidden()) {
    				idxInArray2 = i;
    				break;
    			}
    		}
    		
    		vfields.remove(idxInArray);
    		vfields.add(idxInArray2, field);
    	}
    	else {
    		// The last field wraps around to the front of the row.
    		vfields.remove(field);
    		vfields.add(0, field);
    	}
    	
    	this.recreateAllFields(vfields);
    }

    @Override
    public FieldImpl addField(Customizable host, MetrixColumnDef metadata, DesignerField label, ViewGroup.LayoutParams params, int weight, boolean required, DesignerLoader.StoredFieldInfo storedFieldInfo) {
        // setParent attaches the new field to this row before the label is told its host and row.
        DesignTimeFieldImpl field = new DesignTimeFieldImpl(metadata, label, required, storedFieldInfo);
        field.setParent(this, weight, params);
        label.attached(host, this);
        return field;
    }

    private void recreateAllFields(ArrayList<DesignTimeFieldImpl> vfields) {
		// Removes every child and re-adds them in list order; each field keeps its current layout
		// params so its size survives the rebuild.
		super.removeAllViews();
		
		for (int i = 0; i < vfields.size(); i++) {
			DesignTimeFieldImpl f = vfields.get(i);
			f.setParent(this, i, f.editor().getLayoutParams());
		}
		
		// The parent must be a DesignTimeLayoutImpl; it fixes weights for the new order, relayouts
		// and records the change.
		DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) super.getParent();
		layout.fixLayoutWeight(this);
		layout.requestLayout();
		layout.setModified();
    }

    //NOTE: At designtime we want all FieldImpls to appear from the view
    //implementing the Field interface
    @Override
    public int getVirtualChildCount() {
        // While every field is hidden, the placeholder is the only virtual child the row exposes.
        return allHiddenSelector == null ? super.getVirtualChildCount() : 1;
    }

    @Override
    public View getVirtualChildAt(int index) {
        // The index is ignored in the all-hidden state because there is only one virtual child.
        return allHiddenSelector != null ? allHiddenSelector : super.getVirtualChildAt(index);
    }

    // called when children position changes
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the standard placement each field gets the row's bounds so it can position its own
        // overlays.
        super.onLayout(changed, l, t, r, b);

        for (int i = 0, nc = super.getChildCount(); i < nc; i++) {
        	View view = super.getChildAt(i);
        	FieldImpl field = super.getField(view);
        	
        	if (field != null) {
                field.layout(l, t, r, b);
        	}
        }
    }
    
    @Override
	protected FieldImpl getField(View view) {
    	// The placeholder is never reported as a field, so loops through this method skip it; code
    	// that needs its field calls super.getField directly.
    	return view == allHiddenSelector ? null : super.getField(view);
	}

    void updateRecycleIconStatus() {
        int visibleCount = 0;
        hiddenCount = 0;
        ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(false, true);

        if (fields != null && fields.size() > 0) {
            for (DesignTimeFieldImpl field : fields) {
                if (field.isHidden()) {
                	hiddenCount++;
                }
                else {
                	visibleCount++;
                }
            }
        }

        // Captures the current padding once so that repeated calls do not keep adding paddingExtra
        // to an already padded top.
        if (padding == null) {
            padding = new Rect(super.getPaddingLeft(), super.getPaddingTop(), super.getPaddingRight(), super.getPaddingBottom());
        }

        if (hiddenCount > 0) {
            Drawable background = getResources().getDrawable(R.drawable.designer_field_background);
            background.setAlpha(40);
            super.setBackgroundDrawable(background);

            if (recycleIcon == null) {
                recycleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.designer_hidden_overlay);
            }

            if (iconPaint == null) {
                iconPaint = new Paint();
            }

            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setTextSize(10.0f);
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.GRAY);

                Rect bounds = new Rect();
                // A string with both an ascender and a descender gives the full text height.
                String sizeString = "Hg"; // height of this string
                textPaint.getTextBounds(sizeString, 0, sizeString.length(), bounds);
                textHeight = bounds.height();
            }

            // Space for the taller of icon and text plus a 4 px gap; for example a 16 px icon and
            // 9 px text give 20.
            paddingExtra = Math.max(textHeight, recycleIcon.getHeight()) + 4;
            super.setPadding(padding.left, padding.top + paddingExtra, padding.right, padding.bottom);
        } else {
            // With nothing hidden the faint background and extra top space are removed again.
            super.setBackgroundDrawable(null);
            paddingExtra = 0;
            super.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            hiddenCount = 0;
        }

		// A placeholder is built only when fields exist and none is visible; a row with no fields
		// gets none.
		if (visibleCount == 0 && fields != null && fields.size() > 0) {
			if (allHiddenSelector == null) {
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				allHiddenSelector = (DesignerEmptySelector) inflater.inflate(R.layout.designer_row_has_no_visible_fields, this, false);
				allHiddenSelector.setGravity(Gravity.FILL_HORIZONTAL);
				allHiddenSelector.setId(ControlAssistant.generateViewId());
				// The placeholder's field answers only the show-hidden action and keeps its weight
				// fixed at 1.0 whatever weight is requested.
				DesignTimeFieldImpl f = new DesignTimeFieldImpl(new DesignerColumnDef(allHiddenSelector.getId()), allHiddenSelector, true, null) {
					@Override
					boolean actionQuery(int actionId) {
						return actionId == R.id.designer_action_bar_item_show_hidden;
					}

					@Override
					void setFieldWeight(float weight) {
						super.setFieldWeight(1.0f);
					}
				};
				f.setParent(this, 0, null);
				allHiddenSelector.attached(null, this);
				f.setDesignerMode((DesignTimeLayoutImpl)super.getParent(), this);
				f.setFieldWeight(1.0f);
			}
		}
		else if (allHiddenSelector != null) {
			// The reference is cleared before dispose, so the row already reports its normal
			// children while the placeholder's field is torn down.
			View hiddenSelectorView = allHiddenSelector;
			allHiddenSelector = null;
			DesignTimeFieldImpl f = (DesignTimeFieldImpl) super.getField(hiddenSelectorView);
			f.dispose();
		}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the icon at (2, 2) and the message beside it, bottom-aligned with the icon when
        // the icon is taller. Example: icon 16 px and text 9 px give top = 2 + 7 = 9; subtracting
        // the negative ascent turns that top into a baseline.
        if (hiddenCount > 0) {
            canvas.save();
            canvas.drawBitmap(recycleIcon, 2, 2, iconPaint);
            float top = 2;
            int height = recycleIcon.getHeight();
            if (height > textHeight) {
                top += height - textHeight;
            }

            // The message depends on whether the all-hidden placeholder is present.
            String msg = getResources().getString(allHiddenSelector == null ? R.string.designer_some_fields_are_hidden : R.string.designer_all_fields_are_hidden);
            canvas.drawText(msg, recycleIcon.getWidth() + 4, top - textPaint.ascent(), textPaint);
            canvas.restore();
        }
    }

    void startDynamicDesigner(DesignTimeLayoutImpl layout) {
        // The row must sit in a TableLayout; the 2 px top margin separates rows in the designer.
        TableLayout.LayoutParams param = (TableLayout.LayoutParams) super.getLayoutParams();
        param.topMargin = 2;
        ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(false, false);
        
        // Hidden fields are switched into designer mode as well, so they can be shown again later.
        for (DesignTimeFieldImpl field : fields) {
            field.setDesignerMode(layout, this);
        }

        updateRecycleIconStatus();
    }

	boolean isAllHidden() {
		return allHiddenSelector != null;
	}

	int getVisibleFieldCount() {
		return getFieldsInternal(true, false).size();
	}

	/**
	 * 
	 * @param i visible index
	 * @return null if idx is out of range
	 */
	DesignTimeFieldImpl getVisibleFieldAt(int i) {
		ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(true, false);
        return i >= 0 && i < fields.size() ? fields.get(i) : null;
	}

	DesignTimeFieldImpl[] getVisibleFields() {
		ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(true, true);
		return fields.toArray(new DesignTimeFieldImpl[fields.size()]);
	}

	DesignTimeFieldImpl[] getAllFields() {
		ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(false, false);
		return fields.toArray(new DesignTimeFieldImpl[fields.size()]);
	}

	/**
	 * Returns the first non-visible label field whose text matches, ignoring case, or null.
	 */
	DesignTimeFieldImpl getHiddenLabelFieldFromText(String text) {
		DesignTimeFieldImpl[] fields = getAllFields();
		
		for (DesignTimeFieldImpl f : fields) {
			if (f.getVisibility() != View.VISIBLE && f.editor() instanceof DesignerLabelField) {
				DesignerLabelField df = (DesignerLabelField) f.editor();
				
				if (df.getText().toString().equalsIgnoreCase(text)) {
					return f;
				}
			}
		}
		
		return null;
	}

    void storeColumnWeights() {
        storeColumnWeights(false);
    }

	void storeColumnWeights(boolean useCurrentVisibilityStatus) {
		ArrayList<DesignTimeFieldImpl> visible = getFieldsInternal(true, true);
        if (visible.size() == 0) visible = getFieldsInternal(false, true);
		float[] orgWeights = new float[visible.size()];
		    for (int i = 0; i < orgWeights.length; i++) {
		        if (useCurrentVisibilityStatus) {
                    TableRow.LayoutParams params = (TableRow.LayoutParams) visible.get(i).editor().getLayoutParams();
                    orgWeights[i] = params.weight;
                }
                else {
                    orgWeights[i] = visible.get(i).getOriginalWeight();
                }
            }

		setColumnWeights(orgWeights);
	}
    
    private ArrayList<DesignTimeFieldImpl> getFieldsInternal(boolean visible, boolean pragmaticallyVisible) {
		final int NC = super.getChildCount();
		ArrayList<DesignTimeFieldImpl> fields = new ArrayList<DesignTimeFieldImpl>(NC);
		
		for (int i = 0; i < NC; i++) {
        	View view = super.getChildAt(i);
        	
        	if (view != allHiddenSelector && (!visible || view.getVisibility() == View.VISIBLE)) {
            	DesignTimeFieldImpl f = (DesignTimeFieldImpl) getField(view);
            	
            	if (f != null && (!pragmaticallyVisible || !f.isPragmaticallyHidden())) {
                	fields.add(f);
            	}
        	}
        }
		
		return fields;
	}

	void setColumnWeights(float[] weights) {
        columnWeights = weights;
    }

    float[] getColumnWeights() {
        return columnWeights;
    }

    //NOTE: increments weights only for visible fields
	//Called when user enlarges/shrinks a bar field
    void updateWidth(DesignTimeFieldImpl field_, float walkBy) {
    	// Sums the weights of visible fields and forces vertical centring on each, even if the
    	// change is then rejected.
    	float currentWeightSum = 0f;
    	ArrayList<DesignTimeFieldImpl> visible = getFieldsInternal(true, true);
    	
    	for (DesignTimeFieldImpl f : visible) {
            TableRow.LayoutParams params = (TableRow.LayoutParams) f.editor().getLayoutParams();
            params.gravity = Gravity.CENTER_VERTICAL;
            currentWeightSum += params.weight;
        }

        TableRow.LayoutParams params = (TableRow.LayoutParams) field_.editor().getLayoutParams();
        float futureWeightValue = params.weight + walkBy;
        currentWeightSum += walkBy;
        
        // Rejects a field weight outside 0.05 to 1.0 or a total over 1.0. Example: weights 0.4 and
        // 0.5, growing the first by 0.2 gives 0.6 but a total of 1.1, so nothing changes.
        if (futureWeightValue < .05f || futureWeightValue > 1.0f) {
            //don't allow too little/much bar lengths
            return;
        }
        
        if (currentWeightSum > 1.0f) {
            //don't allow nos greater than 1
            return;
        }

        params.weight = futureWeightValue;
        super.requestLayout();
        // Stores the live weights so the snapshot matches what was just laid out.
        this.storeColumnWeights(true);
    }

	/**
	 * Returns the first selected field in child order; the placeholder is skipped by getField.
	 */
	DesignTimeFieldImpl findSelectedField() {
		for (int i = 0, nc = super.getChildCount(); i < nc; i++) {
        	View view = super.getChildAt(i);
        	DesignTimeFieldImpl field = (DesignTimeFieldImpl) getField(view);
        	
        	if (field != null && field.isSelected()) {
          		return field;
        	}
        }
		
		return null;
	}
  	
	void makeAllVisible() {
		// Clears designer flags and unhides each field, then refreshes the notice, which also
		// removes the placeholder once fields are visible.
		ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(false, true);
		
		if (fields != null && fields.size() > 0) {
			for (DesignTimeFieldImpl f : fields) {
				if (f.editor() instanceof DesignerField) {
					DesignerField.Util.clearAllFlags((DesignerField)f.editor());
				}
				
				f.setHidden(false);
			}
		}

		this.updateRecycleIconStatus();
	}

	boolean hasHiddenFields() {
		return hiddenCount > 0;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Stores the caller's values as the base and adds the current extra top space;
		// updateRecycleIconStatus calls super.setPadding so the base is not overwritten.
		padding = new Rect(left, top, right, bottom);
		super.setPadding(left, this.paddingExtra + top, right, bottom);
	}

	float[] getOriginalWeights() {
		ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(false, true);
		float[] weights = new float[fields.size()];
		
		for (int i = 0; i < weights.length; i++) {
			weights[i] = fields.get(i).getOriginalWeight();
		}
		
		return weights;
	}

	DesignTimeFieldImpl[] getFocusableFields() {
		// In the all-hidden state only the placeholder's field can take focus.
		return allHiddenSelector != null ? new DesignTimeFieldImpl[] { (DesignTimeFieldImpl) super.getField(allHiddenSelector) } : this.getVisibleFields();
	}

	boolean canAddMoreChildren(int maxCnt) {
		ArrayList<DesignTimeFieldImpl> fields = getFieldsInternal(true, false);
		
		// Refuses once the number of visible fields reaches maxCnt.
		if (fields.size() >= maxCnt) {
			return false;
		}

		float defWeightSum = super.getWeightSum();
		float weightSum = 0;
		
		for (DesignTimeFieldImpl field : fields) {
			weightSum += field.getFieldWeight();
		}
		
		// Otherwise room remains only if the row's weight sum exceeds the visible fields' total;
		// for example a sum of 1.0 with fields at 0.5 and 0.5 gives false.
		return defWeightSum > weightSum;
	}
}
