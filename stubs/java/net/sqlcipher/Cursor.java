/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native library
 * cannot load on the JVM: the cursor type its queries return. See stubs/README.md.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
