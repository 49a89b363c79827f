// Stand-in for kotlin.jvm.internal.Ref.LongRef (R8 name c8.q_2).
package c8;

public final class q_2 {
    public long j;
}
