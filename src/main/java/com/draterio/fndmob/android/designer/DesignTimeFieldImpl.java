/*
 * Wraps a field's editor view for the layout designer and pairs it with a DesignerOverlay placed
 * in the same row and drawn over the field's bounding rectangle. Design attributes such as weight,
 * hidden and visibility are kept in a DesignerExtraAttributes map and pushed back onto the editor
 * by applyTemplate. setDesignerMode must run before setHidden, getOwnerRow, layout, isSelected,
 * clearParent or dispose, because the overlay is null until then and again after dispose.
 * getLayoutParams and createLayoutParams convert TableRow layout parameters to and from attribute
 * maps.
 */
package com.draterio.fndmob.android.designer;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TableRow.LayoutParams;

import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.MetrixStringHelper;

/**
 * Design-time implementation of a field.
 */
class DesignTimeFieldImpl extends FieldImpl {
    /**
     * Only returned by isProgrammed; nothing else in this class reads it.
     */
    private final boolean programmed;
    /**
     * Every put call writes here, so it holds both the stored attributes and the edits made in the
     * designer.
     */
    private final DesignerExtraAttributes attrs;
    /**
     * Weight recorded in setDesignerMode, either from the stored attributes or from the editor's
     * layout parameters.
     */
    private float originalWeight;

    /**
     * Description cached by getDescriptionText for fields without a built-in label.
     */
    private String label;
    private DesignerOverlay overlay = null;

    // set once during setDesignerMode()
    // this should hold the copy of the visibility state of programmed fields as defined in the XML
    // so that it can be restored at any point if the field is unhidden
    private boolean pragmaticallyHidden = false;

    // set every time a hide/show toggle is executed
    private boolean hidden = false;

    DesignTimeFieldImpl(MetrixColumnDef columnDef, DesignerField field, boolean programmed, DesignerLoader.StoredFieldInfo info) {
        super(columnDef, field);
        // A null info or null info.attrs gives an empty map, so attrs is never null.
        this.attrs = (info != null && info.attrs != null) ? info.attrs : new DesignerExtraAttributes();
        this.programmed = programmed;
    }

    void setDesignerMode(DesignTimeLayoutImpl ownerLayout, DesignTimeRowImpl ownerRow) {
        // -1 marks "no stored weight": the editor's current weight is captured and saved, so the
        // next load reads it from attrs. For example, a stored 2.0 becomes originalWeight 2.0
        // without reading the layout parameters.
        float weight = attrs.get("weight", -1.0F);
        if (weight == -1.0F) {
            final LayoutParams layoutParams = (LayoutParams) editor().getLayoutParams();
            originalWeight = layoutParams.weight;
            attrs.put("weight", originalWeight);
        }
        else {
            originalWeight = weight;
        }

        // clear attributes that do not make sense for non-running code
        DesignerField.Util.clearAllFlags(field());

        // The overlay is appended to the end of the row (index -1) and attached before the
        // hidden-state handling below, which calls setHidden and so needs it.
        overlay = new DesignerOverlay(ownerLayout);
        ownerRow.addChildView(overlay, -1, null);

        // attach to the host View, displaying it on the screen
        overlay.attach(ownerRow, this);   // attach or layout first before the host is handled

        // process pragmatically (originally) hidden fields
        final View v = super.editor();
        final boolean isHiddenPrag = v.getVisibility() != View.VISIBLE;
        final boolean isHiddenUser = attrs.get("hidden", false);
        pragmaticallyHidden = isHiddenPrag && !isHiddenUser;
        if (isHiddenPrag && isHiddenUser) {
            // hidden by the user: apply the hidden state
            setHidden(true);
        }

        v.setFocusable(false);
    }

    float getOriginalWeight() {
        return originalWeight;
    }

    boolean isProgrammed() {
        return programmed;
    }

    DesignerExtraAttributes getAttrs() {
        return attrs;
    }

    /**
     * Detaches both the editor and the overlay from their current parents. The overlay must be
     * non-null.
     */
    void clearParent() {
        ViewParent parent = super.editor().getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(super.editor());
        }
        parent = overlay.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(overlay);
        }
    }

    boolean isPragmaticallyHidden() {
        return pragmaticallyHidden;
    }

    boolean isHidden() {
        // True if either the view was hidden originally or the user hid the field.
        return pragmaticallyHidden || hidden;
    }

    /**
     * The action id is ignored; every action is allowed.
     */
    boolean actionQuery(int actionId) {
        // allow default behavior for all attached fields in designer mode
        return true;
    }

    void setHidden(boolean hidden) {
        put("hidden", hidden);

        // a field that was originally hidden stays hidden even when unhidden by the user
        this.hidden = hidden;
        final int visibility = hidden || isPragmaticallyHidden() ? View.GONE : View.VISIBLE;
        put("visibility", visibility);
        overlay.setVisibility(visibility);
        editor().setVisibility(visibility);

        // reapply the attributes to the field and refresh the owner row
        applyTemplate();
    }

    DesignerOverlay getOverlay() {
        return overlay;
    }

    void put(String key, boolean value) {
        attrs.put(key, value);
    }

    void put(String key, float value) {
        attrs.put(key, value);
    }

    void put(String key, int value) {
        attrs.put(key, value);
    }

    void put(String key, String value) {
        attrs.put(key, value);
    }

    @Override
    void setParent(DesignerRow layout, int index, ViewGroup.LayoutParams params) {
        super.setParent(layout, index, params);
        // The overlay is null before setDesignerMode, so only the editor moves then. Afterwards
        // the overlay follows the editor into the new row.
        if (overlay != null) {
            // move the overlay to the new parent row
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlay);
            }
            layout.addChildView(overlay, -1, null);
        }
    }

    void applyTemplate() {
        // Editors that are not DesignerField instances get no attributes and no row refresh.
        if (super.editor() instanceof DesignerField) {
            DesignerField.Util.applyAttrs(super.editor().getContext(), (DesignerField) super.editor(), attrs, getColumnDef());
            getOwnerRow().updateRecycleIconStatus();
        }
    }

    DesignTimeRowImpl getOwnerRow() {
        // Resolved through the overlay's owner layout, so it fails when the overlay is null.
        return getOverlay().getOwnerLayout().getOwnerRow(this);
    }

    @Override
    void layout(int l, int t, int r, int b) {
        final Rect rect = getBoundingRect();
        overlay.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    void dispose() {
        overlay.detach();
        // After this the overlay-dependent methods can no longer be used.
        overlay = null;
    }

    /**
     * Snapshots the editor's TableRow parameters under the same keys that createLayoutParams
     * reads. The "anim.ind" and "anim.cnt" keys are written only when animation parameters exist
     * and are not read back.
     */
    DesignerExtraAttributes getLayoutParams() {
        final LayoutParams layParams = (LayoutParams) super.editor().getLayoutParams();
        DesignerExtraAttributes provider = new DesignerExtraAttributes();
        provider.put("col", layParams.column);
        provider.put("gravity", layParams.gravity);
        provider.put("span", layParams.span);

        provider.put("width", layParams.width);
        provider.put("height", layParams.height);
        provider.put("weight", layParams.weight);

        provider.put("leftm", layParams.leftMargin);
        provider.put("topm", layParams.topMargin);
        provider.put("rightm", layParams.rightMargin);
        provider.put("bottomm", layParams.bottomMargin);

        if (layParams.layoutAnimationParameters != null) {
            provider.put("anim.ind", layParams.layoutAnimationParameters.index);
            provider.put("anim.cnt", layParams.layoutAnimationParameters.count);
        }

        return provider;
    }

    /**
     * Returns null for a null provider. Keys missing from the provider keep the defaults of a new
     * LayoutParams.
     */
    static LayoutParams createLayoutParams(DesignerExtraAttributes provider) {
        LayoutParams layParams = null;

        if (provider != null) {
            layParams = new LayoutParams();
            layParams.column = provider.get("col", layParams.column);
            layParams.gravity = provider.get("gravity", layParams.gravity);
            layParams.span = provider.get("span", layParams.span);

            layParams.width = provider.get("width", layParams.width);
            layParams.height = provider.get("height", layParams.height);
            layParams.weight = provider.get("weight", layParams.weight);

            layParams.leftMargin = provider.get("leftm", layParams.leftMargin);
            layParams.topMargin = provider.get("topm", layParams.topMargin);
            layParams.rightMargin = provider.get("rightm", layParams.rightMargin);
            layParams.bottomMargin = provider.get("bottomm", layParams.bottomMargin);
        }

        return layParams;
    }

    String getDescriptionText() {
        String descText;

        // Labelled fields always use the column's friendly name and are not cached.
        if (super.field().hasLabel()) {
            MetrixColumnDef columnDef = getColumnDef();
            descText = columnDef != null ? columnDef.friendlyName : null;
        }
        else {
            descText = this.label;
            if (descText == null) {
                MetrixColumnDef columnDef = getColumnDef();
                descText = columnDef != null ? columnDef.friendlyName : null;
                // An empty friendly name, or one equal to "false", falls back to the editor's
                // resource name. Text up to the first "__" is dropped only when "__" is not at
                // position 0. For example, "x__name" becomes "name" before createDisplayName.
                if (MetrixStringHelper.isNullOrEmpty(descText) || "false".equals(descText)) {
                    final DesignerStorage storage = new DesignerStorage(super.editor().getContext());
                    descText = storage.resourceIdToResourceName(super.editor().getId());
                    if (descText != null) {
                        int sep = descText.indexOf("__");
                        if (sep > 0) {
                            descText = descText.substring(sep + 2);
                        }
                    }
                    descText = DesignerLoader.createDisplayName(descText);
                }
                // A null result is also stored, so it is recomputed on the next call.
                this.label = descText;
            }
        }

        return descText;
    }

    @Override
    public String toString() {
        // if no description is available, then use the editor's own description
        String desc = getDescriptionText();

        if (desc == null) {
            desc = super.editor().toString();
        }

        return desc;
    }

    boolean isSelected() {
        return overlay.isSelected();
    }

    void setFieldWeight(float weight) {
        final LayoutParams layParams = (LayoutParams) editor().getLayoutParams();
        // Weights below 0.1 are raised to 0.1; for example, 0 and 0.05 both become 0.1. The
        // parameters are set again so the view lays out with the new weight, but attrs' "weight"
        // is not updated here.
        if (weight < 0.1) {
            // NOTE: make sure the field remains visible by never setting a weight of zero
            layParams.weight = 0.1f;
        }
        else {
            layParams.weight = weight;
        }
        editor().setLayoutParams(layParams);
    }

    float getFieldWeight() {
        final LayoutParams layParams = (LayoutParams) editor().getLayoutParams();
        return layParams.weight;
    }

    int getVisibility() {
        // Reads the live view state, not the "visibility" attribute written by setHidden.
        return super.editor().getVisibility();
    }
}
