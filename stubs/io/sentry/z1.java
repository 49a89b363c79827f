// Stand-in for a Sentry profile-chunk builder (R8 name z1); compile-only.
package io.sentry;

public class z1 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
    public Object f;
    public Object g;
}
