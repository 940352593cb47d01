/*
 * Wraps a message text, with an optional id split off its front, and produces that text with the
 * placeholders &1 to &5 replaced by up to five parameters. The string constructor does the
 * splitting. Each shorter translate overload pads the missing parameters with null and ends in the
 * five-parameter form, which runs formatText over the stored text.
 */
package com.draterio.jsf.base;

/**
 * FndTranslatableText is used to wrap up a message text with
 * translation. It follows the exact same translation rules as
 * the FndTranslation class.
 * 
 */
public final class FndTranslatableText {
    
    private final String text;
    private final String id;
    
    // this pkg identifier is currently unused.
    private final String pkg;
    
    public FndTranslatableText(String id, String text, String pkg) {
        this.id = id;
        this.pkg = pkg;
        this.text = text;
    }
    
    /**
     * This constructor is used to parse a string containing a FndTranslatable object
     * in order to determine what the text id is.
     * @param msg message in the form "ID: text", or plain text
     */
    FndTranslatableText(String msg) {
        pkg = null;
        if (msg != null) {
            int pos = msg.indexOf(": ");
            int pos2 = msg.indexOf(" ");
            // Falls back to a bare colon. Such a message still splits only if it has a space after
            // the colon, because a missing space gives pos2 of -1, which is less than pos.
            if (pos < 0) {
                pos = msg.indexOf(":");
            }
            // Keeps the whole message as text when there is no colon, when a space comes before
            // the colon, or when the message starts with ORA- or [.
            if ((pos < 0) || (pos2 < pos) || msg.startsWith("ORA-") || msg.startsWith("[")) {
                this.text = msg;
                this.id = null;
            } else {
                // For "ID: Hello &1", pos moves from 2 to 3, so text becomes "Hello &1" and id
                // becomes "ID:", with the colon included.
                if (msg.charAt(pos + 1) == ' ') {
                    pos++;
                }
                this.text = msg.substring(pos + 1);
                this.id = msg.substring(0, pos);
            }
        } else {
            this.text = null;
            this.id = null;
        }
    }
    
    public String translate() {
        return translate(null, null, null, null, null);
    }
    
    public String translate(String param1) {
        return translate(param1, null, null, null, null);
    }
    
    public String translate(String param1, String param2) {
        return translate(param1, param2, null, null, null);
    }
    
    public String translate(String param1, String param2, String param3) {
        return translate(param1, param2, param3, null, null);
    }
    
    public String translate(String param1, String param2, String param3, String param4) {
        return translate(param1, param2, param3, param4, null);
    }
    
    public String translate(String param1, String param2, String param3, String param4, String param5) {
        return formatText(getTranslatedText(), new String[]{param1, param2, param3, param4, param5});
    }
    
    private static String formatText(String text, String[] params) {
        String s;
        if (text == null) {
            s = null;
        } else {            
            StringBuilder message = new StringBuilder(text);
            for (int i = 0; i<params.length; i++) {
                int index = 0;
                String ph = "&" + (i + 1);
                // Placeholders are replaced in order from &1 to &5, and a null parameter deletes
                // its placeholder. Example: "A &1 &2" with ("x", null) gives "A x ". The search
                // resumes after the inserted value, so that value is not rescanned for the same
                // placeholder.
                while ((index = indexOf(message, ph, index)) != -1) {
                    if (params[i] != null) {
                        message.replace(index, ph.length() + index, params[i]);
                        index += params[i].length();
                    } else {
                        message.delete(index, ph.length() + index);
                    }
                }
            }
            s = message.toString();
        }
        return s;
    }

    /**
     * Returns the start index of s at or after fromIndex, or -1; it gives up with -1 as soon as a
     * candidate would run past the buffer end.
     */
    private static int indexOf(StringBuilder buf, String s, int fromIndex) {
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
    
    private String getTranslatedText() {
        return text;
    }


}
