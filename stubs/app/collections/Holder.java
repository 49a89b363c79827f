// Stand-in for kotlin.jvm.internal.Ref.BooleanRef (field named changed).
package app.collections;

public final class Holder {
    public boolean changed;
}
