// Stand-in for kotlin.jvm.internal.FunctionReferenceImpl as R8 left it (R8 name c8.g_2).
package c8;

import kotlin.jvm.internal.FunctionReferenceImpl;

public class g_2 extends FunctionReferenceImpl {
    public g_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
