package com.draterio.jsf.base;

/**
 * FndTranslation handles translation of text.
 */
public final class FndTranslation {
    
    private FndTranslation() {}
    
    /**
     * Gives NOKEY in these cases: null text, no colon, a colon at index 0, or a space before the
     * colon or none at all. "ERR1: Failed" gives "ERR1".
     */
    public static String getTextId(String text) {
        String s;
        if (text == null) {
            s = "NOKEY";
        } else {
            int pos = text.indexOf(": ");
            int pos2 = text.indexOf(" ");
            if (pos < 0) {
                pos = text.indexOf(":");
            }
            if ((pos < 1) || (pos2 < pos)) {
                s = "NOKEY";
            } else {
                s = text.substring(0, pos);
            }
        }
        return s;
    }
    
    /**
     * Translates a specified message with no substitution parameters.
     * 
     * @param text message to translate
     * @return translated message
     */
    public static String translate(String text) {
        return translateMessage(text, null, null, null, null, null);
    }
    
    /**
     * Translates a specified message with one substitution parameter.
     * 
     * @param text message to translate
     * @param param1 substitution parameter
     * @return translated message
     */
    public static String translate(String text, String param1) {
        return translateMessage(text, param1, null, null, null, null);
    }
    
    /**
     * Translates a specified message with two substitution parameter.
     * 
     * @param text message to translate
     * @param param1 substitution parameter
     * @param param2 substitution parameter
     * @return translated message
     */
    public static String translate(String text, String param1, String param2) {
        return translateMessage(text, param1, param2, null, null, null);
    }
    
    /**
     * Translates a specified message with three substitution parameter.
     * 
     * @param text message to translate
     * @param param1 substitution parameter
     * @param param2 substitution parameter
     * @param param3 substitution parameter
     * @return translated message
     */
    public static String translate(String text, String param1, String param2, String param3) {
        return translateMessage(text, param1, param2, param3, null, null);
    }
    
    /**
     * Translates a specified message with four substitution parameter.
     * 
     * @param text message to translate
     * @param param1 substitution parameter
     * @param param2 substitution parameter
     * @param param3 substitution parameter
     * @param param4 substitution parameter
     * @return translated message
     */
    public static String translate(String text, String param1, String param2, String param3, String param4) {
        return translateMessage(text, param1, param2, param3, param4, null);
    }
    
    /**
     * Translates a specified message with five substitution parameter.
     * 
     * @param text message to translate
     * @param param1 substitution parameter
     * @param param2 substitution parameter
     * @param param3 substitution parameter
     * @param param4 substitution parameter
     * @param param5 substitution parameter
     * @return translated message
     */
    public static String translate(String text, String param1, String param2, String param3, String param4, String param5) {
        return translateMessage(text, param1, param2, param3, param4, param5);
    }
    
    /**
     * The translateMessage method checks the input String for a translatable string. 
     */
    private static String translateMessage(String text, String param1, String param2, String param3, String param4, String param5) {
        String s;
        // Null text is returned as null, without substitution.
        if (text == null) {
            s = null;
        } else {
            int pos = text.indexOf(": ");
            int pos2 = text.indexOf(" ");
            if (pos < 0) {
                pos = text.indexOf(":");
            }
            // Unlike getTextId, a leading "ORA-" keeps the whole text. A colon at index 0 counts
            // as a separator here, so ": a b" is formatted as "a b".
            if ((pos < 0) || (pos2 < pos) || text.startsWith("ORA-")) {
                s = formatMessage(text, param1, param2, param3, param4, param5);
            } else {
                if (text.charAt(pos + 1) == ' ') {
                    pos++;
                }
                // Only the text after the id and one following space is formatted. "ERR1: Value
                // &1" with "X" gives "Value X".
                s = formatMessage(text.substring(pos + 1), param1, param2, param3, param4, param5);
            }
        }
        return s;
    }

    /**
     * Returns -1 as soon as a candidate would run past the end, since no later start could fit
     * either.
     */
    private static int indexOf(StringBuffer buf, String s, int fromIndex) {
        for (int i = fromIndex; i<buf.length(); i++) {
            if (buf.charAt(i) == s.charAt(0)) {
                boolean found = true;
                for (int j = 1; j<s.length(); j++) {
                    if (i+j >= buf.length()) return -1;
                    if (buf.charAt(i+j) != s.charAt(j)) {
                        found = false;
                    }
                }
                if (found) return i;
            }
        }
        return -1;
    }
    
    private static String formatMessage(String line, String param1, String param2, String param3, String param4, String param5) {
        StringBuffer message = new StringBuffer(line);
        String[] phs = new String[]{param1, param2, param3, param4, param5};
        for (int i = 0; i<phs.length; i++) {
            int index = 0;
            String ph = "&" + (i + 1);
            // Placeholders &1 to &5 are handled in order, so a param1 containing "&2" is then
            // replaced by param2. Inserted text is skipped, so a parameter is not substituted into
            // itself.
            while ((index = indexOf(message, ph, index)) != -1) {
                if (phs[i] != null) {
                    message.replace(index, ph.length() + index, phs[i]);
                    index += phs[i].length();
                } else {
                    // A null parameter removes its placeholder, and the search continues from the
                    // same index.
                    message.delete(index, ph.length() + index);
                }
            }
        }
        return message.toString();
    }

}
