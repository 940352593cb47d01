/*
 * Holds the package's translatable message texts as static FndTranslatableText fields. Each is
 * built from a key, an English default text with &1-style placeholders, and the package name. The
 * private constructor means the class only serves as a holder for these values.
 */
package com.draterio.jsf.base;

/**
 * Translatable texts for the com.draterio.jsf.base package.
 */
final class Texts {

    /**
     * This field must stay above the text fields. Static initializers run in source order, so a
     * text declared earlier would see pkg as null.
     */
    private static final String pkg = Texts.class.getPackage().getName();

    static FndTranslatableText BADSERIALMODE = new FndTranslatableText(
            "BADSERIALMODE",
            "Invalid value [&1] for serialization mode",
            pkg);

    static FndTranslatableText INVALIDRFC3066 = new FndTranslatableText(
            "INVALIDRFC3066",
            "'&1' is not a valid 2-letter RFC 3066 language/country code",
            pkg);
    static FndTranslatableText INVALIDISO639 = new FndTranslatableText(
            "INVALIDISO639",
            "'&1' is not a valid 2-letter ISO 639 language code",
            pkg);
    static FndTranslatableText INVALIDISO3166 = new FndTranslatableText(
            "INVALIDISO3166",
            "'&1' is not a valid 2-letter ISO 3166 country code",
            pkg);
    static FndTranslatableText DSCHANGED2DEF = new FndTranslatableText(
            "DSCHANGED2DEF",
            "Client has requested to run in invalid locale '&1'.\n English, 'en-US' will be used instead. \n Correct your Locale Setting.",
            pkg);

    /**
     * Takes three parameters, substituted in order as the attribute, the record and the error
     * detail.
     */
    static FndTranslatableText ENCRYPTERROR = new FndTranslatableText(
            "ENCRYPTERROR",
            "Error when encrypting attribute (&1) in record (&2): &3",
            pkg);
    static FndTranslatableText SIMPLEARRAYCONVERSION = new FndTranslatableText(
            "SIMPLEARRAYCONVERSION",
            "Error during conversion of SimpleArray: &1",
            pkg);


    /** Can't be instantiated. */
    private Texts() {

    }
}
