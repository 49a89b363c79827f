// Stand-in for kotlin.jvm.internal.Ref.BooleanRef (R8 name c8.o).
package c8;

public final class o {
    public boolean j;
}
