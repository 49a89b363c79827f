// Stand-in for a media3 analytics event lambda (R8 name e1.c_2); compile-only.
package e1;

public final class c_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }
}
