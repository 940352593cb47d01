package com.draterio.jsf.buffer;

/**
 * Computes the UTF-8 length of UTF-16 chars without encoding them. A valid surrogate pair counts
 * as 4 bytes; an unpaired surrogate costs invalidSurrogateBytes.
 */
public class UTF8ByteCounter {

    private boolean seenHighSurrogate;
    private int count = 0; // byte count
    int invalidSurrogateBytes;

    public UTF8ByteCounter(Type type) {
        if (type == Type.STRING_TO_UTF8) {
            // In STRING_TO_UTF8 mode an unpaired surrogate counts as 1 byte; in any other type it
            // counts as 3.
            invalidSurrogateBytes = 1;
        } else {
            invalidSurrogateBytes = 3;
        }
    }

    /**
     * @param s
     *            The string to count UTF-8 bytes for.
     * @return The number of bytes that the string s would occupy if it was written as a UTF-8 encoded sequence of
     *         bytes.
     */
    public static int count(String s, Type type) {

        UTF8ByteCounter counter = new UTF8ByteCounter(type);

        // s must not be null. For example, "a" followed by a valid pair counts 1 + 4 = 5.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            counter.consume(c);
        }

        return counter.getCount();
    }

    public static int count(String s) {
        return count(s, Type.STRING_TO_UTF8);
    }

    /**
     * Counts the number of UTF8 bytes needed to represent the given UTF-16 character.
     * <ul>
     * <li>(c <= 0x7F) -> 1
     * <li>(0x7F < c <= 0x7FF) -> 2
     * <li>(c > 0x7FF) -> 3
     * </ul>
     */
    private static int countUTF8Bytes(char c) {
        return (c <= 0x007F) ? 1 : (c > 0x07FF) ? 3 : 2;
    }

    /**
     * @return The total number of bytes used to represent the consumed UTF-16 characters in the selected UTF-8 mode.
     */
    public int getCount() {
        // A high surrogate at the end is still waiting for its partner, so it is counted as
        // invalid here. State is not changed, so more chars can still be consumed afterwards.
        return seenHighSurrogate ? count + invalidSurrogateBytes : count;
    }

    /**
     * <p>
     * Inspects and consumes the next character in the sequence and takes actions appropriate to represent it as a
     * UTF-8 byte sequence. A valid surrogate pair is represented with 4 bytes, malformed surrogates are counted
     * according to the selected mode (1 or 3 bytes) and all other values are counted as 1, 2 or 3 bytes according to
     * the utf-8 codepoint range.
     * </p>
     * 
     * @param c
     *            The next character in the UTF-16 stream
     */
    public void consume(char c) {

        if (seenHighSurrogate) {
            if (isLowSurrogate(c)) {
                // Nothing was counted for the high surrogate, so the whole pair is counted here.
                count += 4;
            } else {
                // When a high surrogate follows another high surrogate, only the first is charged
                // now. The second becomes pending through the assignment below.
                count += invalidSurrogateBytes; // the char was high surrogate, low surrogate was expected
                if (!isHighSurrogate(c)) {
                    count += countUTF8Bytes(c); // normal character was unexpected after high surrogate
                }
            }
        } else {
            if (isLowSurrogate(c)) {
                count += invalidSurrogateBytes; // low surrogate can't be the first char in a pair
            } else if (!isHighSurrogate(c)) {
                count += countUTF8Bytes(c);
            }
        }

        // A high surrogate is never counted on arrival. It is charged when the next char or
        // getCount shows whether it was paired.
        seenHighSurrogate = isHighSurrogate(c);
    }

    private boolean isLowSurrogate(char c) {
        return (c >= 0xDC00 && c < 0xE000);
    }

    private boolean isHighSurrogate(char c) {
        return (c >= 0xD800 && c < 0xDC00);
    }

    public static class Type {
        public static Type INPUT_STREAM = new Type(0);
        public static Type STRING_TO_UTF8 = new Type(1);
        private int type;

        Type(int type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            // Types with the same int value are equal even when they are distinct instances.
            return o instanceof Type ? type == ((Type) o).type : super.equals(o);
        }
    }
}
