/*
 * Holds the translatable message texts for this package. Each text has a key, an English default
 * with numbered &1, &2 and &3 placeholders, and the package name as its scope.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.FndTranslatableText;

final class Texts {
    
    /**
     * Derived from the class itself, so the value always matches the package this class is
     * declared in.
     */
    private static final String pkg = Texts.class.getPackage().getName();
    
    /**
     * The private constructor stops the class from being instantiated; only its static texts are
     * used.
     */
    private Texts() {};

    static FndTranslatableText UPPERVALUE = new FndTranslatableText("UPPERVALUE", "The value '&1' of &2 must be in upper case", pkg);

    static FndTranslatableText MUSTHAVEVALUE = new FndTranslatableText("MUSTHAVEVALUE", "&1 must have a value", pkg);

    /**
     * LONGBVALUE counts bytes and LONGCVALUE counts characters. Each takes the attribute, the
     * limit and the current length, in that order.
     */
    static FndTranslatableText LONGBVALUE = new FndTranslatableText("LONGBVALUE", "The value of &1 may not be longer than &2 bytes (the current value is &3 bytes)", pkg);

    static FndTranslatableText LONGCVALUE = new FndTranslatableText("LONGCVALUE", "The value of &1 may not be longer than &2 characters (the current value is &3 characters)", pkg);

    static FndTranslatableText NOMODIFY = new FndTranslatableText("NOMODIFY", "&1 may not be modified", pkg);

    static FndTranslatableText VALIDATEATTRUPDATE = new FndTranslatableText("VALIDATEATTRUPDATE", "Attribute &1 may not be updated", pkg);

    static FndTranslatableText VALIDATEARRINSERT = new FndTranslatableText("VALIDATEARRINSERT", "No records may be added to &1", pkg);

    static FndTranslatableText VALIDATEAGGINSERT = new FndTranslatableText("VALIDATEAGGINSERT", "New record can not be set on &1", pkg);

}
