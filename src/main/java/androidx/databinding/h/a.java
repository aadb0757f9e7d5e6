/*
 * Declares one static integer constant in a final class.
 */
package androidx.databinding.h;

public final class a {
    public static final int a = 2131296399;
}
