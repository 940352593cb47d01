package com.draterio.fndmob.android.designer;

import com.dorravo.architecture.metadata.MetrixFormDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An interface enabled by objects capable of holding custom-designed layouts
 */
public interface Customizable {

    /**
     * Flag that indicates that the layout will be read-only (no field can be edited)
     */
    public static final int APP_FLAGS_READ_ONLY = 0x01;

    /**
     * Flag that indicates that the layout will be editable
     */
    public static final int APP_FLAGS_EDITABLE = 0x02;

    /**
     * Flag that trigers that the layout will show labels
     */
    public static final int APP_FLAGS_SHOWS_LABELS = 0x04;

    /**
     * Marks values built from the capability flags
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CapabilityFlags {}

    /**
     * Gets the selected layout. 
     * @return the selected layout (must not be null)
     */
    String getLayoutName();

    /**
     * Gets the custom form definition bound to this object. If none, must return null.
     */
    MetrixFormDef getFormDef();

    /**
     * Get a bitmask of capability flags. 
     * @see <code>Customizable.APP_FLAGS_XXX</code>
     */
    @CapabilityFlags int getCapabilityFlags();
}
