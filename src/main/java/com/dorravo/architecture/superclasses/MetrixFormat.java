/*
 * Extends Java's Format with a String formatter that also takes an Android Context.
 */
package com.dorravo.architecture.superclasses;

import android.content.Context;

import java.text.Format;

public abstract class MetrixFormat extends Format {
    private static final long serialVersionUID = 1476797298805312359L;

    public abstract String format(String value, final Context context);
}
